/*
 * Drives the pages that create or edit either a knowledge entry or a knowledge folder, choosing
 * between the two by the "marktype" value in no.user. onBeforeHtmlLoad runs first: it checks
 * rights for "edit" or "new", builds or reuses a KnowledgeDataObject kept in no.global under
 * "knowledgedataobject", merges the form just submitted (found through "lastSite"), applies
 * drafts, and then inserts or updates the record and its read and modify rights.
 * onBeforeNASGetObject and onAfterNASGetObject then fill template placeholders. They read the same
 * no.user keys and the KnowledgeDataObject that onBeforeHtmlLoad stored, so they depend on that
 * object already being in no.global. Most steps are written twice, once for prg_knowledge fields
 * and once for prg_knowledge_folder fields, and a change to one branch usually has to be made in
 * the other.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Each of the three public methods calls the Management method of the same name: onBeforeHtmlLoad
 * calls it last, after no.site is settled, and the two NASGetObject hooks call it first.
 */
public class KnowledgeNewEdit extends Management {

    /**
     * Runs in a fixed order: rights check by "type", creation or reuse of the data object, merge
     * of the page named by "lastSite", copy of the object's data into no.user, draft handling for
     * the drafts pages, and finally insert or update. Insert and update both need "type", so any
     * refusal above that removes "type" keeps this request from writing.
     */
    public void onBeforeHtmlLoad(nasObject no) {
        ////////////////////
        //Rechte test
        ////////////////////

        if ("edit".equals(no.user.get("type"))) {

            // Edit mode needs a non-empty "vkn", the id of the record to change. A missing or
            // empty value goes to the final else and redirects with knerr001 and knerr002.
            if (no.user.containsKey("vkn") && ((String) no.user.get("vkn")) != null && ((String) no.user.get("vkn")).length() > 0) {

                //Knowledge or folder?
                try {
                    // Looks for a prg_knowledge row whose intfield01 equals vkn. A hit marks the
                    // request as a knowledge entry and a miss marks it as a folder. Long.parseLong
                    // puts only a parsed number into the SQL text, and a non-numeric vkn throws
                    // NumberFormatException, which the catch below handles.
                    ResultSet rs = new NasResultSet(no.con).getResultSet(
                                       new StringBuffer("select intfield01 from prg_knowledge where intfield01 = ").append(Long.parseLong((String) no.user.get("vkn"))).toString());

                    // "marktype" picks the table, the field prefix, the template fields and the
                    // insert or update descriptor that every later step uses.
                    if (rs.next()) {
                        no.user.put("marktype", "knowledge");
                    } else {
                        no.user.put("marktype", "folder");
                    }
                    rs.close();

                } catch (SQLException | NumberFormatException se) {
                    // Only logs the error, so marktype keeps any earlier value. If there was none,
                    // the test below goes to the folder branch.
                    System.out.println("Error while getting update object type in knowledge.");
                }

                if ("knowledge".equals(no.user.get("marktype"))) {
                    try {
                        // Editing an entry requires the modify right, checked against
                        // prg_knowledge_mod for the current NAS_USER and the groups held in
                        // "memberingroups".
                        if (!RightsHandle.hasAccess(no.con,
                                                    "prg_knowledge", "prg_knowledge_mod", ((String) no.user.get("vkn")), ((String) no.global.get("NAS_USER")), ((String) no.global.get("memberingroups")))) {
                            // These three redirect keys and no.site "redirect" are how every
                            // refusal in this method ends. The header and message codes tell the
                            // refusals apart.
                            no.user.put("redirect-header", no.getCode("knerr007"));
                            no.user.put("redirect-message", no.getCode("knerr008"));
                            no.user.put("redirect", no.global.get("KNOWLEDGE_CANCEL_SITE").toString());
                            no.site = "redirect";
                            // Removing "type" is what stops the later steps: the data loading,
                            // insert and update below only run when "type" is present, and the
                            // CONFIRM button is only rendered with it. Setting no.site alone does not end this
                            // method, so everything below still runs for this request.
                            no.user.remove("type");
                        }
                    } catch (SQLException se) {
                        // A failed rights lookup is handled like a refusal, with the same knerr007
                        // and knerr008 redirect.
                        System.out.println("Error while getting Mod Rights for knowledge edit (knowledge).");
                        System.out.println("Redirecting to knowledge default site.");
                        no.user.put("redirect-header", no.getCode("knerr007"));
                        no.user.put("redirect-message", no.getCode("knerr008"));
                        no.user.put("redirect", no.global.get("KNOWLEDGE_CANCEL_SITE").toString());
                        no.site = "redirect";
                        no.user.remove("type");
                    }
                } else {
                    try {
                        // Editing a folder requires the modify right on that folder, checked in
                        // prg_knowledge_folder_mod.
                        if (!RightsHandle.hasAccess(no.con,
                                                    "prg_knowledge_folder", "prg_knowledge_folder_mod", ((String) no.user.get("vkn")), ((String) no.global.get("NAS_USER")), ((String) no.global.get("memberingroups")))) {
                            no.user.put("redirect-header", no.getCode("knerr007"));
                            no.user.put("redirect-message", no.getCode("knerr008"));
                            no.user.put("redirect", no.global.get("KNOWLEDGE_CANCEL_SITE").toString());
                            no.site = "redirect";
                            no.user.remove("type");
                        }
                    } catch (SQLException se) {
                        System.out.println("Error while getting Mod Rights for knowledge edit (folder).");
                        System.out.println("Redirecting to knowledge default site.");
                        no.user.put("redirect-header", no.getCode("knerr007"));
                        no.user.put("redirect-message", no.getCode("knerr008"));
                        no.user.put("redirect", no.global.get("KNOWLEDGE_CANCEL_SITE").toString());
                        no.site = "redirect";
                        no.user.remove("type");
                    }

                }
            } else {
                // Edit mode without a record id cannot go on, so the request is sent to
                // KNOWLEDGE_CANCEL_SITE.
                no.user.put("redirect-header", no.getCode("knerr001"));
                no.user.put("redirect-message", no.getCode("knerr002"));
                no.user.put("redirect", no.global.get("KNOWLEDGE_CANCEL_SITE").toString());
                no.site = "redirect";
                no.user.remove("type");
            }

        } else if ("new".equals(no.user.get("type"))) {
            // In new mode a non-empty vkn names the folder the new record goes into. Without it,
            // the root-folder group rule below applies.
            if (no.user.containsKey("vkn") && ((String) no.user.get("vkn")) != null && ((String) no.user.get("vkn")).length() > 0) {
                try {
                    // If vkn matches a knowledge entry rather than a folder, the request is
                    // refused with knerr003 and knerr004.
                    ResultSet rs = new NasResultSet(no.con).getResultSet(
                                       new StringBuffer("select intfield01 from prg_knowledge where intfield01 = ").append(Long.parseLong((String) no.user.get("vkn"))).toString());

                    if (rs.next()) {
                        no.user.put("redirect-header", no.getCode("knerr003"));
                        no.user.put("redirect-message", no.getCode("knerr004"));
                        no.user.put("redirect", no.global.get("KNOWLEDGE_CANCEL_SITE").toString());
                        no.site = "redirect";
                        no.user.remove("type");
                    } else {
                        //Testen ob der Benutzer das recht hat in diesem Knowledge Ordner
                        //neue Ordner anzulegen.
                        if (GlobalConfig.getParameter("knowledge_createlikewriteright") != null
                                && GlobalConfig.getParameter("knowledge_createlikewriteright").equals("true")) {
                            try {
                                // Only when the knowledge_createlikewriteright parameter is
                                // exactly "true" does creating inside a folder also need the
                                // modify right on that folder. With any other value, or no value,
                                // the parent folder is not checked.
                                if (!RightsHandle.hasAccess(no.con,
                                                            "prg_knowledge_folder", "prg_knowledge_folder_mod",
                                                            ((String) no.user.get("vkn")), ((String) no.global.get("NAS_USER")),
                                                            ((String) no.global.get("memberingroups")))) {
                                    no.user.put("redirect-header", no.getCode("knerr021"));
                                    no.user.put("redirect-message", no.getCode("knerr022"));
                                    no.user.put("redirect", no.global.get("KNOWLEDGE_CANCEL_SITE").toString());
                                    no.site = "redirect";
                                    no.user.remove("type");
                                }
                            } catch (SQLException sqlr) {
                                // Here the failed lookup is also logged with a stack trace before
                                // the knerr021 and knerr022 redirect.
                                System.out.println("Error while getting mod rights to check for knowledge_createlikewriteright.");
                                sqlr.printStackTrace();
                                no.user.put("redirect-header", no.getCode("knerr021"));
                                no.user.put("redirect-message", no.getCode("knerr022"));
                                no.user.put("redirect", no.global.get("KNOWLEDGE_CANCEL_SITE").toString());
                                no.site = "redirect";
                                no.user.remove("type");
                            }
                        }
                    }
                    rs.close();
                } catch (SQLException | NumberFormatException se) {
                    // A database error or a non-numeric vkn refuses creation with knerr021 and
                    // knerr022.
                    System.out.println("Error while getting Object type in new knowledge/Folder.");
                    no.user.put("redirect-header", no.getCode("knerr021"));
                    no.user.put("redirect-message", no.getCode("knerr022"));
                    no.user.put("redirect", no.global.get("KNOWLEDGE_CANCEL_SITE").toString());
                    no.site = "redirect";
                    no.user.remove("type");
                }
            } else if (GlobalConfig.getParameter("knowledge_rootfolder_group") != null
                       && GlobalConfig.getParameter("knowledge_rootfolder_group").length() > 0) {
                //in Rootfolder neu anlegen nur in der Rootfolder Group de Parameters möglich.
                String knowledge_rootfolder_group = GlobalConfig.getParameter("knowledge_rootfolder_group");

                // Creating at the root is limited only when knowledge_rootfolder_group is set and
                // non-empty. The user's groups are looked up by NAS_USER and must contain that
                // exact group name, or the request is refused with knerr023.
                UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
                Set groupsForUsers = ugh.getGroupsForUser(((String) no.global.get("NAS_USER")));
                ugh.close();

                if (!groupsForUsers.contains(knowledge_rootfolder_group)) {
                    no.user.put("redirect-header", no.getCode("knerr021"));
                    no.user.put("redirect-message", no.getCode("knerr023"));
                    no.user.put("redirect", no.global.get("KNOWLEDGE_CANCEL_SITE").toString());
                    no.site = "redirect";
                    no.user.remove("type");
                }
            }
        }


        // Holds the record fields and the read ("Leserechte") and write ("Schreibrechte")
        // selections across the several pages of the form.
        KnowledgeDataObject bdo;

        // Built only when no.global lacks it, so the defaults and loaded data below are set up
        // once and later pages reuse and change the same object.
        if (!no.global.containsKey("knowledgedataobject")) {
            bdo = new KnowledgeDataObject();
            no.global.put("knowledgedataobject", bdo);
            UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
            HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "knowl_r");

            // For each of the two selections, the temporary data is initialised first and then the
            // special "all" group is added.
            hugs.initiateTempData(no, bdo.getLeserechte());
            HTMLUserGroupSelect.addSpecialGroup(bdo.getLeserechte(), no.getCode("all"));
            hugs.initiateTempData(no, bdo.getSchreibrechte());
            HTMLUserGroupSelect.addSpecialGroup(bdo.getSchreibrechte(), no.getCode("all"));

            // "type" is absent when a rights check above refused the request, and then nothing is
            // loaded into the new object.
            if (no.user.containsKey("type")) {
                if ("edit".equals(no.user.get("type"))) {
                    // In edit mode marktype is set by the type lookup above. If it is still
                    // missing, the request is redirected with knerr005 and knerr006.
                    if (no.user.containsKey("marktype")) {
                        // The stored record is loaded first, because putRightsInBdo is passed the
                        // group_right that putDataInBdo has just placed in the object.
                        new KnowledgeUpdate().putDataInBdo(no, bdo, no.getCode("all"));

                        if ("knowledge".equals(no.user.get("marktype"))) {
                            new KnowledgeUpdate().putRightsInBdo(no, bdo, no.getCode("all"), bdo.dataToSite("rs1.prg_knowledge.group_right"));
                        } else {
                            new KnowledgeUpdate().putRightsInBdo(no, bdo, no.getCode("all"), bdo.dataToSite("rs1.prg_knowledge_folder.group_right"));
                        }

                    } else {
                        no.user.put("redirect-header", no.getCode("knerr005"));
                        no.user.put("redirect-message", no.getCode("knerr006"));
                        no.user.put("redirect", no.global.get("KNOWLEDGE_CANCEL_SITE").toString());
                        no.site = "redirect";
                        no.user.remove("type");
                    }
                } else {

                    //Vererbung der Rechte des über Ordners.
                    //Die Rechte des Ordners beziehen sich auf den übergeben Oberordner.

                    if (no.user.containsKey("vkn") && ((String) no.user.get("vkn")).length() > 0) {
                        // New mode: the new record starts with the rights of the folder named by
                        // vkn, and every failure or missing folder falls back to "all".
                        try {
                            // Reads group_right of the parent folder. No row means vkn is not a
                            // folder, and then the rights are set to "all".
                            ResultSet rs = new NasResultSet(no.con).getResultSet(
                                               new StringBuffer("select group_right from prg_knowledge_folder where intfield01 = ").append(Long.parseLong((String) no.user.get("vkn"))).toString());
                            if (rs.next()) {
                                String groupRight = rs.getString(1);

                                // If the folder's read right is marked as all-set, or its
                                // group_right is "a", both selections are set to "all". Otherwise
                                // the groups and users of the folder's read and modify rights are
                                // copied.
                                if (RightsHandle.isAllSet(no.con, "prg_knowledge_folder_read", ((String) no.user.get("vkn"))) || groupRight.equals("a")) {
                                    setSelectToAll(no, hugs, bdo);
                                } else {
                                    //hole die Userliste und Grouplist
                                    HTMLUserGroupSelect.setSelectedGroups(bdo.getLeserechte(), RightsHandle.getGroups(no.con, "prg_knowledge_folder_read", new Consolidation(no.con).getRightID(((String) no.user.get("vkn")), "prg_knowledge_folder")));
                                    hugs.setSelectedUsers(bdo.getLeserechte(), RightsHandle.getUsers(no.con, "prg_knowledge_folder_read", new Consolidation(no.con).getRightID(((String) no.user.get("vkn")), "prg_knowledge_folder")));
                                    HTMLUserGroupSelect.setSelectedGroups(bdo.getSchreibrechte(), RightsHandle.getGroups(no.con, "prg_knowledge_folder_mod", new Consolidation(no.con).getRightID(((String) no.user.get("vkn")), "prg_knowledge_folder")));
                                    hugs.setSelectedUsers(bdo.getSchreibrechte(), RightsHandle.getUsers(no.con, "prg_knowledge_folder_mod", new Consolidation(no.con).getRightID(((String) no.user.get("vkn")), "prg_knowledge_folder")));

                                    // In the new path this method never sets marktype, so the
                                    // branch follows whatever no.user already holds. The inherited
                                    // group_right is written both to the object and to no.user.
                                    if ("knowledge".equals(no.user.get("marktype"))) {
                                        bdo.updateData("rs1.prg_knowledge.group_right", groupRight);
                                        no.user.put("rs1.prg_knowledge.group_right", groupRight);
                                    } else {
                                        bdo.updateData("rs1.prg_knowledge_folder.group_right", groupRight);
                                        no.user.put("rs1.prg_knowledge_folder.group_right", groupRight);
                                    }
                                }
                            } else {
                                // Wenn der Parent ID kein Eintrag ist dann Rechte auf All setzen.
                                setSelectToAll(no, hugs, bdo);
                            }
                            rs.close();
                        } catch (SQLException | NumberFormatException se) {
                            // On a database error or a non-numeric vkn, the message is logged and
                            // the rights fall back to "all".
                            System.out.println("Error while setting upperfolder rights in Knowledge new.");
                            System.out.println(se.getMessage());
                            setSelectToAll(no, hugs, bdo);
                        }
                    } else {
                        //Default ALL
                        setSelectToAll(no, hugs, bdo);
                    }
                }
            }
            ugh.close();
        } else {
            // Later requests of the same no.global reuse the object, so choices made on earlier
            // pages are kept.
            bdo = (KnowledgeDataObject) no.global.get("knowledgedataobject");
        }


