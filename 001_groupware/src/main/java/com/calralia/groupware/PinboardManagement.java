/*
 * Drives the pin board pages: the list, archive and print views, and a multi-page flow that
 * creates an entry. That flow runs through a form page, read-right and write-right pages (search
 * and directory variants) and a drafts page. The flow keeps its state in one PinboardDataObject
 * stored in no.global under "pinboarddataobject": the field values plus a read map and a write
 * map, each holding a "groups" set and a "users" map. onBeforeHtmlLoad applies the form posted
 * from "lastSite", settles the right type "a", "s" or "g", and on NAS_INSERT stores the entry and
 * its rights. onAfterNASGetObject then fills each named page value.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Page hook subclass of Management. Each overridden hook does its own work and also calls the
 * Management version, except onFirstRepeatIsNull.
 */
public class PinboardManagement extends Management{
    /**
     * Set only in onBeforeHtmlLoad, on the create-flow pages, from or into no.global. checkField,
     * makeRightString and checkRightType read this field, so they rely on onBeforeHtmlLoad having
     * run earlier in the same request. onAfterNASGetObject uses its own local object instead.
     */
    PinboardDataObject pdo;
    
    public PinboardManagement(){
        
    }
    
    @Override
    public void onBeforeHtmlLoad(nasObject no){
        // Cleared on every request, whatever page is shown.
        no.global.remove("pinboarddataobjectedit");
        // Exposes the configured SYSDATE parameter to the page.
        no.user.put("sysdate",GlobalConfig.getParameter("SYSDATE"));
        // Sets a default list order only once per session; a value already in no.global is kept.
        if (!no.global.containsKey("PINBOARD_ORDER")){
            no.global.put("PINBOARD_ORDER","timestampfield01 DESC");
        }
        
        // On any of the six create-flow pages the session object is loaded or built. On any other
        // page it is dropped, so returning to the flow later starts with a fresh object.
        if (no.site.endsWith("pin_board/pin_board_new_readright_more") || no.site.endsWith("pin_board/pin_board_new_writeright_more") || no.site.endsWith("pin_board/pin_board_new_readright") || no.site.endsWith("pin_board/pin_board_new_writeright") || no.site.endsWith("pin_board/pin_board_new_drafts") || no.site.endsWith("pin_board/pin_board_new")){
            
            // The group check applies only when the parameter is set and non-empty; otherwise
            // every user may open the create pages.
            if (GlobalConfig.getParameter("pin_board_creating_group")!=null && GlobalConfig.getParameter("pin_board_creating_group").length()>0){
                // Check if user may create pin board entries
                String pin_board_creating_group = GlobalConfig.getParameter("pin_board_creating_group");
                // This lookup builds its handle from no.getLDAP(), not from the
                // ComfireUserLdapValues used on the right pages. The handle is closed as soon as
                // the group set has been read.
                UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
                Set groupsForUsers = ugh.getGroupsForUser((String)no.global.get("NAS_USER"));
                ugh.close();
                // A user outside the group is sent to a redirect page back to the list, with
                // header and message texts looked up by code.
                if (!groupsForUsers.contains(pin_board_creating_group)){
                    no.user.put("redirect-header",no.getCode("pb028"));
                    no.user.put("redirect-message",no.getCode("pb029"));
                    no.user.put("redirect","pin_board/pin_board");
                    no.site = "redirect";
                    // Nothing else runs for a user outside the group: no form is read, nothing is
                    // inserted.
                    return;
                }
            }
            
            // On the first visit to the flow a new object is created and stored, so the later
            // pages share it. Both right maps are initialised, group_right starts as "a" and
            // field03 starts as "notDisplayInFront".
            if (!no.global.containsKey("pinboarddataobject")){
                pdo = new PinboardDataObject();
                no.global.put("pinboarddataobject",pdo);
                UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con,"pin_r");
                hugs.initiateTempData(no,pdo.getLeserechte());
                hugs.initiateTempData(no,pdo.getSchreibrechte());
                // this the default for Pinboard
                pdo.updateData("rs1.prg_pin_board.group_right","a");
                pdo.updateData("rs1.prg_pin_board.field03","notDisplayInFront");
                
                //if Site is used first and not via the button "drafts"
                HTMLDraftsSite hds = new HTMLDraftsSite("pin_board",no.getUser());
                // A result other than -1 means the user has a default draft, whose read and write
                // rights replace the initial maps. A map the draft leaves empty is initialised
                // again before removeAllWithNoRight runs. group_right is then recomputed from both
                // maps by UserGroupCorrect.
                long id = hds.hasUserDefaultDraft(no.user);
                if (id!=-1){
                    pdo.setLeserechte(hds.getReadFromDraft(id));
                    pdo.setSchreibrechte(hds.getWriteFromDraft(id));
                    if (pdo.getLeserechte().isEmpty()){
                        hugs.initiateTempData(no,pdo.getLeserechte());
                    }
                    hugs.removeAllWithNoRight(pdo.getLeserechte(),no.getCode("all"));
                    if (pdo.getSchreibrechte().isEmpty()){
                        hugs.initiateTempData(no,pdo.getSchreibrechte());
                    }
                    hugs.removeAllWithNoRight(pdo.getSchreibrechte(),no.getCode("all"));
                    
                    String groupright = pdo.dataToSite("rs1.prg_pin_board.group_right");
                    groupright = UserGroupCorrect.correctUserGroupOnDraftPage(pdo.getLeserechte(),pdo.getSchreibrechte(),groupright, no.getCode("all"));
                    pdo.updateData("rs1.prg_pin_board.group_right",groupright);
                }
                // The handle opened above is closed on both paths, with or without a draft.
                ugh.close();
                
            } else {
                // Later visits reuse the stored object. The field is reassigned on every flow
                // request, so the helpers see this session's object.
                pdo  = (PinboardDataObject)no.global.get("pinboarddataobject");
            }
            
        } else {
            // Leaving the flow discards the collected values and rights.
            no.global.remove("pinboarddataobject");
        }
        
