/*
 * Drives the knowledge pages through the hooks inherited from Management. Before a page renders,
 * onBeforeHtmlLoad clears page keys, records opened and closed folders, and on list pages builds
 * the SQL search fragment SELECT_SEARCH. While rendering, onAfterNASGetObject fills placeholders:
 * the folder dropdown, formatted list columns, and for "output" a folder tree. That tree is built
 * from top-level folders, expanded recursively by fillFolder, with documents attached by
 * getKnowledge. Both hooks share the folder open state, a KnowledgeDataObjectFolder stored in
 * nas.global under "knowledgeopenfolder". Each folder and document query uses the same read-rights
 * test: owner, group_right 'a', or group 'g' with a matching row in the read table.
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
 * Every overridden hook here delegates to the matching Management hook, so the inherited behaviour
 * still runs after or before the knowledge-specific work.
 */
public class KnowledgeOverview extends Management {
  
  /**
   * Runs before a page is rendered and prepares session state for it; super is called last so
   * Management sees the updated globals and user values.
   */
  public void onBeforeHtmlLoad(nasObject nas) {
    // The default sort order is set only when no order exists yet, so an order chosen earlier in
    // the session is kept across page loads.
    if (!nas.global.containsKey("KNOWLEDGE_ORDER")) {
      nas.global.put("KNOWLEDGE_ORDER", "creating_date DESC");
    }
    // These global keys are removed on every load, so values left by other knowledge pages do not
    // carry over into this one.
    if (nas.global.containsKey("kdom")) {
      nas.global.remove("kdom");
    }
    if (nas.global.containsKey("kmove")) {
      nas.global.remove("kmove");
    }
    if (nas.global.containsKey("kmove_target")) {
      nas.global.remove("kmove_target");
    }
    if (nas.global.containsKey("target_vkn")) {
      nas.global.remove("target_vkn");
    }
    if (nas.global.containsKey("knowledgedataobject")) {
      nas.global.remove("knowledgedataobject");
    }
    KnowledgeDataObjectFolder bdof;
    // Creates the open-folder tracker once and reuses it afterwards; onAfterNASGetObject repeats
    // the same lookup so either hook can run first.
    if (!nas.global.containsKey("knowledgeopenfolder")) {
      bdof = new KnowledgeDataObjectFolder();
      nas.global.put("knowledgeopenfolder", bdof);
    }
    else {
      bdof = (KnowledgeDataObjectFolder) nas.global.get("knowledgeopenfolder");
    }
    // The tree links built in fillFolder put openfolder or closefolder into the URL; here that
    // click is applied to the tracker before the tree is drawn.
    if (nas.user.containsKey("openfolder")) {
      bdof.openFolder((String) nas.user.get("openfolder"));
      nas.global.put("knowledgeopenfolder", bdof);
    }
    if (nas.user.containsKey("closefolder")) {
      bdof.closeFolder((String) nas.user.get("closefolder"));
      nas.global.put("knowledgeopenfolder", bdof);
    }

    // Update user.put for Folder select in Search Box
    if (nas.site.endsWith("knowledge/knowledge_list") || nas.site.endsWith("knowledge/knowledge_list_print")) {
      StringBuffer value = new StringBuffer();
      String searchpattern = (String) nas.user.get("searchpattern");
      String searchfolder = (String) nas.user.get("searchfolder");
      // Collects folder ids as strings; they are later turned into intfield02 comparisons.
      HashSet readableDocuments = new HashSet();
      // A missing or empty folder choice means searching from the root.
      if (searchfolder == null || searchfolder.length() <= 0) {
        searchfolder = "root";
      }

      // The tag-stripped original pattern is stored back for redisplay before the wildcards are
      // rewritten. The user's * and ? become SQL LIKE wildcards % and _, and single quotes are
      // doubled for the SQL literal. For example, ab*c? becomes ab%c_.
      if (searchpattern != null && searchpattern.length() > 0) {
        nas.user.put("searchpattern", TagConvert.removeSpecialTags(searchpattern));
        searchpattern = searchpattern.replace('*', '%');
        searchpattern = searchpattern.replace('?', '_');
        searchpattern = searchpattern.replace("'", "''");
        // Both field01 and field03 are compared in upper and in lower case. The fragment ends with
        // AND so the folder condition can follow it.
        value.append(
          "((UPPER(field01) LIKE '"
            + searchpattern.toUpperCase()
            + "')"
            + " OR (LOWER(field01) LIKE '"
            + searchpattern.toLowerCase()
            + "')"
            + " OR (UPPER(field03) LIKE '"
            + searchpattern.toUpperCase()
            + "')"
            + " OR (LOWER(field03) LIKE '"
            + searchpattern.toLowerCase()
            + "')) AND");
      }

      try {
        // Parsing normalises the folder id to plain integer text, so " 12 " becomes "12".
        // Non-numeric input throws NumberFormatException, which is handled below.
        if (!searchfolder.equals("root")) {
          searchfolder = String.valueOf(Integer.parseInt(searchfolder.trim()));
        }
        // Collects every readable folder below the chosen one, recursively. The chosen folder
        // itself is not included by that call.
        readableDocuments = getAccessableDirs(nas.con, searchfolder, "prg_knowledge_folder", "prg_knowledge_folder_read", nas.getUser(), (String) nas.global.get("memberingroups"), readableDocuments);
        // Adds the chosen folder so its own documents are searched along with those of its
        // readable subfolders.
        if (!searchfolder.equals("root")) {
          readableDocuments.add(searchfolder);
        }
      } catch (SQLException se) {
        System.out.println("Error while getting readable Documents in Knowledge.");
        System.out.println(se.getMessage());
        readableDocuments = new HashSet();
        if (!searchfolder.equals("root")) {
          readableDocuments.add(searchfolder);
        }
      } catch (NumberFormatException nfe) {
        System.out.println("Error while getting readable Documents in Knowledge.");
        System.out.println(nfe.getMessage());
        readableDocuments = new HashSet();
        value.append(" (1 = 0) AND");
      }
      // For root, documents with no folder (intfield02 IS NULL) are matched together with every
      // readable folder. With readable folders 3 and 7 this yields " ((intfield02 IS NULL) OR
      // (intfield02 = 3) OR (intfield02 = 7)) AND". The order of the ids follows HashSet
      // iteration.
      if (searchfolder != null && searchfolder.equals("root")) {
        value.append(" ((intfield02 IS NULL)");
      } else if (readableDocuments.size() > 0) {
        value.append(" (");
      }
      Iterator itFol = readableDocuments.iterator();
      while (itFol.hasNext()) {
        // Only the first id after an opening " (" is written without a leading OR. For folder 5
        // with readable subfolder 8 this gives " ((intfield02 = 5) OR (intfield02 = 8)) AND".
        if (value.toString().endsWith(" (")) {
          value.append("(intfield02 = " + ((String) itFol.next() + ")"));
        } else {
          value.append(" OR (intfield02 = " + ((String) itFol.next() + ")"));
        }
      }
      // The closing parenthesis is added only when an opening one was written above, keeping the
      // brackets balanced.
      if ((searchfolder != null && searchfolder.equals("root")) || readableDocuments.size() > 0) {
        value.append(") AND");
      }
      // Whenever it is not empty, the fragment ends with AND, so whatever uses SELECT_SEARCH has
      // to follow it with another condition.
      if (value != null && value.length() > 0) {
        nas.user.put("SELECT_SEARCH", value.toString());
      } else {
        nas.user.put("SELECT_SEARCH", "");
      }
    }
    super.onBeforeHtmlLoad(nas);
  }

