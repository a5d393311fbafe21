/*
 * Handles the two pages for moving document folders and documents: a source page where items are
 * ticked with checkboxes, and a destination page where one target folder is chosen with a radio
 * button. onBeforeHtmlLoad runs first on each request. It toggles a folder's open state, rebuilds
 * the selected folder and document ids from the posted moveo/movef fields after filtering them by
 * rights and lock state, and on save validates the destination and rewrites the sid column of the
 * chosen rows. onAfterNASGetObject then renders the DIRECTORY object of either page as a tree,
 * starting from id "0" and recursing through readSubFolders or readDestinationFolders. The
 * open-folder state and the selection are shared between these steps through the no.global entries
 * documentsdirobject and documovedataobject.
 */
package com.calralia.groupware;

import com.calralia.groupware.documents.DirectoryFunctions;
import com.calralia.groupware.documents.DocumentFunctions;
import com.calralia.groupware.documents.Helper;
import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.html.Folder;
import com.calralia.tools.html.FolderNode;
import com.calralia.tools.logging.Log;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * addErrorMessage and doErrorMessagesExist are inherited, and the error list they share decides
 * whether a save is written.
 */
class DocumentsMove extends Management {
  /**
   * Holds the selection for one move as id strings taken from the request: folder ids in folder
   * and document ids in files. Each source-page post replaces both sets rather than merging into
   * them, so they hold only the latest submission.
   */
  private class DocuMoveData {
    HashSet folder;
    HashSet files;
  }