        ////////////////////

        String from = "";
        // "lastSite" names the page whose form was just submitted. When it is absent, "from" stays
        // empty and none of the merge branches run.
        if (no.user.containsKey("lastSite")) {
            from = (String) no.user.get("lastSite");
        }

        // Main data page: the required fields are copied into the object. Each missing field adds
        // an error, and any error later sends the user back to this page instead of saving.
        if (from.equals("knowledge/knowledge_new")) {

            // The previous group_right is read before checkField overwrites it with the submitted
            // value, so the correction below can compare the old and the new value.
            String oldgroup = "";
            if ("knowledge".equals(no.user.get("marktype"))) {
                oldgroup = bdo.dataToSite("rs1.prg_knowledge.group_right");
            } else {
                oldgroup = bdo.dataToSite("rs1.prg_knowledge_folder.group_right");
            }

            if ("knowledge".equals(no.user.get("marktype"))) {
                // A knowledge entry requires group_right, field01 and field03. A folder requires
                // group_right and field01, with a different message code for field01.
                checkField("rs1.prg_knowledge.group_right", "knerrc002", no, bdo);
                checkField("rs1.prg_knowledge.field01", "knerrc003", no, bdo);
                checkField("rs1.prg_knowledge.field03", "knerrc005", no, bdo);
            } else {
                checkField("rs1.prg_knowledge_folder.group_right", "knerrc002", no, bdo);
                checkField("rs1.prg_knowledge_folder.field01", "knerrc006", no, bdo);
            }

            UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
            UserGroupCorrect ugc = new UserGroupCorrect(ugh, no.getCode("all"));

            if ("knowledge".equals(no.user.get("marktype"))) {
                // The corrected group_right replaces the submitted one in both the object and
                // no.user, so the object and the rendered page agree.
                oldgroup = ugc.correctUserGroupOnDataPage(
                               oldgroup,
                               bdo.dataToSite("rs1.prg_knowledge.group_right"),
                               bdo.getLeserechte(),
                               bdo.getSchreibrechte());
                ugh.close();
                bdo.updateData("rs1.prg_knowledge.group_right",
                               oldgroup);
                no.user.put("rs1.prg_knowledge.group_right",
                            oldgroup);
            } else {
                oldgroup = ugc.correctUserGroupOnDataPage(
                               oldgroup,
                               bdo.dataToSite("rs1.prg_knowledge_folder.group_right"),
                               bdo.getLeserechte(),
                               bdo.getSchreibrechte());
                ugh.close();
                bdo.updateData("rs1.prg_knowledge_folder.group_right",
                               oldgroup);
                no.user.put("rs1.prg_knowledge_folder.group_right",
                            oldgroup);
            }

        } else if (from.equals("knowledge/knowledge_new_readright")) {
            // Read-rights page: the "all" removal test runs on the current selections, then the
            // submitted form is merged into the read selection, and then "all" is added again as a
            // special group.
            UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));

            UserGroupCorrect ugc = new UserGroupCorrect(ugh, no.getCode("all"));
            ugc.testRemoveAllRead(bdo.getLeserechte(), bdo.getSchreibrechte(), no.user, no.getCode("all"));

            HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "knowl_r");
            // Any error the selector reports after the merge is added to the page errors, which
            // block saving.
            hugs.updateTempData(no, bdo.getLeserechte());
            addErrorMessage(no, hugs.getError());
            HTMLUserGroupSelect.addSpecialGroup(bdo.getLeserechte(), no.getCode("all"));

            String groupright = "";
            if ("knowledge".equals(no.user.get("marktype"))) {
                groupright = bdo.dataToSite("rs1.prg_knowledge.group_right");
            } else {
                groupright = bdo.dataToSite("rs1.prg_knowledge_folder.group_right");
            }

            // group_right is recomputed from both selections after the merge and stored only in
            // the object. The copy of the object into no.user below passes it on.
            groupright = ugc.correctUserGroupOnReadPage(bdo.getLeserechte(), bdo.getSchreibrechte(), groupright);

            if ("knowledge".equals(no.user.get("marktype"))) {
                bdo.updateData("rs1.prg_knowledge.group_right", groupright);
            } else {
                bdo.updateData("rs1.prg_knowledge_folder.group_right", groupright);
            }
            ugh.close();

        } else if (from.equals("knowledge/knowledge_new_writeright")) {
            UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
            UserGroupCorrect ugc = new UserGroupCorrect(ugh, no.getCode("all"));
            // Write-rights page, the same steps as the read page, except that the removal test is
            // given only the write selection.
            ugc.testRemoveAllWrite(bdo.getSchreibrechte(), no.user);

            HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "knowl_r");
            hugs.updateTempData(no, bdo.getSchreibrechte());
            addErrorMessage(no, hugs.getError());
            HTMLUserGroupSelect.addSpecialGroup(bdo.getSchreibrechte(), no.getCode("all"));

            String groupright = "";
            if ("knowledge".equals(no.user.get("marktype"))) {
                groupright = bdo.dataToSite("rs1.prg_knowledge.group_right");
            } else {
                groupright = bdo.dataToSite("rs1.prg_knowledge_folder.group_right");
            }

            groupright = ugc.correctUserGroupOnWritePage(bdo.getLeserechte(), bdo.getSchreibrechte(), groupright);

            if ("knowledge".equals(no.user.get("marktype"))) {
                bdo.updateData("rs1.prg_knowledge.group_right", groupright);
            } else {
                bdo.updateData("rs1.prg_knowledge_folder.group_right", groupright);
            }

            // The owner comes from the write selection. With no owner, "tid" is removed, and the
            // insert and update steps then use the current NAS_USER as user_right.
            String owner = HTMLUserGroupSelect.getOwner(bdo.getSchreibrechte());

            if (owner == null) {
                if ("knowledge".equals(no.user.get("marktype"))) {
                    bdo.removeData("rs1.prg_knowledge.tid");
                } else {
                    bdo.removeData("rs1.prg_knowledge_folder.tid");
                }
            } else {
                if ("knowledge".equals(no.user.get("marktype"))) {
                    bdo.updateData("rs1.prg_knowledge.tid", owner);
                } else {
                    bdo.updateData("rs1.prg_knowledge_folder.tid", owner);
                }
            }
            ugh.close();
        }

        // Copies every value of the object into no.user, so the fields and group_right gathered
        // over several pages are there for rendering and saving. Later puts into no.user in this
        // method override them.
        no.user.putAll(bdo.getDaten());


        //////////////////////
        //Drafts
        //////////////////////

        if (no.site.endsWith("knowledge/knowledge_new")) {

            // Main page drafts: the user's draft choice from the request can reset the rights to
            // defaults or load them from a stored draft.
            HTMLDraftsSite hds = new HTMLDraftsSite("knowledge", no.getUser());

            // The returned id chooses the branch: 0 resets to the defaults, -1 leaves everything
            // unchanged, and any other value is the id of the draft to load.
            long id = hds.hasUserSelectedDraft(no.user);

            if (id == 0) {

                //neu keine Gruppen oder Userauswahl
                if ("knowledge".equals(no.user.get("marktype"))) {
                    // Reset: group_right becomes "a", in no.user and in the object, to match the
                    // "all" selections set up below.
                    no.user.put("rs1.prg_knowledge.group_right", "a");
                    bdo.updateData("rs1.prg_knowledge.group_right", "a");
                } else {
                    no.user.put("rs1.prg_knowledge_folder.group_right", "a");
                    bdo.updateData("rs1.prg_knowledge_folder.group_right", "a");
                }


                // Both selections are cleared, initialised again, and given "all" both as a
                // special group and as a group entry.
                bdo.resetLeserechte();
                bdo.resetSchreibrechte();


                UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "knowl_r");

                //Lese- und Schreibrechte initial mit "All" vorbelegen.
                hugs.initiateTempData(no, bdo.getLeserechte());
                HTMLUserGroupSelect.addSpecialGroup(bdo.getLeserechte(), no.getCode("all"));


                hugs.initiateTempData(no, bdo.getSchreibrechte());
                HTMLUserGroupSelect.addSpecialGroup(bdo.getSchreibrechte(), no.getCode("all"));

                bdo.addGroupEntry(bdo.getLeserechte(), no.getCode("all"));
                bdo.addGroupEntry(bdo.getSchreibrechte(), no.getCode("all"));

                ugh.close();

            } else if (id != -1) {

                //neu Drafts aus daten besetzen
                if ("knowledge".equals(no.user.get("marktype"))) {
                    // The read and write selections are replaced by those of the chosen draft.
                    // Entries without a right are then removed, with "all" passed along, and
                    // group_right is recomputed from the draft's selections.
                    bdo.setLeserechte(hds.getReadFromDraft(id));
                    bdo.setSchreibrechte(hds.getWriteFromDraft(id));

                    UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                    HTMLUserGroupSelect hugs =
                        new HTMLUserGroupSelect(ugh, no.con, "knowl_r");

                    hugs.removeAllWithNoRight(bdo.getLeserechte(), no.getCode("all"));
                    hugs.removeAllWithNoRight(bdo.getSchreibrechte(), no.getCode("all"));
                    String groupright = bdo.dataToSite("rs1.prg_knowledge.group_right");

                    groupright = UserGroupCorrect.correctUserGroupOnDraftPage(bdo.getLeserechte(),
                                 bdo.getSchreibrechte(), groupright, no.getCode("all"));

                    bdo.updateData("rs1.prg_knowledge.group_right", groupright);
                    no.user.put("rs1.prg_knowledge.group_right", groupright);

                    ugh.close();
                } else {
                    bdo.setLeserechte(hds.getReadFromDraft(id));
                    bdo.setSchreibrechte(hds.getWriteFromDraft(id));

                    UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                    HTMLUserGroupSelect hugs =
                        new HTMLUserGroupSelect(ugh, no.con, "knowl_r");

                    hugs.removeAllWithNoRight(bdo.getLeserechte(), no.getCode("all"));
                    hugs.removeAllWithNoRight(bdo.getSchreibrechte(), no.getCode("all"));
                    String groupright = bdo.dataToSite("rs1.prg_knowledge_folder.group_right");

                    groupright = UserGroupCorrect.correctUserGroupOnDraftPage(bdo.getLeserechte(),
                                 bdo.getSchreibrechte(), groupright, no.getCode("all"));

                    bdo.updateData("rs1.prg_knowledge_folder.group_right", groupright);
                    no.user.put("rs1.prg_knowledge_folder.group_right", groupright);

                    ugh.close();
                }
            }

        } else if (no.site.endsWith("knowledge/knowledge_new_drafts")) {

            // On the drafts page, hasToLoadDraft returns -1 when no draft is to be loaded. Any
            // other id loads that draft's rights the same way as on the main page.
            long id = -1;
            HTMLDraftsSite hds = new HTMLDraftsSite("knowledge", no.getUser());

            if ((id = hds.hasToLoadDraft(no.user)) != -1) {
                if ("knowledge".equals(no.user.get("marktype"))) {
                    bdo.setLeserechte(hds.getReadFromDraft(id));
                    bdo.setSchreibrechte(hds.getWriteFromDraft(id));
                    UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                    HTMLUserGroupSelect hugs
                    = new HTMLUserGroupSelect(ugh, no.con, "knowl_r");

                    hugs.removeAllWithNoRight(bdo.getLeserechte(), no.getCode("all"));
                    hugs.removeAllWithNoRight(bdo.getSchreibrechte(), no.getCode("all"));

                    String groupright = bdo.dataToSite("rs1.prg_knowledge.group_right");

                    groupright = UserGroupCorrect.correctUserGroupOnDraftPage(bdo.getLeserechte(),
                                 bdo.getSchreibrechte(), groupright, no.getCode("all"));

                    bdo.updateData("rs1.prg_knowledge.group_right", groupright);
                    no.user.put("rs1.prg_knowledge.group_right", groupright);

                    ugh.close();
                } else {
                    bdo.setLeserechte(hds.getReadFromDraft(id));
                    bdo.setSchreibrechte(hds.getWriteFromDraft(id));
                    UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                    HTMLUserGroupSelect hugs
                    = new HTMLUserGroupSelect(ugh, no.con, "knowl_r");

                    hugs.removeAllWithNoRight(bdo.getLeserechte(), no.getCode("all"));
                    hugs.removeAllWithNoRight(bdo.getSchreibrechte(), no.getCode("all"));

                    String groupright = bdo.dataToSite("rs1.prg_knowledge_folder.group_right");

                    groupright = UserGroupCorrect.correctUserGroupOnDraftPage(bdo.getLeserechte(),
                                 bdo.getSchreibrechte(), groupright, no.getCode("all"));

                    bdo.updateData("rs1.prg_knowledge_folder.group_right", groupright);
                    no.user.put("rs1.prg_knowledge_folder.group_right", groupright);

                    ugh.close();
                }
            }

            // The draft store is then updated from no.user and the current selections, given an
            // empty map as the third argument. A false result adds hdserr001.
            if (!hds.updateData(no.user, new HashMap(), bdo.getLeserechte(), bdo.getSchreibrechte())) {
                addErrorMessage(no, no.getCode("hdserr001"));
            }
        }

        // With errors, no.site becomes the page just submitted, so the user sees it again and
        // neither insert nor update runs. This covers errors added anywhere earlier in this call.
        if (doErrorMessagesExist(no)) {
            no.site = from;

            // INSERT BEI NEW
        } else if (no.user.containsKey("NAS_INSERT") && no.user.containsKey("type")) {

            // Insert needs both NAS_INSERT and "type". "type" is only left in place when the
            // rights checks passed.
            if ("knowledge".equals(no.user.get("marktype"))) {
                if (no.user.containsKey("vkn")) {
                    // In new mode vkn is the parent folder id and is stored in intfield02. Without
                    // vkn, intfield02 is left unset.
                    no.user.put("rs1.prg_knowledge.intfield02", ((String) no.user.get("vkn")));
                }
                no.user.put("NAS_REF_RS_NAME", "rs1.prg_knowledge");
                no.user.put("rs1.prg_knowledge.creating_date", GlobalConfig.getParameter("SYSDATE"));
                no.user.put("rs1.prg_knowledge.created_from", ((String) no.global.get("FULLNAME")));

                // user_right is the owner chosen on the write page when "tid" exists, or else the
                // current NAS_USER.
                if (no.user.containsKey("rs1.prg_knowledge.tid")) {
                    no.user.put("rs1.prg_knowledge.user_right", ((String) no.user.get("rs1.prg_knowledge.tid")));
                } else {
                    no.user.put("rs1.prg_knowledge.user_right", (String) no.global.get("NAS_USER"));
                }

                try {

                    // This dereferences the NAS_INSERT value; a null value throws
                    // NullPointerException, which the catch below turns into knerr024.
                    no.user.get("NAS_INSERT").toString();
                    InsertHandler ih = new InsertHandler(no);
                    // The handler gets the "serial_id" sequence, the key column intfield01 and the
                    // descriptor file for knowledge entries.
                    ih.init("serial_id", "intfield01", "knowledge_ins.md");

                    // The sequence id is fetched before the insert so that it can also serve as
                    // the rights id when Consolidation supplies none.
                    String uniqueID = ih.getSequenceID();

                    //Consolidation holen
                    Consolidation cosd = new Consolidation(no.con, no.getCode("all"));

                    // Consolidation may return an existing rights id for these read and write
                    // selections. When it returns null, the new record's own id becomes its rights
                    // id.
                    String coi = cosd.getRightsID("prg_knowledge",
                                                  bdo.getLeserechte(),
                                                  bdo.getSchreibrechte());

                    if (coi == null) {
                        coi = uniqueID;
                    }

                    // intfield06 holds the rights id under which RightsHandle writes the read and
                    // modify entries below.
                    no.user.put("rs1.prg_knowledge.intfield06", coi);

                    ih.setUniqueID(uniqueID);
                    // The record is inserted before its rights entries are written, so a failed
                    // insert leaves no rights entries behind.
                    uniqueID = ih.doInsert();


                    // Writes read entries into prg_knowledge_read and modify entries into
                    // prg_knowledge_mod, both under the rights id, from group_right and the
                    // selected groups and users.
                    RightsHandle.updateRWGroupsAndUser(no.con,
                                                       (String) no.user.get("rs1.prg_knowledge.group_right"),
                                                       "prg_knowledge_read", "prg_knowledge_mod", coi,
                                                       (HashSet) bdo.getLeserechte().get("groups"),
                                                       HTMLUserGroupSelect.getSelectedUsers(bdo.getLeserechte()),
                                                       (HashSet) bdo.getSchreibrechte().get("groups"),
                                                       HTMLUserGroupSelect.getSelectedUsers(bdo.getSchreibrechte()),
                                                       no.getCode("all"));

                    no.user.put("redirect-header", no.getCode("kn003"));
                    no.user.put("redirect-message", no.getCode("kn004"));
                    no.user.put("redirect", no.global.get("KNOWLEDGE_CANCEL_SITE").toString());
                    no.site = "redirect";

                } catch (ComfireMandatoryException cmf) {
                    // A mandatory-field failure adds kn005 and any other exception adds knerr024.
                    // In both cases no.site is left unchanged, so no redirect happens.
                    addErrorMessage(no, no.getCode("kn005"));
                } catch (NullPointerException npe) {
                    System.out.println("NullPointer in Knowledge INSERT");
                    addErrorMessage(no, no.getCode("knerr024"));
                } catch (Exception e) {
                    System.out.println("Exception in Knowledge INSERT");
                    addErrorMessage(no, no.getCode("knerr024"));
                }

            } else {
                // Folder insert, the same steps as the entry insert, with the folder descriptor
                // file, the folder rights tables and kn006, kn007 and kn008 as messages.
                if (no.user.containsKey("vkn")) {
                    no.user.put("rs1.prg_knowledge_folder.intfield02", ((String) no.user.get("vkn")));
                }
                no.user.put("NAS_REF_RS_NAME", "rs1.prg_knowledge_folder");
                no.user.put("rs1.prg_knowledge_folder.creating_date", GlobalConfig.getParameter("SYSDATE"));
                no.user.put("rs1.prg_knowledge_folder.created_from", ((String) no.global.get("FULLNAME")));

                if (no.user.containsKey("rs1.prg_knowledge_folder.tid")) {
                    no.user.put("rs1.prg_knowledge_folder.user_right", ((String) no.user.get("rs1.prg_knowledge_folder.tid")));
                } else {
                    no.user.put("rs1.prg_knowledge_folder.user_right", (String) no.global.get("NAS_USER"));
                }

                try {

                    no.user.get("NAS_INSERT").toString();
                    InsertHandler ih = new InsertHandler(no);
                    ih.init("serial_id", "intfield01", "knowledge_folder_ins.md");

                    String uniqueID = ih.getSequenceID();

                    //Consolidation holen
                    Consolidation cosd = new Consolidation(no.con, no.getCode("all"));

                    String coi = cosd.getRightsID("prg_knowledge_folder",
                                                  bdo.getLeserechte(),
                                                  bdo.getSchreibrechte());

                    if (coi == null) {
                        coi = uniqueID;
                    }

                    no.user.put("rs1.prg_knowledge_folder.intfield06", coi);

                    ih.setUniqueID(uniqueID);
                    uniqueID = ih.doInsert();


                    RightsHandle.updateRWGroupsAndUser(no.con, (String) no.user.get("rs1.prg_knowledge_folder.group_right"),
                                                       "prg_knowledge_folder_read", "prg_knowledge_folder_mod", coi,
                                                       (HashSet) bdo.getLeserechte().get("groups"),
                                                       HTMLUserGroupSelect.getSelectedUsers(bdo.getLeserechte()),
                                                       (HashSet) bdo.getSchreibrechte().get("groups"),
                                                       HTMLUserGroupSelect.getSelectedUsers(bdo.getSchreibrechte()),
                                                       no.getCode("all"));

                    no.user.put("redirect-header", no.getCode("kn006"));
                    no.user.put("redirect-message", no.getCode("kn007"));
                    no.user.put("redirect", no.global.get("KNOWLEDGE_CANCEL_SITE").toString());
                    no.site = "redirect";
                } catch (ComfireMandatoryException cmf) {
                    addErrorMessage(no, no.getCode("kn008"));
                } catch (NullPointerException npe) {
                    System.out.println("NullPointer in Knowledge Folder INSERT");
                    addErrorMessage(no, no.getCode("knerr024"));
                } catch (Exception e) {
                    System.out.println("Exception in Knowledge Folder INSERT");
                    addErrorMessage(no, no.getCode("knerr024"));
                }
            }

        } else if (no.user.containsKey("NAS_UPDATE") && no.user.containsKey("type")) {

            // Update needs NAS_UPDATE and "type". Here vkn is the id of the record being changed.
            if ("knowledge".equals(no.user.get("marktype"))) {
                no.user.put("NAS_REF_RS_NAME", "rs1.prg_knowledge");
                no.user.put("rs1.prg_knowledge.changing_date", GlobalConfig.getParameter("SYSDATE"));
                no.user.put("rs1.prg_knowledge.changed_from", ((String) no.global.get("FULLNAME")));

                if (no.user.containsKey("rs1.prg_knowledge.tid")) {
                    no.user.put("rs1.prg_knowledge.user_right", ((String) no.user.get("rs1.prg_knowledge.tid")));
                } else {
                    no.user.put("rs1.prg_knowledge.user_right", ((String) no.global.get("NAS_USER")));
                }

                try {

                    no.user.get("NAS_UPDATE").toString();
                    UpdateHandler uh = new UpdateHandler(no);
                    // vkn is used as the key value in column intfield01. A missing vkn makes
                    // toString throw NullPointerException, which ends in knerr024.
                    uh.init(no.user.get("vkn").toString(), "intfield01", "knowledge_upd.md");

                    //Consolidation holen
                    Consolidation cosd = new Consolidation(no.con, no.getCode("all"));

                    String coi = cosd.getRightsID("prg_knowledge",
                                                  bdo.getLeserechte(),
                                                  bdo.getSchreibrechte());

                    // When Consolidation gives no rights id, group_right "s" gets rights id "0",
                    // and any other value gets a new id from the "serial_id" sequence. For
                    // example, with group_right "s" intfield06 is saved as "0".
                    if (coi == null) {
                        uh.setSequence("serial_id");

                        if (((String) no.user.get("rs1.prg_knowledge.group_right")).equals("s")) {
                            coi = "0";
                        } else {
                            coi = uh.getSequenceID();
                        }
                    }

                    no.user.put("rs1.prg_knowledge.intfield06", coi);

                    // The record is updated before its rights entries are rewritten under the
                    // rights id chosen above.
                    uh.doUpdate();

                    RightsHandle.updateRWGroupsAndUser(no.con,
                                                       (String) no.user.get("rs1.prg_knowledge.group_right"),
                                                       "prg_knowledge_read", "prg_knowledge_mod",
                                                       coi,
                                                       (HashSet) bdo.getLeserechte().get("groups"),
                                                       HTMLUserGroupSelect.getSelectedUsers(bdo.getLeserechte()),
                                                       (HashSet) bdo.getSchreibrechte().get("groups"),
                                                       HTMLUserGroupSelect.getSelectedUsers(bdo.getSchreibrechte()),
                                                       no.getCode("all"));

                    no.user.put("redirect-header", no.getCode("kn009"));
                    no.user.put("redirect-message", no.getCode("kn010"));
                    no.user.put("redirect", no.global.get("KNOWLEDGE_CANCEL_SITE").toString());
                    no.site = "redirect";

                } catch (ComfireMandatoryException cmf) {
                    addErrorMessage(no, no.getCode("kn005"));
                } catch (NullPointerException npe) {
                    System.out.println("NullPointer in Knowledge UPDATE");
                    addErrorMessage(no, no.getCode("knerr024"));
                } catch (Exception e) {
                    System.out.println("Exception in Knowledge UPDATE");
                    addErrorMessage(no, no.getCode("knerr024"));
                }

            } else {

                // Folder update, the same steps with the folder descriptor and rights tables. A
                // mandatory-field failure here also adds kn005, as in the entry update.
                no.user.put("NAS_REF_RS_NAME", "rs1.prg_knowledge_folder");
                no.user.put("rs1.prg_knowledge_folder.changing_date", GlobalConfig.getParameter("SYSDATE"));
                no.user.put("rs1.prg_knowledge_folder.changed_from", ((String) no.global.get("FULLNAME")));

                if (no.user.containsKey("rs1.prg_knowledge_folder.tid")) {
                    no.user.put("rs1.prg_knowledge_folder.user_right", ((String) no.user.get("rs1.prg_knowledge_folder.tid")));
                } else {
                    no.user.put("rs1.prg_knowledge_folder.user_right", (String) no.global.get("NAS_USER"));
                }

                try {

                    no.user.get("NAS_UPDATE").toString();
                    UpdateHandler uh = new UpdateHandler(no);
                    uh.init(no.user.get("vkn").toString(), "intfield01", "knowledge_folder_upd.md");

                    Consolidation cosd = new Consolidation(no.con, no.getCode("all"));

                    String coi = cosd.getRightsID("prg_knowledge_folder",
                                                  bdo.getLeserechte(),
                                                  bdo.getSchreibrechte());

                    if (coi == null) {
                        uh.setSequence("serial_id");

                        if (((String) no.user.get("rs1.prg_knowledge_folder.group_right")).equals("s")) {
                            coi = "0";
                        } else {
                            coi = uh.getSequenceID();
                        }
                    }

                    no.user.put("rs1.prg_knowledge_folder.intfield06", coi);

                    uh.doUpdate();

                    RightsHandle.updateRWGroupsAndUser(no.con, (String) no.user.get("rs1.prg_knowledge_folder.group_right"),
                                                       "prg_knowledge_folder_read", "prg_knowledge_folder_mod",
                                                       coi, (HashSet) bdo.getLeserechte().get("groups"),
                                                       HTMLUserGroupSelect.getSelectedUsers(bdo.getLeserechte()),
                                                       (HashSet) bdo.getSchreibrechte().get("groups"),
                                                       HTMLUserGroupSelect.getSelectedUsers(bdo.getSchreibrechte()),
                                                       no.getCode("all"));

                    no.user.put("redirect-header", no.getCode("kn011"));
                    no.user.put("redirect-message", no.getCode("kn012"));
                    no.user.put("redirect", no.global.get("KNOWLEDGE_CANCEL_SITE").toString());
                    no.site = "redirect";
                } catch (ComfireMandatoryException cmf) {
                    addErrorMessage(no, no.getCode("kn005"));
                } catch (NullPointerException npe) {
                    System.out.println("NullPointer in Knowledge Folder UPDATE");
                    addErrorMessage(no, no.getCode("knerr024"));
                } catch (Exception e) {
                    System.out.println("Exception in Knowledge Folder UPDATE");
                    addErrorMessage(no, no.getCode("knerr024"));
                }
            }
        }

        // Called last, so Management sees the final no.site, whether that is a redirect, the page
        // sent back because of errors, or the requested page.
        super.onBeforeHtmlLoad(no);
    }

    /**
     * After Management's own handling, the generic RADIO placeholder is renamed to R1 for
     * knowledge entries and to R2 otherwise, which includes a missing marktype.
     */
    public void onBeforeNASGetObject(nasObject no) {
        super.onBeforeNASGetObject(no);
        if (no.name.equals("RADIO")) {
            if ("knowledge".equals(no.user.get("marktype"))) {
                no.name = "R1";
            } else {
                no.name = "R2";
            }
        }
    }

    /**
     * Fills placeholders according to the page suffix of no.site. The suffixes do not overlap,
     * because no page name listed here ends with another listed name. The object is read from
     * no.global without being created.
     */
    public void onAfterNASGetObject(nasObject no) {
        super.onAfterNASGetObject(no);
        KnowledgeDataObject bdo = (KnowledgeDataObject) no.global.get("knowledgedataobject");

        if (no.site.endsWith("knowledge/knowledge_new_drafts")) {
            if (no.name.equals("DRAFTS")) {
                // Dates in the draft list are formatted from the page language, passed in lower
                // case and in upper case.
                FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
                HTMLDraftsSite hds = new HTMLDraftsSite("knowledge", no.getUser());
                hds.setFormatDate(fd);
                hds.setPlusButton(new StringBuffer().append(nasObject.imgDir).append("icons/icon_mini_plus.png").toString());

                // The drafts template is read from HTMLPATH/<language>/drafts/site.htm and written
                // directly to no.out, not through no.value.
                File f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append(no.getLanguage()).append("/drafts/site.htm").toString());
                hds.putSite(no.user, f, no.out);
            }
        } else if (no.site.endsWith("knowledge/knowledge_new")) {
            // NEW_TYPE shows kn001 for an entry and kn002 for a folder. Without marktype, no.value
            // is left as it was.
            if (no.name.equals("NEW_TYPE")) {
                //Legt fest ob die datei als knowledge_new oder knowledge_folder_new
                //benutzt wird.
                if (no.user.containsKey("marktype")) {
                    if (((String) no.user.get("marktype")).equals("knowledge")) {
                        no.value = no.getCode("kn001");
                    } else {
                        no.value = no.getCode("kn002");
                    }
                }
            } else if (no.name.equals("INPUT_TYPES")) {
                //Legt fest ob eine Datei als knowledge_new oder knowledge_folder_new
                //benutzt wird.
                // und legt dementsprechend die Felder an.

                if (no.user.containsKey("marktype")) {
                    // Builds the input rows for the record type. Stored values pass through
                    // TagConvert.removeSpecialTags before they are put into the HTML. The field03
                    // textarea gets the value both as an attribute and as its body.
                    if (((String) no.user.get("marktype")).equals("knowledge")) {

                        StringBuffer sb = new StringBuffer();
                        String field01 = "";
                        String field03 = "";

                        if (no.user.containsKey("rs1.prg_knowledge.field01")) {
                            field01 = TagConvert.removeSpecialTags(((String) no.user.get("rs1.prg_knowledge.field01")));
                        }

                        if (no.user.containsKey("rs1.prg_knowledge.field03")) {
                            field03 = TagConvert.removeSpecialTags(((String) no.user.get("rs1.prg_knowledge.field03")));
                        }

                        sb.append("<tr>");

                        sb.append(new StringBuffer().append("<td class=\"td-feld-inhalt\">").append(no.getCode("knnewtxt001")).append(":</td>").toString());
                        sb.append(new StringBuffer().append("<td><INPUT TYPE=\"TEXT\" NAME=\"rs1.prg_knowledge.field01\" VALUE=\"").append(field01).append("\" SIZE=\"72\"></td>").toString());

                        sb.append("</tr>");

                        sb.append("<tr>");

                        sb.append(new StringBuffer().append("<td class=\"td-feld-inhalt\">").append(no.getCode("knnewtxt003")).append(":</td>").toString());
                        sb.append(new StringBuffer().append("<td><TEXTAREA NAME=\"rs1.prg_knowledge.field03\" VALUE=\"").append(field03).append("\" class=\"area-normal\">").append(field03).append("</TEXTAREA></td>").toString());

                        sb.append("</tr>");

                        no.value = sb.toString();
                    } else {
                        // A folder has only the field01 title row, labelled with knnewtxt004.
                        StringBuffer sb = new StringBuffer();
                        String field01 = "";


                        if (no.user.containsKey("rs1.prg_knowledge_folder.field01")) {
                            field01 = TagConvert.removeSpecialTags(((String) no.user.get("rs1.prg_knowledge_folder.field01")));
                        }

                        sb.append("<tr>");

                        sb.append(new StringBuffer().append("<td class=\"td-feld-inhalt\">").append(no.getCode("knnewtxt004")).append(":</td>").toString());
                        sb.append(new StringBuffer().append("<td><INPUT TYPE=\"TEXT\" NAME=\"rs1.prg_knowledge_folder.field01\" VALUE=\"").append(field01).append("\" SIZE=\"72\"></td>").toString());

                        sb.append("</tr>");
                        no.value = sb.toString();
                    }
                }

            } else if (no.name.equals("DRAFTS")) {

                // The draft choice list is offered with hdsnodraft as its no-draft label, and its
                // selection is read on the next request by hasUserSelectedDraft.
                HTMLDraftsSite hds = new HTMLDraftsSite("knowledge", no.getUser());
                no.value = hds.makeChoiceSelect(no.user, no.getCode("hdsnodraft"));
            }
        } else if (no.site.endsWith("knowledge/knowledge_new_readright")) {
            if (no.name.equals("RIGHTS")) {
                UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                HTMLUserGroupSelect hugs =
                    new HTMLUserGroupSelect(ugh, no.con, "knowl_r");

                // On the read-rights page the selector is drawn from searchselect_2.htm and
                // no.value is emptied first. The _more page uses directoryselect_2.htm and does
                // not empty no.value.
                File f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append(no.getLanguage()).append("/usergroupselect/").append("searchselect_2.htm").toString());

                no.value = "";
                hugs.putHTML(no, bdo.getLeserechte(), f);
                ugh.close();
            } else if (no.name.equals("right_radio")) {
                // The right_radio text depends on the read selection and on group_right, as worked
                // out in makeRightString.
                no.value = makeRightString("read", bdo.getLeserechte(), no, bdo);
            }
        } else if (no.site.endsWith("knowledge/knowledge_new_readright_more")) {
            if (no.name.equals("RIGHTS")) {
                UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                HTMLUserGroupSelect hugs =
                    new HTMLUserGroupSelect(ugh, no.con, "knowl_r");

                hugs.putHTML(no, bdo.getLeserechte(), new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append(no.getLanguage()).append("/usergroupselect/directoryselect_2.htm").toString()));
                ugh.close();
            } else if (no.name.equals("right_radio")) {
                no.value = makeRightString("read", bdo.getLeserechte(), no, bdo);
            }
        } else if (no.site.endsWith("knowledge/knowledge_new_writeright")) {
            if (no.name.equals("RIGHTS")) {
                UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                HTMLUserGroupSelect hugs =
                    new HTMLUserGroupSelect(ugh, no.con, "knowl_r");

                // The write-rights page uses searchselect_3.htm and the write selection, and the
                // _more page uses directoryselect_3.htm.
                File f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append(no.getLanguage()).append("/usergroupselect/").append("searchselect_3.htm").toString());

                no.value = "";
                hugs.putHTML(no, bdo.getSchreibrechte(), f);

                ugh.close();
            } else if (no.name.equals("right_radio")) {
                no.value = makeRightString("write", bdo.getSchreibrechte(), no, bdo);
            }

        } else if (no.site.endsWith("knowledge/knowledge_new_writeright_more")) {
            if (no.name.equals("RIGHTS")) {
                UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                HTMLUserGroupSelect hugs =
                    new HTMLUserGroupSelect(ugh, no.con, "knowl_r");

                hugs.putHTML(no, bdo.getSchreibrechte(), new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append(no.getLanguage()).append("/usergroupselect/directoryselect_3.htm").toString()));
                ugh.close();
            } else if (no.name.equals("right_radio")) {
                no.value = makeRightString("write", bdo.getSchreibrechte(), no, bdo);
            }
        }

        // The submit button is named NAS_UPDATE in edit mode and NAS_INSERT otherwise, the same
        // keys onBeforeHtmlLoad checks. Without "type", no button is rendered.
        if (no.name.equals("CONFIRM") && no.user.containsKey("type")) {
            if ("edit".equals(no.user.get("type"))) {
                no.value = new StringBuffer().append("<input type=\"SUBMIT\" class=\"button-submit\" NAME=\"NAS_UPDATE\" VALUE=\"").append(no.getCode("f013")).append("\">").toString();
            } else {
                no.value = new StringBuffer().append("<input type=\"SUBMIT\" class=\"button-submit\" NAME=\"NAS_INSERT\" VALUE=\"").append(no.getCode("f013")).append("\">").toString();
            }
            String value = no.value;
            // Adds a cancel button that goes to KNOWLEDGE_CANCEL_SITE. Both NAS_ID and sessionID
            // are given no.getId().
            no.value = new StringBuffer().append(value).append("&nbsp;<input type=\"BUTTON\" class=\"button-submit\" NAME=\"BUTTON\" VALUE=\"").append(no.getCode("f020")).append("\" onClick=\"location.href='").append(no.getUrl()).append("?NAS_ID=").append(no.getId()).append("&SITE=").append(no.global.get("KNOWLEDGE_CANCEL_SITE").toString()).append("&sessionID=").append(no.getId()).append("';\">").toString();
        }
    }

    /**
     * Picks the label for a rights page. "all" in the given groups returns gl017 (read) or gl018
     * (write). Otherwise group_right "a" gives the same pair, and "s" gives gl019 or gl020. "g"
     * gives gl019 or gl020 when both groups and users of that selection are empty, and gl021 or
     * gl022 otherwise. Any other value, or no group_right, returns "".
     */
    private String makeRightString(String rightType, HashMap rights, nasObject no, KnowledgeDataObject bdo) {
        if (((HashSet) rights.get("groups")).contains(no.getCode("all"))) {
            if (rightType.equals("read")) {
                return no.getCode("gl017");

            } else {
                return no.getCode("gl018");
            }
        } else {
            if (no.user.containsKey("rs1.prg_knowledge.group_right")
                    || no.user.containsKey("rs1.prg_knowledge_folder.group_right")) {

                String rightValue = "";
                if ("knowledge".equals(no.user.get("marktype"))) {
                    rightValue = no.user.get("rs1.prg_knowledge.group_right").toString();
                } else {
                    rightValue = no.user.get("rs1.prg_knowledge_folder.group_right").toString();
                }

                if (rightValue.equals("a")) {
                    if (rightType.equals("read")) {
                        return no.getCode("gl017");
                    } else {
                        return no.getCode("gl018");
                    }

                } else if (rightValue.equals("s")) {
                    if (rightType.equals("read")) {
                        return no.getCode("gl019");
                    } else {
                        return no.getCode("gl020");
                    }

                } else if (rightValue.equals("g")) {
                    if (rightType.equals("read")) {
                        if (((HashSet) bdo.getLeserechte().get("groups")).isEmpty()
                                && ((HashMap) bdo.getLeserechte().get("users")).isEmpty()) {
                            return no.getCode("gl019");
                        } else {
                            return no.getCode("gl021");
                        }
                    } else {
                        if (((HashSet) bdo.getSchreibrechte().get("groups")).isEmpty()
                                && ((HashMap) bdo.getSchreibrechte().get("users")).isEmpty()) {
                            return no.getCode("gl020");
                        } else {
                            return no.getCode("gl022");
                        }
                    }
                }

                return "";
            } else {
                return "";
            }


        }
    }

    /**
     * Copies a submitted field into the object when no.user has the key, even when its value is
     * empty. A missing key adds the given error code instead.
     */
    private void checkField(String fieldName, String errorMessage, nasObject no, KnowledgeDataObject bdo) {
        if (no.user.containsKey(fieldName)) {
            bdo.updateData(fieldName, ((String) no.user.get(fieldName)));
        } else {
            addErrorMessage(no, no.getCode(errorMessage));
        }
    }

    /**
     * Selects "all" as the only group in both selections, each with its own HashSet, and sets
     * group_right to "a". If the user has a default draft (id other than -1), its rights replace
     * these, with entries without a right removed and group_right recomputed. The folder branch
     * does the same with folder fields and also uses the "knowledge" drafts.
     */
    private void setSelectToAll(nasObject no, HTMLUserGroupSelect hugs, KnowledgeDataObject bdo) {

        HashSet groups = new HashSet();
        groups.add(no.getCode("all"));
        HTMLUserGroupSelect.setSelectedGroups(bdo.getLeserechte(), groups);

        groups = new HashSet();
        groups.add(no.getCode("all"));
        HTMLUserGroupSelect.setSelectedGroups(bdo.getSchreibrechte(), groups);

        if ("knowledge".equals(no.user.get("marktype"))) {

            bdo.updateData("rs1.prg_knowledge.group_right", "a");
            no.user.put("rs1.prg_knowledge.group_right", "a");

            //drafts defaultDraft verwenden
            HTMLDraftsSite hds = new HTMLDraftsSite("knowledge", no.getUser());
            long id = hds.hasUserDefaultDraft(no.user);

            if (id != -1) {
                bdo.setLeserechte(hds.getReadFromDraft(id));
                bdo.setSchreibrechte(hds.getWriteFromDraft(id));

                hugs.removeAllWithNoRight(bdo.getLeserechte(), no.getCode("all"));
                hugs.removeAllWithNoRight(bdo.getSchreibrechte(), no.getCode("all"));
                String groupright = bdo.dataToSite("rs1.prg_knowledge.group_right");

                groupright = UserGroupCorrect.correctUserGroupOnDraftPage(bdo.getLeserechte(), bdo.getSchreibrechte(), groupright, no.getCode("all"));

                bdo.updateData("rs1.prg_knowledge.group_right", groupright);
                no.user.put("rs1.prg_knowledge.group_right", groupright);

            }
        } else {

            bdo.updateData("rs1.prg_knowledge_folder.group_right", "a");
            no.user.put("rs1.prg_knowledge_folder.group_right", "a");

            //drafts defaultDraft verwenden
            HTMLDraftsSite hds = new HTMLDraftsSite("knowledge", no.getUser());
            long id = hds.hasUserDefaultDraft(no.user);

            if (id != -1) {
                bdo.setLeserechte(hds.getReadFromDraft(id));
                bdo.setSchreibrechte(hds.getWriteFromDraft(id));

                hugs.removeAllWithNoRight(bdo.getLeserechte(), no.getCode("all"));
                hugs.removeAllWithNoRight(bdo.getSchreibrechte(), no.getCode("all"));
                String groupright = bdo.dataToSite("rs1.prg_knowledge_folder.group_right");

                groupright = UserGroupCorrect.correctUserGroupOnDraftPage(bdo.getLeserechte(), bdo.getSchreibrechte(), groupright, no.getCode("all"));

                bdo.updateData("rs1.prg_knowledge_folder.group_right", groupright);
                no.user.put("rs1.prg_knowledge_folder.group_right", groupright);

            }
        }
    }
}
