/*
 * Runs the bookmark pages as a set of hooks on Management, working through the shared nasObject,
 * which carries the request values (nas.user), state kept across calls (nas.global), the database
 * connection and the page output. onBeforeHtmlLoad clears old state, applies openfolder and
 * closefolder requests to the BookmarksDataObjectFolder stored under "bookmarkopenfolder", and, on
 * the list pages, turns the search pattern and the readable folders into an SQL condition fragment
 * stored as SELECT_SEARCH. onAfterNASGetObject fills named placeholders. For "output" it builds
 * the folder tree from the top-level folders down, with fillFolder recursing into open folders and
 * getBookmarks adding bookmark entries, then writes the tree to nas.out. onFirstRepeatIsNull and
 * onGetNumberOfResults shape the empty-result row and the paging index of the list.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.html.Folder;
import com.calralia.tools.html.FolderNode;
import com.calralia.tools.html.HTMLTools;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Each overridden hook calls its Management counterpart. onBeforeHtmlLoad and onAfterNASGetObject
 * call it after their own work. onFirstRepeatIsNull and onGetNumberOfResults call it first, so the
 * values set here are assigned after those of the superclass.
 */
public class BookmarksOverview extends Management {

    /**
     * Resets the per-view entries, applies any folder open or close request, and, on the two list
     * pages, builds the search condition. super.onBeforeHtmlLoad is called only after
     * SELECT_SEARCH has been stored.
     */
    public void onBeforeHtmlLoad(nasObject nas) {
        // The default sort order is written only when no order is stored yet, so an order already
        // in nas.global is kept on later calls.
        if (! nas.global.containsKey("BOOKMARK_ORDER"))
            nas.global.put("BOOKMARK_ORDER","creating_date DESC");

        // Alle Daten der aktuellen Dateiverwaltung löschen
        if (nas.global.containsKey("bookmarksdataobject")) nas.global.remove("bookmarksdataobject");
        if (nas.global.containsKey("bdom")) nas.global.remove("bdom");
        if (nas.global.containsKey("bmove")) nas.global.remove("bmove");
        if (nas.global.containsKey("bmove_target")) nas.global.remove("bmove_target");
        if (nas.global.containsKey("target_vkn")) nas.global.remove("target_vkn");

        // Falls noch keine geöffneten Folder gemerkt sind, wird ein neues Objekt angelegt
        BookmarksDataObjectFolder bdof;
        // The open-folder object is created only once and is then reused from nas.global. This
        // way, the ids of expanded folders persist between calls.
        if (!nas.global.containsKey("bookmarkopenfolder"))
        {
            bdof = new BookmarksDataObjectFolder();
            nas.global.put("bookmarkopenfolder",bdof);
        }
        else
        {
            bdof = (BookmarksDataObjectFolder)nas.global.get("bookmarkopenfolder");
        }

        // openfolder is applied before closefolder, and the object is put back into nas.global
        // after each change. Both values are folder ids as sent in the tree links built by
        // fillFolder.
        if (nas.user.containsKey("openfolder"))
        {
            bdof.openFolder((String)nas.user.get("openfolder"));
            nas.global.put("bookmarkopenfolder",bdof);
        }
        if (nas.user.containsKey("closefolder"))
        {
            bdof.closeFolder((String)nas.user.get("closefolder"));
            nas.global.put("bookmarkopenfolder",bdof);
        }

//		Um die Suche zu realisieren wird hier die komplette SQL statement zusammen gesetzt
        if (nas.site.endsWith("bookmarks/bookmarks_list") ||  nas.site.endsWith("bookmarks/bookmarks_list_print")) {
            // value collects SQL condition fragments, and each fragment ends in " AND". The
            // finished string must therefore be followed by further conditions wherever it is
            // used.
            StringBuffer value = new StringBuffer();
            String searchpattern = (String)nas.user.get("searchpattern");
            String searchfolder  = (String)nas.user.get("searchfolder");
            HashSet readableDocuments = new HashSet();

            // Falls der Folder nicht gesetzt ist wird von Root aus gesucht
            if (searchfolder == null || searchfolder.length() <= 0)
                searchfolder = "root";

            // Nur wenn ein Suchpattern gesetzt ist ...
            if (searchpattern != null && searchpattern.length() > 0) {
                // The tag-stripped original pattern is stored back for redisplay. The local copy
                // is then rewritten for use inside SQL.
                nas.user.put("searchpattern",TagConvert.removeSpecialTags(searchpattern));

                // Doubling single quotes keeps the pattern inside the quoted SQL literal. After
                // that, * and ? become the LIKE wildcards % and _. For example, O'Re*? becomes
                // O''Re%_.
                searchpattern = searchpattern.replace("'", "''");
                searchpattern = searchpattern.replace('*', '%');
                searchpattern = searchpattern.replace('?', '_');

                // Comparing UPPER(column) with the upper-cased pattern makes the match ignore
                // case, so bOOk* matches a title Bookmarks; the LOWER comparison repeats this in
                // lower case. Any hit in field01, field02 or field03 selects the row.
                value.append(
                    "((UPPER(field01) LIKE '"+searchpattern.toUpperCase()+"')"+
                    " OR (LOWER(field01) LIKE '"+searchpattern.toLowerCase()+"')"+
                    " OR (UPPER(field02) LIKE '"+searchpattern.toUpperCase()+"')"+
                    " OR (LOWER(field02) LIKE '"+searchpattern.toLowerCase()+"')"+
                    " OR (UPPER(field03) LIKE '"+searchpattern.toUpperCase()+"')"+
                    " OR (LOWER(field03) LIKE '"+searchpattern.toLowerCase()+"')) AND");
            }

            // Versuchen Sie alle Documente, die gelesen werden dürfen,
            // zu bestimmen
            try {
                // Nur numerische Folder IDs werden in das SQL Statement übernommen
                if (!searchfolder.equals("root") && !searchfolder.matches("\\d+"))
                    throw new SQLException("Invalid folder id.");
                // Collects every readable folder below searchfolder, recursively. The folder
                // itself is added afterwards, because the query in getAccessableDirs returns only
                // children. A searchfolder that is neither "root" nor all digits is rejected
                // first, so only a numeric id is pasted into the SQL text.
                readableDocuments = getAccessableDirs(nas.con,searchfolder,"prg_bookmarks_folder", "prg_bookmarks_folder_read", nas.getUser(),(String)nas.global.get("memberingroups"), readableDocuments);
                if (!searchfolder.equals("root"))
                    readableDocuments.add(searchfolder);
            } catch (SQLException se) {
                // On failure, nothing counts as readable. For a specific folder, the appended (1 =
                // 0) makes the search match no rows. For root, only bookmarks with no folder
                // (intfield02 IS NULL) stay searchable.
                System.out.println("Error while getting readable Documents in Bookmarks.");
                System.out.println(se.getMessage());
                readableDocuments = new HashSet();
                if (!searchfolder.equals("root"))
                    value.append(" (1 = 0) AND");
            }

            // Builds one bracketed OR list over intfield02. For root it starts with (intfield02 IS
            // NULL) so top-level bookmarks are included. For example, root with readable folders
            // {3, 8} gives " ((intfield02 IS NULL) OR (intfield02 = 3) OR (intfield02 = 8)) AND".
            if (searchfolder != null && searchfolder.equals("root"))
                value.append(" ((intfield02 IS NULL)");
            else if (readableDocuments.size() > 0)
                value.append(" (");
            Iterator itFol = readableDocuments.iterator();
            while(itFol.hasNext()) {
                // Ending in " (" means no id has been written since the opening bracket, so only
                // later ids get an OR. For example, folder 7 with readable subfolder 9 gives "
                // ((intfield02 = 7) OR (intfield02 = 9))", with the ids in set iteration order.
                if (value.toString().endsWith(" ("))
                    value.append("(intfield02 = "+(String)itFol.next()+")");
                else
                    value.append(" OR (intfield02 = "+(String)itFol.next()+")");
            }
            // The bracket is closed only under the same condition that opened it, which keeps the
            // parentheses balanced. The trailing AND joins the fragment to what follows it.
            if ( (searchfolder != null && searchfolder.equals("root")) || readableDocuments.size() > 0 )
                value.append(") AND");

            // Ist value nicht leer, so wird es unter "SELECT_SEARCH" abgelegt
            if (value != null && value.length() > 0)
            {
                // The fragment is left in nas.user under SELECT_SEARCH. An empty string is stored
                // instead when no condition text was built.
                nas.user.put("SELECT_SEARCH",value.toString());
            }
            else
            {
                nas.user.put("SELECT_SEARCH", "");
            }
        }

        super.onBeforeHtmlLoad(nas);
    }