  /**
   * Order matters here: the folder toggle and the selection rebuild run before the save block, so
   * a save acts on the selection just posted.
   */
  public void onBeforeHtmlLoad(nasObject no) {
    super.onBeforeHtmlLoad(no);

    OpenFolderData odirs = null;

    // The object is created once and reused for as long as the global entry exists, so open
    // folders stay open across requests.
    if (!no.global.containsKey("documentsdirobject")) {
      odirs = new OpenFolderData();
      no.global.put("documentsdirobject", odirs);
    }
    else
      odirs = (OpenFolderData) no.global.get("documentsdirobject");

    // opendir carries a single folder id, set by the tree links' JavaScript. Each click flips that
    // folder between open and closed, so clicking the same folder twice restores its earlier
    // state.
    if (no.user.containsKey("opendir")) {
      String id = (String) no.user.get("opendir");
      if (odirs.isOpen(id))
        odirs.setClose(id);
      else
        odirs.setOpen(id);
    }

    DocuMoveData move = null;

    // Reused while present, so a selection made on the source page is still available when the
    // destination page later posts save.
    if (!no.global.containsKey("documovedataobject")) {
      move = new DocuMoveData();
      move.folder = new HashSet();
      move.files = new HashSet();
      no.global.put("documovedataobject", move);
    }
    else
      move = (DocuMoveData) no.global.get("documovedataobject");

    String from = "";
    if (no.user.containsKey("from"))
      from = (String) no.user.get("from");

    // The selection is rebuilt only when the post comes from move_source and carries at least one
    // moveo or movef field. Posts from move_dest leave the earlier selection untouched.
    if ((from.equals("documents/move_source")) &&
        ((no.user.containsKey("moveo")) ||
         (no.user.containsKey("movef")))) {
      // Replacing the set drops any items the user unticked. A folder id is kept only if it passes
      // hasDeleteAccess and isFolderUnlocked. When either check throws SQLException, the empty
      // catch means the id is simply not added.
      move.folder = new HashSet();
      if (no.user.containsKey("moveo")) {
        try {
          if (RightsHandle.hasDeleteAccess(no.con,
                                           "prg_docufolders",
                                           "prg_docufolders_mod",
                                           (String) no.user.get("moveo"),
                                           no.getUser(),
                                           (String) no.global.get("memberingroups")) &&
              isFolderUnlocked(no, (String) no.user.get("moveo")))
            move.folder.add((String) no.user.get("moveo"));
        } catch (SQLException se) {
        }
      }

      // Documents follow the same pattern, but the lock test is isDocumentUnlocked on the single
      // row.
      move.files = new HashSet();
      if (no.user.containsKey("movef")) {
        try {
          if (RightsHandle.hasDeleteAccess(no.con,
                                           "prg_documents",
                                           "prg_documents_mod",
                                           (String) no.user.get("movef"),
                                           no.getUser(),
                                           (String) no.global.get("memberingroups")) &&
              isDocumentUnlocked(no, (String) no.user.get("movef")))
            move.files.add((String) no.user.get("movef"));
        } catch (SQLException se) {
        }
      }

      // Indexed fields moveo0/movef0, moveo1/movef1 and so on are read until an index has neither
      // name. For example, moveo0, movef1 and moveo3 add the first two, and the loop stops at
      // index 2 before reaching moveo3.
      int im = 0;
      while ((no.user.containsKey("moveo" + String.valueOf(im))) ||
             (no.user.containsKey("movef" + String.valueOf(im)))) {
        if (no.user.containsKey("moveo" + String.valueOf(im))) {
          try {
            if (RightsHandle.hasDeleteAccess(no.con,
                                             "prg_docufolders",
                                             "prg_docufolders_mod",
                                             (String) no.user.get("moveo" + String.valueOf(im)),
                                             no.getUser(),
                                             (String) no.global.get("memberingroups")) &&
                isFolderUnlocked(no, (String) no.user.get("moveo" + String.valueOf(im))))
              move.folder.add((String) no.user.get("moveo" + String.valueOf(im)));
          } catch (SQLException se) {
          }
        }
        if (no.user.containsKey("movef" + String.valueOf(im))) {
          try {
            if (RightsHandle.hasDeleteAccess(no.con,
                                             "prg_documents",
                                             "prg_documents_mod",
                                             (String) no.user.get("movef" + String.valueOf(im)),
                                             no.getUser(),
                                             (String) no.global.get("memberingroups")) &&
                isDocumentUnlocked(no, (String) no.user.get("movef" + String.valueOf(im))))
              move.files.add((String) no.user.get("movef" + String.valueOf(im)));
          } catch (SQLException se) {
          }
        }
        im++;
      }
    }

    // The three destination checks form an else-if chain, so at most one of do032, do036 and
    // do042/do043 is added. The empty-selection and subtree checks below still run and can add
    // more errors.
    if (no.user.containsKey("save")) {
      // Check the necessary inputs.
      if (!no.user.containsKey("vkn"))
        addErrorMessage(no, no.getCode("do032"));
      else if (move.folder.contains(no.user.get("vkn")))
        addErrorMessage(no, no.getCode("do036"));
      else if (!isAllowedDestination(no, (String) no.user.get("vkn")))
        addErrorMessage(no, no.getCode(move.folder.isEmpty() ? "do043" : "do042"));
      // An empty selection gives do033. Otherwise, when folders are selected and a destination was
      // posted, each folder's full subtree is fetched so a folder cannot be moved into one of its
      // own descendants.
      if ((move.folder.isEmpty()) && (move.files.isEmpty()))
        addErrorMessage(no, no.getCode("do033"));
      else if ((!move.folder.isEmpty()) &&
               (no.user.containsKey("vkn"))) {
        try {
          // vkn must be numeric at this point; a NumberFormatException from this conversion is not
          // covered by the SQLException catch.
          Long dest = new Long((String) no.user.get("vkn"));
          for (Iterator it = move.folder.iterator(); it.hasNext(); ) {
            long src = Long.parseLong((String) it.next());
            Set subfolder = DirectoryFunctions.getAllSubDirsRecursively(no.con, src);

            // The destination is compared as a Long against the subtree set. For example, moving
            // folder 5 whose subtree contains 12 to vkn=12 adds do037. A destination equal to the
            // moved folder itself was already reported as do036.
            if (subfolder.contains(dest))
              addErrorMessage(no, no.getCode("do037"));
          }
        } catch (SQLException se) {
          System.out.println("Error while moving folders and documents in database.");
          addErrorMessage(no, no.getCode("doerr002"));
        }
      }

      // Nothing is written unless the checks above left the error list empty.
      if (!doErrorMessagesExist(no)) {
        try {
          String vkn = (String) no.user.get("vkn");
          StringBuffer sql;
          PreparedStatement pstmt;
          int index;

          // Builds an IN list with one placeholder per selected id. Three folders give "update
          // prg_docufolders set sid = ? where (intfield01 in (?,?,?))". The non-empty guard
          // matters: with no ids, the delete below would remove the "(" and the statement would be
          // malformed.
          if (!move.folder.isEmpty()) {
            sql = new StringBuffer();
            sql.append("update prg_docufolders set sid = ?");
            sql.append(" where (intfield01 in (");
            for (int i = 0; i < move.folder.size(); i++)
              sql.append("?,");
            // Strips the comma after the last placeholder.
            sql.delete(sql.length() - 1, sql.length());
            sql.append("))");
            pstmt = no.con.prepareStatement(sql.toString());
            try {
              // Parameter 1 is the new parent id. The ids follow from index 2 in the set's
              // iteration order, which is irrelevant because IN is unordered.
              pstmt.setString(1, vkn);
              index = 2;
              for (Iterator it = move.folder.iterator(); it.hasNext(); )
                pstmt.setString(index++, (String) it.next());
              pstmt.executeUpdate();
            } finally {
              pstmt.close();
            }
          }

          // Documents are moved the same way, by pointing their sid at the destination folder.
          if (!move.files.isEmpty()) {
            sql = new StringBuffer();
            sql.append("update prg_documents set sid = ?");
            sql.append(" where (intfield01 in (");
            for (int i = 0; i < move.files.size(); i++)
              sql.append("?,");
            sql.delete(sql.length() - 1, sql.length());
            sql.append("))");
            pstmt = no.con.prepareStatement(sql.toString());
            try {
              pstmt.setString(1, vkn);
              index = 2;
              for (Iterator it = move.files.iterator(); it.hasNext(); )
                pstmt.setString(index++, (String) it.next());
              pstmt.executeUpdate();
            } finally {
              pstmt.close();
            }
          }

          // Reached only after both updates succeed. The redirect page shows do034/do035 and then
          // opens documents_all at the destination through the vkn pair. Removing
          // documovedataobject clears the selection, so the next move starts empty.
          no.site = no.getLanguage() + "/redirect";
          no.user.put("redirect-header", no.getCode("do034"));
          no.user.put("redirect-message", no.getCode("do035"));
          no.user.put("redirect", "documents/documents_all");
          no.user.put("nameValuePair", "&vkn=" + vkn);
          no.global.remove("documovedataobject");
        } catch (SQLException se) {
          System.out.println("Error while moving folders and documents in database.");
          addErrorMessage(no, no.getCode("doerr009"));
        }
      }
    }
  }

