/*
 * Runs the create and edit form for document folders (table prg_docufolders) and its read-rights,
 * write-rights and drafts sub-pages. State is kept between requests in one FolderDataObject stored
 * in nasObj.global under "docufolderdataobject". onBeforeHtmlLoad runs first on each request: it
 * builds that object or reuses the stored one, merges whatever the sub-page named in the "from"
 * parameter submitted, and on "save" inserts or updates the folder row together with a rights ID.
 * onAfterNASGetObject then fills the placeholders of the rendered page from the same object.
 * Refused access and successful saves both switch nasObj.site to the redirect page, which is
 * driven by the redirect-* and nameValuePair entries in nasObj.user.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.DirectoryFunctions;
import com.calralia.tools.HTMLDraftsSite;
import com.calralia.tools.HTMLUserGroupSelect;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.UserGroupCorrect;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.consolidation.Consolidation;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Declares no fields of its own. Every value that must survive between requests lives in
 * nasObj.global (the folder data object) or in the request parameters in nasObj.user.
 */
public class DocuFolderNewEdit extends  Management {

    /**
     * Steps run in a fixed order: drop the data objects of the other document pages, obtain the
     * folder data object, apply the input of the sub-page named in "from", then handle "save".
     * Each redirect sets nasObj.site and either returns at once or clears the stored object.
     */
    public void onBeforeHtmlLoad(nasObject nasObj)  {
        super.onBeforeHtmlLoad(nasObj);

        //Entfernt die Datenobjekte der anderen Dokumentseiten
        nasObj.global.remove("documentsdataobject");

        // Both keys are removed on every request to this form, whatever branch follows. The
        // documents and move pages therefore cannot carry their data objects into this flow.
        nasObj.global.remove("documovedataobject");

        // Assigned on every path below: a new object when the global key is missing, otherwise the
        // object stored by an earlier request.
        FolderDataObject fdo = null;

        //Wenn das Objekt nicht gesetzt ist
        if( !nasObj.global.containsKey("docufolderdataobject") ) {
            //Erzeuge neues Dataobjekt
            fdo= new FolderDataObject();

            //Wird Folder editiert
            if( nasObj.user.containsKey("docuaction") && "edit".equals((String)nasObj.user.get("docuaction")) ) {

                // In edit mode vkn is the id of the folder being edited. The object goes into
                // global before the query runs, so a failed query still leaves it stored with only
                // intfield01 set. A missing or non-numeric vkn makes Long.parseLong throw
                // NumberFormatException, which the catch below handles.
                String vkn = (String)nasObj.user.get("vkn");

                //Setzt die VKN im Datenobjekt
                fdo.setData("rs1.prg_docufolders.intfield01", vkn);

                //Speichert das Objekt ins Global
                nasObj.global.put("docufolderdataobject", fdo);

                //Sql Statement - Holt Daten zum jeweiligen Folder
                String sql= new StringBuffer()
                    .append("select group_right, field01, intfield06, tid, sid from prg_docufolders where (intfield01 = ?")
                    .append(") and ((user_right like ?")
                    .append(") or (group_right like 'a') or ")
                    .append( RightsHandle.getObjectSQLRights("intfield06", nasObj.getUser(), "prg_docufolders_mod", (String)nasObj.global.get("memberingroups") ) )
                    .append(")").toString();

                //Userhandle erzeugen
                UserGroupHandle ugh = Factory.newUserGroupHandle(nasObj.getLDAP() );

                //Usergroupselect-Erzeugen
                HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh);

                // The read and write selections are each initialised and given the special group
                // named by the "all" code before any stored rights are applied to them.
                hugs.initiateTempData(nasObj, fdo.getRead() );
                HTMLUserGroupSelect.addSpecialGroup(fdo.getRead(), nasObj.getCode("all") );

                hugs.initiateTempData(nasObj, fdo.getWrite() );
                HTMLUserGroupSelect.addSpecialGroup(fdo.getWrite(), nasObj.getCode("all") );

                //Durchführen der Statements
                try {
                    // Parameter 1 is the folder id and parameter 2 the user name. A row comes back
                    // only if the user matches user_right, the folder's group_right is 'a', or the
                    // RightsHandle condition on intfield06 against prg_docufolders_mod holds.
                    PreparedStatement stmt= nasObj.con.prepareStatement(sql);
                    stmt.setLong(1, Long.parseLong(vkn));
                    stmt.setString(2, nasObj.getUser());

                    // The column order fixes the getString indexes used below: 1 group_right, 2
                    // field01, 3 intfield06 (rights ID), 4 tid (owner), 5 sid (parent folder).
                    ResultSet rs= stmt.executeQuery();

                    //Wenn keine Daten geliefert werden
                    if( !rs.next() ) {
                        //Keine Rechte - Redirect auf All Folders
                        nasObj.site= new StringBuffer()
                            .append(nasObj.getLanguage())
                            .append("/redirect")
                            .toString();

                        //User Parameter für Redirect setzen
                        nasObj.user.put("redirect-header" , nasObj.getCode("do011") );
                        // Message do017 is shown under header do011 when the folder was not found
                        // or the user may not change it.
                        nasObj.user.put("redirect-message" , nasObj.getCode("do017") );
                        nasObj.user.put("redirect" , "documents/documents_all" );
                        // The redirect returns to the folder list at the requested folder; for
                        // example, vkn "42" gives the pair "&vkn=42".
                        nasObj.user.put("nameValuePair" , new StringBuffer().append("&")
                            .append("vkn=")
                            .append(vkn).toString() );

                        //Löscht das Global
                        nasObj.global.remove("docufolderdataobject");

                        // Returning here skips both the "from" dispatch and the save handling, so
                        // this request only redirects.
                        return;
                    }

                    //Rechte für Folder besorgen
                    String groupright= rs.getString(1);

                    //Setzen des Datenobjekts
                    fdo.setData("rs1.prg_docufolders.group_right", groupright);
                    // field01 is the key that both the main form and the save step check; when it
                    // is missing, error do001 is queued.
                    fdo.setData("rs1.prg_docufolders.field01", rs.getString(2) );

                    //Get RightsID
                    String rightid= rs.getString(3);

                    //Zuweisen der Erstellen Person
                    String owner= rs.getString(4);

                    // tid is stored only when the row has an owner. Leaving it out makes the save
                    // step fall back to the current user as user_right instead of the owner.
                    if( owner != null ) {
                        fdo.setData("rs1.prg_docufolders.tid", owner);
                        HTMLUserGroupSelect.setOwner(fdo.getWrite(), owner);
                    } else {
                        HTMLUserGroupSelect.setOwner(fdo.getWrite(), null);
                    }

                    //Besorgt sich den ParentFolder für nachher
                    fdo.setData("rs1.prg_docufolders.sid", rs.getString(5) );

                    //Statements schließen
                    rs.close();
                    // Both are closed before the rights lookups, which run their own queries on
                    // the same connection.
                    stmt.close();

                    //Ordner wurde gefunden, Darf man lesen, dann verteile die Rechte
                    if( groupright.equals("g") ) {
                        // For group_right "g" the read and write selections are filled
                        // independently from the rights stored under rightid. If the "all" flag is
                        // set, only the "all" group is selected; otherwise the stored groups and
                        // users are loaded. A folder can therefore be readable by everyone but
                        // writable only by listed users.
                        if( RightsHandle.isAllSet(nasObj.con, "prg_docufolders_read", rightid) ) {
                            HashSet group= new HashSet();
                            group.add(nasObj.getCode("all"));
                            HTMLUserGroupSelect.setSelectedGroups(fdo.getRead(), group);
                        } else {
                            HashSet group= RightsHandle.getGroups(nasObj.con, "prg_docufolders_read", rightid);
                            HTMLUserGroupSelect.setSelectedGroups(fdo.getRead(), group);
                            HashSet user= RightsHandle.getUsers(nasObj.con, "prg_docufolders_read", rightid);
                            hugs.setSelectedUsers(fdo.getRead(), user);
                        }

                        // Same lookup as for reading, against the modify-rights table
                        // prg_docufolders_mod.
                        if( RightsHandle.isAllSet(nasObj.con, "prg_docufolders_mod", rightid) ) {
                            HashSet group= new HashSet();
                            group.add(nasObj.getCode("all"));
                            HTMLUserGroupSelect.setSelectedGroups(fdo.getWrite(), group);
                        } else {
                            HashSet group= RightsHandle.getGroups(nasObj.con, "prg_docufolders_mod", rightid);
                            HTMLUserGroupSelect.setSelectedGroups(fdo.getWrite(), group);
                            HashSet user= RightsHandle.getUsers(nasObj.con, "prg_docufolders_mod", rightid);
                            hugs.setSelectedUsers(fdo.getWrite(), user);
                        }
                    } else if( groupright.equals("a") ) {
                        HashSet group= new HashSet();
                        group.add(nasObj.getCode("all"));
                        HTMLUserGroupSelect.setSelectedGroups(fdo.getRead(), group);
                        // A new set is built so the write selection does not receive the same set
                        // object that was just passed for the read selection.
                        group= new HashSet();
                        group.add(nasObj.getCode("all"));
                        HTMLUserGroupSelect.setSelectedGroups(fdo.getWrite(), group);
                    }
                } catch(SQLException | NumberFormatException se) {
                    // On failure an error is queued and processing goes on with the partly filled
                    // object still in global, so the dispatch and save steps below still run.
                    System.out.println("Error while getting folder data to edit from database.");
                    addErrorMessage(nasObj, nasObj.getCode("doerr005") );
                }

                ugh.close();
            } else {
                //Ordner wird neu angelegt
                String vkn = (String)nasObj.user.get("vkn");

                //Wenn keine Parameter übergeben wurden
                if( vkn == null ) vkn= "0";

                // When creating, vkn is the parent folder and "0" stands for the root; a missing
                // parameter is treated as the root. For a non-root parent, canUserVisitSite checks
                // read access, and the nasObject it returns is used from here on.
                if( !"0".equals(vkn) ) {
                    //Prüft ob der Benutzer den Parent Ordner sehen darf
                    nasObj= (new NasResultSet(nasObj.con)).canUserVisitSite(vkn, "prg_docufolders", "prg_docufolders_read", nasObj);

                    // Boolean.valueOf is true only for "true" in any letter case, so a missing or
                    // different setting skips the write-right check on the parent.
                    String create= GlobalConfig.getParameter("document_createlikewriteright");

                    if( Boolean.valueOf(create) ) {
                        try {
                            // The user needs modify rights on the parent folder to create a
                            // subfolder in it. Without them the request redirects with message
                            // do042.
                            if( !RightsHandle.hasAccess(nasObj.con, "prg_docufolders", "prg_docufolders_mod", vkn, nasObj.getUser() , nasObj.getMemberInGroups() ) ) {
                                //Kein Schreibrecht auf den Parent Ordner - Redirect
                                nasObj.site= new StringBuffer()
                                    .append(nasObj.getLanguage())
                                    .append("/redirect")
                                    .toString();

                                //User Parameter für Redirect setzen
                                nasObj.user.put("redirect-header" , nasObj.getCode("do011") );
                                nasObj.user.put("redirect-message" , nasObj.getCode("do042") );
                                nasObj.user.put("redirect" , "documents/documents_all" );
                                nasObj.user.put("nameValuePair" , new StringBuffer().append("&")
                                    .append("vkn=")
                                    .append(vkn).toString() );

                                //Beendet die Methode
                                return;
                            }
                        } catch(SQLException se) {
                            // A failed check only queues doerr005; creation is not blocked and
                            // continues below.
                            System.out.println("Error while checking access rights for parent folder.");
                            addErrorMessage(nasObj, nasObj.getCode("doerr005") );
                        }
                    }
                } else {
                    //Wenn Ordner im Root angelegt werden
                    String group= GlobalConfig.getParameter("document_rootfolder_group");

                    // The root-folder restriction applies only when document_rootfolder_group is
                    // set and not blank. Membership is tested as a substring of
                    // getMemberInGroups(), so any occurrence of the trimmed name in that string
                    // counts.
                    if( (group != null) && !"".equals(group.trim()) ) {
                        if( nasObj.getMemberInGroups().indexOf( group.trim() ) == -1 ) {
                            // This redirect uses header do016 instead of the do011 used by the
                            // other refusals.
                            nasObj.site= new StringBuffer()
                                .append(nasObj.getLanguage())
                                .append("/redirect")
                                .toString();

                            //User Parameter für Redirect setzen
                            nasObj.user.put("redirect-header" , nasObj.getCode("do016") );
                            nasObj.user.put("redirect-message" , nasObj.getCode("do042") );
                            nasObj.user.put("redirect" , "documents/documents_all" );
                            nasObj.user.put("nameValuePair" , new StringBuffer().append("&")
                                .append("vkn=")
                                .append(vkn).toString() );

                            //Beendet die Methode
                            return;
                        }
                    }
                }

                //Datenobjekt initialisieren
                fdo.initTempData(nasObj.user);

                //Datenobjekt ins Global
                nasObj.global.put("docufolderdataobject", fdo);

                //Suche Rechte des ParentFolders - dann mache sie zum Default
                DocumentsFunctions.loadParentFolderRights(nasObj, fdo, this);

                //Erzeuge das Draft Objekt
                HTMLDraftsSite hds= new HTMLDraftsSite( "docufolder", nasObj.getUser() );

                //Hat Benutzer ein Draft
                long id= hds.hasUserDefaultDraft( nasObj.user );

                //Wenn ein Default Folder Draft gefunden wurde
                if( id != -1 ) {
                    //Setzes die DraftId
                    fdo.draftid= id;

                    //Draft Rechte setzen
                    fdo.setRead( hds.getReadFromDraft(fdo.draftid) );
                    // hasUserDefaultDraft returns -1 when there is no default draft. When there is
                    // one, its rights overwrite the parent-folder defaults just loaded by
                    // loadParentFolderRights.
                    fdo.setWrite( hds.getWriteFromDraft(fdo.draftid) );

                    //Erstelle Usergroupselect
                    UserGroupHandle ugh = Factory.newUserGroupHandle( nasObj.getLDAP() );
                    // Users and groups are pruned from both selections before group_right is
                    // recalculated, so the correction in the next step sees only the entries that
                    // remain.
                    HTMLUserGroupSelect hugs= new HTMLUserGroupSelect( ugh, nasObj.con, "doc_r" );

                    //Entferne alle Benutzer/Gruppen die kein Recht für diesen Ordner besitzen
                    hugs.removeAllWithNoRight(fdo.getRead(), nasObj.getCode("all") );
                    hugs.removeAllWithNoRight(fdo.getWrite(), nasObj.getCode("all") );

                    //Schließe den UserHandle
                    ugh.close();

                    //Korrigiere es dann in der Sicht
                    String groupright= (String)fdo.getData("rs1.prg_docufolders.group_right");
                    // The displayed group right is derived again from the pruned read and write
                    // sets and the previous value, then stored back into the data object.
                    groupright= UserGroupCorrect.correctUserGroupOnDraftPage( fdo.getRead(), fdo.getWrite(), groupright, nasObj.getCode("all") );

                    //Setze das Recht
                    fdo.setData("rs1.prg_docufolders.group_right", groupright);
                }
            }
        } else {
            // Reusing the stored object keeps the choices made on earlier sub-pages while the user
            // moves between the main, read, write and drafts pages.
            fdo= (FolderDataObject)nasObj.global.get("docufolderdataobject");
        }

