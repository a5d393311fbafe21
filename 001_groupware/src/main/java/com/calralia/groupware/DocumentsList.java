/*
 * Renders the document pages of a groupware web application: a folder tree with expandable folders
 * and their documents, a paged and sorted document list, and a printable list. onBeforeHtmlLoad
 * runs before a page is built. It toggles which folders are open in an OpenFolderData object kept
 * in no.global, sets a default sort and removes several cached data objects. onAfterNASGetObject
 * then fills each named placeholder, either by writing HTML straight to no.out or by setting
 * no.value. It dispatches on the site suffix and the placeholder name. The tree is built by the
 * recursive readSubFolders, while the list pages sort the documents with DocumentSorter, using the
 * key from mapSorting.
 */
package com.calralia.groupware;

import com.calralia.groupware.documents.DirectoryFunctions;
import com.calralia.groupware.documents.DocumentFunctions;
import com.calralia.groupware.documents.DocumentSorter;
import com.calralia.groupware.documents.OXDocument;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.html.Folder;
import com.calralia.tools.html.FolderNode;
import com.calralia.tools.html.Formatting;
import com.calralia.tools.html.HTMLTools;
import com.calralia.tools.tag.TagConvert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class DocumentsList extends com.calralia.groupware.Management {

    /**
     * Copied from InitWorker once, when the class is initialised; this class does not read it
     * anywhere.
     */
    static final String filespoolpath = InitWorker.filespoolpath;

    /**
     * Delegates directly to InitWorker, so both classes report the same spool state.
     */
    static boolean checkSpool() {
        return InitWorker.checkSpool();
    }

    /**
     * Created on the first onAfterNASGetObject call from that request's language and reused
     * afterwards, so the first caller's language fixes the date format for this instance.
     */
    private FormatDate fd;

    /**
     * Prepares per-request state before the page template is processed, so it must run before the
     * placeholder callbacks that read this state.
     */
    public void onBeforeHtmlLoad(nasObject no) {
        super.onBeforeHtmlLoad(no);
        if (no.site.endsWith("documents/documents_all")) {
            OpenFolderData odirs = null;
            // The OpenFolderData is created on the first visit and reused after that, so folders
            // stay open or closed across requests to the tree page.
            if (!no.global.containsKey("documentsdirobject")) {
                odirs = new OpenFolderData();
                no.global.put("documentsdirobject", odirs);
            } else {
                odirs = (OpenFolderData)no.global.get("documentsdirobject");
            }
            no.global.put("WDOCPAGE", "all");
            // "opendir" works as a toggle: naming a folder that is open closes it, and naming a
            // closed folder opens it.
            if (no.user.containsKey("opendir")) {
                String id = (String)no.user.get("opendir");
                if (odirs.isOpen(id)) {
                    odirs.setClose(id);
                } else {
                    odirs.setOpen(id);
                }
                // With "openparentdirs", every ancestor of the folder is opened as well, so the
                // folder is visible in the tree. A non-numeric id is only logged, and the toggle
                // above has already been applied by then.
                if (no.user.containsKey("openparentdirs")) {
                    try {
                        openParentFolders(no.con, odirs, Long.parseLong(id));
                    } catch (NumberFormatException nfe) {
                        System.out.println("Error while parsing folder ("+id+") to open: "+nfe.getMessage());
                    }
                }
            }
        } else if (no.site.endsWith("documents/documents_list")) {
            // The list page always has a sort key, because onAfterNASGetObject tests it with
            // startsWith and endsWith.
            if (!no.user.containsKey("sort")) {
                no.user.put("sort", "nameasc");
            }
            no.global.put("WDOCPAGE", "list");
        }
        // These keys are removed on every page, not only on the two document pages handled above.
        no.global.remove("documentsdataobject");
        no.global.remove("docufolderdataobject");
        no.global.remove("documovedataobject");
    }

    /**
     * Marks each ancestor id returned by DirectoryFunctions as open, turning the Long values into
     * the same string form that isOpen is later given. On a database error the ancestors already
     * marked stay open and the error is only logged.
     */
    private static void openParentFolders(Connection con, OpenFolderData odirs, long id) {
        try {
            List parentDirs = DirectoryFunctions.getAllParentFolders(con, id);
            for (int i = 0; i < parentDirs.size(); i++) {
                odirs.setOpen(((Long)parentDirs.get(i)).toString());
            }
        } catch (SQLException se) {
            System.out.println("Error while getting IDs for parent folders: "+se.getMessage());
        }
    }

    /**
     * Fills one template placeholder per call: no.site picks the page branch and no.name picks the
     * placeholder. FOLDER and searchpattern are handled after the page branches, whatever the
     * site.
     */
    public void onAfterNASGetObject(nasObject no) {
        if (fd == null) {
            fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
        }
        super.onAfterNASGetObject(no);
        if (no.site.endsWith("documents/documents_all")) {
            if (no.name.equals("DIRECTORY")) {
                Folder fold = new Folder();
                // The root entry is a radio button with value 0. It is checked when the request's
                // "vkn" is exactly "0", the same id from which readSubFolders starts.
                String entry = "&nbsp;<input type=\"radio\" name=\"vkn\" value=\"0\" align=\"middle\"";
                if ("0".equals(no.user.get("vkn"))) {
                    entry += " checked";
                }
                entry += ">&nbsp;"+no.getCode("do005");
                fold.setRootText(entry);
                // The tree is ordered by the sort text set in readSubFolders, where folders get
                // the prefix "A" and documents the prefix "B", so folders come before documents
                // and each group is in upper-cased name order.
                fold.setSorted(true);
                FolderNode root = new FolderNode();
                root.setFolder();
                fold.setRootImage(nasObject.imgDir+"directory/folder_opened.png");
                fold.setEmptyImage(nasObject.imgDir+"directory/empty.png");
                fold.setLineImage(nasObject.imgDir+"directory/menu_line.png");
                root.setMiddleFolderImageClosed(nasObject.imgDir+"directory/menu_plus.png");
                root.setMiddleFolderImageOpen(nasObject.imgDir+"directory/menu_minus.png");
                root.setMiddleEntryImage(nasObject.imgDir+"directory/menu_tline.png");
                root.setEndFolderImageClosed(nasObject.imgDir+"directory/menu_plus_end.png");
                root.setEndFolderImageOpen(nasObject.imgDir+"directory/menu_minus_end.png");
                root.setEndEntryImage(nasObject.imgDir+"directory/menu_lline.png");
                fold.setTDAttributes("class=\"td-documents-liste\"");
                fold.setRoot(root);
                // A single UserGroupHandle serves all name lookups during the whole recursion and
                // is closed only after the tree is complete.
                UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
                // Recursion starts at parent id "0" and uses the open-folder state that
                // onBeforeHtmlLoad has just updated.
                readSubFolders(no, ugh, "0", root, (OpenFolderData)no.global.get("documentsdirobject"));
                ugh.close();
                try {
                    fold.putFolders2(no.out);
                } catch (java.io.IOException ie) {
                    System.out.println("Error while putting documents directory to page documents_all.");
                }
            } else if (no.name.equals("DOCNUM")) {
                long num = 0;
                try {
                    // Counts every readable document below folder 0 across all folders the user
                    // may read. If the database fails, the count stays 0 and an error message is
                    // added.
                    java.util.HashSet dirs = com.calralia.tools.DirectoryFunctions.getAccessableDirIDs(no.con, 0, "prg_docufolders", "prg_docufolders_read", no.getUser(), (String)no.global.get("memberingroups"));
                    num = com.calralia.tools.DirectoryFunctions.countAccessableObjects(no.con, dirs, "prg_documents", "prg_documents_read", no.getUser(), (String)no.global.get("memberingroups"));
                } catch (SQLException se) {
                    System.out.println("Error while getting number of documents from database.");
                    System.out.println(se.getMessage());
                    addErrorMessage(no, no.getCode("doerr002"));
                }
                // Builds the count text, for example "1 " plus code do016 for exactly one
                // document, or "7 " plus do031 for any other number, including 0.
                no.value = String.valueOf(num)+" ";
                if (num == 1) {
                    no.value += no.getCode("do016");
                } else {
                    no.value += no.getCode("do031");
                }
            } else if (no.name.equals("JUMPTO")) {
                // Produces a quoted JavaScript string such as "jump12", matching the anchor names
                // written in readSubFolders. opendir takes precedence over vkn, and null is
                // emitted when neither is present.
                if (no.user.containsKey("opendir")) {
                    no.value = "\"jump"+escapeJavaScript((String)no.user.get("opendir"))+"\"";
                } else if (no.user.containsKey("vkn")){
                    no.value = "\"jump"+escapeJavaScript((String)no.user.get("vkn"))+"\"";
                } else {
                    no.value = "null";
                }
            }
        } else if (no.site.endsWith("documents/documents_list")) {
            String sort = "nameasc";
            if (no.user.containsKey("sort")) {
                sort = (String)no.user.get("sort");
            }
            java.util.Set docs;
            // The document set is computed once and stored under "tempdocumentslist". This method
            // recomputes it only when that key is absent, so later requests reuse the earlier
            // search result.
            if (!no.user.containsKey("tempdocumentslist")) {
                long folder = 0;
                if (no.user.containsKey("searchfolder")) {
                    folder = Long.parseLong((String)no.user.get("searchfolder"));
                }
                String pattern = "%";
                if (no.user.containsKey("searchpattern")) {
                    // Turns user wildcards into SQL LIKE wildcards and strips single quotes. For
                    // example, ab*'c? becomes ab%'c_ and then ab%c_.
                    pattern = (String)no.user.get("searchpattern");
                    pattern = pattern.replace('*', '%');
                    pattern = pattern.replace('?', '_');
                    while (pattern.indexOf('\'') != -1) {
                        pattern = pattern.substring(0, pattern.indexOf('\''))+pattern.substring(pattern.indexOf('\'')+1);
                    }
                }
                try {
                    java.util.HashSet dirs = com.calralia.tools.DirectoryFunctions.getAccessableDirIDs(no.con, folder, "prg_docufolders", "prg_docufolders_read", no.getUser(), (String)no.global.get("memberingroups"));
                    docs = DocumentFunctions.getViewableDocuments(no.con, dirs, no.getUser(), (String)no.global.get("memberingroups"), pattern);
                } catch (SQLException se) {
                    System.out.println("Error while getting documents from database.");
                    System.out.println(se.getMessage());
                    // On a database error the page renders an empty list, and that empty set is
                    // cached like a normal result.
                    docs = new java.util.HashSet();
                }
                no.user.put("tempdocumentslist", docs);
            } else {
                docs = (java.util.HashSet)no.user.get("tempdocumentslist");
            }
            int rows = docs.size();
            // Page size defaults to 10. A user value takes precedence over the global one, and an
            // unparsable user value keeps 10 rather than falling back to the global setting.
            int onsite = 10;
            if (no.user.containsKey("maxRowSide")) {
                try {
                    onsite = Integer.parseInt((String)no.user.get("maxRowSide"));
                } catch (NumberFormatException nfe) {

                }
            } else if (no.global.containsKey("maxRowSide")) {
                try {
                    onsite = Integer.parseInt((String)no.global.get("maxRowSide"));
                } catch (NumberFormatException nfe) {

                }
            }
            // The skip count is clamped by HTMLTools against page size and row count and written
            // back, so the ACTSITE, TOTSITES and SITELINKS placeholders on the same page see the
            // same value.
            int skip = 0;
            if (no.user.containsKey("skipentries")) {
                try {
                    skip = Integer.parseInt((String)no.user.get("skipentries"));
                } catch (NumberFormatException nfe) {

                }
            }
            skip = HTMLTools.correctSkipEntries(skip, onsite, rows);
            no.user.put("skipentries", String.valueOf(skip));
            // On the list page, the count is the size of the filtered, cached set rather than a
            // fresh database count.
            if (no.name.equals("DOCNUM")) {
                no.value = String.valueOf(docs.size())+" ";
                if (docs.size() == 1) {
                    no.value += no.getCode("do016");
                } else {
                    no.value += no.getCode("do031");
                }
            } else if (no.name.equals("DOKUMENTE")) {
                no.value = "";
                boolean odd = true;
                try {
                    // DocumentSorter sorts the array in one direction only. A sort key ending in
                    // "desc" is handled by walking from the end. With 25 documents, skip 10 and
                    // page size 10, "nameasc" emits indices 10 to 19 and "namedesc" starts at
                    // 25-1-10=14 and emits 14 down to 5.
                    Object[] doca = docs.toArray();
                    java.util.Arrays.sort(doca, new DocumentSorter(mapSorting(sort)));
                    int count = onsite;
                    int i = skip;
                    if (sort.endsWith("desc")) {
                        i = doca.length - 1 - skip;
                    }
                    // The loop stops at either array bound or after a page of rows, so a last page
                    // holds fewer rows without reading past the array.
                    while ((i < doca.length) && (i >= 0) && (count > 0)) {
                        OXDocument doc = (OXDocument)doca[i];
                        write(no.out, "<tr>\n<td class=\"list-table-start-");
                        // odd alternates on each row, switching every cell's CSS class suffix
                        // between "ws" and "bw" to stripe the rows.
                        if (odd) {
                            write(no.out, "ws");
                        } else {
                            write(no.out, "bw");
                        }
                        write(no.out, "\" align=\"center\"><a href=\""+no.getUrl()+"?SITE=documents/document_show&");
                        write(no.out, "vkn="+doc.id+"&NAS_ID="+no.getId()+"&sessionID="+no.getId());
                        write(no.out, "\"><img src=\""+nasObject.imgDir+"arrow_right.png\" border=\"0\"></td>\n");
                        write(no.out, "<td class=\"list-table-start-");
                        if (odd) {
                            write(no.out, "ws");
                        } else {
                            write(no.out, "bw");
                        }
                        write(no.out, "\" nowrap><a href=\""+no.getUrl()+"?SITE=documents/document_show&");
                        write(no.out, "vkn="+doc.id+"&NAS_ID="+no.getId()+"&sessionID="+no.getId());
                        write(no.out, "\">"+TagConvert.removeSpecialTags(doc.name));
                        if (doc.lockedsince != null) {
                            write(no.out, "<img src=\""+nasObject.imgDir+"/locked.png\" align=\"absmiddle\" border=\"0\">");
                        }
                        write(no.out, "</a></td>\n");
                        write(no.out, "<td class=\"list-table-start-");
                        if (odd) {
                            write(no.out, "ws");
                        } else {
                            write(no.out, "bw");
                        }
                        // The description is flattened to one line: carriage returns are dropped,
                        // line feeds become spaces, and the text is cut to 40 characters with the
                        // plus icon passed to trimValueToSize. An empty result becomes "&nbsp" so
                        // the cell is not empty.
                        String beschr = doc.description;
                        beschr = TagConvert.replaceTag(beschr, "\r", "");
                        beschr = TagConvert.replaceTag(beschr, "\n", " ");
                        beschr = TagConvert.trimValueToSize(beschr, nasObject.imgDir+"icons/icon_mini_plus.png", 40);
                        if (beschr.equals("")) {
                            beschr = "&nbsp";
                        }
                        write(no.out, "\">"+beschr+"</td>\n");
                        write(no.out, "<td class=\"list-table-start-");
                        if (odd) {
                            write(no.out, "ws");
                        } else {
                            write(no.out, "bw");
                        }
                        write(no.out, "\">");
                        // A failed path lookup leaves an empty path, so the cell and the row are
                        // still written.
                        String path = "";
                        try {
                            path = com.calralia.tools.DirectoryFunctions.getPathToObject(no.con, doc.id, "prg_documents", "prg_docufolders", no.getCode("do005"));
                        } catch (SQLException se) {
                            System.out.println("Error while getting document path from database.");
                            System.out.println(se.getMessage());
                        }
                        write(no.out, TagConvert.removeSpecialTags(path));
                        write(no.out, "&nbsp;</td>");
                        write(no.out, "<td class=\"list-table-start-");
                        if (odd) {
                            write(no.out, "ws");
                        } else {
                            write(no.out, "bw");
                        }
                        write(no.out, "\" nowrap align=\"right\">");
                        write(no.out, Formatting.formatFileSize(doc.length, no.getLanguage()));
                        write(no.out, "&nbsp;</td>");
                        write(no.out, "<td class=\"list-table-start-");
                        if (odd) {
                            write(no.out, "ws");
                        } else {
                            write(no.out, "bw");
                        }
                        write(no.out, "\">"+TagConvert.removeSpecialTags(doc.createdfrom)+"</td>\n");
                        write(no.out, "<td class=\"list-table-end-");
                        if (odd) {
                            write(no.out, "ws");
                        } else {
                            write(no.out, "bw");
                        }
                        // Dates are formatted with the instance's fd, whose language was fixed on
                        // the first call.
                        write(no.out, "\">"+fd.formatDateFromPostgres(doc.created, false)+"</td>\n");
                        write(no.out, "</tr>\n");
                        odd = !odd;
                        count--;
                        if (sort.endsWith("asc")) {
                            i++;
                        } else {
                            i--;
                        }
                    }
                } catch (java.io.IOException ie) {
                    System.out.println("Error while putting data on page documents/documents_list.");
                }
            } else if (no.name.equals("ACTSITE")) {
                // Page number and page total are derived from the same clamped skip, page size and
                // row count that the list used.
                no.value = String.valueOf(HTMLTools.getActSite(skip, onsite));
            } else if (no.name.equals("TOTSITES")) {
                no.value = String.valueOf(HTMLTools.getTotalSites(rows, onsite));
            } else if (no.name.equals("SITELINKS")) {
                no.value = HTMLTools.getHTMLIndexString("documents", "skipentries", nasObject.imgDir+"preview.png", nasObject.imgDir+"next.png", "|", skip, onsite, rows);
            } else if (no.name.equals("ABC")) {
                // Builds letter links from a script template containing [ABC], plus an "all" link
                // that sets the pattern to *. Both scripts reset skipentries to 0 and submit the
                // form.
                no.value = HTMLTools.getHTMLABCString("javascript:document.documents.searchpattern.value='[ABC]*';document.documents.skipentries.value='0';document.documents.submit();",
                                                      "javascript:document.documents.searchpattern.value='*';document.documents.skipentries.value='0';document.documents.submit();",
                                                      no.getCode("abcall"));
            }
        } else if (no.site.endsWith("documents/documents_printlist")) {
            // The print list neither caches nor pages: it queries the documents again on every
            // request and writes all of them.
            if (no.name.equals("LISTE")) {
                long folder = 0;
                if (no.user.containsKey("searchfolder")) {
                    folder = Long.parseLong((String)no.user.get("searchfolder"));
                }
                String pattern = "%";
                if (no.user.containsKey("searchpattern")) {
                    pattern = (String)no.user.get("searchpattern");
                    pattern = pattern.replace('*', '%');
                    pattern = pattern.replace('?', '_');
                    int pos = -1;
                    // Same quote stripping as on the list page, keeping the found index in pos so
                    // indexOf runs once per removed quote.
                    while ((pos=pattern.indexOf('\'')) != -1) {
                        pattern = pattern.substring(0, pos)+pattern.substring(pos+1);
                    }
                }
                String sort = "nameasc";
                if (no.user.containsKey("sort")) {
                    sort = (String)no.user.get("sort");
                }
                java.util.Set docs;
                try {
                    java.util.HashSet dirs = com.calralia.tools.DirectoryFunctions.getAccessableDirIDs(no.con, folder, "prg_docufolders", "prg_docufolders_read", no.getUser(), (String)no.global.get("memberingroups"));
                    docs = DocumentFunctions.getViewableDocuments(no.con, dirs, no.getUser(), (String)no.global.get("memberingroups"), pattern);
                } catch (SQLException se) {
                    System.out.println("Error while getting documents from database.");
                    System.out.println(se.getMessage());
                    docs = new java.util.HashSet();
                }
                no.value = "";
                try {
                    Object[] doca = docs.toArray();
                    java.util.Arrays.sort(doca, new DocumentSorter(mapSorting(sort)));
                    // Covers the whole array, from index 0 for an ascending sort or from the last
                    // index for a key ending in "desc".
                    int i = 0;
                    if (sort.endsWith("desc")) {
                        i = doca.length - 1;
                    }
                    while ((i >= 0) && (i < doca.length)) {
                        OXDocument doc = (OXDocument)doca[i];
                        write(no.out, "<tr>\n");
                        write(no.out, "<td>"+TagConvert.removeSpecialTags(doc.name));
                        write(no.out, "</td>\n");
                        write(no.out, "<td>");
                        String beschr = doc.description;
                        beschr = TagConvert.replaceTag(beschr, "\r", "");
                        // Unlike the list page, line feeds become <br> and no icon is passed when
                        // the text is cut to 40 characters.
                        beschr = TagConvert.replaceTag(beschr, "\n", "<br>");
                        beschr = TagConvert.trimValueToSize(beschr, null, 40);
                        if (beschr.equals("")) {
                            beschr = "&nbsp";
                        }
                        write(no.out, beschr+"</td>\n");
                        write(no.out, "<td>");
                        try {
                            String path = com.calralia.tools.DirectoryFunctions.getPathToObject(no.con, doc.id, "prg_documents", "prg_docufolders", no.getCode("do005"));
                            path = TagConvert.removeSpecialTags(path);
                            // Long paths are shortened after tag removal. A 45-character path
                            // keeps its first 37 characters and gets "&nbsp;..." appended; a
                            // 39-character path is left whole.
                            if (path.length() >= 40) path = path.substring(0, 37)+"&nbsp;...";
                            write(no.out, path);
                        } catch (SQLException se) {
                            System.out.println("Error while getting document path from database.");
                            System.out.println(se.getMessage());
                        }
                        write(no.out, "</td>\n");
                        write(no.out, "<td>"+TagConvert.removeSpecialTags(doc.filename)+"</td>\n");
                        write(no.out, "<td align=\"right\" nowrap>");
                        write(no.out, Formatting.formatFileSize(doc.length, no.getLanguage()));
                        write(no.out, "</td>\n");
                        write(no.out, "<td>"+TagConvert.removeSpecialTags(doc.createdfrom)+"</td>\n");
                        write(no.out, "<td>"+fd.formatDateFromPostgres(doc.created, false)+"</td>\n");
                        write(no.out, "</tr>\n");
                        if (sort.endsWith("asc")) {
                            i++;
                        } else {
                            i--;
                        }
                    }
                } catch (java.io.IOException ie) {
                    System.out.println("Error while putting data on page documents/documents_list.");
                }
            }
        }
        // Builds the options for a folder selector: "Root" with value 0, then each top-level
        // folder (sid 0) the user may read, ordered by name. The option equal to "searchfolder" is
        // marked selected, with "0" as the default.
        if (no.name.equals("FOLDER")) {
            String sf = "0";
            if (no.user.containsKey("searchfolder")) {
                sf = (String)no.user.get("searchfolder");
            }
            StringBuffer sb = new StringBuffer();
            sb.append("<option value=\"0\"");
            if (sf.equals("0")) {
                sb.append(" selected");
            }
            sb.append(">Root</option>\n");
            Statement stmt = null;
            try {
                // The read check is the same in all queries here: group_right is 'a', user_right
                // matches the user, or the RightsHandle clause on intfield06 grants read access
                // through the given rights table.
                String sql = "select intfield01, field01 from prg_docufolders where (sid like '0') and ((group_right like 'a') or (user_right like '"+no.getUser()+"') or "+RightsHandle.getObjectSQLRights("intfield06", no.getUser(), "prg_docufolders_read", (String)no.global.get("memberingroups"))+") order by field01 asc";
                stmt = no.con.createStatement();
                ResultSet rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    sb.append("<option value=\"");
                    String vkn = String.valueOf(rs.getLong(1));
                    sb.append(vkn);
                    sb.append("\"");
                    if (sf.equals(vkn)) {
                        sb.append(" selected");
                    }
                    sb.append(">");
                    sb.append(TagConvert.removeSpecialTags(rs.getString(2)));
                    sb.append("</option>\n");
                }
                // The statement is closed in the normal path and again in finally, where close
                // errors are ignored, so an exception inside the loop still releases it.
                rs.close();
                stmt.close();
            } catch (SQLException se) {
                System.out.println("Error while getting folders under root from database.");
                addErrorMessage(no, no.getCode("doerr002"));
            } finally {
                if (stmt != null) {
                    try { stmt.close(); } catch (SQLException e) { }
                }
            }
            no.value = sb.toString();
        } else if (no.name.equals("searchpattern")) {
            no.value = TagConvert.removeSpecialTags(no.value);
        }

    }

    /**
     * Every string written to the output goes out as UTF-8 bytes, whatever the platform default
     * charset is.
     */
    private void write(java.io.OutputStream os, String text) throws java.io.IOException {
        os.write(text.getBytes("UTF-8"));
    }

    /**
     * Adds the readable subfolders of folder id to fold, recursing into those marked open, and
     * then adds the readable documents directly in id. Open folders are handled depth-first
     * through nested calls, while one statement is reused for this level's folder and document
     * queries.
     */
    private void readSubFolders(nasObject no, UserGroupHandle ugh, String id, FolderNode fold, OpenFolderData odirs) {
        Statement stmt = null;
        try {
            String sql = "select creating_date, created_from, user_right, intfield01, field01 from prg_docufolders where (sid like '"+id+"') and "+
            "((group_right like 'a') or (user_right like '"+no.getUser()+"') or "+RightsHandle.getObjectSQLRights("intfield06", no.getUser(), "prg_docufolders_read", (String)no.global.get("memberingroups"))+")";
            stmt = no.con.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                // cloneWithImages carries the images set on the root into every child, so all
                // levels of the tree share the same image setup.
                FolderNode ufold = fold.cloneWithImages();
                String creatingdate = "";
                try {
                    creatingdate = fd.formatDateFromPostgres(rs.getString(1), true);
                } catch (ParseException pe) {
                    System.out.println("Error while formatting date: "+pe.getMessage());
                }
                String[] name = ugh.getForeSureName(rs.getString(3));
                // The full name is joined and trimmed, and single quotes are escaped because the
                // popup text ends up inside a single-quoted JavaScript string; for example O'Neil
                // becomes O\'Neil.
                String foresurename = TagConvert.replaceTag((name[0]+" "+name[1]).trim(), "'", "\\'");
                String vkn = rs.getString(4);
                String text = rs.getString(5);
                String popup = no.getCode("do038")+": "+TagConvert.removeSpecialTags(rs.getString(2))+"<br>";
                popup += no.getCode("do044")+": "+creatingdate+"<hr>";
                popup += no.getCode("do045")+": "+TagConvert.removeSpecialTags(foresurename);
                // The prefix "A" places folders before documents, which use "B", in the sorted
                // tree.
                ufold.setSortText("A"+text.toUpperCase());
                fold.addSubFolder(ufold);
                ufold.setFolder();
                ufold.setHREF("javascript:document.documents.opendir.value='"+vkn+"';document.documents.submit();");
                // An open folder gets the opened image and its children at once. A closed folder
                // is checked for any readable subfolder or document, and if it has none, its link
                // is removed and it becomes a plain entry without an expand control.
                if (odirs.isOpen(vkn)) {
                    String entry = "<img src=\""+nasObject.imgDir+"directory/folder_opened.png\" align=\"absmiddle\">";
                    entry += "&nbsp;<input type=\"radio\" name=\"vkn\" value=\""+vkn+"\"";
                    entry += " align=\"middle\"";
                    if (vkn.equals(no.user.get("vkn"))) {
                        entry += " checked";
                    }
                    entry += "><a href=\"#folder"+vkn+"\" " + "name=\"jump"+vkn+"\" "+createPopup(popup)+">"+TagConvert.removeSpecialTags(text)+"</a>";
                    ufold.setEntryText(entry);
                    readSubFolders(no, ugh, vkn, ufold, odirs);
                } else {
                    String entry = "<img src=\""+nasObject.imgDir+"directory/folder_closed.png\" align=\"absmiddle\">";
                    entry += "&nbsp;<input type=\"radio\" name=\"vkn\" value=\""+vkn+"\"";
                    entry += " align=\"middle\"";
                    if (vkn.equals(no.user.get("vkn"))) {
                        entry += " checked";
                    }
                    entry += "><a href=\"#folder"+vkn+"\" "+"name=\"jump"+vkn+"\" "+createPopup(popup)+">"+TagConvert.removeSpecialTags(text)+"</a>";
                    ufold.setEntryText(entry);
                    boolean notempty = false;
                    // The child check reuses the same read condition as the main folder query, so
                    // a folder counts as non-empty only through children this user could see.
                    sql = "select intfield01 from prg_docufolders where (sid like '"+vkn+"') and "+
                    "((group_right like 'a') or (user_right like '"+no.getUser()+"') or "+RightsHandle.getObjectSQLRights("intfield06", no.getUser(), "prg_docufolders_read", (String)no.global.get("memberingroups"))+")";
                    Statement cstmt = no.con.createStatement();
                    try {
                        // The || short-circuits, so the document query runs only when no readable
                        // subfolder was found.
                        notempty = notempty || cstmt.executeQuery(sql).next();
                        sql = "select intfield01 from prg_documents where (sid like '"+vkn+"') and "+
                            "((group_right like 'a') or (user_right like '"+no.getUser()+"') or "+RightsHandle.getObjectSQLRights("intfield06", no.getUser(), "prg_documents_read", (String)no.global.get("memberingroups"))+")";
                        notempty = notempty || cstmt.executeQuery(sql).next();
                    } finally {
                        // The extra statement is closed in finally, so an error in either child
                        // query does not leave it open.
                        cstmt.close();
                    }
                    if (!notempty) {
                        ufold.setHREF(null);
                        ufold.setEntry();
                    }
                }
            }
            // The folder result set is closed before the same statement runs the document query.
            rs.close();
            // Now read documents in folder
            sql = "select t0.intfield01, t0.intfield02, t1.field01, t0.created_from, t1.intfield03, t1.intfield02, t1.field03, t0.creating_date, t0.user_right, t0.timestampfield01 from prg_documents t0, prg_documents_files t1 where (t0.intfield02 = t1.intfield01) and (t0.sid like '"+id+"') and "+
            "((t0.group_right like 'a') or (t0.user_right like '"+no.getUser()+"') or "+RightsHandle.getObjectSQLRights("t0.intfield06", no.getUser(), "prg_documents_read", (String)no.global.get("memberingroups"))+")";
            // Joins each document row to its row in prg_documents_files through t0.intfield02 =
            // t1.intfield01, which gives the name, size and other values used in the entry below.
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                FolderNode ufold = fold.cloneWithImages();
                String vkn = rs.getString(1);
                String vkn2 = rs.getString(2);
                String text = rs.getString(3);
                // The prefix "B" keeps documents after folders, and the upper-cased name orders
                // them among themselves.
                ufold.setSortText("B"+text.toUpperCase());
                fold.addSubFolder(ufold);
                ufold.setEntry();
                StringBuffer entry = new StringBuffer();
                // The first link opens the download page in a new window, passing column 1 as vkn
                // and column 2 as vkn2.
                entry.append("<a href=\"");
                entry.append(no.getUrl());
                entry.append("?sessionID=");
                entry.append(no.getId());
                entry.append("&NAS_ID=");
                entry.append(no.getId());
                entry.append("&SITE=documents/download&vkn=");
                entry.append(vkn);
                entry.append("&vkn2=");
                entry.append(vkn2);
                entry.append("&show=1\" target=\"_blank\" name=\"jump");
                entry.append(vkn);
                entry.append("\"><img src=\"");
                entry.append(nasObject.imgDir);
                entry.append("directory/");
                // When column 10 is not null, the icon name becomes lockeddoc.png instead of
                // doc.png, and an extra popup line is added below.
                Date lockedsince = rs.getTimestamp(10);
                if (lockedsince != null) {
                    entry.append("locked");
                }
                entry.append("doc.png\" align=\"absmiddle\" border=\"0\"></a>");
                // The second link opens document_show, and a hover popup lists the creator,
                // creation date, full name, optional column 10 date, and the values from columns
                // 5, 6 and 7.
                entry.append("&nbsp;<a href=\"");
                entry.append(no.getUrl());
                entry.append("?SITE=documents/document_show&vkn=");
                entry.append(vkn);
                entry.append("&NAS_ID=");
                entry.append(no.getId());
                entry.append("&sessionID=");
                entry.append(no.getId());
                entry.append("\" onMouseOver=\"popup('");
                entry.append(no.getCode("do038"));
                entry.append(": ");
                entry.append(TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(rs.getString(4))));
                entry.append("<br>");
                entry.append(no.getCode("do044"));
                entry.append(": ");
                try {
                    entry.append(fd.formatDateFromPostgres(rs.getString(8), true));
                } catch (ParseException pe) {
                    System.out.println("Error while formatting date: "+pe.getMessage());
                }
                entry.append("<hr>");
                entry.append(no.getCode("do045"));
                entry.append(": ");
                String[] name = ugh.getForeSureName(rs.getString(9));
                entry.append(TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(TagConvert.replaceTag((name[0]+" "+name[1]).trim(), "'", "\\'"))));
                if (lockedsince != null) {
                    entry.append("<br>");
                    entry.append(no.getCode("do046"));
                    entry.append(": ");
                    entry.append(fd.formatDateFromPostgres(rs.getTimestamp(10), true));
                }
                entry.append("<hr>");
                entry.append(no.getCode("do039"));
                entry.append(": ");
                entry.append(rs.getInt(5));
                entry.append("<br>");
                entry.append(no.getCode("do040"));
                entry.append(": ");
                entry.append(Formatting.formatFileSize(rs.getLong(6), no.getLanguage()));
                entry.append("<br>");
                entry.append(no.getCode("do041"));
                entry.append(": ");
                entry.append(TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(rs.getString(7))));
                entry.append("');\" onMouseOut=\"popout();\">");
                entry.append(TagConvert.removeSpecialTags(text));
                entry.append("</a>");
                ufold.setEntryText(entry.toString());
            }
            rs.close();
            stmt.close();
        } catch (SQLException se) {
            // On a database error, the nodes added before the failure stay in the tree, and an
            // error message is added to the page.
            System.out.println("Error while getting folders and documents from database: "+se.getMessage());
            addErrorMessage(no, no.getCode("doerr002"));
        } finally {
            if (stmt != null) {
                try { stmt.close(); } catch (SQLException e) { }
            }
        }
    }

    private static String escapeJavaScript(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the onMouseOver and onMouseOut attribute pair for a tree entry, passing the popup
     * text through removeSpecialTags first.
     */
    private static String createPopup(String htmltext) {
        return "onMouseOver=\"popup('"+TagConvert.removeSpecialTags(htmltext)+"');\" onMouseOut=\"popout();\"";
    }

    /**
     * Maps a sort key to the DocumentSorter mode by its prefix: name 0, creator 1, created 2, size
     * 4. Any other key falls back to 0, so for example "sizedesc" gives 4 and "foo" sorts by name.
     * The direction suffix is handled by the callers.
     */
    private static int mapSorting(String sorting) {
        int retval = 0;
        if (sorting.startsWith("name")) {
            retval = 0;
        } else if (sorting.startsWith("creator")) {
            retval = 1;
        } else if (sorting.startsWith("created")) {
            retval = 2;
        } else if (sorting.startsWith("size")) {
            retval = 4;
        }
        return retval;
    }

}