  /**
   * Only the DIRECTORY object on a move_source or move_dest page produces output, which is written
   * directly to no.out.
   */
  public void onAfterNASGetObject(nasObject no) {
    super.onAfterNASGetObject(no);

    if (no.site.endsWith("documents/move_source")) {
      // Get the directory my page?
      if (no.name.equals("DIRECTORY")) {

    	  // The root node's images must be set before readSubFolders runs, because every child
    	  // node is created with cloneWithImages from its parent and so inherits them.
    	  Folder fold = new Folder();
          fold.setRootText("Root");
          fold.setSorted(true);

          FolderNode root = new FolderNode();
          root.setFolder();

          fold.setRootImage(nasObject.imgDir + "directory/folder_opened.png");
          fold.setEmptyImage(nasObject.imgDir + "directory/empty.png");
          fold.setLineImage(nasObject.imgDir + "directory/menu_line.png");

          root.setMiddleFolderImageClosed(nasObject.imgDir + "directory/menu_plus.png");
          root.setMiddleFolderImageOpen(nasObject.imgDir + "directory/menu_minus.png");
          root.setMiddleEntryImage(nasObject.imgDir + "directory/menu_tline.png");
          root.setEndFolderImageClosed(nasObject.imgDir + "directory/menu_plus_end.png");
          root.setEndFolderImageOpen(nasObject.imgDir + "directory/menu_minus_end.png");
          root.setEndEntryImage(nasObject.imgDir + "directory/menu_lline.png");

          fold.setTDAttributes("class=\"td-documents-liste\"");
          fold.setRoot(root);

          // "0" is the sid value used for top-level items. It is also the value the destination
          // page's root radio posts.
          readSubFolders(no,
                         "0",
                         root,
                         (OpenFolderData) no.global.get("documentsdirobject"),
                         (DocuMoveData) no.global.get("documovedataobject"));

          try {
            fold.putFolders2(no.out);
          } catch (IOException ie) {
            System.out.println("Error while putting documents directory to page documents_all.");
          }
      }
    }
    else if (no.site.endsWith("documents/move_dest")) {
      // Get the directory my page?
      if (no.name.equals("DIRECTORY")) {
        Folder fold = new Folder();
        // The root itself is offered as a destination with value 0.
        String entry = "<input type=\"radio\" name=\"vkn\" value=\"0\" align=\"middle\"";


    	// When document_rootfolder_group is set, users whose group string does not contain it get
    	// a disabled root radio. This is the same rule isAllowedDestination applies on save.
    	// Membership is tested as a substring of getMemberInGroups().
    	String group = GlobalConfig.getParameter("document_rootfolder_group");
    	if( group != null && !"".equals( group.trim() ) && no.getMemberInGroups().indexOf( group.trim()) == -1){
    		entry += " disabled";
    	} else if ("0".equals(no.user.get("vkn")))
          entry += " checked";
        entry += ">&nbsp;Root";
        fold.setRootText(entry);
        fold.setSorted(true);

        FolderNode root = new FolderNode();
        root.setFolder();

        fold.setRootImage(nasObject.imgDir + "directory/folder_opened.png");
        fold.setEmptyImage(nasObject.imgDir + "directory/empty.png");
        fold.setLineImage(nasObject.imgDir + "directory/menu_line.png");

        root.setMiddleFolderImageClosed(nasObject.imgDir + "directory/menu_plus.png");
        root.setMiddleFolderImageOpen(nasObject.imgDir + "directory/menu_minus.png");
        root.setMiddleEntryImage(nasObject.imgDir + "directory/menu_tline.png");
        root.setEndFolderImageClosed(nasObject.imgDir + "directory/menu_plus_end.png");
        root.setEndFolderImageOpen(nasObject.imgDir + "directory/menu_minus_end.png");
        root.setEndEntryImage(nasObject.imgDir + "directory/menu_lline.png");

        fold.setTDAttributes("class=\"td-documents-liste\"");
        fold.setRoot(root);

        // The destination tree receives no selection data because it shows radios, not checkboxes.
        readDestinationFolders(no,
                        "0",
                        root,
                        (OpenFolderData) no.global.get("documentsdirobject"));

        try {
          fold.putFolders2(no.out);
        } catch (IOException ie) {
          System.out.println("Error while putting documents directory to page documents_all.");
        }
      }
    }
  }