  /**
   * Called once per placeholder name while a page is written; it replaces nas.value for that
   * placeholder before output, then lets Management handle it.
   */
  public void onAfterNASGetObject(nasObject nas) {

    // Replace format charackter in html page
    if (nas.name.equals("rs1.prg_knowledge.created_from")) {
      nas.value = TagConvert.removeSpecialTags(nas.value);
    }
	else if (nas.name.equals("rs1.prg_knowledge.changed_from")) {
	  nas.value = TagConvert.removeSpecialTags(nas.value);
	}
    
    // Set Folders Dropdown
    if (nas.name.equals("FOLDER")) {
      String aktSelected = (String) nas.user.get("searchfolder");
      if (aktSelected == null || aktSelected.length() <= 0) {
        aktSelected = "root";
      }
      StringBuffer temp = new StringBuffer();
      if (aktSelected.equals("root")) {
        temp.append("<option value=\"root\" selected>Root</option>");
      } else {
        temp.append("<option value=\"root\">Root</option>");
      }
      try {
        // Rights test: the folder is owned by NAS_USER, or has group_right 'a', or has group_right
        // 'g' with an object_id in the read table on a row with no user and no group set, or
        // naming the user or one of memberingroups. memberingroups is inserted inside IN (...) as
        // it stands, so it must already be a comma-separated SQL list.
        ResultSet rs = new NasResultSet(nas.con).getResultSet("select intfield01, field01 from prg_knowledge_folder " + 
          "where ((intfield02 IS NULL) AND ((user_right LIKE '" + (String) nas.global.get("NAS_USER") + "') OR "+ 
          "(group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield06 IN "+ 
          "(SELECT object_id FROM"+ 
          " prg_knowledge_folder_read WHERE ((user_right IS NULL)"+ 
          " AND (group_right IS NULL)))) OR"+ 
          " (group_right LIKE 'g'"+ 
          " AND intfield06 IN (SELECT object_id FROM prg_knowledge_folder_read"+ 
          " WHERE (((user_right LIKE '" + (String) nas.global.get("NAS_USER") + "')"+ 
          " OR (group_right IN (" + (String) nas.global.get("memberingroups") + "))))))))" + 
          " order by field01 asc");
        while (rs.next()) {
          String akt = rs.getString(1);
          if (aktSelected.equals(akt)) {
            temp.append(
              "<option value=\""
                + rs.getString(1)
                + "\" selected>"
                + TagConvert.removeSpecialTags(rs.getString(2))
                + "</option>");
          } else {
            temp.append(
              "<option value=\""
                + rs.getString(1)
                + "\">"
                + TagConvert.removeSpecialTags(rs.getString(2))
                + "</option>");
          }
        }
      } catch (SQLException se) {
        // If the query fails, the dropdown still holds the Root option.
        System.out.println("Error while getting Folders for Search P\u00f6mpel.");
      }
      nas.value = temp.toString();
    }

    if (nas.site.endsWith("knowledge/knowledge_list") || nas.site.endsWith("knowledge/knowledge_list_print")) {
      if (nas.name.equals("rs1.prg_knowledge.field01")) {
        nas.value = TagConvert.removeSpecialTags(nas.value);
      } else if (nas.name.equals("rs1.prg_knowledge.creating_date")) {
        try {
          nas.value =
            new FormatDate(nas.getLanguage().toLowerCase(), nas.getLanguage().toUpperCase()).formatDateFromPostgres(nas.value, false);
        } catch (ParseException pe) {}
      } else if (nas.name.equals("rs1.prg_knowledge.intfield02")) {
        try {
          nas.value =
            BookmarksKnowledgeFunctions.getObjectFolderPath(nas.value, "prg_knowledge_folder", "", new NasResultSet(nas.con));
        } catch (SQLException se) {
          System.out.println("Error while getting directory path in knowledge search.");
          System.out.println(se.getMessage());
          nas.value = "";
        }
      } else if (nas.name.equals("ABC")) {
        nas.value = HTMLTools.getHTMLABCString("javascript:document.forms[0].searchpattern.value='[ABC]*';document.forms[0].submit();", "javascript:document.forms[0].searchpattern.value='*';document.forms[0].submit();", nas.getCode("abcall"));
      }
    }

    // Builds the whole folder tree for the "output" placeholder and writes it straight to nas.out.
    if (nas.name.equals("output")) {
      KnowledgeDataObjectFolder bdof;
      if (!nas.global.containsKey("knowledgeopenfolder")) {
        bdof = new KnowledgeDataObjectFolder();
        nas.global.put("knowledgeopenfolder", bdof);
      } else {
        bdof = (KnowledgeDataObjectFolder) nas.global.get("knowledgeopenfolder");
      }
      // The Root line carries a radio with an empty value, so submitting with Root chosen sends an
      // empty vkn.
      Folder root = new Folder();
      root.setLineImage(nasObject.imgDir + "directory/menu_line.png");
      root.setRootImage(nasObject.imgDir + "directory/folder_opened.png");
      root.setRootText("&nbsp;<input type=\"radio\" name=\"vkn\" value=\"\" align=\"middle\">&nbsp;Root");
      root.setEmptyImage(nasObject.imgDir + "directory/empty.png");

      root.setTDAttributes("nowrap valign=\"top\" class=\"td-knowledge-liste\"");
      root.setTRAttributes("height=\"1\"");
      // The first node's images are set before anything is cloned, because cloneWithImages copies
      // them into each child node.
      FolderNode first = new FolderNode();
      first.setFolder();
      first.setMiddleFolderImageClosed(nasObject.imgDir + "directory/menu_plus.png");
      first.setEndFolderImageClosed(nasObject.imgDir + "directory/menu_plus_end.png");
      first.setMiddleFolderImageOpen(nasObject.imgDir + "directory/menu_minus.png");
      first.setEndFolderImageOpen(nasObject.imgDir + "directory/menu_minus_end.png");
      first.setMiddleEntryImage(nasObject.imgDir + "directory/menu_tline.png");
      first.setEndEntryImage(nasObject.imgDir
      + "directory/menu_lline.png");
      root.setRoot(first);
      //First Level
      try {
        NasResultSet nrs = new NasResultSet(nas.con);
        // Reads the top-level readable folders with their id, title, creator, creation date,
        // changer, change date and user_right. These are the same rows and rights test as the
        // dropdown.
        ResultSet rs = nrs.getResultSet("select intfield01, field01, created_from, creating_date, changed_from, changing_date, user_right from prg_knowledge_folder " + 
          "where ((intfield02 IS NULL) AND ((user_right LIKE '" + (String) nas.global.get("NAS_USER") + "') OR "+ 
          "(group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id"+ 
          " FROM prg_knowledge_folder_read WHERE ((user_right IS NULL) AND (group_right IS NULL))))"+ 
          " OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id FROM"+ 
          " prg_knowledge_folder_read WHERE (((user_right LIKE '" + (String) nas.global.get("NAS_USER") + "')"+ 
          " OR (group_right IN (" + (String) nas.global.get("memberingroups") + ")))))))) " + 
          "order by field01 asc");
          
        while (rs.next()) {
          String title = rs.getString(2);
		  // wasNull checks the column just read, so each check must follow its own getString or
		  // getInt directly.
		  if (rs.wasNull()) {
            title = "";
            System.out.println("Empty knowledge title in database.");
          } else {
            title = TagConvert.removeSpecialTags(title);
          }
          int id = rs.getInt(1);
          if (rs.wasNull()) {
            id = 0;
            System.out.println("Empty id for knowledge entry in database.");
          }
          String created_from = rs.getString(3);
          if (rs.wasNull()) {
            created_from = "";
          } else {
            // Quotes are backslash-escaped because the text is placed inside the single-quoted
            // popup('...') argument, which itself sits in a double-quoted onMouseOver attribute.
            created_from = TagConvert.replaceTag(created_from,"\"","\\\"");
            created_from = TagConvert.replaceTag(created_from,"'","\\\'");
            created_from = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(created_from));
          }
          String creating_date = rs.getString(4);
          if (rs.wasNull()) {
            creating_date = "";
          } else {

            try {
              // If parsing fails, the unformatted date string is kept and still shown in the
              // popup.
              creating_date =
                new FormatDate(nas.getLanguage().toLowerCase(), nas.getLanguage().toUpperCase()).formatDateFromPostgres(

                creating_date,
                  true);
            } catch (ParseException pe) {
              System.out.println("Error while getting creating_date format in KnowledgeOverview.");
              pe.printStackTrace();
            }
          }
          String changed_from = rs.getString(5);
          if (rs.wasNull()) {
            changed_from = "";
          } else {
            changed_from = TagConvert.replaceTag(changed_from,"\"","\\\"");
            changed_from = TagConvert.replaceTag(changed_from,"'","\\\'");            
            changed_from = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(changed_from));
          }
          String changing_date = rs.getString(6);
          if (rs.wasNull()) {
            changing_date = "";
          } else {

            try {
              changing_date =
                new FormatDate(nas.getLanguage().toLowerCase(), nas.getLanguage().toUpperCase()).formatDateFromPostgres(

                changing_date,
                  true);
            } catch (ParseException pe) {
              System.out.println("Error while getting changing_date format in KnowledgeOverview.");
              pe.printStackTrace();
            }
          }
          // user_right holds a login; it is looked up through LDAP, and the first two elements
          // returned by getForeSureName are joined with a space. A handle is opened and closed for
          // each row.
          String fullname = rs.getString(7);
          if (rs.wasNull()) {
            fullname = "";
          } else {
            UserGroupHandle ugh = Factory.newUserGroupHandle(nas.getLDAP());
            String[] temp = ugh.getForeSureName(fullname);
            fullname = temp[0] + " " + temp[1];
            fullname = TagConvert.replaceTag(fullname,"'","\\'");
            ugh.close();
            fullname = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(fullname));
          }
          
          String newTitle = "";
          // The folder icon reflects whether this folder's id is in the open set.
          if (bdof.getOpenFolders().contains(String.valueOf(id))) {
            newTitle =
              "<img src=\""
                + nasObject.imgDir
                + "directory/folder_opened.png\" border=\"0\" align=\"absmiddle\">&nbsp;";
          } else {
            newTitle =
              "<img src=\""
                + nasObject.imgDir
                + "directory/folder_closed.png\" border=\"0\" align=\"absmiddle\">&nbsp;";
          }
          // Each popup line is added only when its field is non-empty, using label text from
          // nas.getCode. For example, a folder with only a creator and creation date shows two
          // lines.
          newTitle = newTitle + 
          	"<input type=\"radio\" name=\"vkn\" value=\"" + id + "\""+ 
          	" align=\"middle\">"+ 
          	"<a href=\"#\" onMouseOver=\"popup('"; 
            if (created_from.length() > 0) { 
	          newTitle = newTitle +	
	            nas.getCode("kn022") + created_from + "<BR>";
            }   
	        if (creating_date.length() > 0) {   
	          newTitle = newTitle +	
	            nas.getCode("kn023") + creating_date + "<BR><HR>";
	      	}   
	      	if (changed_from.length() > 0) {
	      	  newTitle = newTitle +
	            nas.getCode("kn024") + changed_from + "<BR>";
	      	}   
	      	if (changing_date.length() > 0) {   
	      	  newTitle = newTitle +
	            nas.getCode("kn025") + changing_date + "<BR><HR>";
	      	}   
	      	if (fullname.length() > 0) {  
	      	  newTitle = newTitle +
	       	    nas.getCode("kn026") + fullname + "<BR>";
	      	}   
          	newTitle = newTitle +
   	        "');\" onMouseOut=\"popout();\">" + title + "</a>";
   	      
          title = newTitle;
          // The clone starts with the parent's images. fillFolder then adds its children, and the
          // images are set again afterwards.
          FolderNode temp = first.cloneWithImages();
          temp.setEntryText(title);
          first.addSubFolder(temp);
          // How deep this recursion goes depends on the open set: only open folders list their
          // children.
          fillFolder(nas, temp, id, bdof, nrs);

          temp.setMiddleFolderImageClosed(nasObject.imgDir + "directory/menu_plus.png");
          temp.setEndFolderImageClosed(nasObject.imgDir + "directory/menu_plus_end.png");
          temp.setMiddleFolderImageOpen(nasObject.imgDir + "directory/menu_minus.png");
          temp.setEndFolderImageOpen(nasObject.imgDir + "directory/menu_minus_end.png");
          temp.setMiddleEntryImage(nasObject.imgDir + "directory/menu_tline.png");
          temp.setEndEntryImage(nasObject.imgDir
          + "directory/menu_lline.png");
        }
      } catch (SQLException se) {
        System.out.println("Error while getting knowledge entries from database.");
        // A database failure here shows an error message, but the root documents and the tree
        // output below still run.
        addErrorMessage(nas, "Fehler");
      }
      //Eintr\u00e4ge ohne Eltern-Ordner
      try {
        // Documents with no parent folder are attached under the first node after the top-level
        // folders.
        getKnowledge(nas, first, 0, new NasResultSet(nas.con), true);
      } catch (SQLException se) {
        System.out.println("Error while getting knowledge for Root.");
      }

      // Send the Tree to Client
      nas.value = "";
      try {
        root.putFolders2(nas.out);
      } catch (IOException ie) {
        System.out.println("Error while putting Folders on page.");
      }
    }
    super.onAfterNASGetObject(nas);
  }

  /**
   * Folders deklaration...
   *
   * @param nas nasObject
   * @param root FolderNode
   * @param id parent id from folders
   * @param bdof KnowledgeDataObjectFolder
   * @param nrs NasResultSet
   */
   private void fillFolder(
     nasObject nas,
     FolderNode root,
     int id, KnowledgeDataObjectFolder bdof, NasResultSet nrs) throws SQLException {

    // rs lists the readable subfolders of folder id. rs2 only checks whether folder id holds at
    // least one readable document.
    ResultSet rs = nrs.getResultSet("select intfield01, field01, created_from, creating_date, changed_from, changing_date, user_right from prg_knowledge_folder " + "where ((intfield02 = " + String.valueOf(id) + ") AND "+ 
      "((user_right LIKE '" + (String) nas.global.get("NAS_USER") + "') OR "+ 
      "(group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id"+ 
      " FROM prg_knowledge_folder_read WHERE ((user_right IS NULL) AND (group_right IS NULL))))"+ 
      " OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id FROM"+ 
      " prg_knowledge_folder_read WHERE (((user_right LIKE '" + (String) nas.global.get("NAS_USER") + "')"+ 
      " OR (group_right IN (" + (String) nas.global.get("memberingroups") + ")))))))) " + 
      "order by field01 asc");

    ResultSet rs2 = nrs.getResultSet("select intfield01 from prg_knowledge " + 
      "where ((intfield02 = " + String.valueOf(id) + ") AND "+ 
      "((user_right LIKE '" + (String) nas.global.get("NAS_USER") + "') OR "+ 
      "(group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id FROM"+ 
      " prg_knowledge_read WHERE ((user_right IS NULL) AND (group_right IS NULL)))) OR (group_right LIKE 'g'"+ 
      " AND intfield06 IN (SELECT object_id FROM prg_knowledge_read WHERE (((user_right LIKE '" + (String) nas.global.get("NAS_USER") + "')"+ 
      " OR (group_right IN (" + (String) nas.global.get("memberingroups") + "))))))))");

    String newTitle;
    while (rs.next()) {
      // Having a child folder makes this node render as a folder even while it is collapsed.
      root.setFolder();
      // Children are expanded only when the parent folder id is open. In that case each child gets
      // the same hover title as a top-level folder, and the parent link closes the folder.
      if (bdof.getOpenFolders().contains(String.valueOf(id))) {
        String title = rs.getString(2);
        if (rs.wasNull()) {
          title = "";
          System.out.println("Empty knowledge title in database.");
        } else {
          title = TagConvert.removeSpecialTags(title);
        }
        int actid = rs.getInt(1);
        if (rs.wasNull()) {
          id = 0;
          System.out.println("Empty id for knowledge entry in database.");
        }
        String created_from = rs.getString(3);
        if (rs.wasNull()) {
          created_from = "";
        } else {
          created_from = TagConvert.replaceTag(created_from,"\"","\\\"");
	      created_from = TagConvert.replaceTag(created_from,"'","\\\'");
          created_from = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(created_from));
        }
        String creating_date = rs.getString(4);
        if (rs.wasNull()) {
          creating_date = "";
        } else {

          try {
            creating_date =
              new FormatDate(nas.getLanguage().toLowerCase(), nas.getLanguage().toUpperCase()).formatDateFromPostgres(

              creating_date,
                true);
          } catch (ParseException pe) {
            System.out.println("Error while getting creating_date format in KnowledgeOverview.");
            pe.printStackTrace();
          }
        }
        String changed_from = rs.getString(5);
        if (rs.wasNull()) {
          changed_from = "";
        } else {
          changed_from = TagConvert.replaceTag(changed_from,"\"","\\\"");
	      changed_from = TagConvert.replaceTag(changed_from,"'","\\\'");
          changed_from = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(changed_from));
        }
        String changing_date = rs.getString(6);
        if (rs.wasNull()) {
          changing_date = "";
        } else {

          try {
            changing_date =
              new FormatDate(nas.getLanguage().toLowerCase(), nas.getLanguage().toUpperCase()).formatDateFromPostgres(

              changing_date,
                true);
          } catch (ParseException pe) {
            System.out.println("Error while getting changing_date format in KnowledgeOverview.");
            pe.printStackTrace();
          }
        }
        String fullname = rs.getString(7);
        if (rs.wasNull()) {
          fullname = "";
        } else {
          UserGroupHandle ugh = Factory.newUserGroupHandle(nas.getLDAP());
          String[] temp = ugh.getForeSureName(fullname);
          fullname = temp[0] + " " + temp[1];
          fullname = TagConvert.replaceTag(fullname,"'","\\'");
          ugh.close();
          fullname = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(fullname));
        }
        newTitle = "";
        if (bdof.getOpenFolders().contains(String.valueOf(actid))) {
          newTitle =
            "<img src=\""
              + nasObject.imgDir
              + "directory/folder_opened.png\" border=\"0\" align=\"absmiddle\">&nbsp;";
        } else {
          newTitle =
            "<img src=\""
              + nasObject.imgDir
              + "directory/folder_closed.png\" border=\"0\" align=\"absmiddle\">&nbsp;";
        }
        newTitle = newTitle + 
          	"<input type=\"radio\" name=\"vkn\" value=\"" + actid + "\""+ 
          	" align=\"middle\">"+ 
          	"<a href=\"#\" onMouseOver=\"popup('"; 
            if (created_from.length() > 0) { 
	          newTitle = newTitle +	
	            nas.getCode("kn022") + created_from + "<BR>";
            }   
	        if (creating_date.length() > 0) {   
	          newTitle = newTitle +	
	            nas.getCode("kn023") + creating_date + "<BR><HR>";
	      	}   
	      	if (changed_from.length() > 0) {
	      	  newTitle = newTitle +
	            nas.getCode("kn024") + changed_from + "<BR>";
	      	}   
	      	if (changing_date.length() > 0) {   
	      	  newTitle = newTitle +
	            nas.getCode("kn025") + changing_date + "<BR><HR>";
	      	}   
	      	if (fullname.length() > 0) {  
	      	  newTitle = newTitle +
	       	    nas.getCode("kn026") + fullname + "<BR>";
	      	}   
          	newTitle = newTitle +
   	        "');\" onMouseOut=\"popout();\">" + title + "</a>";        		
        title = newTitle;
        // The link reloads the knowledge page with closefolder set to this folder, and the #id
        // anchor scrolls back to it.
        root.setHREF(
          nas.getUrl()
            + "?sessionID="
            + nas.getId()
            + "&NAS_ID="
            + nas.getId()
            + "&SITE=knowledge/knowledge&"
            + "&closefolder="
            + String.valueOf(id)
            + "#"
            + String.valueOf(id));
        FolderNode temp = root.cloneWithImages();
        temp.setEntryText(title);
        root.addSubFolder(temp);
        // Recurses with the child's own id, so the child's subfolders and documents are added
        // under its node.
        fillFolder(nas, temp, actid, bdof, nrs);
      } else {
        // The folder is closed: its link opens it, and no children are listed.
        root.setHREF(
          nas.getUrl()
            + "?sessionID="
            + nas.getId()
            + "&NAS_ID="
            + nas.getId()
            + "&SITE=knowledge/knowledge&"
            + "openfolder="
            + String.valueOf(id)
            + "#"
            + String.valueOf(id));
        // Moving to the last row makes the next rs.next() return false, so a closed folder runs
        // this loop only once. This requires a scrollable result set.
        rs.last();
      }
    }
    //Ordner mit Eintr\u00e4gen.
    if (rs2.next()) {

      if (bdof.getOpenFolders().contains(String.valueOf(id))) {

        root.setFolder();
        root.setHREF(
          nas.getUrl()
            + "?sessionID="
            + nas.getId()
            + "&NAS_ID="
            + nas.getId()
            + "&SITE=knowledge/knowledge&"
            + "&closefolder="
            + String.valueOf(id)
            + "#"
            + String.valueOf(id));
        // get Knowledge For Sub Open Folder...
        try {
          // A failure reading the documents is caught here, so the folders already added still
          // render.
          getKnowledge(nas, root, id, nrs, false);
        } catch (SQLException se) {
          System.out.println("Error while getting Sub knowledge.");
        }
      } else {
        root.setFolder();
        root.setHREF(
          nas.getUrl()
            + "?sessionID="
            + nas.getId()
            + "&NAS_ID="
            + nas.getId()
            + "&SITE=knowledge/knowledge&"
            + "openfolder="
            + String.valueOf(id)
            + "#"
            + String.valueOf(id));
      }
    }
  }

  // Get Knowledge From Database
  private void getKnowledge(nasObject nas, FolderNode root, int id, NasResultSet nrs, boolean first) throws SQLException {

    // With first set, documents with no folder (intfield02 IS NULL) are read; otherwise documents
    // in folder id are read. Both use the document read table for the rights test.
    ResultSet rs;
    if (first) {
      rs = nrs.getResultSet("select intfield01, field01, created_from, creating_date, changed_from, changing_date, user_right from prg_knowledge " + 
        "where ((intfield02 IS NULL) AND ((user_right LIKE '" + (String) nas.global.get("NAS_USER") + "') OR "+ 
        "(group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id FROM"+ 
        " prg_knowledge_read WHERE ((user_right IS NULL) AND (group_right IS NULL)))) OR (group_right LIKE 'g'"+ 
        " AND intfield06 IN (SELECT object_id FROM prg_knowledge_read WHERE (((user_right LIKE '" + (String) nas.global.get("NAS_USER") + "')"+ 
        " OR (group_right IN (" + (String) nas.global.get("memberingroups") + ")))))))) " + 
        "order by field01 asc");
    } else {
      rs = nrs.getResultSet("select intfield01, field01, created_from, creating_date, changed_from, changing_date, user_right from prg_knowledge " + 
        "where ((intfield02 = " + String.valueOf(id) + ") AND ((user_right LIKE '" + (String) nas.global.get("NAS_USER") + "') OR "+ 
        "(group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id FROM"+ 
        " prg_knowledge_read WHERE ((user_right IS NULL) AND (group_right IS NULL)))) OR (group_right LIKE 'g'"+ 
        " AND intfield06 IN (SELECT object_id FROM prg_knowledge_read WHERE (((user_right LIKE '" + (String) nas.global.get("NAS_USER") + "')"+ 
        " OR (group_right IN (" + (String) nas.global.get("memberingroups") + ")))))))) " + 
        "order by field01 asc");
    }
    String newTitle;
    // Each document becomes a leaf node. The radio and the link both carry its id as vkn, and the
    // link opens knowledge_show.
    while (rs.next()) {
      String title = rs.getString(2);
      if (rs.wasNull()) {
        title = "";
        System.out.println("Empty knowledge title in database.");
      } else {
        title = TagConvert.removeSpecialTags(title);
      }
      int actid = rs.getInt(1);
      if (rs.wasNull()) {
        id = 0;
        System.out.println("Empty id for knowledge entry in database.");
      }
      String created_from = rs.getString(3);
      if (rs.wasNull()) {
        created_from = "";
      } else {
        created_from = TagConvert.replaceTag(created_from,"\"","\\\"");
        created_from = TagConvert.replaceTag(created_from,"'","\\\'");
        created_from = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(created_from));
      }
      String creating_date = rs.getString(4);
      if (rs.wasNull()) {
        creating_date = "";
      } else {

        try {
          creating_date =
            new FormatDate(nas.getLanguage().toLowerCase(), nas.getLanguage().toUpperCase()).formatDateFromPostgres(

            creating_date,
              true);
        } catch (ParseException pe) {
          System.out.println("Error while getting creating_date format in KnowledgeOverview.");
          pe.printStackTrace();
        }
      }
      String changed_from = rs.getString(5);
      if (rs.wasNull()) {
        changed_from = "";
      } else {
        changed_from = TagConvert.replaceTag(changed_from,"\"","\\\"");
        changed_from = TagConvert.replaceTag(changed_from,"'","\\\'");
        changed_from = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(changed_from));
      }
      String changing_date = rs.getString(6);
      if (rs.wasNull()) {
        changing_date = "";
      } else {

        try {
          changing_date =
            new FormatDate(nas.getLanguage().toLowerCase(), nas.getLanguage().toUpperCase()).formatDateFromPostgres(

            changing_date,
              true);
        } catch (ParseException pe) {
          System.out.println("Error while getting changing_date format in KnowledgeOverview.");
          pe.printStackTrace();
        }
      }
      String fullname = rs.getString(7);
      if (rs.wasNull()) {
        fullname = "";
      } else {
        UserGroupHandle ugh = Factory.newUserGroupHandle(nas.getLDAP());
        String[] temp = ugh.getForeSureName(fullname);
        fullname = temp[0] + " " + temp[1];
        fullname = TagConvert.replaceTag(fullname,"'","\\'");
        ugh.close();
        fullname = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(fullname));
      }
      newTitle = "<img src=\""+ nasObject.imgDir+"directory/doc.png\" border=\"0\" align=\"absmiddle\"></a>&nbsp;"+
   	      "<input type=\"radio\" name=\"vkn\" value=\"" + actid + "\""+
   	      " align=\"middle\"><a href=\"" + nas.getUrl() +
   	      "?sessionID=" + nas.getId() + 
   	      "&NAS_ID=" + nas.getId() +
   	      "&SITE=knowledge/knowledge_show&"+ 
   		  "vkn=" + actid + "\" class=\"forum-read-no\""+
   		  " onMouseOver=\"popup('"; 
   	      if (created_from.length() > 0) {
	        newTitle = newTitle +
	          nas.getCode("kn022") + created_from + "<BR>";
	    	}   
	    	if (creating_date.length() > 0) {   
	      	  newTitle = newTitle +	
	            nas.getCode("kn023") + creating_date + "<BR><HR>";
	      	}   
	      	if (changed_from.length() > 0) {
	          newTitle = newTitle +
	            nas.getCode("kn024") + changed_from + "<BR>";
	      	}   
	      	if (changing_date.length() > 0) {   
	  	  		newTitle = newTitle +
	            nas.getCode("kn025") + changing_date + "<BR><HR>";
	      	}   
	      	if (fullname.length() > 0) {  
	  	  		newTitle = newTitle +
	              nas.getCode("kn026") + fullname + "<BR>";
	      	}   
	      	newTitle = newTitle +
   	      	"');\" onMouseOut=\"popout();\">" + title + "</a>";
      title = newTitle;
      // Documents are not passed to fillFolder, so they never get child nodes.
      FolderNode temp = root.cloneWithImages();
      temp.setEntryText(title);
      root.addSubFolder(temp);
    }
  }
  
  /**
   * When rs1 returns no rows, a single message row with the kn017 text is shown instead. It spans
   * 5 columns on the list page and 4 on the print page.
   */
  public void onFirstRepeatIsNull(nasObject nas){
    super.onFirstRepeatIsNull(nas);

    if(nas.site.endsWith("knowledge/knowledge_list")){
      if(nas.resultSetName.equals("rs1")){
	    nas.onFirstRepeatIsNull = "<tr><td colspan=\"5\" class=\"td-back-dc\">" +
				                     nas.getCode("kn017") + "</td></tr>";
      }
    }
    else if(nas.site.endsWith("knowledge/knowledge_list_print")){
	  if(nas.resultSetName.equals("rs1")){
	    nas.onFirstRepeatIsNull = "<tr><td colspan=\"4\" class=\"td-back-dc\">" + 
	                                  nas.getCode("kn017") + "</td></tr>";
	  }
    }
  }

  /**
   * Builds the results header for the list page's rs1. It holds the current position text and
   * paging links, and the links carry the URL-encoded searchpattern and searchfolder so paging
   * keeps the search.
   */
  public void onGetNumberOfResults(nasObject nas){
    super.onGetNumberOfResults(nas);
    if(nas.site.endsWith("knowledge/knowledge_list")){
      if(nas.resultSetName.equals("rs1")){
	    NasResultSet nrs = new NasResultSet(nas.con);
	    try{
		  // Counts all rows of the list query itself, so the paging reflects the search fragment
		  // included in it.
		  int results = nrs.getResultSetCount(nas.SQLstring);
		  String index = "";
		  String[] am = nrs.getSitePosition(results, nas.maxRows, nas.maxOnSite, nas.act);
		  index = "<td class=\"td-title-lc\" width=\"40%\" nowrap>&nbsp;"+
		    nas.getCode("pb017")+"&nbsp;"+am[0]+"&nbsp;/&nbsp;"+am[1]+
		    "</td>";
	
		  index = index + "</td><td width=\"20%\" align=\"center\" class=\"td-title-lc\" nowrap>";
	
		  index = index + nrs.getHTMLIndexString(results, nas.maxRows,
		    nas.getUrl()+"?NAS_ID="+nas.getId()+"&sessionID="+nas.getId()
		      +"&searchpattern="+URLEncoder.encode(nas.user.get("searchpattern") != null ? (String) nas.user.get("searchpattern") : "", StandardCharsets.UTF_8)
		      +"&searchfolder="+URLEncoder.encode(nas.user.get("searchfolder") != null ? (String) nas.user.get("searchfolder") : "", StandardCharsets.UTF_8),
				    "knowledge/knowledge_list",
		    "inMain", nas.getLanguage(),nas.resultSetName, " | ", nas.maxOnSite, nas.act,nasObject.imgDir+"preview.png", nasObject.imgDir+"next.png");

          nas.totalResults = index;
	    }
	    catch(SQLException sqle){
	      System.out.println("Error while getting number of results in knowledge list.");
	      System.out.println(sqle.getMessage());
	    }
	  }
    }
  }

  /**
  * Get all readable Folders below the given folder, recursively
  * @param con Connection
  * @param folderid String
  * @param folderDatabase String (Which Database to use)
  * @param folderRightsDatabase String (Which Database)
  * @param userName String
  * @param members String
  * @param retval HashSet
  * @throws SQLException
  * @return HashSet
  */
  private HashSet getAccessableDirs(Connection con, String folderid, String folderDatabase, String folderRightsDatabase, String userName, String members, HashSet retval) throws SQLException {
    // Depth-first walk: each readable child id is added, then its readable descendants, and the
    // start folder is never added. With readable top folders 1 and 4, and folder 9 inside 1, root
    // yields {1, 9, 4}. An unreadable folder hides its whole subtree. The set passed in is filled
    // and returned.
    ResultSet rs;
    // "root" selects folders with no parent; any other value is placed in the SQL as a numeric
    // parent id.
    if (folderid.equals("root")) {
      rs =
        new NasResultSet(con).getResultSet("select intfield01 from "
          + folderDatabase
          + " where ((intfield02 IS NULL) AND ((user_right LIKE '"
          + userName
          + "') OR "
          + "(group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield06 IN "
          + "(SELECT object_id FROM"
          + " "
          + folderRightsDatabase
          + " WHERE ((user_right IS NULL)"
          + " AND (group_right IS NULL)))) OR"
          + " (group_right LIKE 'g'"
          + " AND intfield06 IN (SELECT object_id FROM "
          + folderRightsDatabase
          + " WHERE (((user_right LIKE '"
          + userName
          + "')"
          + " OR (group_right IN ("
          + members
          + "))))))))");
    } else {
      rs =
        new NasResultSet(con).getResultSet("select intfield01 from "
          + folderDatabase
          + " where ((intfield02 = "
          + folderid
          + ") AND ((user_right LIKE '"
          + userName
          + "') OR "
          + "(group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield06 IN "
          + "(SELECT object_id FROM"
          + " "
          + folderRightsDatabase
          + " WHERE ((user_right IS NULL)"
          + " AND (group_right IS NULL)))) OR"
          + " (group_right LIKE 'g'"
          + " AND intfield06 IN (SELECT object_id FROM "
          + folderRightsDatabase
          + " WHERE (((user_right LIKE '"
          + userName
          + "')"
          + " OR (group_right IN ("
          + members
          + "))))))))");
    }
    while (rs.next()) {
      String aktID = String.valueOf(rs.getInt(1));
      retval.add(aktID);
      // Each level opens a new NasResultSet on the same connection while the parent's rows are
      // still being read.
      retval = getAccessableDirs(con, aktID, folderDatabase, folderRightsDatabase, userName, members, retval);
    }
    return retval;
  }
}