        // lastSite names the page whose form was just posted. Its fields are in no.user and are
        // folded into pdo here, before the new page is prepared.
        if (no.user.containsKey("lastSite")){
            String from = (String)no.user.get("lastSite");  
            // The suffix checks are exclusive: "pin_board_new_readright_more", for example, ends
            // with none of the four suffixes tested here.
            if (from.endsWith("pin_board/pin_board_new_readright")){
                UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con,"pin_r");
                // Merges the posted selection into the read map first, so the checks below see the
                // updated map.
                hugs.updateTempData(no,pdo.getLeserechte());
                
                // These three keys mark that an add button was used on the read page.
                if (no.user.containsKey("hugsgroupstoselected")||no.user.containsKey("hugsusertoselected")||no.user.containsKey("hugstoselected")){
                    // getAddedObjects collects the added entries of one kind. If the "all" group
                    // is among them, the read map is rebuilt to hold only "all".
                    if (getAddedObjects(no,"hugsgroup").contains(no.getCode("all"))){
                        // if user marked "Alle" for reading : everything else is removed !!!
                        pdo.resetLeserechte();
                        hugs.initiateTempData(no,pdo.getLeserechte());
                        pdo.addGroupEntry(pdo.getLeserechte(),no.getCode("all"));
                        
                    } else if ((!getAddedObjects(no,"hugsgroup").isEmpty() || !getAddedObjects(no,"hugsuser").isEmpty() || !getAddedObjects(no,"hugsdirgrp").isEmpty() || !getAddedObjects(no,"hugsdirusr").isEmpty()) && ((HashSet)pdo.getLeserechte().get("groups")).contains(no.getCode("all"))){
                        // only if a user or group was marked : "Alle"-Value would be removed from read right
                        pdo.removeGroup(pdo.getLeserechte(),no.getCode("all"));
                        pdo.removeGroup(pdo.getSchreibrechte(),no.getCode("all"));                       
                    }
                }
                
                // if user removed from "direct link" or removed "Alle"
                if ((no.user.containsKey("hugsdeletegroups") || no.user.containsKey("hugsdeleteuser"))){
                    // After a deletion, removeReadUsersInWrite runs on the write map in two cases:
                    // the read map no longer holds "all", or "all" itself was among the deleted
                    // groups.
                    if(!((HashSet)pdo.getLeserechte().get("groups")).contains(no.getCode("all")) ||getAddedObjects(no,"hugsdeletegroups").contains(no.getCode("all")) ){
                        
                        pdo.removeReadUsersInWrite(no,pdo.getSchreibrechte());              
                    }
                }       
                // if "Alle" got removed in write and read right
                if (!((HashSet)pdo.getLeserechte().get("groups")).contains(no.getCode("all"))){
                    pdo.copyRights(pdo.getSchreibrechte(),pdo.getLeserechte());
                }
                
                ugh.close();
                
            } else if (from.endsWith("pin_board/pin_board_new_writeright")){
                UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con,"pin_r");
                // Same pattern as the read page, applied to the write map.
                hugs.updateTempData(no,pdo.getSchreibrechte());
                
                if (no.user.containsKey("hugsgroupstoselected")||no.user.containsKey("hugsusertoselected")||no.user.containsKey("hugstoselected")){
                    // Here the "all" test also needs hugsgroupstoselected, so only the group add
                    // button triggers it. Choosing "all" for writing resets both maps so that each
                    // holds only "all"; adding anything else removes "all" from the write map
                    // alone.
                    if (getAddedObjects(no,"hugsgroup").contains(no.getCode("all")) && no.user.containsKey("hugsgroupstoselected")){
                        // if user marked "Alle" for writing: everything else is removed !!!
                        pdo.resetLeserechte();
                        pdo.resetSchreibrechte();
                        hugs.initiateTempData(no,pdo.getLeserechte());
                        hugs.initiateTempData(no,pdo.getSchreibrechte());
                        pdo.addGroupEntry(pdo.getLeserechte(),no.getCode("all"));
                        pdo.addGroupEntry(pdo.getSchreibrechte(),no.getCode("all"));                        
                    } else if ((!getAddedObjects(no,"hugsgroup").isEmpty() || !getAddedObjects(no,"hugsuser").isEmpty() || !getAddedObjects(no,"hugsdirgrp").isEmpty() || !getAddedObjects(no,"hugsdirusr").isEmpty()) && ((HashSet)pdo.getSchreibrechte().get("groups")).contains(no.getCode("all"))){
                        // if a user or group was marked: "Alle"-Value is removed from write right
                        pdo.removeGroup(pdo.getSchreibrechte(),no.getCode("all"));                        
                    }
                }
                
                // if "Alle" got removed in write and read right
                if (!((HashSet)pdo.getLeserechte().get("groups")).contains(no.getCode("all"))){
                    pdo.copyRights(pdo.getSchreibrechte(),pdo.getLeserechte());
                }
                