  /**
   * Adds the readable child folders of id under fold and recurses into open ones, then adds the
   * readable documents stored directly in id. The sort prefixes "A" for folders and "B" for
   * documents keep folders ahead of documents in the sorted tree, compared case-insensitively
   * through toUpperCase.
   */
  private void readSubFolders(nasObject no,
                              String id,
                              FolderNode fold,
                              OpenFolderData odirs,
                              DocuMoveData move) {
    try {
      // A row is readable if group_right is 'a', the user is named in user_right, or the rights
      // condition RightsHandle builds on intfield06 holds.
      String sql = "select intfield01, field01 from prg_docufolders where (sid like '" + id + "') and " +
                   "((group_right like 'a') or (user_right like '" + no.getUser() + "') or " +
                   RightsHandle.getObjectSQLRights("intfield06",
                                                   no.getUser(),
                                                   "prg_docufolders_read",
                                                   (String) no.global.get("memberingroups")) + ")";
      // One Statement serves both queries: the folder ResultSet is closed before the document
      // query reuses stmt. Recursive calls and hasRows open their own statements, so they do not
      // disturb this loop's ResultSet.
      Statement stmt = no.con.createStatement();
      try {
      ResultSet rs = stmt.executeQuery(sql);

      while (rs.next()) {
        FolderNode ufold = fold.cloneWithImages();
        String vkn = rs.getString(1);
        long folderid = Long.parseLong(vkn);
        String text = rs.getString(2);

        ufold.setSortText("A" + text.toUpperCase());

        fold.addSubFolder(ufold);

        ufold.setFolder();
        // Clicking a folder posts its id in opendir, which onBeforeHtmlLoad uses to toggle it.
        ufold.setHREF("javascript:document.documents.opendir.value='" + vkn +
                      "';document.documents.submit();");
        
    
        // Built once per folder row and used only for the locked-document scan below.
        DocumentFunctions dof = new DocumentFunctions(no.con,no.getUser(),Helper.convertGroups( no.getMemberInGroups()),Log.DEFAULT);

        if (odirs.isOpen(vkn)) {
          String entry = "<img src=\"" + nasObject.imgDir + "directory/folder_opened.png\" align=\"absmiddle\">" +
                         "<input type=\"checkbox\" name=\"moveo\" value=\"" + vkn + "\"" + " align=\"middle\"";

          // The checkbox is disabled if the user lacks delete rights on the folder, lacks them on
          // anything beneath it, or any folder in its subtree holds a locked document. Otherwise
          // it is pre-checked when the folder is already in the selection.
          if ((!RightsHandle.hasDeleteAccess(no.con,
                                             "prg_docufolders",
                                             "prg_docufolders_mod",
                                             vkn,
                                             no.getUser(),
                                             (String) no.global.get("memberingroups"))) ||
              (!com.calralia.tools.DirectoryFunctions.hasDeleteAccessToAllSubs(no.con,
                                                                                   Long.parseLong(vkn),
                                                                                   "prg_documents",
                                                                                   "prg_documents_mod",
                                                                                   "prg_docufolders",
                                                                                   "prg_docufolders_mod",
                                                                                   no.getUser(),
                                                                                   (String) no.global.get("memberingroups"))) ||
              !dof.scanForLockedDocuments(DirectoryFunctions.getAllSubDirsRecursively(no.con, folderid)).isEmpty())
            entry += " disabled";
          else if (move.folder.contains(vkn))
            entry += " checked";

          entry += ">" + TagConvert.removeSpecialTags(text);

          ufold.setEntryText(entry);

          readSubFolders(no, vkn, ufold, odirs, move);
        }
        else {
          String entry = "<img src=\"" + nasObject.imgDir + "directory/folder_closed.png\" align=\"absmiddle\">" +
                         "<input type=\"checkbox\" name=\"moveo\" value=\"" + vkn + "\"" + " align=\"middle\"";
          if ((!RightsHandle.hasDeleteAccess(no.con,
                                              "prg_docufolders",
                                              "prg_docufolders_mod",
                                              vkn,
                                              no.getUser(),
                                              (String) no.global.get("memberingroups"))) ||
               (!com.calralia.tools.DirectoryFunctions.hasDeleteAccessToAllSubs(no.con,
                                                                                   Long.parseLong(vkn),
                                                                                   "prg_documents",
                                                                                   "prg_documents_mod",
                                                                                   "prg_docufolders",
                                                                                   "prg_docufolders_mod",
                                                                                   no.getUser(),
                                                                                   (String) no.global.get("memberingroups"))) ||
              !dof.scanForLockedDocuments(DirectoryFunctions.getAllSubDirsRecursively(no.con, folderid)).isEmpty())
            entry += " disabled";
          else if (move.folder.contains(vkn))
            entry += " checked";

          entry += ">" + TagConvert.removeSpecialTags(rs.getString(2));

          ufold.setEntryText(entry);

          // A closed folder with no readable subfolder or document becomes a plain entry without a
          // link, so it shows no expand control.
          boolean notempty = false;

          sql = "select intfield01 from prg_docufolders where (sid like '" + vkn + "') and " +
                "((group_right like 'a') or (user_right like '" + no.getUser() + "') or " +
                RightsHandle.getObjectSQLRights("intfield06",
                                                no.getUser(),
                                                "prg_docufolders_read",
                                                (String) no.global.get("memberingroups")) + ")";
          // Because of ||, the document query is skipped once a subfolder has been found.
          notempty = notempty || hasRows(no, sql);

          sql = "select intfield01 from prg_documents where (sid like '" + vkn + "') and " +
                "((group_right like 'a') or (user_right like '" + no.getUser() + "') or " +
                RightsHandle.getObjectSQLRights("intfield06",
                                                no.getUser(),
                                                "prg_documents_read",
                                                (String) no.global.get("memberingroups")) + ")";
          notempty = notempty || hasRows(no, sql);

          if (!notempty) {
            ufold.setHREF(null);
            ufold.setEntry();
          }
        }
      }
      rs.close();

      // Documents are joined to prg_documents_files on intfield02 to get their display name from
      // t1.field01. timestampfield01 is read as the lock time, and null means unlocked, the same
      // test isDocumentUnlocked uses.
      sql = "select t0.intfield01, t0.timestampfield01, t1.field01 from prg_documents t0, prg_documents_files t1 " +
            "where (t0.intfield02 = t1.intfield01) and (t0.sid like '" + id + "') and " +
            "((t0.group_right like 'a') or (t0.user_right like '" + no.getUser() + "') or " +
            RightsHandle.getObjectSQLRights("t0.intfield06",
                                            no.getUser(),
                                            "prg_documents_read",
                                            (String) no.global.get("memberingroups")) + ")";
      rs = stmt.executeQuery(sql);

      while (rs.next()) {
        FolderNode ufold = fold.cloneWithImages();
        String vkn = rs.getString(1);
        Date lockedsince = rs.getTimestamp(2);
        String text = rs.getString(3);

        ufold.setSortText("B" + text.toUpperCase());

        fold.addSubFolder(ufold);

        ufold.setEntry();
        String entry = "<img src=\"" + nasObject.imgDir + "directory/doc.png\" align=\"absmiddle\" border=\"0\">" +
                       "<input type=\"checkbox\" name=\"movef\" value=\"" + vkn + "\"" + " align=\"middle\"";
        // A document is selectable only with delete rights and no lock. A locked document that is
        // in the selection is still rendered disabled and unchecked.
        if ((RightsHandle.hasDeleteAccess(no.con,
                                          "prg_documents",
                                          "prg_documents_mod",
                                          vkn,
                                          no.getUser(),
                                          (String) no.global.get("memberingroups"))) &&
            (lockedsince == null)) {
          if (move.files.contains(vkn))
            entry += " checked";
        }
        else
          entry += " disabled";
        entry += ">" + TagConvert.removeSpecialTags(text);
        ufold.setEntryText(entry);
      }
      rs.close();
      } finally {
        stmt.close();
      }
    } catch (SQLException se) {
      // An SQL failure stops the listing at this level; nodes already added stay in the tree and
      // doerr002 is queued.
      System.out.println("Error while getting folders and documents from database.");
      System.out.println(se.getMessage());
      se.printStackTrace(System.out);
      addErrorMessage(no, no.getCode("doerr002"));
    }
  }