    /**
     * Called per placeholder: nas.name tells which value is being filled, and nas.value is
     * replaced in place. The if blocks are independent, so more than one of them can rewrite the
     * same value before super.onAfterNASGetObject is called.
     */
    public void onAfterNASGetObject(nasObject nas) {
        // HTML Tags aus Ersteller und Bearbeiter entfernen

        if (nas.name.equals("rs1.prg_bookmarks.created_from"))
            nas.value = TagConvert.removeSpecialTags(nas.value);
        else if (nas.name.equals("rs1.prg_bookmarks.changed_from"))
            nas.value = TagConvert.removeSpecialTags(nas.value);

        // Setzt die Folder der Suche
        if (nas.name.equals("FOLDER")) {
            // Builds the <option> list for the search folder selector. It holds Root plus each
            // top-level folder the user may read, with the entry equal to the current searchfolder
            // marked selected, or Root when none is set.
            String aktSelected = (String)nas.user.get("searchfolder");

            if (aktSelected == null || aktSelected.length() <= 0)
                aktSelected = "root";

            StringBuffer temp = new StringBuffer();

            if (aktSelected.equals("root"))
                temp.append("<option value=\"root\" selected>Root</option>");
            else
                temp.append("<option value=\"root\">Root</option>");

            try {
                // A folder is readable when user_right matches NAS_USER, or group_right is 'a'. It
                // is also readable when group_right is 'g' and its intfield06 appears in
                // prg_bookmarks_folder_read, either in a row with both rights null or in a row
                // naming the user or a group from memberingroups. The same rule, with
                // prg_bookmarks_read for bookmarks, recurs in the other queries of this class.
                ResultSet rs = new NasResultSet(nas.con).getResultSet("select intfield01, field01 from prg_bookmarks_folder where ((intfield02 IS NULL) AND ((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"') OR (group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id FROM"+" prg_bookmarks_folder_read WHERE ((user_right IS NULL) AND (group_right IS NULL)))) OR (group_right LIKE 'g'"+" AND intfield06 IN (SELECT object_id FROM prg_bookmarks_folder_read WHERE (((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"')"+" OR (group_right IN ("+(String)nas.global.get("memberingroups")+"))))))))"+" order by field01 asc");

                while (rs.next()) {
                    String akt = rs.getString(1);

                    // The selected option is found by comparing the id text with searchfolder.
                    // Folder titles pass through removeSpecialTags, while the id is written as
                    // read.
                    if (aktSelected.equals(akt))
                        temp.append("<option value=\""+rs.getString(1)+"\" selected>"+TagConvert.removeSpecialTags(rs.getString(2))+"</option>");
                    else
                        temp.append("<option value=\""+rs.getString(1)+"\">"+TagConvert.removeSpecialTags(rs.getString(2))+"</option>");
                }
            } catch (SQLException se) {
                // On a database error, the options collected so far are still returned, which
                // always includes at least the Root option.
                System.out.println("Error while getting Folders for Search Pömpel.");
            }

            nas.value = temp.toString();
        }

        // Wird in der Suche das Ergebnis Objekt dargestellt,
        // so werden besondere HTML Elemente gesetzt
        if (nas.site.endsWith("bookmarks/bookmarks_list") ||  nas.site.endsWith("bookmarks/bookmarks_list_print")) {

            // HTML Tag nicht anzeigen
            if (nas.name.equals("rs1.prg_bookmarks.field01") || nas.name.equals("rs1.prg_bookmarks.field02")) {
                nas.value = TagConvert.removeSpecialTags(nas.value);
            } else if (nas.name.equals("rs1.prg_bookmarks.creating_date")) {
                // Setzt das Erstellungsdatum
                try {
                    // The date of a hit is reformatted for the user's language. On a
                    // ParseException, nas.value keeps the unformatted database date.
                    nas.value = new FormatDate(nas.getLanguage().toLowerCase(),nas.getLanguage().toUpperCase()).formatDateFromPostgres(nas.value,false);
                } catch (ParseException pe) {}
            } else if (nas.name.equals("rs1.prg_bookmarks.intfield02")) {
                // Setzt den Pfad des gefundenen Dokuments
                try {
                    // Replaces the folder id of a hit with that folder's path text, built by
                    // BookmarksKnowledgeFunctions. On a database error, the cell is left empty.
                    nas.value = BookmarksKnowledgeFunctions.getObjectFolderPath(nas.value,"prg_bookmarks_folder","",new NasResultSet(nas.con));
                } catch (SQLException se) {
                    System.out.println("Error while getting directory path in bookmarks search.");
                    System.out.println(se.getMessage());
                    nas.value = "";
                }
            } else if (nas.name.equals("ABC")) {
                // HTMLTools is given two JavaScript targets that set searchpattern and submit the
                // first form. One contains [ABC] followed by *, used for the letter links. The
                // other sets the pattern to *, which onBeforeHtmlLoad turns into % and so matches
                // every entry.
                nas.value = HTMLTools.getHTMLABCString("javascript:document.forms[0].searchpattern.value='[ABC]*';document.forms[0].submit();", "javascript:document.forms[0].searchpattern.value='*';document.forms[0].submit();",nas.getCode("abcall"));
            }
        }

        // Builds the whole folder tree and writes it directly to nas.out. nas.value is then set to
        // empty, because the HTML has already been written.
        if (nas.name.equals("output")) {
            BookmarksDataObjectFolder bdof;
            if (!nas.global.containsKey("bookmarkopenfolder"))
            {
                bdof = new BookmarksDataObjectFolder();
                nas.global.put("bookmarkopenfolder",bdof);
            }
            else
            {
                bdof = (BookmarksDataObjectFolder)nas.global.get("bookmarkopenfolder");
            }
            // root holds the tree images and table attributes. Its root text carries a radio
            // button with an empty vkn value, so the top level itself can be chosen.
            Folder root = new Folder();
            root.setLineImage(nasObject.imgDir+"directory/menu_line.png");
            root.setRootImage(nasObject.imgDir+"directory/folder_opened.png");
            root.setRootText("&nbsp;<input type=\"radio\" name=\"vkn\" value=\"\" align=\"middle\">&nbsp;Root");
            root.setEmptyImage(nasObject.imgDir+"directory/empty.png");
            root.setTDAttributes("nowrap valign=\"top\" class=\"td-bookmarks-liste\"");
            root.setTRAttributes("height=\"1\"");

            // Dummy Folder
            FolderNode first = new FolderNode();
            // first is a template node that is not shown as an entry. Top-level folders and root
            // bookmarks are attached to it, and cloneWithImages copies its tree images to each
            // child.
            first.setFolder();
            first.setMiddleFolderImageClosed(nasObject.imgDir+"directory/menu_plus.png");
            first.setEndFolderImageClosed(nasObject.imgDir+"directory/menu_plus_end.png");
            first.setMiddleFolderImageOpen(nasObject.imgDir+"directory/menu_minus.png");
            first.setEndFolderImageOpen(nasObject.imgDir+"directory/menu_minus_end.png");
            first.setMiddleEntryImage(nasObject.imgDir+"directory/menu_tline.png");
            first.setEndEntryImage(nasObject.imgDir+"directory/menu_lline.png");
            root.setRoot(first);

            try {
                NasResultSet nrs = new NasResultSet(nas.con);
                // Reads only the top-level folders (intfield02 IS NULL), sorted by title. Deeper
                // levels are read by fillFolder for each of these.
                ResultSet rs = nrs.getResultSet("select intfield01, field01, created_from, creating_date, changed_from, changing_date, user_right from prg_bookmarks_folder where ((intfield02 IS NULL) AND ((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"') OR (group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id"+" FROM prg_bookmarks_folder_read WHERE ((user_right IS NULL) AND (group_right IS NULL))))"+" OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id FROM"+" prg_bookmarks_folder_read WHERE (((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"')"+" OR (group_right IN ("+(String)nas.global.get("memberingroups")+"))))))))"+" order by field01 asc");

                while (rs.next()) {
                    String title = rs.getString(2);
                    // wasNull refers to the column read last, so it is checked right after each
                    // get. A null title becomes empty rather than breaking the HTML built below.
                    if (rs.wasNull()) {
                        title = "";
                        System.out.println("Empty bookmark title in database.");
                    } else {
                        title = TagConvert.removeSpecialTags(title);
                    }

                    int id = rs.getInt(1);
                    if (rs.wasNull()) {
                        id = 0;
                        System.out.println("Empty id for bookmark entry in database.");
                    }

                    String created_from = rs.getString(3);
                    if (rs.wasNull()) {
                        created_from = "";
                    } else {
                        // Quotes are backslash-escaped because the value ends up inside the
                        // single-quoted JavaScript argument of popup(...). The text then passes
                        // twice through removeSpecialTags.
                        created_from = TagConvert.replaceTag(created_from,"\"","\\\"");
                        created_from = TagConvert.replaceTag(created_from,"'","\\'");
                        created_from = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(created_from));
                    }

                    String creating_date = rs.getString(4);
                    if (rs.wasNull()) {
                        creating_date = "";
                    } else {
                        try {
                            // On a ParseException, creating_date keeps the raw database text and
                            // is still shown in the popup.
                            creating_date = new FormatDate(nas.getLanguage().toLowerCase(),nas.getLanguage().toUpperCase()).formatDateFromPostgres(creating_date, true);
                        } catch (ParseException pe) {
                            System.out.println("Error while getting creating_date format in BookmarksOverview.");
                            pe.printStackTrace();
                        }
                    }

                    String changed_from = rs.getString(5);
                    if (rs.wasNull()) {
                        changed_from = "";
                    } else {
                        changed_from = TagConvert.replaceTag(changed_from,"\"","\\\"");
                        changed_from = TagConvert.replaceTag(changed_from,"'","\\'");
                        changed_from = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(changed_from));
                    }

                    String changing_date = rs.getString(6);
                    if (rs.wasNull()) {
                        changing_date = "";
                    } else {
                        try {
                            changing_date = new FormatDate(nas.getLanguage().toLowerCase(),nas.getLanguage().toUpperCase()).formatDateFromPostgres(changing_date, true);
                        } catch (ParseException pe) {
                            System.out.println("Error while getting changing_date format in BookmarksOverview.");
                            pe.printStackTrace();
                        }
                    }

                    String fullname = rs.getString(7);
                    if (rs.wasNull()) {
                        fullname = "";
                    } else {
                        // The user name in user_right is looked up through a UserGroupHandle and
                        // shown as the two returned name parts joined by a space. A new handle is
                        // opened and closed for every row.
                        UserGroupHandle ugh = Factory.newUserGroupHandle(nas.getLDAP());
                        String[] temp = ugh.getForeSureName(fullname);
                        fullname = temp[0]+" "+temp[1];
                        fullname = TagConvert.replaceTag(fullname,"'","\\'");
                        ugh.close();
                        fullname = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(fullname));
                    }

                    String newTitle = "";
                    // The folder icon shows opened or closed by checking this folder's id, as a
                    // string, against the stored open-folder ids.
                    if (bdof.getOpenFolders().contains(String.valueOf(id))) {
                        newTitle = "<img src=\""+nasObject.imgDir+"directory/folder_opened.png\" border=\"0\" align=\"absmiddle\">&nbsp;";
                    } else {
                        newTitle = "<img src=\""+nasObject.imgDir+"directory/folder_closed.png\" border=\"0\" align=\"absmiddle\">&nbsp;";
                    }
                    newTitle += "<input type=\"radio\" name=\"vkn\" value=\""+id+"\"" + " align=\"middle\">";
                    // The popup lists only the non-empty fields, each after its text code bm022 to
                    // bm026, with a rule after each date. If all fields are empty, popup('') is
                    // called.
                    newTitle += "<a href=\"#\" onMouseOver=\"popup('";
                    if (created_from.length() > 0)
                        newTitle += nas.getCode("bm022")+created_from+"<BR>";
                    if (creating_date.length() > 0)
                        newTitle += nas.getCode("bm023")+creating_date+"<BR><HR>";
                    if (changed_from.length() > 0)
                        newTitle += nas.getCode("bm024")+changed_from+"<BR>";
                    if (changing_date.length() > 0)
                        newTitle += nas.getCode("bm025")+changing_date+"<BR><HR>";
                    if (fullname.length() > 0)
                        newTitle += nas.getCode("bm026")+fullname+"<BR>";
                    newTitle += "');\" onMouseOut=\"popout();\">";

                    newTitle += title+"</a>";

                    title = newTitle;
                    // The node is cloned and attached before fillFolder runs, so fillFolder can
                    // add children to it and set its expand or collapse link.
                    FolderNode temp = first.cloneWithImages();
                    temp.setEntryText(title);
                    first.addSubFolder(temp);

                    //Auslesen der sub Folder
                    this.fillFolder(nas,temp,id,bdof,nrs);
                    temp.setMiddleFolderImageClosed(nasObject.imgDir+"directory/menu_plus.png");
                    temp.setEndFolderImageClosed(nasObject.imgDir+"directory/menu_plus_end.png");
                    temp.setMiddleFolderImageOpen(nasObject.imgDir+"directory/menu_minus.png");
                    temp.setEndFolderImageOpen(nasObject.imgDir+"directory/menu_minus_end.png");
                    temp.setMiddleEntryImage(nasObject.imgDir+"directory/menu_tline.png");
                    temp.setEndEntryImage(nasObject.imgDir+"directory/menu_lline.png");
                }
            } catch (SQLException se) {
                System.out.println("Error while getting bookmark entries from database.");
                // A database error stops the reading of further top-level folders. Folders already
                // attached are still drawn, and an error message is added.
                addErrorMessage(nas,"Fehler");
            }

            // Hinzufügen der Bookmarks
            try {
                // Root-level bookmarks are added to first after every top-level folder, so they
                // appear below the folders.
                this.getBookmarks(nas,first,0,new NasResultSet(nas.con),true);
            } catch (SQLException se) {
                System.out.println("Error while getting Bookmarks for Root.");
            }

            // Setzen des Outputs
            nas.value = "";
            try {
                root.putFolders2(nas.out);
            } catch (IOException ie) {
                System.out.println("Error while putting Folders on page.");
            }
        }
        super.onAfterNASGetObject(nas);
    }

    /** Füllt einen Folder mit den Untereinträgen */
    private void fillFolder(nasObject nas,FolderNode root,int id,BookmarksDataObjectFolder bdof,NasResultSet nrs) throws SQLException {
        // rs lists the readable child folders of id, and rs2 lists the readable bookmarks directly
        // in it. rs2 is only tested for a first row to decide whether bookmarks exist.
        ResultSet rs = nrs.getResultSet("select intfield01, field01, created_from, creating_date, changed_from, changing_date, user_right from prg_bookmarks_folder where ((intfield02 = "+String.valueOf(id)+") AND ((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"') OR (group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id"+" FROM prg_bookmarks_folder_read WHERE ((user_right IS NULL) AND (group_right IS NULL))))"+" OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id FROM"+" prg_bookmarks_folder_read WHERE (((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"')"+" OR (group_right IN ("+(String)nas.global.get("memberingroups")+"))))))))"+" order by field01 asc");
        ResultSet rs2 = nrs.getResultSet("select intfield01 from prg_bookmarks where ((intfield02 = "+String.valueOf(id)+") AND ((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"') OR (group_right LIKE 'a') OR"+" (group_right LIKE 'g' AND intfield06 IN (SELECT object_id FROM prg_bookmarks_read"+" WHERE ((user_right IS NULL) AND (group_right IS NULL)))) OR (group_right LIKE 'g'"+" AND intfield06 IN (SELECT object_id FROM prg_bookmarks_read WHERE (((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"')"+" OR (group_right IN ("+(String)nas.global.get("memberingroups")+"))))))))");
        // Whether id is open decides every row alike. If open, each child folder is drawn and
        // recursed into. If closed, the first row only marks this node as a folder with an
        // openfolder link, and rs.last() ends the loop.
        while (rs.next()) {
            root.setFolder();
            if (bdof.getOpenFolders().contains(String.valueOf(id))) {

                String title = rs.getString(2);
                if (rs.wasNull()) {
                    title = "";
                    System.out.println("Empty bookmark title in database.");
                } else {
                    title = TagConvert.removeSpecialTags(title);
                }

                int actid = rs.getInt(1);
                if (rs.wasNull()) {
                    id = 0;
                    System.out.println("Empty id for bookmark entry in database.");
                }

                String created_from = rs.getString(3);
                if (rs.wasNull()) {
                    created_from = "";
                } else {
                    created_from = TagConvert.replaceTag(created_from,"\"","\\\"");
                    created_from = TagConvert.replaceTag(created_from,"'","\\'");
                    created_from = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(created_from));
                }

                String creating_date = rs.getString(4);
                if (rs.wasNull()) {
                    creating_date = "";
                } else {
                    try {
                        creating_date = new FormatDate(nas.getLanguage().toLowerCase(),nas.getLanguage().toUpperCase()).formatDateFromPostgres(creating_date, true);
                    } catch (ParseException pe) {
                        System.out.println("Error while getting creating_date format in BookmarksOverview.");
                        pe.printStackTrace();
                    }
                }

                String changed_from = rs.getString(5);
                if (rs.wasNull()) {
                    changed_from = "";
                } else {
                    changed_from = TagConvert.replaceTag(changed_from,"\"","\\\"");
                    changed_from = TagConvert.replaceTag(changed_from,"'","\\'");
                    changed_from = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(changed_from));
                }

                String changing_date = rs.getString(6);
                if (rs.wasNull()) {
                    changing_date = "";
                } else {
                    try {
                        changing_date = new FormatDate(nas.getLanguage().toLowerCase(),nas.getLanguage().toUpperCase()).formatDateFromPostgres(changing_date, true);
                    } catch (ParseException pe) {
                        System.out.println("Error while getting changing_date format in BookmarksOverview.");
                        pe.printStackTrace();
                    }
                }

                String fullname = rs.getString(7);
                if (rs.wasNull()) {
                    fullname = "";
                } else {
                    UserGroupHandle ugh = Factory.newUserGroupHandle(nas.getLDAP());
                    String[] temp = ugh.getForeSureName(fullname);
                    fullname = temp[0]+" "+temp[1];
                    fullname = TagConvert.replaceTag(fullname,"'","\\'");
                    ugh.close();
                    fullname = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(fullname));
                }

                String newTitle = "";
                // The icon reflects whether the child actid is open. The link set on root,
                // however, toggles the parent id.
                if (bdof.getOpenFolders().contains(String.valueOf(actid))) {
                    newTitle = "<img src=\""+nasObject.imgDir+"directory/folder_opened.png\" border=\"0\" align=\"absmiddle\">&nbsp;";
                } else {
                    newTitle = "<img src=\""+nasObject.imgDir+"directory/folder_closed.png\" border=\"0\" align=\"absmiddle\">&nbsp;";
                }
                newTitle += "<input type=\"radio\" name=\"vkn\" value=\""+actid+"\"" + " align=\"middle\">";
                newTitle += "<a href=\"#\" onMouseOver=\"popup('";
                if (created_from.length() > 0)
                    newTitle += nas.getCode("bm022")+created_from+"<BR>";
                if (creating_date.length() > 0)
                    newTitle += nas.getCode("bm023")+creating_date+"<BR><HR>";
                if (changed_from.length() > 0)
                    newTitle += nas.getCode("bm024")+changed_from+"<BR>";
                if (changing_date.length() > 0)
                    newTitle += nas.getCode("bm025")+changing_date+"<BR><HR>";
                if (fullname.length() > 0)
                    newTitle += nas.getCode("bm026")+fullname+"<BR>";
                newTitle += "');\" onMouseOut=\"popout();\">";

                newTitle += title+"</a>";

                title = newTitle;
                // The link reloads bookmarks/bookmarks with closefolder set to this node's id and
                // jumps to the anchor of that id. It is set again on every row, with the same
                // value each time.
                root.setHREF(nas.getUrl()+"?sessionID="+nas.getId()+"&NAS_ID="+nas.getId()+"&SITE=bookmarks/bookmarks&"+"&closefolder="+String.valueOf(id)+"#"+String.valueOf(id));
                FolderNode temp = root.cloneWithImages();
                temp.setEntryText(title);
                root.addSubFolder(temp);

                //Sub Folder auslesen
                this.fillFolder(nas,temp,actid,bdof,nrs);
            } else {
                root.setHREF(nas.getUrl()+"?sessionID="+nas.getId()+"&NAS_ID="+nas.getId()+"&SITE=bookmarks/bookmarks&"+"openfolder="+String.valueOf(id)+"#"+String.valueOf(id));
                // Moving to the last row makes the next rs.next() return false. A closed folder
                // therefore only needs one child row to show its expand control.
                rs.last();
            }
        }
        // Bookmarks make a node a folder even when it has no subfolders. An open folder gets the
        // close link and its bookmark entries; a closed one gets only the open link. A node with
        // neither subfolders nor bookmarks never gets setFolder or a link.
        if (rs2.next()) {
            if (bdof.getOpenFolders().contains(String.valueOf(id))) {
                root.setFolder();
                root.setHREF(nas.getUrl()+"?sessionID="+nas.getId()+"&NAS_ID="+nas.getId()+"&SITE=bookmarks/bookmarks&"+"&closefolder="+String.valueOf(id)+"#"+String.valueOf(id));
                try {
                    // Errors while reading the bookmarks are only logged here. The subfolders
                    // already attached to root therefore remain in the tree.
                    this.getBookmarks(nas,root,id,nrs,false);
                } catch (SQLException se) {
                    System.out.println("Error while getting Sub Bookmarks.");
                }
            } else {
                root.setFolder();
                root.setHREF(nas.getUrl()+"?sessionID="+nas.getId()+"&NAS_ID="+nas.getId()+"&SITE=bookmarks/bookmarks&"+"openfolder="+String.valueOf(id)+"#"+String.valueOf(id));
            }
        }
    }

    /** Setzt die Bookmarks als Einträge des Folders */
    private void getBookmarks(nasObject nas,FolderNode root,int id,NasResultSet nrs,boolean first) throws SQLException {
        ResultSet rs;
        // When first is true, selects the top-level bookmarks (intfield02 IS NULL) and id is not
        // used. Otherwise it selects the bookmarks in folder id. Both queries sort by title.
        if (first) {
            rs = nrs.getResultSet("select intfield01, field01, field02, created_from, creating_date, changed_from, changing_date, user_right from prg_bookmarks where ((intfield02 IS NULL) AND ((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"') OR (group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id FROM"+" prg_bookmarks_read WHERE ((user_right IS NULL) AND (group_right IS NULL)))) OR (group_right LIKE 'g'"+" AND intfield06 IN (SELECT object_id FROM prg_bookmarks_read WHERE (((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"')"+" OR (group_right IN ("+(String)nas.global.get("memberingroups")+"))))))))"+" order by field01 asc");
        } else {
            rs = nrs.getResultSet("select intfield01, field01, field02, created_from, creating_date, changed_from, changing_date, user_right from prg_bookmarks where ((intfield02 = "+String.valueOf(id)+") AND ((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"') OR (group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id FROM"+" prg_bookmarks_read WHERE ((user_right IS NULL) AND (group_right IS NULL)))) OR (group_right LIKE 'g'"+" AND intfield06 IN (SELECT object_id FROM prg_bookmarks_read WHERE (((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"')"+" OR (group_right IN ("+(String)nas.global.get("memberingroups")+"))))))))"+" order by field01 asc");
        }
        while (rs.next()) {
            String title = rs.getString(2);
            if (rs.wasNull()) {
                title = "";
                System.out.println("Empty bookmark title in database.");
            } else {
                title = TagConvert.removeSpecialTags(title);
            }

            int actid = rs.getInt(1);
            if (rs.wasNull()) {
                id = 0;
                System.out.println("Empty id for bookmark entry in database.");
            }

            String link = rs.getString(3);
            if (rs.wasNull()) {
                link = "";
                System.out.println("Empty bookmark link in database.");
            } else {
                // The stored link passes through linkAttribute before it is put in the href. A
                // null link gives an empty href and a log line.
                link = linkAttribute(link);
            }

            String created_from = rs.getString(4);
            if (rs.wasNull()) {
                created_from = "";
            } else {
                created_from = TagConvert.replaceTag(created_from,"\"","\\\"");
                created_from = TagConvert.replaceTag(created_from,"'","\\'");
                created_from = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(created_from));
            }

            String creating_date = rs.getString(5);
            if (rs.wasNull()) {
                creating_date = "";
            } else {
                try {
                    creating_date = new FormatDate(nas.getLanguage().toLowerCase(),nas.getLanguage().toUpperCase()).formatDateFromPostgres(creating_date, true);
                } catch (ParseException pe) {
                    System.out.println("Error while getting creating_date format in BookmarksOverview.");
                    pe.printStackTrace();
                }
            }

            String changed_from = rs.getString(6);
            if (rs.wasNull()) {
                changed_from = "";
            } else {
                changed_from = TagConvert.replaceTag(changed_from,"\"","\\\"");
                changed_from = TagConvert.replaceTag(changed_from,"'","\\'");
                changed_from = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(changed_from));
            }

            String changing_date = rs.getString(7);
            if (rs.wasNull()) {
                changing_date = "";
            } else {
                try {
                    changing_date = new FormatDate(nas.getLanguage().toLowerCase(),nas.getLanguage().toUpperCase()).formatDateFromPostgres(changing_date, true);
                } catch (ParseException pe) {
                    System.out.println("Error while getting changing_date format in BookmarksOverview.");
                    pe.printStackTrace();
                }
            }

            String fullname = rs.getString(8);
            if (rs.wasNull()) {
                fullname = "";
            } else {
                UserGroupHandle ugh = Factory.newUserGroupHandle(nas.getLDAP());
                String[] temp = ugh.getForeSureName(fullname);
                fullname = temp[0]+" "+temp[1];
                fullname = TagConvert.replaceTag(fullname,"'","\\'");
                ugh.close();
                fullname = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(fullname));
            }

            // Each entry has two links. The document icon opens the stored link in a new window,
            // and the title opens bookmarks/bookmarks_show for this id, carrying the info popup on
            // mouse-over.
            String newTitle = ("<a href=\""+link+"\" class=\"forum-read-no\" target=\"_blank\">")+("<img src=\""+nasObject.imgDir+"directory/doc.png\" border=\"0\" align=\"absmiddle\"></a>&nbsp;")+("<input type=\"radio\" name=\"vkn\" value=\""+actid+"\"")+(" align=\"middle\">")+("<a href=\""+nas.getUrl()+"?sessionID="+nas.getId()+"&NAS_ID="+nas.getId()+"&SITE=bookmarks/bookmarks_show&vkn="+actid+"\" class=\"forum-read-no\" onMouseOver=\"popup('");
            if (created_from.length() > 0)
                newTitle += nas.getCode("bm022")+created_from+"<BR>";
            if (creating_date.length() > 0)
                newTitle += nas.getCode("bm023")+creating_date+"<BR><HR>";
            if (changed_from.length() > 0)
                newTitle += nas.getCode("bm024")+changed_from+"<BR>";
            if (changing_date.length() > 0)
                newTitle += nas.getCode("bm025")+changing_date+"<BR><HR>";
            if (fullname.length() > 0)
                newTitle += nas.getCode("bm026")+fullname+"<BR>";
            newTitle += "');\" onMouseOut=\"popout();\">";

            newTitle += title+"</a>";

            title = newTitle;

            // Entries are cloned from the given node, so they share its tree images, and are added
            // as its children in title order.
            FolderNode temp = root.cloneWithImages();
            temp.setEntryText(title);
            root.addSubFolder(temp);
        }
    }

    /** Bereitet einen Bookmark Link fuer ein href Attribut auf */
    private static String linkAttribute(String link) {
        StringBuffer scheme = new StringBuffer();
        for (int i = 0; i < link.length(); i++) {
            char c = link.charAt(i);
            if (c == ':') {
                String s = scheme.toString().toLowerCase();
                if (s.equals("javascript") || s.equals("vbscript") || s.equals("data"))
                    return "";
                // Only the first colon is checked. Later colons, such as one before a port number,
                // do not affect the result.
                break;
            }
            // A /, ? or # before any colon ends the scan, so a relative link such as "/a:b" is
            // kept whatever follows.
            if (c == '/' || c == '?' || c == '#')
                break;
            if (c > ' ')
                scheme.append(c);
        }
        // Each link is escaped for an attribute value in quotes: a&b"c becomes a&amp;b&quot;c.
        StringBuffer out = new StringBuffer();
        // Escaping runs over the whole original link, including any characters the scheme scan
        // skipped.
        for (int i = 0; i < link.length(); i++) {
            char c = link.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Sets the row shown when rs1 has no rows: text bm017 spanning 6 columns on the list page and
     * 5 on the print page. The first test does not match the print page, because its name ends in
     * _print.
     */
    public void onFirstRepeatIsNull(nasObject nas) {
        super.onFirstRepeatIsNull(nas);

        if (nas.site.endsWith("bookmarks/bookmarks_list")) {
            if (nas.resultSetName.equals("rs1"))
                nas.onFirstRepeatIsNull = "<tr><td colspan=\"6\" class=\"td-back-dc\">"+nas.getCode("bm017")+"</td></tr>";
        } else if (nas.site.endsWith("bookmarks/bookmarks_list_print")) {
            if (nas.resultSetName.equals("rs1"))
                nas.onFirstRepeatIsNull = "<tr><td colspan=\"5\" class=\"td-back-dc\">"+nas.getCode("bm017")+"</td></tr>";
        }
    }

    /**
     * Acts only for rs1 on the list page. It counts the rows of nas.SQLstring, shows the position
     * as am[0] / am[1] from getSitePosition, and builds the page index links.
     */
    public void onGetNumberOfResults(nasObject nas) {

        super.onGetNumberOfResults(nas);

        if (nas.site.endsWith("bookmarks/bookmarks_list")) {
            if (nas.resultSetName.equals("rs1")) {
                NasResultSet nrs = new NasResultSet(nas.con);
                try {
                    int results = nrs.getResultSetCount(nas.SQLstring);

                    String index  = "";
                    String[] am = nrs.getSitePosition(results, nas.maxRows, nas.maxOnSite, nas.act);

                    index = "<td class=\"td-title-lc\" width=\"40%\" nowrap>&nbsp;"+nas.getCode("pb017")+"&nbsp;"+am[0]+"&nbsp;/&nbsp;"+am[1]+"</td>";

                    index +="</td><td width=\"20%\" align=\"center\" class=\"td-title-lc\" nowrap>";
                    // The paging links carry searchpattern and searchfolder, URL-encoded as UTF-8,
                    // so every page repeats the same search. A missing value is sent as an empty
                    // parameter.
                    index += nrs.getHTMLIndexString(results,nas.maxRows,(nas.getUrl()+"?NAS_ID="+nas.getId()+"&sessionID="+nas.getId()+"&searchpattern="+URLEncoder.encode(nas.user.get("searchpattern") != null ? (String)nas.user.get("searchpattern") : "", StandardCharsets.UTF_8)+"&searchfolder="+URLEncoder.encode(nas.user.get("searchfolder") != null ? (String)nas.user.get("searchfolder") : "", StandardCharsets.UTF_8)),"bookmarks/bookmarks_list","inMain", nas.getLanguage(), nas.resultSetName, " | ",nas.maxOnSite,nas.act, nasObject.imgDir+"preview.png", nasObject.imgDir+"next.png");

                    // The index is assigned after the superclass hook has run, so this HTML
                    // replaces any totalResults it set.
                    nas.totalResults = index;

                } catch (SQLException sqle) {
                    // On a database error, totalResults keeps whatever value it had before.
                    System.out.println("Error while getting number of results in bookmarks list.");
                    System.out.println(sqle.getMessage());
                }
            }
        }
    }

    /** Find accessable Dirs in folder recursiv */
    private HashSet getAccessableDirs(Connection con, String folderid, String folderDatabase, String folderRightsDatabase,String userName, String members, HashSet retval) throws SQLException {
        // Searches depth-first. Each readable child id is added to retval, and then its own
        // children are searched, so a folder that is not readable is never descended into. For
        // example, for root with readable 3 (containing readable 5) and 8, it returns {3, 5, 8}.
        // The same set is passed down and returned.
        ResultSet rs;
        if (folderid.equals("root"))
            rs = (new NasResultSet(con)).getResultSet("select intfield01 from "+folderDatabase+" where ((intfield02 IS NULL) AND ((user_right LIKE '"+userName+"') OR (group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield06 IN ("+"SELECT object_id FROM"+" "+folderRightsDatabase+" WHERE ((user_right IS NULL)"+" AND (group_right IS NULL)))) OR"+" (group_right LIKE 'g'"+" AND intfield06 IN (SELECT object_id FROM "+folderRightsDatabase+" WHERE (((user_right LIKE '"+userName+"')"+" OR (group_right IN ("+members+"))))))))");
        else
            rs = (new NasResultSet(con)).getResultSet("select intfield01 from "+folderDatabase+" where ((intfield02 = "+folderid+") AND ((user_right LIKE '"+userName+"') OR (group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield06 IN ("+"SELECT object_id FROM"+" "+folderRightsDatabase+" WHERE ((user_right IS NULL)"+" AND (group_right IS NULL)))) OR"+" (group_right LIKE 'g'"+" AND intfield06 IN (SELECT object_id FROM "+folderRightsDatabase+" WHERE (((user_right LIKE '"+userName+"')"+" OR (group_right IN ("+members+"))))))))");

        while(rs.next()) {
            // Ids are stored as strings, matching the searchfolder text and the values later
            // pasted into the intfield02 = ... conditions.
            String aktID = String.valueOf(rs.getInt(1));
            retval.add(aktID);
            retval = getAccessableDirs(con, aktID, folderDatabase, folderRightsDatabase, userName, members, retval);
        }
        return retval;
    }
}
