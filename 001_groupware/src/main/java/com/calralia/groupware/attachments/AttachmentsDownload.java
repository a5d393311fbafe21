/*
 * Streams one attachment file to the browser after resolving the object that owns it. The module
 * and object id are looked up for the attachment id, and the module loads that object. Only when
 * the object is AttachedTo and readable is the row loaded again through AttachmentsDatabase and
 * the file copied from the spool. Headers and body are written straight to no.out, and every
 * failure is logged rather than shown.
 */
package com.calralia.groupware.attachments;

import com.calralia.groupware.InitWorker;
import com.calralia.groupware.Management;
import com.calralia.groupware.links.Linkable;
import com.calralia.groupware.links.LinksFunctions;
import com.calralia.groupware.links.Module;
import com.calralia.thread.nasObject;
import com.calralia.tools.encoding.Helper;
import com.calralia.tools.file.FileStorage;
import com.calralia.tools.logging.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The page attachments/download: sends the file of the attachment attachmentId, to be shown in
 * the browser (downloadAction=show) or saved, as DocumentsShow sends a document. The object the
 * file is attached to is loaded through its links module; nothing is sent unless the user may
 * read it.
 */
public class AttachmentsDownload extends Management {

    public AttachmentsDownload(nasObject no) {
    }

    public void loadHtml(nasObject no) {
        // Turned off first, so it stays off on every return path, including the early return and
        // any caught error.
        no.loadHtml = false;
        try {
            // A missing or non-numeric attachmentId throws NumberFormatException, a
            // RuntimeException that is caught and logged below.
            long id = Long.parseLong((String) no.user.get("attachmentId"));
            PreparedStatement ps = no.con.prepareStatement("SELECT module, object_id FROM prg_attachments WHERE id = ?");
            ps.setLong(1, id);
            Linkable object = null;
            try {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    Module module = LinksFunctions.getModule(rs.getString(1));
                    if (module != null)
                        object = module.getObject(rs.getLong(2), no);
                }
                rs.close();
            } finally {
                ps.close();
            }
            // No row, an unknown module, an object that takes no attachments and a missing read
            // right all end here with nothing written.
            if (!(object instanceof AttachedTo) || !object.isReadable()) {
                Log.error("Attachment " + id + " not sent to " + no.getUser() + ": no such attachment or no read right on its object");
                return;
            }
            Attachment attachment = new AttachmentsDatabase(no.con).get(id, (AttachedTo) object);
            // How the file name is encoded depends on whether the client_info string contains
            // MSIE.
            String filename = Helper.encodeFilename(attachment.filename, "UTF-8", ((String) no.user.get("client_info")).indexOf("MSIE") != -1);
            // With show, the stored MIME type is sent and the disposition has no attachment
            // keyword; any other value forces a download as application/octet-stream.
            if ("show".equals(no.user.get("downloadAction"))) {
                no.out.write(("Content-type: " + attachment.mimetype + "\n").getBytes());
                no.out.write(("Content-Disposition: filename=\"" + filename + "\"\n").getBytes("US-ASCII"));
            } else {
                no.out.write("Content-type: application/octet-stream\n".getBytes());
                no.out.write(("Content-Disposition: attachment; filename=\"" + filename + "\"\n").getBytes("US-ASCII"));
            }
            // The blank line after Content-length ends the headers, and the stored size is sent as
            // the length of the spool file.
            no.out.write(("Content-length: " + attachment.size + "\n\n").getBytes());
            InputStream in = new FileStorage(new File(InitWorker.filespoolpath)).getFile(attachment.file);
            try {
                byte[] b = new byte[512];
                int length;
                // Copies in 512-byte chunks; once the headers are written, an error during the
                // copy is only logged.
                while ((length = in.read(b)) != -1)
                    no.out.write(b, 0, length);
            } finally {
                in.close();
            }
        } catch (SQLException | IOException | AttachmentNotFoundException | RuntimeException e) {
            Log.error("Error while sending attachment " + no.user.get("attachmentId"), e);
        }
    }
}