  /**
   * Lists only folders, using radios named vkn so that a single target is posted. Rights are
   * checked through hasAccess instead of delete rights.
   */
  private void readDestinationFolders(nasObject no,
                               String id,
                               FolderNode fold,
                               OpenFolderData odirs) {
    try {
      String sql = "select intfield01, field01 from prg_docufolders where (sid like '" + id + "') and " +
                   "((group_right like 'a') or (user_right like '" + no.getUser() + "') or " +
                   RightsHandle.getObjectSQLRights("intfield06",
                                                   no.getUser(),
                                                   "prg_docufolders_read",
                                                   (String) no.global.get("memberingroups")) + ")";
      Statement stmt = no.con.createStatement();
      try {
      ResultSet rs = stmt.executeQuery(sql);

      while (rs.next()) {
        FolderNode ufold = fold.cloneWithImages();
        String vkn = rs.getString(1);
        String text = rs.getString(2);

        // No A/B prefix is needed because only folders are listed.
        ufold.setSortText(text.toUpperCase());

        fold.addSubFolder(ufold);

        ufold.setFolder();
        ufold.setHREF("javascript:document.documents.opendir.value='" + vkn +
                      "';document.documents.submit();");

        boolean notempty = false;

        sql = "select intfield01 from prg_docufolders where (sid like '" + vkn + "') and " +
              "((group_right like 'a') or (user_right like '" + no.getUser() + "') or " +
              RightsHandle.getObjectSQLRights("intfield06",
                                              no.getUser(),
                                              "prg_docufolders_read",
                                              (String) no.global.get("memberingroups")) + ")";
        // Only subfolders count as content here, so a folder holding only documents is drawn as a
        // leaf.
        notempty = notempty || hasRows(no, sql);

        // A folder is expanded only if it is open and has readable subfolders; an open folder
        // without any is drawn closed.
        if ((odirs.isOpen(vkn)) &&
            (notempty)) {
          String entry = "<img src=\"" + nasObject.imgDir + "directory/folder_opened.png\" align=\"absmiddle\">" +
                         "<input type=\"radio\" name=\"vkn\" value=\"" + vkn + "\"" + " align=\"middle\"";
          // When document_createlikewriteright parses as true (Boolean.valueOf is
          // case-insensitive, and null gives false), the radio is disabled for folders where
          // hasAccess fails. Otherwise the previously posted vkn is pre-checked.
          String create = (String) GlobalConfig.getParameter("document_createlikewriteright");
          if (Boolean.valueOf(create).booleanValue()) {
            if (!RightsHandle.hasAccess(no.con,
                                        "prg_docufolders",
                                        "prg_docufolders_mod",
                                        vkn,
                                        no.getUser(),
                                        no.getMemberInGroups()))
              entry += " disabled";
          }
          else {
            if (vkn.equals(no.user.get("vkn")))
              entry += " checked";
          }
          entry += ">" + TagConvert.removeSpecialTags(text);

          ufold.setEntryText(entry);

          readDestinationFolders(no, vkn, ufold, odirs);
        }
        else {
          String entry = "<img src=\"" + nasObject.imgDir + "directory/folder_closed.png\" align=\"absmiddle\">" +
                         "<input type=\"radio\" name=\"vkn\" value=\"" + vkn + "\"" + " align=\"middle\"";
          String create = (String) GlobalConfig.getParameter("document_createlikewriteright");

          if (Boolean.valueOf(create).booleanValue()) {
            if (!RightsHandle.hasAccess(no.con,
                                        "prg_docufolders",
                                        "prg_docufolders_mod",
                                        vkn,
                                        no.getUser(),
                                        no.getMemberInGroups()))
              entry += " disabled";
          }
          else {
            if (vkn.equals(no.user.get("vkn")))
              entry += " checked";
          }
          entry += ">" + TagConvert.removeSpecialTags(rs.getString(2));

          ufold.setEntryText(entry);

          if (!notempty) {
            ufold.setHREF(null);
            ufold.setEntry();
          }
        }
      }
      rs.close();
      } finally {
        stmt.close();
      }
    } catch (SQLException se) {
      System.out.println("Error while getting folders and documents from database.");
      addErrorMessage(no, no.getCode("doerr002"));
    }
  }

