package com.calralia.groupware.documents;

import com.calralia.groupware.links.Linkable;
import com.calralia.groupware.links.Module;
import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.logging.Log;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A document as the links see it, and the documents module that loads documents for them. A
 * document handed in by its page (which checked the read right) is readable; one loaded through
 * getObject is readable if the user has the read right on it.
 */
public class LinkableDocument implements Linkable, Module {

    private OXDocument document;
    private boolean readable;

    /** The documents module. */
    public LinkableDocument() {
    }

    public LinkableDocument(OXDocument document) {
        this.document = document;
        this.readable = document != null;
    }

    public long getId() {
        return document.id;
    }

    public String getModuleName() {
        return "documents";
    }

    public String getObjectTitle() {
        return document.name;
    }

    public Map getLinkParameters() {
        Map parameters = new HashMap();
        parameters.put("SITE", "documents/document_show");
        parameters.put("vkn", String.valueOf(document.id));
        return parameters;
    }

    public boolean isReadable() {
        return readable;
    }

    public Linkable getObject(long id, nasObject no) {
        Set fields = new HashSet();
        fields.add("t0.field01");
        try {
            LinkableDocument linkable = new LinkableDocument(new DocumentFunctions(no.con, no.getUser(), Helper.convertGroups(no.getMemberInGroups()), Log.DEFAULT).getDocument(id, fields, no));
            linkable.readable = linkable.document != null
                    && RightsHandle.hasAccess(no.con, "prg_documents", "prg_documents_read", String.valueOf(id), no.getUser(), no.getMemberInGroups());
            return linkable;
        } catch (SQLException e) {
            Log.error("Error while loading document " + id + " for its links", e);
            return null;
        }
    }
}
