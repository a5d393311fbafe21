/*
 * Handles the link panel of one object. updateDatabase applies the request's link actions against
 * the session's repository and the sys_linkage rows, and renderLinks writes the links template,
 * answering its tags through the two replace methods. The linked objects are loaded again on each
 * ListOfLinks tag through their module and are shown only when readable. replace relies on the
 * nasObject and parser that renderLinks sets, so tags resolve only during renderLinks.
 */
package com.calralia.groupware.links;

import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.file.TagFillerAdapter;
import com.calralia.tools.file.TemplateParser;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The links of one object: the request's actions on them (updateDatabase) and the list of the
 * linked objects the user may read (renderLinks, template links/links.htm).
 *
 * Actions: linksRemember puts the object into the session's repository, linksCreate links it
 * with every object of the repository and empties it, linksDelete removes the links to the
 * objects linkTarget (linkTarget0, linkTarget1, ... when several are checked). The object must be
 * readable for any of them.
 *
 * Template tags: ListOfLinks writes the repeat block "row" once per linked object, with
 * LinkTitle, LinkURL, LinkModule and LinkId; RepositorySize, URL, NAS_ID, SITE and vkn (the
 * object's id) fill the form.
 */
public class LinksSite extends TagFillerAdapter {

    private Linkable object;
    private Connection con;
    private NASSession session;
    private String language;
    private String errorMessage;
    /**
     * Set on each renderLinks call; the page tags read URL, id and site from it.
     */
    private nasObject no;
    /**
     * The active parser, non-null only within renderLinks; ListOfLinks takes its row block from
     * it.
     */
    private TemplateParser tp;

    public LinksSite(Linkable object, Connection con, NASSession session, String language) {
        this.object = object;
        this.con = con;
        this.session = session;
        this.language = language;
    }

    public boolean updateDatabase(Map values) {
        // A request with none of the three actions changes nothing and counts as success.
        if (!values.containsKey("linksRemember") && !values.containsKey("linksCreate") && !values.containsKey("linksDelete"))
            return true;
        if (!object.isReadable()) {
            errorMessage = GlobalConfig.getCode(language + "links_error");
            return false;
        }
        try {
            Hashtable repository = session.getRepository();
            // Remember runs before create, so with both actions the object enters the repository,
            // is then skipped by the id check, and the repository ends up empty.
            if (values.containsKey("linksRemember"))
                repository.put(Long.valueOf(object.getId()), object.getModuleName());
            if (values.containsKey("linksCreate")) {
                for (Enumeration e = repository.keys(); e.hasMoreElements();) {
                    Long id = (Long) e.nextElement();
                    // The object is never linked with itself, and addLink skips pairs already
                    // linked in either direction.
                    if (id.longValue() != object.getId())
                        LinksDatabase.addLink(con, object.getId(), object.getModuleName(), id.longValue(), (String) repository.get(id));
                }
                repository.clear();
            }
            if (values.containsKey("linksDelete") && values.containsKey("linkTarget")) {
                Set targets = new HashSet();
                targets.add(Long.valueOf((String) values.get("linkTarget")));
                // Numbered targets are read from 0 up to the first gap: linkTarget0 and
                // linkTarget2 without linkTarget1 delete only linkTarget and linkTarget0; the set
                // drops duplicates.
                for (int i = 0; values.containsKey("linkTarget" + i); i++)
                    targets.add(Long.valueOf((String) values.get("linkTarget" + i)));
                for (Iterator it = targets.iterator(); it.hasNext();)
                    LinksDatabase.deleteLink(con, object.getId(), ((Long) it.next()).longValue());
            }
        } catch (SQLException | RuntimeException e) {
            // A non-numeric target throws a NumberFormatException that lands here; repository
            // changes and links made before the failure remain.
            ComfireLogger.log("ERROR: LinksSite: links of " + object.getId() + " not changed: " + e, 1);
            errorMessage = GlobalConfig.getCode(language + "links_error");
            return false;
        }
        return true;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void renderLinks(OutputStream out, File template, nasObject no) throws IOException {
        this.no = no;
        tp = new TemplateParser("UTF-8", "UTF-8", template, out);
        // Repeats are read before parsing because the ListOfLinks tag asks the parser for its row
        // block.
        tp.readRepeats();
        tp.parse(this);
        tp.close();
        tp = null;
    }

    /** The linked objects the user may read. */
    private Vector readableLinks() {
        Vector links = new Vector();
        try {
            Hashtable ids = LinksDatabase.getLinks(con, object.getId());
            for (Enumeration e = ids.keys(); e.hasMoreElements();) {
                Long id = (Long) e.nextElement();
                Module module = LinksFunctions.getModule((String) ids.get(id));
                // An unknown or unloadable module, a missing object and an unreadable one are all
                // left out.
                Linkable linked = module != null ? module.getObject(id.longValue(), no) : null;
                if (linked != null && linked.isReadable())
                    links.add(linked);
            }
        } catch (SQLException e) {
            // On a read error the list comes back empty rather than failing the page.
            ComfireLogger.log("ERROR: LinksSite: links of " + object.getId() + " not read: " + e, 1);
        }
        return links;
    }

    public String replace(String tag) {
        if ("ListOfLinks".equals(tag)) {
            Vector links = readableLinks();
            List lines = tp.getRepeat("row");
            for (int i = 0; i < links.size(); i++) {
                for (int j = 0; j < lines.size(); j++) {
                    try {
                        // Each line of the row block is parsed with the linked object as data,
                        // which replace(tag, data) uses for the Link tags; the ListOfLinks tag
                        // itself returns empty.
                        tp.parse(this, (String) lines.get(j), links.get(i));
                    } catch (IOException e) {
                        ComfireLogger.log("ERROR: LinksSite: links of " + object.getId() + " not written: " + e, 1);
                    }
                }
            }
            return "";
        } else if ("RepositorySize".equals(tag)) {
            return String.valueOf(session.getRepository().size());
        } else if ("URL".equals(tag)) {
            return no.getUrl();
        } else if ("NAS_ID".equals(tag)) {
            return no.getId();
        } else if ("SITE".equals(tag)) {
            return TagConvert.removeSpecialTags(no.site);
        } else if ("vkn".equals(tag)) {
            return String.valueOf(object.getId());
        }
        return "";
    }

    public String replace(String tag, Object data) {
        // Without a Linkable as data the tag is answered as a page tag, and tags other than the
        // Link ones fall back there too.
        if (!(data instanceof Linkable))
            return replace(tag);
        Linkable linked = (Linkable) data;
        if ("LinkTitle".equals(tag)) {
            return TagConvert.removeSpecialTags(linked.getObjectTitle());
        } else if ("LinkURL".equals(tag)) {
            StringBuffer url = new StringBuffer(no.getUrlWithId());
            Map parameters = linked.getLinkParameters();
            // E.g. parameters SITE=cal and vkn=7 append &SITE=cal&vkn=7 to the URL with id, in the
            // map's iteration order, each name and value URL-encoded.
            for (Iterator it = parameters.keySet().iterator(); it.hasNext();) {
                String name = (String) it.next();
                url.append("&").append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append("=")
                        .append(URLEncoder.encode(String.valueOf(parameters.get(name)), StandardCharsets.UTF_8));
            }
            return TagConvert.removeSpecialTags(url.toString());
        } else if ("LinkModule".equals(tag)) {
            // The module name maps to its dictionary key with the language as prefix, e.g. tasks
            // gives the language followed by hty004.
            return GlobalConfig.getCode(language + LinksFunctions.getModuleKey(linked.getModuleName()));
        } else if ("LinkId".equals(tag)) {
            // its own id, as its page takes it (a task's getId() is the request's vkn, the page's own task)
            return String.valueOf(linked.getLinkParameters().get("vkn"));
        }
        return replace(tag);
    }

    public void close() {
        // Drops the references only; the connection is not closed here.
        object = null;
        con = null;
        session = null;
        no = null;
    }
}