        //Ist eine Herkunftsseite da
        String from= "";

        //Dann setze die Herkunftsseite da
        if( nasObj.user.containsKey("from") )
            from= (String)nasObj.user.get("from");

        //Kommt von Folder Hauptformular
        if( from.equals("documents/folder_newedit") ) {
            //Hole Info ob Defaultdraft oder selektierter Draft verwendet wird
            HTMLDraftsSite hds= new HTMLDraftsSite( "docufolder", nasObj.getUser() );
            // -1 means no draft was chosen on the main form. 0 means the explicit "no draft"
            // choice, which resets the rights to the parent defaults. Any other value is the id of
            // the draft to load.
            long id= hds.hasUserSelectedDraft(nasObj.user);

            //Mache die Abfrage auf Draft
            if( id != -1) {
                if( id == 0 ) {
                    // group_right is set to "a" as the starting value before the parent defaults
                    // are loaded again.
                    fdo.setData( "rs1.prg_docufolders.group_right", "a");
                    //Leere Rechte - Mache Default Rechte
                    DocumentsFunctions.loadParentFolderRights(nasObj, fdo, this);
                } else {
                    // Same loading as the default-draft path above, here for a draft the user
                    // picked.
                    fdo.draftid= id;

                    //Draft Rechte setzen
                    fdo.setRead( hds.getReadFromDraft(fdo.draftid) );
                    fdo.setWrite( hds.getWriteFromDraft(fdo.draftid) );

                    //Erstelle Usergroupselect
                    UserGroupHandle ugh= Factory.newUserGroupHandle( nasObj.getLDAP() );
                    HTMLUserGroupSelect hugs= new HTMLUserGroupSelect( ugh, nasObj.con, "doc_r" );

                    //Entferne alle Benutzer/Gruppen die kein Recht für diesen Ordner besitzen
                    hugs.removeAllWithNoRight(fdo.getRead(), nasObj.getCode("all") );
                    hugs.removeAllWithNoRight(fdo.getWrite(), nasObj.getCode("all") );

                    //Schließe den UserHandle
                    ugh.close();

                    //Korrigiere es dann in der Sicht
                    String groupright= (String)fdo.getData("rs1.prg_docufolders.group_right");
                    groupright= UserGroupCorrect.correctUserGroupOnDraftPage( fdo.getRead(), fdo.getWrite(), groupright, nasObj.getCode("all") );

                    //Setze das Recht
                    fdo.setData("rs1.prg_docufolders.group_right", groupright);
                }
            } else {
                //Merke das bisherige Gruppenrecht
                String oldgroup= (String)fdo.getData("rs1.prg_docufolders.group_right");

                //Erstelle Eine TempData
                fdo.updateTempData(nasObj.user);

                //Besorge die Handles
                UserGroupHandle ugh= Factory.newUserGroupHandle( nasObj.getLDAP() );

                //Korrigiere das Usergroupright
                UserGroupCorrect ugc= new UserGroupCorrect(ugh, nasObj.getCode("all"));

                //Führe korrektur durch
                oldgroup= ugc.correctUserGroupOnDataPage( oldgroup, (String)fdo.getData("rs1.prg_docufolders.group_right"), fdo.getRead(), fdo.getWrite() );

                //Schließe den UserHandle
                ugh.close();

                //Speichere die Infos im Datenobjekt
                fdo.setData("rs1.prg_docufolders.group_right", oldgroup);

                //Hat der Ordner einen Namen
                if( !fdo.containsDataKey("rs1.prg_docufolders.field01") ) {
                    //Setzt die Fehlermeldung
                    addErrorMessage(nasObj,nasObj.getCode("do001") );

                    // A missing name sends the user back to the main form with do001. This happens
                    // on any submit of the main form, not only on save.
                    nasObj.site= new StringBuffer().append(nasObj.getLanguage()).append("/documents/folder_newedit").toString();
                }
            }
        } else if( from.equals("documents/folder_newedit_read") ) {
            //Besorge Handles
            UserGroupHandle ugh= Factory.newUserGroupHandle( nasObj.getLDAP() );

            //Erstelle objekt
            UserGroupCorrect ugc= new UserGroupCorrect(ugh, nasObj.getCode("all"));
            // Runs before updateTempData merges the submitted selection into the read set, and is
            // given the write set and the request parameters as well.
            ugc.testRemoveAllRead(fdo.getRead(), fdo.getWrite(), nasObj.user, nasObj.getCode("all") );

            //Hole Usergroup
            HTMLUserGroupSelect hugs= new HTMLUserGroupSelect(ugh);
            // Merges the groups and users submitted on the read page into the read selection. Any
            // error text from the selector is passed to addErrorMessage.
            hugs.updateTempData(nasObj, fdo.getRead() );

            //Gibt mögliche Nachrichten aus
            addErrorMessage(nasObj, hugs.getError() );

            //Setze es im Usergroup
            HTMLUserGroupSelect.addSpecialGroup(fdo.getRead(), nasObj.getCode("all") );

            //Korrigiere Readright
            String groupright= (String)fdo.getData("rs1.prg_docufolders.group_right");
            // After a read-page change, group_right is recomputed from both sets, because the read
            // and write selections together decide it.
            groupright= ugc.correctUserGroupOnReadPage(fdo.getRead(), fdo.getWrite(), groupright);
            fdo.setData("rs1.prg_docufolders.group_right", groupright);

            //Schließt den Handle
            ugh.close();
        } else if( from.equals("documents/folder_newedit_write") ) {
            //Besorge Handles
            UserGroupHandle ugh= Factory.newUserGroupHandle( nasObj.getLDAP() );

            //Erstelle objekt
            UserGroupCorrect ugc= new UserGroupCorrect(ugh, nasObj.getCode("all"));
            // Unlike the read-page test, this one is given only the write set.
            ugc.testRemoveAllWrite(fdo.getWrite(), nasObj.user );

            //Hole Usergroup
            HTMLUserGroupSelect hugs= new HTMLUserGroupSelect(ugh);
            // Merges the submitted write-page selection into the write selection before the "all"
            // group is added and the right is corrected.
            hugs.updateTempData(nasObj, fdo.getWrite() );

            //Gibt mögliche Nachrichten aus
            addErrorMessage(nasObj, hugs.getError() );

            //Setze es im Usergroup
            HTMLUserGroupSelect.addSpecialGroup(fdo.getWrite(), nasObj.getCode("all") );

            //Korrigiere Writeright
            String groupright= (String)fdo.getData("rs1.prg_docufolders.group_right");
            // Recomputes group_right from both sets after the write page changed the write
            // selection.
            groupright= ugc.correctUserGroupOnWritePage(fdo.getRead(), fdo.getWrite(), groupright);
            fdo.setData("rs1.prg_docufolders.group_right", groupright);

            //Zuweisen des Owner
            String owner= HTMLUserGroupSelect.getOwner(fdo.getWrite());

            //Wenn kein Owner ausgesucht wurde
            if( owner == null ) {
                //Entferne den bisherigen Owner
                fdo.removeData("rs1.prg_docufolders.tid");
            } else {
                //Speicher Owner
                fdo.setData("rs1.prg_docufolders.tid", owner);

                //Userhandle
                Set groups= ugh.getGroupsForUser(owner);

                //Versucht die Dirs zu finden, die er zu sehen bekommt
                try {
                    // Collects the folder ids the chosen owner can read, using the owner's LDAP
                    // groups. If the parent folder (sid) is missing from that set, doerr010 is
                    // queued. For example, with sid "17" and a result of {17, 23} no error is
                    // added.
                    HashSet dirs= DirectoryFunctions.getAccessableDirIDs(nasObj.con, 0, "prg_docufolders", "prg_docufolders_read", owner, RightsHandle.convertGroups(groups));

                    //Darf Benutzer, Gruppe überhaupt Lesen
                     if( !dirs.contains(new Long((String)fdo.getData("rs1.prg_docufolders.sid"))) ) {
                         addErrorMessage(nasObj, nasObj.getCode("doerr010") );
                     }
                } catch(SQLException se) {
                    // A failed access query queues doerr002; the owner stays stored in tid.
                    System.out.println("Error while checking access rights of user with delete right.");
                    System.out.println(se.getMessage());
                    addErrorMessage(nasObj, nasObj.getCode("doerr002") );
                }
            }
            // This one handle served both the correction object and the owner's group lookup, so
            // it is closed only after both are done.
            ugh.close();
        } else if( from.equals("documents/folder_newedit_drafts") ) {
            //Editiere/Speicher Objekt
            HTMLDraftsSite hds= new HTMLDraftsSite( "docufolder", nasObj.getUser() );

            //Editiere den Draft
            long id= -1;

            // hasToLoadDraft returns -1 when there is nothing to load. Whether or not a draft is
            // loaded, updateData afterwards saves the current read and write sets with an empty
            // map of other values, and a false result queues hdserr001.
            if( (id= hds.hasToLoadDraft(nasObj.user)) != -1 ) {
                //Setzes die DraftId
                fdo.draftid= id;

                //Draft Rechte setzen
                fdo.setRead( hds.getReadFromDraft(fdo.draftid) );
                // Loading a draft replaces both selections, then prunes and corrects them in the
                // same way as on the main form.
                fdo.setWrite( hds.getWriteFromDraft(fdo.draftid) );

                //Erstelle Usergroupselect
                UserGroupHandle ugh= Factory.newUserGroupHandle( nasObj.getLDAP() );
                HTMLUserGroupSelect hugs= new HTMLUserGroupSelect( ugh, nasObj.con, "doc_r" );

                //Entferne alle Benutzer/Gruppen die kein Recht für diesen Ordner besitzen
                hugs.removeAllWithNoRight(fdo.getRead(), nasObj.getCode("all") );
                hugs.removeAllWithNoRight(fdo.getWrite(), nasObj.getCode("all") );

                //Schließe den UserHandle
                ugh.close();

                //Korrigiere es dann in der Sicht
                String groupright= (String)fdo.getData("rs1.prg_docufolders.group_right");
                groupright= UserGroupCorrect.correctUserGroupOnDraftPage( fdo.getRead(), fdo.getWrite(), groupright, nasObj.getCode("all") );

                //Setze das Recht
                fdo.setData("rs1.prg_docufolders.group_right", groupright);
            }

            //Aktualisiert die Draft Daten
            if( !hds.updateData(nasObj.user, new HashMap(), fdo.getRead(), fdo.getWrite() ) )
                addErrorMessage(nasObj, nasObj.getCode("hdserr001") );
        }