                // The owner taken from the write map is stored as tid, or tid is removed when
                // there is none. At insert time a tid present in no.user becomes user_right.
                String owner = HTMLUserGroupSelect.getOwner(pdo.getSchreibrechte());
                if (owner==null){
                    pdo.removeData("rs1.prg_pin_board.tid");
                } else {
                    pdo.updateData("rs1.prg_pin_board.tid", owner);
                }
                ugh.close();
            } else if (from.endsWith("pin_board/pin_board_new")){
                // Each required field is copied from the form into pdo, or adds its error message
                // when absent. All six are checked, so every missing field is reported at once.
                checkField("rs1.prg_pin_board.field01","pb001",no);
                checkField("rs1.prg_pin_board.field02","pb002",no);
                checkField("rs1.prg_pin_board.field03","pb003",no);
                checkField("rs1.prg_pin_board.timestampfield01","pb004",no);
                checkField("rs1.prg_pin_board.timestampfield02","pb005",no);
                checkField("rs1.prg_pin_board.group_right","pb006",no);
                
                // check dates
                String lang = no.global.get("language").toString();
                // Both dates are validated by converting them to the database format. A null
                // result or any exception, including one from a missing field, adds pb015 or
                // pb016. Example: an unparsable start date with a valid end date adds only pb015
                // and skips the length check below.
                boolean areDatesCorrect = true;
                try{
                    String date = new FormatDate(lang.toLowerCase(),lang.toUpperCase()).formatDateForPostgres(no.user.get("rs1.prg_pin_board.timestampfield01").toString(),false);
                    if (date==null){
                        areDatesCorrect=false;
                        addErrorMessage(no,no.getCode("pb015"));
                    }
                } catch(Exception e){
                    areDatesCorrect=false;
                    addErrorMessage(no,no.getCode("pb015"));
                }
                try{
                    String date = new FormatDate(lang.toLowerCase(),lang.toUpperCase()).formatDateForPostgres(no.user.get("rs1.prg_pin_board.timestampfield02").toString(),false);
                    if (date==null){
                        areDatesCorrect=false;
                        addErrorMessage(no,no.getCode("pb016"));
                    }
                } catch(Exception e){
                    areDatesCorrect=false;
                    addErrorMessage(no,no.getCode("pb016"));
                }
                
                // check field length
                if (areDatesCorrect){
                    // The field checks in PinboardInsert run only when both dates converted. A
                    // non-empty result string is shown as an error.
                    PinboardInsert insert = new PinboardInsert();
                    String errorCheck = insert.checkFields(no, pdo);
                    if (errorCheck!=null && errorCheck.length()>0){
                        addErrorMessage(no,errorCheck);
                    }
                }
                
                //update right string to corret value
                if (no.user.containsKey("rs1.prg_pin_board.group_right")){
                    // A type of "a" or "s" discards any individual selection: both maps are reset
                    // and initialised again. The two branches do the same work.
                    if (no.user.get("rs1.prg_pin_board.group_right").toString().equals("a")){
                        pdo.resetSchreibrechte();
                        pdo.resetLeserechte();
                        UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                        HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con,"pin_r");
                        hugs.initiateTempData(no,pdo.getLeserechte());
                        hugs.initiateTempData(no,pdo.getSchreibrechte());
                        ugh.close(); 
                    } else if (no.user.get("rs1.prg_pin_board.group_right").toString().equals("s")){
                        pdo.resetSchreibrechte();
                        pdo.resetLeserechte();
                        UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                        HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con,"pin_r");
                        hugs.initiateTempData(no,pdo.getLeserechte());
                        hugs.initiateTempData(no,pdo.getSchreibrechte());
                        ugh.close(); 
                    }
                }
                
            } else if (from.endsWith("pin_board/pin_board_new_drafts")){
                // The drafts page posts the same right type and is handled the same way.
                if (no.user.containsKey("rs1.prg_pin_board.group_right")){
                    if (no.user.get("rs1.prg_pin_board.group_right").toString().equals("a")){
                        pdo.resetSchreibrechte();
                        pdo.resetLeserechte();
                        UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                        HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con,"pin_r");
                        hugs.initiateTempData(no,pdo.getLeserechte());
                        hugs.initiateTempData(no,pdo.getSchreibrechte());
                        ugh.close(); 
                    } else if (no.user.get("rs1.prg_pin_board.group_right").toString().equals("s")){
                        pdo.resetSchreibrechte();
                        pdo.resetLeserechte();
                        UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                        HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con,"pin_r");
                        hugs.initiateTempData(no,pdo.getLeserechte());
                        hugs.initiateTempData(no,pdo.getSchreibrechte());
                        ugh.close(); 
                    }
                }
                
            }
            
            // Any error collected above sends the user back to the page that was posted, so that
            // form is shown again instead of the requested page.
            if (doErrorMessagesExist(no)){
                no.site = from;
            }
        }
        
        // set general rights if none is marked
        if (no.site.endsWith("pin_board/pin_board_new_writeright") || no.site.endsWith("pin_board/pin_board_new_writeright_more")){
            //****************WRITE RIGHT
            // if file got opened to "r" or "w" directly, there is no value to "g"
            checkRightType("rs1.prg_pin_board.group_right","a","s","g",pdo.getLeserechte(),no);
            // checkRightType runs on both maps. The type switches to "g" when either map holds
            // "all", or when it holds any entry while the type is "a" or "s".
            checkRightType("rs1.prg_pin_board.group_right","a","s","g",pdo.getSchreibrechte(),no);
            // Checks the write map, which is where this rule differs from the read pages below.
            // When its groups set or its users map is empty and the type is still "a", "all" is
            // added to both maps and the type becomes "g" in both no.user and pdo. Example: with
            // nothing chosen and type "a", both maps get "all" and the type becomes "g".
            if (((HashSet)pdo.getSchreibrechte().get("groups")).isEmpty() || ((HashMap)pdo.getSchreibrechte().get("users")).isEmpty()){
                if (no.user.containsKey("rs1.prg_pin_board.group_right") && no.user.get("rs1.prg_pin_board.group_right").toString().equals("a")){
                    pdo.addGroupEntry(pdo.getLeserechte(),no.getCode("all"));
                    pdo.addGroupEntry(pdo.getSchreibrechte(),no.getCode("all"));
                    no.user.put("rs1.prg_pin_board.group_right","g");
                    pdo.updateData("rs1.prg_pin_board.group_right","g");
                }   
            }
        }else if (no.site.endsWith("pin_board/pin_board_new_readright") || no.site.endsWith("pin_board/pin_board_new_readright_more")){
            //****************READ RIGHT
            // if file got opened to "r" or "w" directly, there is no value to "g"
            checkRightType("rs1.prg_pin_board.group_right","a","s","g",pdo.getLeserechte(),no);
            checkRightType("rs1.prg_pin_board.group_right","a","s","g",pdo.getSchreibrechte(),no);
            // Same rule as on the write pages, tested on the read map.
            if (((HashSet)pdo.getLeserechte().get("groups")).isEmpty() || ((HashMap)pdo.getLeserechte().get("users")).isEmpty()){
                if (no.user.containsKey("rs1.prg_pin_board.group_right") && no.user.get("rs1.prg_pin_board.group_right").toString().equals("a")){
                    pdo.addGroupEntry(pdo.getLeserechte(),no.getCode("all"));
                    pdo.addGroupEntry(pdo.getSchreibrechte(),no.getCode("all"));
                    no.user.put("rs1.prg_pin_board.group_right","g");
                    pdo.updateData("rs1.prg_pin_board.group_right","g");
                }   
            }
        }else if (no.site.endsWith("pin_board/pin_board_new")){
            // hasUserSelectedDraft returns -1 when no draft was chosen, 0 for the default draft,
            // and a draft id otherwise.
            HTMLDraftsSite hds = new HTMLDraftsSite("pin_board",no.getUser());
            long id = hds.hasUserSelectedDraft(no.user);
            if (id==-1){
                //no draft was loaded
                // if nothing was changed "g" means "Alle"
                if (((HashSet)pdo.getLeserechte().get("groups")).contains(no.getCode("all")) && ((HashSet)pdo.getSchreibrechte().get("groups")).contains(no.getCode("all"))){
                    // With no draft, both maps holding "all" are shown as type "a".
                    no.user.put("rs1.prg_pin_board.group_right","a");
                    pdo.updateData("rs1.prg_pin_board.group_right","a");
                }
            } else if (id == 0){
                //draft "default" was loaded
                no.user.put("rs1.prg_pin_board.group_right","a");
                // The default draft sets type "a" without touching the maps.
                pdo.updateData("rs1.prg_pin_board.group_right","a");
            } else {
                //read&writeright was copied from loaded draft
                pdo.setLeserechte(hds.getReadFromDraft(id));
                pdo.setSchreibrechte(hds.getWriteFromDraft(id));
                // Same steps as a default draft on the first visit: empty maps are initialised,
                // removeAllWithNoRight is applied and the type is recomputed. Here the type is
                // also written to no.user so the form shows it.
                UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con,"pin_r");
                if (pdo.getLeserechte().isEmpty()){
                    hugs.initiateTempData(no,pdo.getLeserechte());
                }
                hugs.removeAllWithNoRight(pdo.getLeserechte(),no.getCode("all"));
                if (pdo.getSchreibrechte().isEmpty()){
                    hugs.initiateTempData(no,pdo.getSchreibrechte());
                }
                hugs.removeAllWithNoRight(pdo.getSchreibrechte(),no.getCode("all"));
                String groupright = pdo.dataToSite("rs1.prg_pin_board.group_right");
                groupright = UserGroupCorrect.correctUserGroupOnDraftPage(pdo.getLeserechte(), pdo.getSchreibrechte(),groupright, no.getCode("all"));
                pdo.updateData("rs1.prg_pin_board.group_right",groupright);
                no.user.put("rs1.prg_pin_board.group_right",groupright);
                ugh.close();
            }
            
        } else if (no.site.endsWith("pin_board/pin_board_new_drafts")){        
            //update right string to corret value
            if (no.user.containsKey("rs1.prg_pin_board.group_right")){
                // On the drafts page type "a" adds "all" to both maps rather than resetting them;
                // "s" resets and initialises both maps.
                if (no.user.get("rs1.prg_pin_board.group_right").toString().equals("a")){
                    pdo.addGroupEntry(pdo.getLeserechte(),no.getCode("all"));
                    pdo.addGroupEntry(pdo.getSchreibrechte(),no.getCode("all"));
                } else if (no.user.get("rs1.prg_pin_board.group_right").toString().equals("s")){
                    pdo.resetLeserechte();
                    pdo.resetSchreibrechte();
                    UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                    HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con,"pin_r");
                    hugs.initiateTempData(no,pdo.getLeserechte());
                    hugs.initiateTempData(no,pdo.getSchreibrechte());
                    ugh.close(); 
                }
            }
            
            HTMLDraftsSite hds = new HTMLDraftsSite("pin_board",no.getUser());
            long id =-1;
            // hasToLoadDraft returns -1 when no draft is to be loaded. Otherwise the draft's
            // rights replace both maps, exactly as on the form page.
            if ((id=hds.hasToLoadDraft(no.user))!=-1){
                pdo.setLeserechte(hds.getReadFromDraft(id));
                pdo.setSchreibrechte(hds.getWriteFromDraft(id));
                UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con,"pin_r");
                if (pdo.getLeserechte().isEmpty()){
                    hugs.initiateTempData(no,pdo.getLeserechte());
                }
                hugs.removeAllWithNoRight(pdo.getLeserechte(),no.getCode("all"));
                if (pdo.getSchreibrechte().isEmpty()){
                    hugs.initiateTempData(no,pdo.getSchreibrechte());
                }
                hugs.removeAllWithNoRight(pdo.getSchreibrechte(),no.getCode("all"));
                String groupright = pdo.dataToSite("rs1.prg_pin_board.group_right");
                groupright = UserGroupCorrect.correctUserGroupOnDraftPage(pdo.getLeserechte(),pdo.getSchreibrechte(),groupright, no.getCode("all"));
                pdo.updateData("rs1.prg_pin_board.group_right",groupright);
                no.user.put("rs1.prg_pin_board.group_right",groupright);
                ugh.close();
            }
    
            // The drafts handler receives the posted values, an empty map and both right maps. A
            // false result is reported as hdserr001.
            if (!hds.updateData(no.user,new HashMap(),pdo.getLeserechte(),pdo.getSchreibrechte())){
                addErrorMessage(no,no.getCode("hdserr001"));
            }
        }
        
        // The insert runs only on a post carrying NAS_INSERT with no errors collected in this
        // request, so a rejected form never reaches the insert.
        if (!doErrorMessagesExist(no) && no.user.containsKey("NAS_INSERT")){
            //set all values to no.user-values
            no.user.putAll(pdo.getDaten());
            //set additional values
            no.user.put("rs1.prg_pin_board.created_from",no.getFullName());
            no.user.put("rs1.prg_pin_board.creating_date",GlobalConfig.getParameter("SYSDATE"));
            // group_right is recomputed from both maps by PinboardInsert rather than taken from
            // the form.
            no.user.put("rs1.prg_pin_board.group_right",new PinboardInsert().getCorrectType(no,pdo,no.getCode("all")));
            
            // META_INFO is read back below when the insert handler is initialised.
            no.user.put("NAS_REF_RS_NAME","rs1.prg_pin_board");
            no.user.put("META_INFO","pin_board_ins.md");        
            
            // user_right is the owner from tid when one was set on the write page; otherwise it is
            // the current login.
            if (no.user.containsKey("rs1.prg_pin_board.tid")){
                no.user.put("rs1.prg_pin_board.user_right",(String)no.user.get("rs1.prg_pin_board.tid"));
            } else {
                no.user.put("rs1.prg_pin_board.user_right",(String)no.global.get("NAS_USER"));
            }
            
            try {
                String lang = no.global.get("language").toString();
                // rs1.prg_pin_board.timestampfield01 - transform into postgresdate
                no.user.put("rs1.prg_pin_board.timestampfield01",new FormatDate(lang.toLowerCase(),lang.toUpperCase()).formatDateForPostgres(no.user.get("rs1.prg_pin_board.timestampfield01").toString(),false));
                // rs1.prg_pin_board.timestampfield02 - transform into postgresdate
                no.user.put("rs1.prg_pin_board.timestampfield02",new FormatDate(lang.toLowerCase(),lang.toUpperCase()).formatDateForPostgres(no.user.get("rs1.prg_pin_board.timestampfield02").toString(),false));
                //insert
                no.user.get("NAS_INSERT").toString();

                // The sequence id is fetched before the insert so it can also serve as the rights
                // id.
                InsertHandler ih = new InsertHandler(no);
                ih.init("serial_id","intfield01",no.user.get("META_INFO").toString());
                String uniqueID = ih.getSequenceID();
                
                //match values from "Right-tables"
                Consolidation cosd = new Consolidation(no.con, no.getCode("all"));
                // getRightsID may return an existing rights id for the two maps. When it returns
                // null, type "s" or "a" uses "0" and any other type uses the new entry's own id.
                // Example: a "g" entry with sequence id 57 and no existing id stores 57 in
                // intfield06 and in the right tables.
                String coi = cosd.getRightsID("prg_pin_board",pdo.getLeserechte(),pdo.getSchreibrechte());
                if (coi==null){
                    if (((String)no.user.get("rs1.prg_pin_board.group_right")).equals("s") || ((String)no.user.get("rs1.prg_pin_board.group_right")).equals("a")){
                        coi="0";
                    } else {
                        coi=uniqueID;
                    }
                }
                no.user.put("rs1.prg_pin_board.intfield06",coi);
                // The pre-fetched id is handed back so the row is inserted under it.
                ih.setUniqueID(uniqueID);
                uniqueID= ih.doInsert();
                
                //insert the read and write rights into the right tables
                RightsHandle.updateRWGroupsAndUser(no.con,(String)no.user.get("rs1.prg_pin_board.group_right"),"prg_pin_board_read","prg_pin_board_mod",coi,(HashSet)pdo.getLeserechte().get("groups"),HTMLUserGroupSelect.getSelectedUsers(pdo.getLeserechte()),(HashSet)pdo.getSchreibrechte().get("groups"),HTMLUserGroupSelect.getSelectedUsers(pdo.getSchreibrechte()),no.getCode("all"));
                
                //set start site
                no.user.put("redirect-header",no.getCode("pb018"));
                // After a successful insert the page becomes a redirect to the list. The next
                // request for a page outside the flow drops pdo.
                no.user.put("redirect-message",no.getCode("pb019"));
                no.user.put("redirect","pin_board/pin_board");
                no.user.put("nameValuePair","");
                no.site="redirect";
                
            } catch (ComfireMandatoryException cmf){
                // On any of these failures no.site is not changed, so the requested page is
                // rendered with the message.
                no.user.put("ERROR-MESSAGE"," Bitte f&uuml;llen Sie alle Pflichtfelder aus!");
            } catch (NullPointerException npe){
                // A NullPointerException logs to the console and adds an error message for the
                // page.
                addErrorMessage(no,no.getCode("pberr004"));
                System.out.println("InsertErrOnPinnboard NPE.");
            } catch (Exception e){
                no.user.put("ERROR-MESSAGE","Ein Fehler trat auf!");
                System.out.println("InsertErrOnPinnboard E.");
            }
        }
        // The base hook runs last, after no.site and no.user hold their final values for this
        // request.
        super.onBeforeHtmlLoad(no);
    }
    
    @Override
    public void onAfterNASGetObject(nasObject no){
        // Base handling runs first; the per-name values below then overwrite no.value.
        super.onAfterNASGetObject(no);
        // Local object, separate from the field. It is the stored object on flow pages when
        // present, otherwise a new empty one.
        PinboardDataObject pdo;
        if (no.site.endsWith("pin_board/pin_board_new_readright_more") || no.site.endsWith("pin_board/pin_board_new_writeright_more") || no.site.endsWith("pin_board/pin_board_new_readright") || no.site.endsWith("pin_board/pin_board_new_writeright") || no.site.endsWith("pin_board/pin_board_new_drafts") || no.site.endsWith("pin_board/pin_board_new")){
            if (no.global.containsKey("pinboarddataobject")){
                pdo  = (PinboardDataObject)no.global.get("pinboarddataobject");
            } else {
                pdo = new PinboardDataObject();
            }
        } else {
            pdo = new PinboardDataObject();
        }
        // Both maps get a group selection for "all" before any value is produced from them.
        pdo.addGroupSelect(pdo.getLeserechte(),no.getCode("all"));
        pdo.addGroupSelect(pdo.getSchreibrechte(),no.getCode("all"));
        
        // List, archive and print views take their values from the database row. Dates are
        // converted back to the user's language format, and text fields have special tags removed.
        if (no.site.endsWith("pin_board/pin_board") || no.site.endsWith("pin_board/pin_board_archiv") || no.site.endsWith("pin_board/pin_board_print") || no.site.endsWith("pin_board/pin_board_archiv_print")){
            FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(),no.getLanguage().toUpperCase());
            if (no.name.equals("rs1.prg_pin_board.timestampfield01")){
                try{
                    // On a ParseException the stored value is shown unchanged.
                    no.value = fd.formatDateFromPostgres(no.value,false);
                } catch(ParseException pe){
                    // no action needed
                }   
            } else if (no.name.equals("rs1.prg_pin_board.timestampfield02")){
                try{
                    no.value = fd.formatDateFromPostgres(no.value,false);
                } catch(ParseException pe){
                    // no action needed
                }   
            } else if (no.name.equals("rs1.prg_pin_board.field01")){
                no.value = TagConvert.removeSpecialTags(no.value);
            } else if (no.name.equals("rs1.prg_pin_board.field02")){
                no.value = TagConvert.removeSpecialTags(no.value);
                // field02 also turns newlines into <BR>, so line breaks survive in HTML.
                no.value = TagConvert.replaceTag(no.value,"\n","<BR>");
            }  else if (no.name.equals("rs1.prg_pin_board.created_from")){
                no.value = TagConvert.removeSpecialTags(no.value);
            } else if (no.name.equals("rs1.prg_pin_board.changed_from")){
                no.value = TagConvert.removeSpecialTags(no.value);
            } else if (no.name.equals("NEW_POEMPEL")){
                // The "new" button appears only when no creating group is configured or the user
                // belongs to it. onBeforeHtmlLoad enforces the same rule on the flow pages.
                boolean allowed = true;
                // Check if group membership is needed
                if (GlobalConfig.getParameter("pin_board_creating_group")!=null && GlobalConfig.getParameter("pin_board_creating_group").length()>0){
                    // Check if user can see the new button
                    String pin_board_creating_group = GlobalConfig.getParameter("pin_board_creating_group");
                    UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
                    Set groupsForUsers = ugh.getGroupsForUser((String)no.global.get("NAS_USER"));
                    ugh.close();
                    if (!groupsForUsers.contains(pin_board_creating_group)){
                        allowed = false;
                    }
                }
                if (allowed){
                    // The link opens the form page and carries NAS_ID and sessionID. The image
                    // title and alt text come from code pb030.
                    no.value = "<a href=\""+no.getUrl() +"?NAS_ID="+no.getId()+"&SITE=pin_board/pin_board_new&sessionID="+no.getId()+"\"><img src=\"" + nasObject.imgDir + "/icons/item_new.png\" alt=\""+no.getCode("pb030")+"\" title=\""+no.getCode("pb030")+"\" border=\"0\"></a>&nbsp;&nbsp;&nbsp;";
                } else {
                    no.value = "";
                }
            }
        } else if (no.site.endsWith("pin_board/pin_board_new")){
            // On the form page every rs1 field is filled from pdo, so values entered earlier
            // reappear after an error or after a visit to the right pages. The two text fields
            // have special tags removed.
            if (no.name.startsWith("rs1.prg_pin_board.")){
                if (no.name.equals("rs1.prg_pin_board.field01") || no.name.equals("rs1.prg_pin_board.field02")){
                    no.value = TagConvert.removeSpecialTags(pdo.dataToSite(no.name));
                } else {
                    no.value = pdo.dataToSite(no.name);
                }
                
                if (no.name.equals("rs1.prg_pin_board.timestampfield01") || no.name.equals("rs1.prg_pin_board.timestampfield02")){
                    // An empty start or end date defaults to today's date; if that fails, the
                    // field stays empty.
                    if (no.value==null || no.value.length()<=0){
                        try{
                            no.value=new FormatDate(no.getLanguage().toLowerCase(),no.getLanguage().toUpperCase()).getActDate(false);
                        } catch(ParseException pe){
                            no.value = "";
                        }
                    }
                }
            }  else if (no.name.equals("email")){
                no.value = no.getUserEmail();
            }  else if (no.name.equals("R2")){
                try{
                    // the login is passed as a statement parameter
                    String login = String.valueOf((String)no.global.get("NAS_USER"));
                    PreparedStatement ps = no.con.prepareStatement("select pin_public from usr_general_rights where login = ?");
                    try{
                        ps.setString(1, login);
                        ResultSet rs = ps.executeQuery();
                        if (rs.next()){
                            String right = rs.getString(1);
                            // A SQL NULL is treated as an empty string, which contains no "y".
                            if (rs.wasNull()){
                                right="";
                            }
                            if (right.indexOf("y")==-1){
                                no.value = no.getCode("pberr001")+"<input type=\"hidden\" name=\"rs1.prg_pin_board.field03\" value=\"notDisplayInFront\">\n<input type=\"hidden\" name=\"nothing\" value=\"nothing\">";
                            }
                        } else {
                            no.value = no.getCode("pberr001")+"<input type=\"hidden\" name=\"rs1.prg_pin_board.field03\" value=\"notDisplayInFront\">\n<input type=\"hidden\" name=\"nothing\" value=\"nothing\">";
                        }
                    } finally {
                        // The statement is closed even when the query throws.
                        ps.close();
                    }
                } catch(SQLException se){
                    // A database error falls back to the same restricted output.
                    System.out.println("Error while getting right to set PinNotice public.");
                    no.value = no.getCode("pberr001")+"<input type=\"hidden\" name=\"rs1.prg_pin_board.field03\" value=\"notDisplayInFront\">\n<input type=\"hidden\" name=\"nothing\" value=\"nothing\">";
                }
            } else if (no.name.equals("DRAFTS")){
                // On the form page DRAFTS becomes a draft chooser, with text hdsnodraft for the
                // no-draft choice.
                HTMLDraftsSite hds = new HTMLDraftsSite("pin_board",no.getUser());
                no.value = hds.makeChoiceSelect(no.user,no.getCode("hdsnodraft"));
            }
            
        } else if (no.site.endsWith("pin_board/pin_board_new_readright")){
            // On the read-right search page no.value is cleared and the selection is rendered for
            // the read map from the searchselect_2 template under HTMLPATH and the user's
            // language. The directory variant uses directoryselect_2 and does not clear no.value.
            if (no.name.equals("RIGHTS")){
                UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con,"pin_r");
                File f = new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/usergroupselect/"+"searchselect_2.htm");
                no.value = "";
                hugs.putHTML(no,pdo.getLeserechte(),f);  
                ugh.close();
            } else if (no.name.equals("right_radio")){
                // right_radio shows the label for the current read right type; see
                // makeRightString.
                no.value = makeRightString("read",pdo.getLeserechte(),no);
            }
        } else if (no.site.endsWith("pin_board/pin_board_new_readright_more")){
            if (no.name.equals("RIGHTS")){
                UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con,"pin_r");
                hugs.putHTML(no,pdo.getLeserechte(),new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/usergroupselect/directoryselect_2.htm"));  
                ugh.close();
            } else if (no.name.equals("right_radio")){
                no.value = makeRightString("read",pdo.getLeserechte(),no);
            }
        } else if (no.site.endsWith("pin_board/pin_board_new_writeright")){
            // The write-right pages mirror the read ones, using the write map and the templates
            // numbered 3.
            if (no.name.equals("RIGHTS")){
                UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con,"pin_r");
                File f = new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/usergroupselect/"+"searchselect_3.htm");
                no.value = "";
                hugs.putHTML(no,pdo.getSchreibrechte(),f);
                ugh.close();
            } else if (no.name.equals("right_radio")){
                no.value = makeRightString("write",pdo.getSchreibrechte(),no);
            }
        } else if (no.site.endsWith("pin_board/pin_board_new_writeright_more")){
            if (no.name.equals("RIGHTS")){
                UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
                HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh,no.con,"pin_r");
                hugs.putHTML(no,pdo.getSchreibrechte(),new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/usergroupselect/directoryselect_3.htm"));  
                ugh.close();
            } else if (no.name.equals("right_radio")){
                no.value = makeRightString("write",pdo.getSchreibrechte(),no);
            }
        } else if (no.site.endsWith("pin_board/pin_board_new_drafts")){
            // The drafts page is written directly to no.out by putSite from the drafts site
            // template, with dates formatted in the user's language.
            if (no.name.equals("DRAFTS")){
                FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(),no.getLanguage().toUpperCase());
                HTMLDraftsSite hds = new HTMLDraftsSite("pin_board",no.getUser());
                hds.setFormatDate(fd);
                hds.setPlusButton(nasObject.imgDir+"icons/"+"icon_mini_plus.png");
                File f = new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/drafts/"+"site.htm");
                hds.putSite(no.user,f,no.out);
            }
        }
    }
    
    @Override
    public void onGetNumberOfResults(nasObject no){
        super.onGetNumberOfResults(no);
        // Only the rs1 result set of the list and archive pages gets a pager. The row count comes
        // from running the page's SQL, getSitePosition gives the two numbers shown after pb017,
        // and getHTMLIndexString builds the page links back to the same site.
        if (no.site.endsWith("pin_board/pin_board") && no.resultSetName.equals("rs1")){
            //pager
            NasResultSet nrs = new NasResultSet(no.con);
            try{
                int results  = nrs.getResultSetCount(no.SQLstring);
                String index = "";
                String[] am = nrs.getSitePosition(results,no.maxRows,no.maxOnSite,no.act);
                index = "<td class=\"td-title-lc\" width=\"40%\" nowrap>&nbsp;"+no.getCode("pb017")+"&nbsp;"+am[0]+"&nbsp;/&nbsp;"+am[1]+"</td>";
                index += "</td><td width=\"20%\" align=\"center\" class=\"td-title-lc\" nowrap>";
                index += nrs.getHTMLIndexString(results,no.maxRows,no.getUrl()+"?NAS_ID="+no.getId()+"&sessionID="+no.getId(),"pin_board/pin_board","inMain",no.getLanguage(),no.resultSetName," | ",no.maxOnSite,no.act,nasObject.imgDir+"preview.png",nasObject.imgDir+"next.png");
                // totalResults is set only on success. On SQLException the error goes to the
                // console and totalResults is left unchanged.
                no.totalResults = index;
            } catch(SQLException sqle){
                System.out.println("Error while getting number of results in pinboard list.");
                System.out.println(sqle.getMessage());
            }
        } else if (no.site.endsWith("pin_board/pin_board_archiv") && no.resultSetName.equals("rs1")){
            //pager
            NasResultSet nrs = new NasResultSet(no.con);
            // The archive pager is built the same way, with links to the archive site.
            try{
                int results  = nrs.getResultSetCount(no.SQLstring);
                String index = "";
                String[] am = nrs.getSitePosition(results,no.maxRows,no.maxOnSite,no.act);
                index = "<td class=\"td-title-lc\" width=\"40%\" nowrap>&nbsp;"+no.getCode("pb017")+"&nbsp;"+am[0]+"&nbsp;/&nbsp;"+am[1]+"</td>";
                index += "</td><td width=\"20%\" align=\"center\" class=\"td-title-lc\" nowrap>";
                index += nrs.getHTMLIndexString(results,no.maxRows,no.getUrl()+"?NAS_ID="+no.getId()+"&sessionID="+no.getId(),"pin_board/pin_board_archiv","inMain",no.getLanguage(),no.resultSetName," | ",no.maxOnSite,no.act,nasObject.imgDir+"preview.png",nasObject.imgDir+"next.png");
                no.totalResults = index;
            } catch(SQLException sqle){
                System.out.println("Error while getting number of results in pinboard archive.");
                System.out.println(sqle.getMessage());
            }
        }
    }
    
    @Override
    public void onFirstRepeatIsNull(nasObject no){
        // The empty-list row spans six columns on the screen views and four on the print views.
        // List views use pb022 and archive views use pb023.
        if (no.site.endsWith("pin_board/pin_board") && no.resultSetName.equals("rs1")){
            no.onFirstRepeatIsNull = "<tr><td colspan=\"6\">"+no.getCode("pb022")+"</td></tr>";
        } else if (no.site.endsWith("pin_board/pin_board_archiv") && no.resultSetName.equals("rs1")){
            no.onFirstRepeatIsNull = "<tr><td colspan=\"6\">"+no.getCode("pb023")+"</td></tr>";
        } else if (no.site.endsWith("pin_board/pin_board_print") && no.resultSetName.equals("rs1")){
            no.onFirstRepeatIsNull = "<tr><td colspan=\"4\">"+no.getCode("pb022")+"</td></tr>";
        } else if (no.site.endsWith("pin_board/pin_board_archiv_print") && no.resultSetName.equals("rs1")){
            no.onFirstRepeatIsNull = "<tr><td colspan=\"4\">"+no.getCode("pb023")+"</td></tr>";
        }
    }
    
    /**
     * Copies a required posted field into pdo, or adds the message for errorMessage when the field
     * is absent. A present but empty value is copied as is.
     */
    private void checkField(String fieldName, String errorMessage, nasObject no){
        if (no.user.containsKey(fieldName)){
            pdo.updateData(fieldName,(String)no.user.get(fieldName));
        } else {
            addErrorMessage(no,no.getCode(errorMessage));
        }
    }
    
    /**
     * Picks the label code for a right page. "all" in the passed map wins: gl017 for read, gl018
     * for write. Otherwise the posted type decides. "a" gives the same codes and "s" gives gl019
     * or gl020. "g" gives gl019 or gl020 when the field pdo's matching map has no groups and no
     * users, else gl021 or gl022. No posted type returns an empty string.
     */
    private String makeRightString(String rightType, HashMap rights, nasObject no){
        if (((HashSet)rights.get("groups")).contains(no.getCode("all"))){
            if (rightType.equals("read")){
                return no.getCode("gl017");
            } else {
                return no.getCode("gl018");
            }
        } else if (no.user.containsKey("rs1.prg_pin_board.group_right")){
            String rightValue = no.user.get("rs1.prg_pin_board.group_right").toString();
            if (rightValue.equals("a")){
                if (rightType.equals("read")){
                    return no.getCode("gl017");
                } else {
                    return no.getCode("gl018");
                }
            } else {
                if (rightValue.equals("s")){
                    if (rightType.equals("read")){
                        return no.getCode("gl019");
                    } else {
                        return no.getCode("gl020");
                    }
                } else {
                    if (rightValue.equals("g")){
                        if (rightType.equals("read")){
                            if (((HashSet)pdo.getLeserechte().get("groups")).isEmpty() && ((HashMap)pdo.getLeserechte().get("users")).isEmpty()){
                                return no.getCode("gl019");
                            } else {
                                return no.getCode("gl021");
                            }
                        } else {
                            if (((HashSet)pdo.getSchreibrechte().get("groups")).isEmpty() && ((HashMap)pdo.getSchreibrechte().get("users")).isEmpty()){
                                return no.getCode("gl020");
                            } else {
                                return no.getCode("gl022");
                            }
                        }
                    }
                }
            }
        } else {
            return "";
        }
        // Reached only for a posted type other than "a", "s" or "g".
        return "";
    }
    
    /**
     * Switches the posted right type to the individual value in two cases: the map already holds
     * "all", or the type is the all or private value and the map has any group or user. Example:
     * type "s" with one login in users becomes "g" in both no.user and pdo; type "s" with both
     * empty stays "s". Nothing happens when the field was not posted.
     */
    private void checkRightType(String fieldDescription, String rightAll, String rightPrivate, String rightIndividual,HashMap rightMap, nasObject no){
        if (no.user.containsKey(fieldDescription)){
            String right_type = no.user.get(fieldDescription).toString();
            if (((HashSet)rightMap.get("groups")).contains(no.getCode("all"))){
                no.user.put(fieldDescription,rightIndividual);
                pdo.updateData(fieldDescription,rightIndividual);
            } else if (right_type.equals(rightAll) || right_type.equals(rightPrivate)){
                try{
                    // entries of the right map may be missing
                    if (((HashSet)rightMap.get("groups")).size() > 0){
                        no.user.put(fieldDescription,rightIndividual);
                        pdo.updateData(fieldDescription,rightIndividual);
                    }
                }catch(NullPointerException npe){
                }
                // The users map is tested separately from the groups set; either being non-empty
                // is enough to switch the type.
                try{
                    if (((HashMap)rightMap.get("users")).size() > 0){
                        no.user.put(fieldDescription,rightIndividual);
                        pdo.updateData(fieldDescription,rightIndividual);
                    }
                }catch(Exception e){
                }
            }
        }
    }
    
    /**
     * Collects the values posted under objectType, objectType1, objectType2 and so on, stopping at
     * the first missing index. Example: hugsgroup="A" and hugsgroup1="B" with no hugsgroup2 give
     * {A, B}. Without hugsgroup itself the result is empty, even if hugsgroup1 exists.
     */
    private HashSet getAddedObjects(nasObject no, String objectType){
        HashSet groupsAdded = new HashSet();
        if ((String)no.user.get(objectType)!=null){
            groupsAdded.add((String)no.user.get(objectType));
            int i =1;
            while(true){
                try{
                    // A missing key yields null, and calling toString on it throws the
                    // NullPointerException that ends the loop.
                    String temp = no.user.get(objectType+i).toString();
                    groupsAdded.add(temp);
                    i++;
                }catch (NullPointerException npe){
                    break;
                }
            }
        }
        return groupsAdded;
    }
}