  /**
   * Reports only whether the query returns at least one row. Closing the Statement in finally also
   * closes its ResultSet.
   */
  private boolean hasRows(nasObject no, String sql) throws SQLException {
    Statement st = no.con.createStatement();
    try {
      return st.executeQuery(sql).next();
    } finally {
      st.close();
    }
  }

  /**
   * True when no folder in the subtree of vkn holds a locked document. This is the same scan the
   * source tree uses to disable checkboxes.
   */
  private boolean isFolderUnlocked(nasObject no, String vkn) throws SQLException {
    DocumentFunctions dof = new DocumentFunctions(no.con, no.getUser(), Helper.convertGroups(no.getMemberInGroups()), Log.DEFAULT);
    return dof.scanForLockedDocuments(DirectoryFunctions.getAllSubDirsRecursively(no.con, Long.parseLong(vkn))).isEmpty();
  }

  /**
   * Unlocked means the row exists and its lock timestamp is null. An unknown id returns false and
   * so is never added to the selection.
   */
  private boolean isDocumentUnlocked(nasObject no, String vkn) throws SQLException {
    PreparedStatement pstmt = no.con.prepareStatement("select timestampfield01 from prg_documents where intfield01 = ?");
    try {
      pstmt.setString(1, vkn);
      ResultSet rs = pstmt.executeQuery();
      return rs.next() && (rs.getTimestamp(1) == null);
    } finally {
      pstmt.close();
    }
  }

  /**
   * Repeats on save the rules the destination tree uses to enable radios. Root "0" requires
   * membership in document_rootfolder_group when that parameter is set. Other folders require
   * hasAccess only when document_createlikewriteright is true.
   */
  private boolean isAllowedDestination(nasObject no, String vkn) {
    if ("0".equals(vkn)) {
      String group = GlobalConfig.getParameter("document_rootfolder_group");
      return !(group != null && !"".equals(group.trim()) && no.getMemberInGroups().indexOf(group.trim()) == -1);
    }
    String create = (String) GlobalConfig.getParameter("document_createlikewriteright");
    if (!Boolean.valueOf(create).booleanValue())
      return true;
    try {
      return RightsHandle.hasAccess(no.con,
                                    "prg_docufolders",
                                    "prg_docufolders_mod",
                                    vkn,
                                    no.getUser(),
                                    no.getMemberInGroups());
    } catch (Exception e) {
      // Any exception from the rights check counts as a disallowed destination, which produces
      // do042 or do043 on save.
      return false;
    }
  }
}