        //Speichern
        if( nasObj.user.containsKey("save") ) {
            //Hat der Ordner einen Namen
            if( !fdo.containsDataKey("rs1.prg_docufolders.field01") ) {
                //Setzt die Fehlermeldung
                addErrorMessage(nasObj,nasObj.getCode("do001") );
            }

            //Wenn keine Fehler aufgetreten sind
            if( !doErrorMessagesExist(nasObj) ) {
                //Setze die Informationen in die Datenbank
                if( !fdo.containsDataKey("rs1.prg_docufolders.intfield01") ) {
                    // A missing intfield01 marks a new folder, because the edit branch stored it
                    // when loading. The creation date, author and user_right are written first, so
                    // the putAll that follows lets any equal keys in the data object replace them.
                    nasObj.user.put("rs1.prg_docufolders.creating_date", GlobalConfig.getParameter("SYSDATE") );
                    nasObj.user.put("rs1.prg_docufolders.created_from", nasObj.global.get("FULLNAME") );
                    nasObj.user.put("rs1.prg_docufolders.user_right", nasObj.getUser() );

                    //Speichere das Datenobjekt im Userarray
                    nasObj.user.putAll( fdo.getAllData() );

                    //Hat für diesen Ordner ein Creator angegeben
                    if( nasObj.user.containsKey("rs1.prg_docufolders.tid") ) {
                        //Setze diesen Benutzer
                        nasObj.user.put("rs1.prg_docufolders.user_right", nasObj.user.get("rs1.prg_docufolders.tid") );
                    }

                    // Names the table for the insert and update handlers used below.
                    nasObj.user.put("NAS_REF_RS_NAME", "prg_docufolders");

                    // Insert order: take a new id from sequence serial_id, make it the unique id,
                    // resolve the rights ID, put intfield06 into the request, then run doInsert.
                    try{
                        //Führt den Insert aus
                        InsertHandler ih= new InsertHandler(nasObj);

                        //Insert
                        ih.init( "serial_id", "intfield01", "docufolders_ins.md");
                        // The new folder id is also used as the rights ID when new rights rows are
                        // needed.
                        String uniqueID= ih.getSequenceID();

                        //Setzen der ID
                        ih.setUniqueID(uniqueID);

                        //Hole RightsID
                        String rightid= (new Consolidation(nasObj.con, nasObj.getCode("all") )).getRightsID("prg_docufolders", fdo.getRead(), fdo.getWrite() );

                        //Wenn keine Rechte da sind
                        if( rightid == null ) {
                            //Setzt die UniqueID als RightsID - bis gruppenrechte gesetzt werden
                            rightid= uniqueID;

                            // When getRightsID returns null, the rights rows are written only for
                            // "g", under the folder's own id. Every other group right stores "0".
                            // For example, new id 120 with "g" gives intfield06 "120"; with "a" it
                            // gives "0".
                            if( fdo.getData("rs1.prg_docufolders.group_right").equals("g") ) {
                                RightsHandle.insertRWGroupsAndUser(
                                    nasObj.con,
                                    "prg_docufolders_read",
                                    "prg_docufolders_mod",
                                    rightid,
                                    HTMLUserGroupSelect.getSelectedGroups( fdo.getRead() ),
                                    HTMLUserGroupSelect.getSelectedUsers( fdo.getRead() ),
                                    HTMLUserGroupSelect.getSelectedGroups(fdo.getWrite() ),
                                    HTMLUserGroupSelect.getSelectedUsers(fdo.getWrite() ),
                                    nasObj.getCode("all") );
                            } else
                                rightid= "0";
                        }

                        //Setzt die RightsID in den Select des RS1
                        nasObj.user.put("rs1.prg_docufolders.intfield06", rightid);

                        //Führt den Insert durch
                        uniqueID= ih.doInsert();

                        // After a successful insert the list opens at the parent folder; for
                        // example, sid "5" gives "&vkn=5".
                        nasObj.site= new StringBuffer()
                            .append(nasObj.getLanguage())
                            .append("/redirect")
                            .toString();

                        //User Parameter für Redirect setzen
                        nasObj.user.put("redirect-header" , nasObj.getCode("do011") );
                        nasObj.user.put("redirect-message" , nasObj.getCode("do010") );
                        nasObj.user.put("redirect" , "documents/documents_all" );
                        nasObj.user.put("nameValuePair" , new StringBuffer().append("&")
                            .append("vkn=")
                            .append(fdo.getData("rs1.prg_docufolders.sid")).toString() );

                        //Löscht das Global
                        nasObj.global.remove("docufolderdataobject");
                    } catch(Exception e) {
                        // Because this sequence of catch blocks compiles,
                        // ComfireMandatoryException cannot be a subclass of Exception. Both
                        // handlers queue doerr001 and leave the data object in global so the form
                        // can be shown again.
                        System.out.println("Error while inserting folder into database.");
                        addErrorMessage(nasObj, nasObj.getCode("doerr001") );
                    } catch( com.calralia.groupware.ComfireMandatoryException cme ) {
                        System.out.println("Error while inserting folder into database.");
                        addErrorMessage(nasObj, nasObj.getCode("doerr001") );
                    }
                } else {
                    //Folder wird geändert
                    if( !doErrorMessagesExist(nasObj) ) {
                        // For an edit the change date, editor and user_right are written before
                        // putAll, and an owner in tid then replaces user_right, in the same way as
                        // on insert.
                        if( fdo.containsDataKey("rs1.prg_docufolders.intfield01") ) {
                            nasObj.user.put("rs1.prg_docufolders.changing_date", GlobalConfig.getParameter("SYSDATE") );
                            nasObj.user.put("rs1.prg_docufolders.changed_from", nasObj.global.get("FULLNAME") );
                            nasObj.user.put("rs1.prg_docufolders.user_right", nasObj.getUser() );

                            //Speichere das Datenobjekt im Userarray
                            nasObj.user.putAll( fdo.getAllData() );

                            //Hat für diesen Ordner ein Creator angegeben
                            if( nasObj.user.containsKey("rs1.prg_docufolders.tid") ) {
                                //Setze diesen Benutzer
                                nasObj.user.put("rs1.prg_docufolders.user_right", nasObj.user.get("rs1.prg_docufolders.tid") );
                            }

                            //ID des zu ändernden Ordners
                            String vkn = (String) fdo.getData("rs1.prg_docufolders.intfield01");

                            // Names the table for the update handler below.
                            nasObj.user.put("NAS_REF_RS_NAME", "prg_docufolders");

                            // Unlike the insert path, the update draws a new serial_id only when
                            // new "g" rights rows have to be written. An existing rights ID found
                            // by getRightsID is used as is.
                            try{
                                //Führt den Update aus
                                UpdateHandler uh= new UpdateHandler(nasObj);

                                //Hole RightsID
                                String rightid= (new Consolidation(nasObj.con, nasObj.getCode("all") )).getRightsID("prg_docufolders", fdo.getRead(), fdo.getWrite() );

                                //Wenn keine Rechte da sind
                                if( rightid == null ) {
                                    if( fdo.getData("rs1.prg_docufolders.group_right").equals("g") ) {
                                        //Generiere neue Sequence um RightsID zu bekommen
                                        uh.setSequence("serial_id");
                                        // The rights rows for a changed folder get a fresh id from
                                        // the sequence instead of the folder id.
                                        rightid= uh.getSequenceID();

                                        RightsHandle.insertRWGroupsAndUser(
                                            nasObj.con,
                                            "prg_docufolders_read",
                                            "prg_docufolders_mod",
                                            rightid,
                                            HTMLUserGroupSelect.getSelectedGroups( fdo.getRead() ),
                                            HTMLUserGroupSelect.getSelectedUsers( fdo.getRead() ),
                                            HTMLUserGroupSelect.getSelectedGroups(fdo.getWrite() ),
                                            HTMLUserGroupSelect.getSelectedUsers(fdo.getWrite() ),
                                            nasObj.getCode("all") );
                                    } else
                                        rightid= "0";
                                }

                                //Setzt die RightsID in den Select des RS1
                                nasObj.user.put("rs1.prg_docufolders.intfield06", rightid );

                                //Führt das Update durch
                                uh.init( vkn, "intfield01", "docufolders_upd.md");
                                // init is called only after intfield06 has been placed in
                                // nasObj.user; the row is matched by intfield01 equal to vkn.
                                uh.doUpdate();

                                // After the update the list opens at the edited folder itself, not
                                // at its parent.
                                nasObj.site= new StringBuffer()
                                    .append(nasObj.getLanguage())
                                    .append("/redirect")
                                    .toString();

                                //User Parameter für Redirect setzen
                                nasObj.user.put("redirect-header" , nasObj.getCode("do011") );
                                nasObj.user.put("redirect-message" , nasObj.getCode("do019") );
                                nasObj.user.put("redirect" , "documents/documents_all" );
                                nasObj.user.put("nameValuePair" , new StringBuffer().append("&")
                                    .append("vkn=")
                                    .append(vkn).toString() );

                                //Löscht das Global
                                nasObj.global.remove("docufolderdataobject");
                            } catch(Exception e) {
                                // A failed update queues the same doerr001 used for a failed
                                // insert.
                                System.out.println("Error while inserting folder into database.");
                                addErrorMessage(nasObj, nasObj.getCode("doerr001") );
                            } catch( com.calralia.groupware.ComfireMandatoryException cme ) {
                                System.out.println("Error while inserting folder into database.");
                                addErrorMessage(nasObj, nasObj.getCode("doerr001") );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called for each placeholder of the rendered page: nasObj.name is the placeholder and
     * nasObj.value is what gets written. It depends on onBeforeHtmlLoad having stored the data
     * object, which is used here without a null check.
     */
    public void onAfterNASGetObject(nasObject nasObj){
        super.onAfterNASGetObject(nasObj);

        FolderDataObject fdo= (FolderDataObject)nasObj.global.get("docufolderdataobject");

        // vkn is the folder's own id when editing and the parent folder id when creating.
        if( nasObj.name.equals("vkn") ) {
            if (fdo.containsDataKey("rs1.prg_docufolders.intfield01"))
                nasObj.value = (String) fdo.getData("rs1.prg_docufolders.intfield01");
            else
                nasObj.value = (String) fdo.getData("rs1.prg_docufolders.sid");
        }

        //Setzten aller Informationen
        if( nasObj.site.endsWith("documents/folder_newedit") ) {
            // Only rs1.prg_docufolders.* keys found in the data object are filled; any other key
            // keeps its value unchanged.
            if( nasObj.name.startsWith("rs1.prg_docufolders.") ) {
                //Mache alles für rs1.prg_docufolders SQL
                //Datenobjekt enthält den Key
                if( fdo.containsDataKey(nasObj.name) ) {
                    //Besorge das Datenobjekt
                    nasObj.value= (String)fdo.getData(nasObj.name);

                    if( nasObj.name.equals("rs1.prg_docufolders.field01") ) {
                        // The folder name goes through removeSpecialTags before it is written into
                        // the form.
                        nasObj.value= TagConvert.removeSpecialTags(nasObj.value);
                    }
                }
            } else if( nasObj.name.equals("DRAFTS") ) {
                HTMLDraftsSite hds= new HTMLDraftsSite( "docufolder", nasObj.getUser() );
                // The draft choice list, with the text of code hdsnodraft as the no-draft entry.
                nasObj.value= hds.makeChoiceSelect(nasObj.user, nasObj.getCode("hdsnodraft") );
            }
        } else if( nasObj.site.endsWith("documents/folder_newedit_read") ) {
            // The value is emptied because putHTML writes the selector output for the read set
            // itself. The template depends on rechte: "erweitert" uses directoryselect_2, anything
            // else uses searchselect_2.
            if( nasObj.name.equals("RIGHTS") ) {
                nasObj.value= "";

                //Userhandle
                UserGroupHandle ugh= Factory.newUserGroupHandle( nasObj.getLDAP() );

                //Usergroupselect
                HTMLUserGroupSelect hugs= new HTMLUserGroupSelect(ugh, nasObj.con, "doc_r" );

                File f= null;

                if( nasObj.user.containsKey("rechte") && ((String)nasObj.user.get("rechte")).equals("erweitert") ) {
                    f= new File( new StringBuffer()
                        .append(ComfireConfig.properties.getProperty("HTMLPATH"))
                        .append("/")
                        .append(nasObj.getLanguage())
                        .append("/usergroupselect/directoryselect_2.htm").toString());
                } else {
                    f= new File( new StringBuffer()
                        .append(ComfireConfig.properties.getProperty("HTMLPATH"))
                        .append("/")
                        .append(nasObj.getLanguage())
                        .append("/usergroupselect/searchselect_2.htm").toString());
                }

                hugs.putHTML(nasObj, fdo.getRead(), f);

                //Schließt den Handle
                ugh.close();
            } else if( nasObj.name.equals("ERWEITERT") ) {
                //Bestimmt ob erweitert links angezeigt werden sollen, oder nicht
                if( nasObj.user.containsKey("rechte") && ((String)nasObj.user.get("rechte")).equals("erweitert") ) {
                    // The toggle link points to the other mode: while rechte is "erweitert" the
                    // link offers "simple", otherwise it offers "erweitert".
                    nasObj.value= "simple";
                } else {
                    nasObj.value= "erweitert";
                }
            } else if( nasObj.name.equals("ERWEITERTTEXT") ) {
                //Text für den Umschalt-Link setzen
                if( nasObj.user.containsKey("rechte") && ((String)nasObj.user.get("rechte")).equals("erweitert") ) {
                    // The link text follows the same mode test: do003 in extended mode, do002
                    // otherwise.
                    nasObj.value= nasObj.getCode("do003");
                } else {
                    nasObj.value= nasObj.getCode("do002");
                }
            } else if( nasObj.name.equals("WER") ) {
                //Read, Write setzen
                String group= (String)fdo.getData("rs1.prg_docufolders.group_right");

                // Summary of who can read: "a" gives gl017 and "s" gives gl019. For "g", a read
                // set with the "all" group gives gl017, an empty set of groups and users gives
                // gl019, and any other selection gives gl021. Any other value writes an empty
                // string.
                if( group.equals("a") ) {
                    nasObj.value= nasObj.getCode("gl017");
                } else {
                    if( group.equals("s") ) {
                        nasObj.value= nasObj.getCode("gl019");
                    } else {
                        if( group.equals("g") ) {
                            if( HTMLUserGroupSelect.getSelectedGroups(fdo.getRead()).contains( nasObj.getCode("all") ) ) {
                                nasObj.value= nasObj.getCode("gl017");
                            } else {
                                if( ((HTMLUserGroupSelect.getSelectedGroups(fdo.getRead()).size() == 0 ) && (HTMLUserGroupSelect.getSelectedUsers(fdo.getRead()).size() == 0 )) ) {
                                    nasObj.value= nasObj.getCode("gl019");
                                } else {
                                    nasObj.value= nasObj.getCode("gl021");
                                }
                            }
                        } else {
                            nasObj.value= "";
                        }
                    }
                }
            }
        } else if( nasObj.site.endsWith("documents/folder_newedit_write") ) {
            // Same rendering as the read page, but for the write set, with the _3 templates.
            if( nasObj.name.equals("RIGHTS") ) {
                nasObj.value= "";

                //Angabe ausgeben
                UserGroupHandle ugh= Factory.newUserGroupHandle( nasObj.getLDAP() );
                HTMLUserGroupSelect hugs= new HTMLUserGroupSelect(ugh, nasObj.con, "doc_r" );

                File f= null;

                if( nasObj.user.containsKey("rechte") && ((String)nasObj.user.get("rechte")).equals("erweitert") ) {
                    f= new File( new StringBuffer()
                        .append(ComfireConfig.properties.getProperty("HTMLPATH"))
                        .append("/")
                        .append(nasObj.getLanguage())
                        .append("/usergroupselect/directoryselect_3.htm").toString());
                } else {
                    f= new File( new StringBuffer()
                        .append(ComfireConfig.properties.getProperty("HTMLPATH"))
                        .append("/")
                        .append(nasObj.getLanguage())
                        .append("/usergroupselect/searchselect_3.htm").toString());
                }

                hugs.putHTML(nasObj, fdo.getWrite(), f );

                //Schliesse Handle
                ugh.close();
            } else if( nasObj.name.equals("ERWEITERT") ) {
                //Bestimmt ob erweitert links angezeigt werden sollen, oder nicht
                if( nasObj.user.containsKey("rechte") && ((String)nasObj.user.get("rechte")).equals("erweitert") ) {
                    // Same mode toggle as on the read page.
                    nasObj.value= "simple";
                } else {
                    nasObj.value= "erweitert";
                }
            } else if( nasObj.name.equals("ERWEITERTTEXT") ) {
                //Text für den Umschalt-Link setzen
                if( nasObj.user.containsKey("rechte") && ((String)nasObj.user.get("rechte")).equals("erweitert") ) {
                    // Same link text choice as on the read page.
                    nasObj.value= nasObj.getCode("do003");
                } else {
                    nasObj.value= nasObj.getCode("do002");
                }
            } else if( nasObj.name.equals("WER") ) {
                String group= (String)fdo.getData("rs1.prg_docufolders.group_right");

                // Summary of who can write, following the read-page rules with codes gl018 (all),
                // gl020 (none) and gl022 (selected).
                if( group.equals("a") ) {
                    nasObj.value= nasObj.getCode("gl018");
                } else {
                    if( group.equals("s") ) {
                        nasObj.value= nasObj.getCode("gl020");
                    } else {
                        if( group.equals("g") ) {
                            if( HTMLUserGroupSelect.getSelectedGroups(fdo.getWrite()).contains( nasObj.getCode("all") ) ) {
                                nasObj.value= nasObj.getCode("gl018");
                            } else {
                                if( ((HTMLUserGroupSelect.getSelectedGroups(fdo.getWrite()).size() == 0 ) && (HTMLUserGroupSelect.getSelectedUsers(fdo.getWrite()).size() == 0 )) ) {
                                    nasObj.value= nasObj.getCode("gl020");
                                } else {
                                    nasObj.value= nasObj.getCode("gl022");
                                }
                            }
                        } else {
                            nasObj.value= "";
                        }
                    }
                }
            }
        } else if( nasObj.site.endsWith("documents/folder_newedit_drafts") ) {
            if( nasObj.name.equals("DRAFTS") ) {
                // The date format is built from the language in lower and upper case; for example,
                // "En" gives "en" and "EN".
                FormatDate fd= new FormatDate(nasObj.getLanguage().toLowerCase(), nasObj.getLanguage().toUpperCase());

                //Erzeuge das Objekt
                HTMLDraftsSite hds= new HTMLDraftsSite( "docufolder", nasObj.getUser() );
                hds.setFormatDate(fd);

                //Setzt den Plusbutton
                hds.setPlusButton(new StringBuffer()
                    .append(nasObject.imgDir)
                    .append("icons/icon_mini_plus.png").toString() );

                //Vorlage der Draft Seite
                File f= new File( new StringBuffer()
                    .append(ComfireConfig.properties.getProperty("HTMLPATH"))
                    .append("/")
                    .append(nasObj.getLanguage())
                    .append("/drafts/site.htm").toString() );

                // putSite writes the filled drafts template directly to nasObj.out instead of
                // setting nasObj.value.
                hds.putSite(nasObj.user, f, nasObj.out);
            }
        }
    }
}
