/*
 * Drives the page flow for creating and editing tasks. onBeforeHtmlLoad builds a TasksDataObject,
 * or resumes the one kept in no.global under "taskdataobject". It fixes the folder and permissions
 * through createFolderDeps, loads a stored task through fillDataObject and fillParticipantObject,
 * and merges the posted fields of the main, details or sequence page. On "save" it calls
 * insertTask or updateTask. Each of these first runs checkSequence, then writes prg_tasks, its
 * rights, members, deleted-member and reminder rows in one transaction on no.con, then mails
 * participants. onAfterNASGetObject renders stored values into the template. The fields oxfm and
 * oclp are shared between the folder methods and showFolders.
 */
package com.calralia.groupware;

import com.calralia.api.OXObjectFactory;
import com.calralia.api.OXTask;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.MailHandle;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.html.Participants;
import com.calralia.tools.ical.ICal;
import com.calralia.tools.ical.ICal2OXObject;
import com.calralia.tools.number.FormatNumber;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One instance wraps one nasObject, which holds the connection, the request parameters (no.user),
 * a map that outlives a single page load (no.global) and the target page (no.site). Most methods
 * read and write all four.
 */
public class TasksNewEdit extends Management{
    
    /**
     * Recurrence form fields. When the sequence page is posted, any of these that the request
     * lacks is removed from the data object. A cleared text box or unticked weekday therefore does
     * not keep its earlier value. "ds_starts" is not in this list, so it is never removed this
     * way.
     */
    private static final String[] SEQUENCE_FIELDS = new String[]{
        "ds_ends", "weekly_day_1", "weekly_day_2", "weekly_day_3",
        "weekly_day_4", "weekly_day_5", "weekly_day_6", "weekly_day_7",
        "daily_value", "weekly_value", "monthly_value_day", "monthly_value_month",
        "monthly2_reccurency", "monthly2_day", "monthly2_value_month", "yearly_value_day",
        "yearly_month", "yearly2_reccurency", "yearly2_day", "yearly2_month",
        "monthly_option", "yearly_option", "dso"
        };

    /**
     * Built in the constructor from the user's language. It converts dates between the user's
     * format and the database format in both directions, and throws ParseException on unreadable
     * input.
     */
    private FormatDate fd;
    /**
     * Everything here reads through this object. global must survive between page loads, because
     * the data object stored there is picked up again on a later request that carries wData.
     */
    private nasObject no; 
    /**
     * Merged permission of the current user on the chosen folder. It is set by createFolderDeps,
     * fillDataObject and checkNewFolderDeps, and read by showFolders for its role check.
     * onBeforeHtmlLoad restores it from the data object when resuming.
     */
    private OCLPermission oclp;
    /**
     * Folder object map of the folder the task is or will be stored in. It follows the same
     * writers as oclp and is copied into the data object under "oxfm" for later requests.
     */
    private Map oxfm;

    /**
    * Methods to define or update previous defined folder dependencies
    */
    public void createFolderDeps(TasksDataObject tdo){
        // The folder is picked in a fixed precedence: tdo.folderID (set from the stored task when
        // editing), then the global keys oxfolder_id and oxtaskstandardfolder, and finally the
        // user's task standard folder. For a new task with neither global key set, the last branch
        // runs and fuid is read back out of the returned map.
        String fuid = null;
        if(tdo.folderID != null){
            fuid = tdo.folderID;
            oxfm = this.requestOXFolderMap(fuid);
        } else if(no.global.containsKey("oxfolder_id")){
            fuid = (String)no.global.get("oxfolder_id");
            oxfm = this.requestOXFolderMap(fuid);
            ComfireLogger.log(new StringBuffer("DEBUG: TASKS: NEW/EDIT: Requesting oxfolder_id: ").append(fuid).toString(), 10);
        } else if(no.global.containsKey("oxtaskstandardfolder")){
            fuid = (String)no.global.get("oxtaskstandardfolder");
            oxfm = this.requestOXFolderMap(fuid);
            ComfireLogger.log(new StringBuffer("DEBUG: TASKS: NEW/EDIT: Requesting oxtaskstandardfolder: ").append(fuid).toString(), 10);
        } else {
            // no folder given, use the task standard folder
            oxfm = this.requestOxStandard(tdo);
            fuid = OXFolderTools.getFolderId(oxfm);
            ComfireLogger.log(new StringBuffer("DEBUG: TASKS: NEW/EDIT: Requesting oxstandard: ").append(fuid).toString(), 10);
        }
        // oxfm is null when the folder lookup hit an SQLException or no standard folder exists.
        // Both cases end as "nopriv", and no permission is computed.
        if(oxfm != null) {
            // A folder that holds no tasks is silently swapped for the standard task folder. fuid
            // is reset too, so the permission check and the stored folder IDs below refer to the
            // folder actually used.
            if(!OXFolderTools.isFolderTask(oxfm)) {
                // adapt if requested folder is not type task
                oxfm = this.requestOxStandard(tdo);
                fuid = OXFolderTools.getFolderId(oxfm);
                ComfireLogger.log(new StringBuffer("DEBUG: TASKS: NEW/EDIT: Folder not type 'task', requested oxstandard: ").append(fuid).toString(), 10);
            }
            try {
                // Permissions are merged for the user and all of their groups from the pooled
                // folder object. The result is the only source for the create and write checks
                // below.
                Map oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global,fuid, no.con);
                oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject,no.getUser(),no.getMemberInGroups(), no.con);
                // When the folder is private and the merged role equals 1024, the folder's owner
                // is recorded as shared_entry_owner. initTdo and insertMembers then use that
                // owner, instead of the current user, as the row's user_right and as the member
                // who owns the task.
                if(OXFolderTools.isFolderPrivate(oxfm) && oclp.getRole() == 1024) {
                    // entry is created or edited in a private folder shared by its owner
                    String sharedOwner = OXFolderTools.getOwner(OXFolderTools.getOxFolderObjectFromMap(oxfolderobject));
                    ComfireLogger.log(new StringBuffer("DEBUG: TASKS: NEW/EDIT: Shared create/edit from '").append(no.getUser()).append("' for '").append(sharedOwner).append("'").toString(), 10);
                    tdo.updateData("shared_entry_owner", sharedOwner);
                }
                // Editing needs write rights on either all objects or the user's own. Creating
                // needs the create right. A failure only sets no.site to "nopriv"; the rest of
                // this method still runs, and onBeforeHtmlLoad drops the data object when it sees
                // that value.
                if(!tdo.isNew) {
                    if(!oclp.canWriteAllObjects() && !oclp.canWriteOwnObjects()) {
                        no.site = "nopriv";
                        ComfireLogger.log(new StringBuffer("DEBUG: TASKS: EDIT: User '").append(no.getUser()).append("' is not allowed to update objects in folder: ").append(fuid).toString(), 10);
                    }
                } else {
                    if(!oclp.canCreateObjects()){
                        no.site = "nopriv";
                        ComfireLogger.log(new StringBuffer("DEBUG: TASKS: NEW: User '").append(no.getUser()).append("' is not allowed to create objects in folder: ").append(fuid).toString(), 10);
                    }
                }
            } catch(Exception e) {
                // Any failure while reading the folder or its permissions is treated as lacking
                // rights.
                e.printStackTrace();
                no.site = "nopriv";
            }
        }else{
            ComfireLogger.log("WARN: TASKS: NEW/EDIT: oxfm can't be null, something strange happend!", 3);
            no.site = "nopriv";
        }
        
        //... and update all the folder/permission dependencies
        tdo.updateData("oxfm", oxfm);
        tdo.setPermission(oclp);
        tdo.updateData("usf", fuid); // actual folder ID
        
        // vfid is the folder the task lived in when editing began. applyChosenFolder compares it
        // with usf at save time to detect a move, so it is only set for existing tasks.
        if(!tdo.isNew){
            tdo.updateData("vfid", fuid); // folder ID for folder-check !!!
        }
        
        // In a private folder the row's fid is stored as -1 and the real folder ID stays in usf,
        // which insertTask writes into tid. In a shared folder fid is the folder ID itself. Both
        // values are mirrored into no.user as well.
        if(OXFolderTools.isFolderPrivate(oxfm)) { // folder is private
            no.user.put("rs1.prg_tasks.fid", "-1");
            tdo.updateData("rs1.prg_tasks.fid", "-1"); // prg_tasks.fid (where entry is stored)
            tdo.folderID = "-1";
        } else { // folder is shared
            no.user.put("rs1.prg_tasks.fid", fuid);
            tdo.updateData("rs1.prg_tasks.fid", fuid);
            tdo.folderID = fuid;
        }
    }
    
    /**
    * Requests the oxfolder object for a given folder-id
    */
    private final Map requestOXFolderMap(String fuid) {
        // Returns null instead of propagating an SQLException. Callers take null as "folder not
        // found".
        try {
            return OXFolderTools.getOxFolderObject(fuid, no.con);
        } catch(SQLException sqle) {
            sqle.printStackTrace();
            return null;
        }
    }
    
    /**
    * Requests the users standard-folder for tasks
    */
    private final Map requestOxStandard(TasksDataObject tdo) {
        try {
            // The standard folder ID is written to usf even when it is empty. An empty ID sets
            // "nopriv" and returns null. Any other exception is printed and also returns null.
            String oxsf = OXFolderTools.getTaskStandardFolder(no.getUser(), no.con);
            tdo.updateData("usf", oxsf);        
            if(oxsf.length()>0) {
                return this.requestOXFolderMap(oxsf);
            } else {
                no.site = "nopriv"; // in this case we dont have any task standard folder !!!
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }    
    /**
    * Inits the tasks data object.
    */
    public void initTdo(TasksDataObject tdo){
        
        // Defaults for a fresh object. On the edit path this runs before fillDataObject, so every
        // column that the database holds overwrites these values. field05 starts at "0" (percent
        // complete), field12 at "1" (not started), and field11 at "ds|no|", the pattern that
        // checkSequence treats as no recurrence.
        tdo.updateData("rs1.prg_tasks.creating_date", GlobalConfig.getParameter("SYSDATE"));
        tdo.updateData("rs1.prg_tasks.created_from", no.getUser());
        
        tdo.updateData("rs1.prg_tasks.intfield02", "0");
        tdo.updateData("rs1.prg_tasks.intfield03", "0");
        tdo.updateData("rs1.prg_tasks.intfield04", "0");
        tdo.updateData("rs1.prg_tasks.intfield05", "0");
        tdo.updateData("rs1.prg_tasks.field04", "1");
        tdo.updateData("rs1.prg_tasks.field05", "0");
        tdo.updateData("rs1.prg_tasks.field06", "H");
        tdo.updateData("rs1.prg_tasks.field08", "F");
        tdo.updateData("rs1.prg_tasks.field09", GlobalConfig.getDefaultCurrencyFormat());
        tdo.updateData("ds", "no");
        tdo.updateData("dso", "no");
        tdo.updateData("rs1.prg_tasks.field11", "ds|no|");
        tdo.updateData("rs1.prg_tasks.field12", "1");
        
        // The row owner is shared_entry_owner when createFolderDeps set one, otherwise the current
        // user. That owner is also added as a participant so a member row exists for them.
        // group_right "s" is the single-participant marker that fillDataObject reads back as
        // isPrivate.
        if(tdo.getDaten().containsKey("shared_entry_owner")) {
            tdo.updateData("rs1.prg_tasks.user_right", tdo.dataToSite("shared_entry_owner"));
            this.addParticipant(tdo,tdo.dataToSite("shared_entry_owner"));
        } else {
            tdo.updateData("rs1.prg_tasks.user_right", no.getUser());
            this.addParticipant(tdo,no.getUser());
        }
        tdo.updateData("rs1.prg_tasks.group_right", "s");
    }
    
    /**
     * Runs for every site containing "tasks/tasks_new", which includes the details and sequence
     * pages. It first prepares or resumes the data object, then merges the fields of the page
     * named by lastSite, and finally decides between "nopriv", returning to the page with errors,
     * or saving. super.onBeforeHtmlLoad is called in every case.
     */
    public void onBeforeHtmlLoad(nasObject no) {
        
        if(no.site.indexOf("tasks/tasks_new")!=-1) {
            
            TasksDataObject tdo = new TasksDataObject();
                        
            // The stored object is resumed only when the request also carries wData. Any other
            // request starts a new object and replaces whatever was stored.
            if(no.global.containsKey("taskdataobject") && no.user.containsKey("wData")) {
                // continue with the stored data object
                tdo = (TasksDataObject)no.global.get("taskdataobject");
            } else {
                // The object is stored before it is filled. The same instance is then mutated by
                // the calls below and stays reachable for the next page load.
                no.global.put("taskdataobject", tdo);
                // chparam together with vkn means editing the task whose ID is vkn. Any other
                // request creates a new task.
                if(no.user.containsKey("chparam") && no.user.containsKey("vkn")) {
                    // edit an existing task
                    
                    tdo.isNew = false;
                    // The task's current folder is looked up first, so createFolderDeps checks
                    // rights on the folder the task is really in. An SQL failure marks "nopriv",
                    // but loading still continues.
                    try {
                        // the write right is checked on the folder the task is in
                        tdo.folderID = String.valueOf(OXFolderTools.getFolderFromTaskID(no.user.get("vkn").toString(), no.getUser(), no.con));
                    } catch(SQLException sqle) {
                        sqle.printStackTrace();
                        no.site = "nopriv";
                    }
                    // The order matters: createFolderDeps may set shared_entry_owner, initTdo uses
                    // it for defaults, and fillDataObject then replaces the defaults with stored
                    // values.
                    createFolderDeps(tdo);
                    initTdo(tdo);
                    String id = no.user.get("vkn").toString();
                    
                    /******* object data ********/
                    try {
                        // A failed data load is only logged. The page then shows the defaults from
                        // initTdo.
                        fillDataObject(tdo,id);
                    } catch(Exception e) {
                        ComfireLogger.log(new StringBuffer("ERROR: TASKS: Unable to load object data, objectID=").append(id) .toString(), 1);
                        e.printStackTrace();
                    }
                    
                    // getNotificationTime returns -1 when the user has no reminder for this task.
                    // In that case "notification" stays absent, and insertNotification will only
                    // delete on save.
                    try {
                        /******* notification object ********/
                        int time = TasksUtilities.getNotificationTime(no.con, no.getPUID(), Long.parseLong(id));
                        if(time != -1)
                            tdo.updateData("notification", String.valueOf(time));
                    } catch(Exception e) {
                        ComfireLogger.log(new StringBuffer("ERROR: TASKS: Unable to load notification object, objectID=").append(id) .toString(), 1);
                        e.printStackTrace();
                    }
                    
                    // Unlike the two loads above, a failure to read participants blocks editing by
                    // setting "nopriv".
                    try {
                        /******* participant object ********/
                        fillParticipantObject(tdo,id);
                    } catch(Exception e) {
                        ComfireLogger.log(new StringBuffer("ERROR: TASKS: Unable to load participants, objectID=").append(id) .toString(), 1);
                        e.printStackTrace();
                        no.site = "nopriv";
                    }
                    
                } else {
                    // user wants to create a new task
                    createFolderDeps(tdo);
                    // A field03 in the request ties the new task to a project. backToProject then
                    // routes the redirect after saving back to that project.
                    initTdo(tdo);
                    if(no.user.containsKey("field03")) {
                        // task is assigned to a project
                        tdo.backToProject = true;
                        tdo.updateData("rs1.prg_tasks.field03", (String)no.user.get("field03"));
                    }
                    // Member notification starts ticked when the tasks_notify_participants setting
                    // equals TRUE in any letter case. "t" is one of the two values
                    // handleEmailResponse accepts.
                    if(GlobalConfig.getParameter("tasks_notify_participants") != null && GlobalConfig.getParameter("tasks_notify_participants").toUpperCase().equals("TRUE")) {
                        tdo.updateData("inform_members", "t");
                    }
                }
            }
            
            // from defaults to the current site. When lastSite is present it names the page the
            // form was posted from, and that choice decides which fields are merged into the
            // object.
            String from = no.site;
            if(no.user.containsKey("lastSite")) {
            
                from = (String)no.user.get("lastSite");
                // Resumed objects carry the permission computed when they were built. It is copied
                // back into the field here so showFolders sees it on this load.
                oclp = tdo.getPermission();
                
                if(from.equals("tasks/tasks_new_sequence")) {
                
                    /**** Sequence data ****/

                        for(int a=0; a<SEQUENCE_FIELDS.length; a++) {
                            String name = SEQUENCE_FIELDS[a];
                            // A missing request entry makes toString throw NullPointerException.
                            // That is used as the test for absence, and the field is then removed
                            // from the object.
                            try {
                                no.user.get(name).toString();
                            } catch (NullPointerException npe) {
                                tdo.removeData(name);
                            }
                        }
                        
                        // dso is the option chosen on the form, and ds is the concrete recurrence
                        // type. For "monthly" and "yearly" the type comes from the matching option
                        // field: dso "monthly" with monthly_option "monthly2" gives ds "monthly2".
                        // Otherwise ds equals dso. The resolved ds is written back into the
                        // request so the copies below and checkSequenceInput read it.
                        if(no.user.containsKey("dso")) {
                            String check = no.user.get("dso").toString();
                            tdo.updateData("dso", check);
                            if(check.equals("monthly") && no.user.containsKey("monthly_option")) {
                                tdo.updateData("ds", (String)no.user.get("monthly_option"));
                            } else if(check.equals("yearly") && no.user.containsKey("yearly_option")) {
                                tdo.updateData("ds", (String)no.user.get("yearly_option"));
                            } else {
                                tdo.updateData("ds", check);
                            }
                            no.user.put("ds", tdo.dataToSite("ds"));
                        }
                        
                        // Copies the posted recurrence values into the object. checkSequenceInput
                        // then validates them against the request and sends the user back to the
                        // sequence page on errors.
                        tdo.updateData(no.user, "ds");
                        tdo.updateData(no.user, "monthly_option");
                        tdo.updateData(no.user, "yearly_option");
                        tdo.updateData(no.user, "daily_value");
                        tdo.updateData(no.user, "weekly_value");
                        for(int a=1; a<8; a++) {
                            tdo.updateData(no.user, new StringBuffer("weekly_day_").append(a).toString());
                        }
                        tdo.updateData(no.user, "monthly_option");
                        tdo.updateData(no.user, "monthly_value_day");
                        tdo.updateData(no.user, "monthly_value_month");
                        tdo.updateData(no.user, "monthly2_reccurency");
                        tdo.updateData(no.user, "monthly2_day");
                        tdo.updateData(no.user, "monthly2_value_month");
                        tdo.updateData(no.user, "yearly_value_day");
                        tdo.updateData(no.user, "yearly_month");
                        tdo.updateData(no.user, "yearly2_reccurency");
                        tdo.updateData(no.user, "yearly2_day");
                        tdo.updateData(no.user, "yearly2_month");
                        tdo.updateData(no.user, "ds_ends");
                        tdo.updateData(no.user, "ds_starts");
                        
                        this.checkSequenceInput(tdo, from);
    
                } else if(from.endsWith("tasks/tasks_new")) {

                    // Start and end dates from the main page are copied first and then validated
                    // against the raw request strings.
                    tdo.updateData(no.user, "rs1.prg_tasks.timestampfield01");
                    tdo.updateData(no.user, "rs1.prg_tasks.timestampfield02");
                    
                    /****  Date checking ****/
                    if(no.user.containsKey("rs1.prg_tasks.timestampfield01")) {
                        try {
                            // These parse calls only validate; their results are discarded. An
                            // unreadable date gives error et008. When both dates are present,
                            // isDateBefore on start and end decides error et006. When only a start
                            // is given, the end is set to the start.
                            fd.formatDateForPostgres((String)no.user.get("rs1.prg_tasks.timestampfield01"),false);
                            if(no.user.containsKey("rs1.prg_tasks.timestampfield02")) {
                                fd.formatDateForPostgres((String)no.user.get("rs1.prg_tasks.timestampfield02"),false);
                                tdo.updateData(no.user, "rs1.prg_tasks.timestampfield02");
                                if(fd.isDateBefore(tdo.dataToSite("rs1.prg_tasks.timestampfield01"), tdo.dataToSite("rs1.prg_tasks.timestampfield02"))) {
                                    this.addErrorMessage(no, no.getCode("et006"));
                                }
                            } else {
                                tdo.updateData("rs1.prg_tasks.timestampfield02", tdo.dataToSite("rs1.prg_tasks.timestampfield01"));
                            }
                        } catch(ParseException pe) {
                            this.addErrorMessage(no, no.getCode("et008"));
                        }
                    }
                    
                    tdo.updateData(no.user, "rs1.prg_tasks.field01");
                    tdo.updateData(no.user, "rs1.prg_tasks.field02");
                    tdo.updateData(no.user, "rs1.prg_tasks.field04");
                    
                    // Percent complete is clamped. For example "-5" becomes 0 with status 1, "150"
                    // becomes 100 with status 3, and "abc" stays 0. Exactly "100" leaves the
                    // status unchanged. A field12 posted in the request is copied later and
                    // replaces the status set here.
                    int done = 0;
                    if(no.user.containsKey("rs1.prg_tasks.field05")) {
                        try{
                            done = Integer.parseInt((String)no.user.get("rs1.prg_tasks.field05"));
                            if(done <= 0) {
                                done = 0;
                                tdo.updateData("rs1.prg_tasks.field12", "1"); // status NOT STARTED
                            } else if (done > 100) {
                                done = 100;
                                tdo.updateData("rs1.prg_tasks.field12", "3"); // status DONE
                            }
                        } catch(NumberFormatException nfe) {}
                    }
                    tdo.updateData("rs1.prg_tasks.field05", String.valueOf(done));
                    
                    tdo.updateData(no.user, "rs1.prg_tasks.field07");
                    
                    // The task is shared ("g") only when it has participants and is not private to
                    // the user's PUID. Otherwise the current user is added as a participant and
                    // the single marker "s" is kept.
                    if(tdo.containsParticipants() && !tdo.isPrivateTask(no.getPUID())) {
                        tdo.updateData("rs1.prg_tasks.group_right", "g");
                    } else {
                        try {
                            this.addParticipant(tdo,no.getUser());
                            tdo.updateData("rs1.prg_tasks.group_right", "s");
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    tdo.updateData(no.user, "rs1.prg_tasks.field10");
                    tdo.updateData(no.user, "rs1.prg_tasks.field12");
                    tdo.updateData(no.user, "inform_members");
                    tdo.updateData(no.user, "notification");
                    // Handles a folder chosen in the "megamoped" select for an existing task. It
                    // can still turn the request into "nopriv".
                    this.checkNewFolderDeps(tdo);
                
                } else if(from.endsWith("tasks/tasks_new_details")) {

                    // Details page: the project link, text fields and the four numeric fields are
                    // merged here.
                    tdo.updateData(no.user, "rs1.prg_tasks.field03");
                    tdo.updateData(no.user, "rs1.prg_tasks.field06");
                    tdo.updateData(no.user, "rs1.prg_tasks.field09");
                    
                    tdo.updateData(no.user, "rs1.prg_tasks.field13");
                    tdo.updateData(no.user, "rs1.prg_tasks.field14");
                    tdo.updateData(no.user, "rs1.prg_tasks.field15");
                    
                    /**** INTEGER VALUES START ****/
                    
                    tdo.updateData("rs1.prg_tasks.intfield02","0");
                    // Each numeric field is reset to "0" and then parsed with a comma accepted as
                    // decimal separator. For example "12,5" is stored as "12.5". An unparseable
                    // value adds error pre008 and leaves "0".
                    if(no.user.containsKey("rs1.prg_tasks.intfield02")) {
                        try {
                            String tmp = (String)no.user.get("rs1.prg_tasks.intfield02");
                            tmp = tmp.replace(',', '.');
                            double f = Double.parseDouble(tmp);
                            tdo.updateData("rs1.prg_tasks.intfield02", String.valueOf(f));
                        } catch(NumberFormatException nfe) {
                            this.addErrorMessage(no, no.getCode("pre008"));
                        }
                    }
                    
                    tdo.updateData("rs1.prg_tasks.intfield03", "0");
                    if(no.user.containsKey("rs1.prg_tasks.intfield03")) {
                        try {
                            String tmp = (String)no.user.get("rs1.prg_tasks.intfield03");
                            tmp = tmp.replace(',', '.');
                            double f = Double.parseDouble(tmp);
                            tdo.updateData("rs1.prg_tasks.intfield03", String.valueOf(f));
                        } catch(NumberFormatException nfe) {
                            this.addErrorMessage(no, no.getCode("pre008"));
                        }
                    }
                    
                    tdo.updateData("rs1.prg_tasks.intfield04", "0");
                    if(no.user.containsKey("rs1.prg_tasks.intfield04")) {
                        try {
                            String tmp = (String)no.user.get("rs1.prg_tasks.intfield04");
                            tmp = tmp.replace(',', '.');
                            double f = Double.parseDouble(tmp);
                            tdo.updateData("rs1.prg_tasks.intfield04", String.valueOf(f));
                        } catch(NumberFormatException nfe) {
                            this.addErrorMessage(no, no.getCode("pre008"));
                        }
                    }
                    
                    tdo.updateData("rs1.prg_tasks.intfield05","0");
                    if(no.user.containsKey("rs1.prg_tasks.intfield05")) {
                        try {
                            String tmp = (String)no.user.get("rs1.prg_tasks.intfield05");
                            tmp = tmp.replace(',', '.');
                            double f = Double.parseDouble(tmp);
                            tdo.updateData("rs1.prg_tasks.intfield05", String.valueOf(f));
                        } catch(NumberFormatException nfe) {
                            this.addErrorMessage(no, no.getCode("pre008"));
                        }
                    }
                    
                    /**** INTEGER VALUES END ****/
                
                }
        
                // Going to the sequence page copies the whole data map into the request, so the
                // sequence form shows the stored recurrence values.
                if(no.site.endsWith("tasks/tasks_new_sequence")) {
                    // -> only way back from seq_site
                    no.user.putAll(tdo.getDaten());
                }
        
            }
            
            // On "nopriv" nothing is saved and the stored object is dropped, so the next visit
            // starts over.
            if(no.site.equals("nopriv")) {
                // no right on the folder: nothing is saved, and the data object is not kept
                no.global.remove("taskdataobject");
            } else if(this.doErrorMessagesExist(no)) {
                // With errors pending, the user is sent back to the page the input came from. The
                // stored object is kept so the entered values survive.
                no.site = new StringBuffer("/").append(from).toString();
                
            }else if(no.user.containsKey("save")) {
                
                try{
                    // applyChosenFolder can switch an edit into an insert when moving the task
                    // requires it. It therefore runs before isNew is tested.
                    this.applyChosenFolder(tdo);

                    if(tdo.isNew) {
                        // insertTask works on the result of cloneTDO, not on the stored object.
                        this.insertTask(tdo.cloneTDO());
                        no.user.put("redirect-message", no.getCode("ta005"));
                        // A project-bound new task redirects to the project by putting the project
                        // ID into vkn. Otherwise the redirect goes to the task list with no extra
                        // parameters.
                        if(tdo.backToProject && tdo.dataToSite("rs1.prg_tasks.field03").trim().length() != 0) {
                            no.user.put("vkn", tdo.dataToSite("rs1.prg_tasks.field03"));
                        } else {
                            no.user.put("redirect","tasks/tasks_list");
                            no.user.put("nameValuePair","");
                        }
                    } else {
                        // The ID of an existing task is intfield01, filled by fillDataObject. The
                        // redirect after the update shows that task.
                        this.updateTask(tdo.cloneTDO(), tdo.dataToSite("rs1.prg_tasks.intfield01"));
                        no.user.put("redirect-message", no.getCode("ta009"));
                        no.user.put("redirect","tasks/tasks_show");
                        no.user.put("nameValuePair" , new StringBuffer("&vkn=").append(tdo.dataToSite("rs1.prg_tasks.intfield01")).toString());
                    }
                    no.user.put("redirect-header", no.getCode("ta006"));
                    
                    // Same project test as above, deciding which redirect page the generic
                    // redirect values are rendered on.
                    if(tdo.backToProject && tdo.dataToSite("rs1.prg_tasks.field03").trim().length() != 0) {
                        no.site = "/tasks/redirect_project";
                    } else {
                        no.site = "/redirect";
                    }
                    
                    // The stored object is removed only after a successful save.
                    no.global.remove("taskdataobject");
                    
                } catch(ComfireMandatoryException cmf){
                    // A missing mandatory field keeps the object and returns to the main page with
                    // error ta007. Any other exception is only logged, and no.site stays as it
                    // was.
                    this.addErrorMessage(no, no.getCode("ta007"));
                    no.site = "/tasks/tasks_new";
                } catch(Exception e) {
                    ComfireLogger.log("ERROR: TASKS: onBeforeHtmlLoad: ", 1);
                    e.printStackTrace();
                }
            }
        }
        // Always runs, including for sites this class does not handle.
        super.onBeforeHtmlLoad(no);
    }
    
    /**
    * Method to insert a new entry in the prg_tasks table.
    */
    public String insertTask(TasksDataObject tdo) throws ComfireMandatoryException, SQLException, Exception {
        
        // checkSequence runs before auto-commit is switched off. When it inserts the completed
        // occurrence through a nested insertTask, that insert commits on its own before this
        // transaction starts.
        String uniqueID = null;
        
        try{

            checkSequence(tdo, false);
            no.con.setAutoCommit(false);
            
            // Dates are converted to database format here, so the rows written below and the
            // handler all see database dates.
            formatDatesForPostgres(tdo);
            
            // The handler is initialised with the sequence "serial_id", key column intfield01 and
            // metadata "tasks.md". It supplies the new task ID, which keys all the related rows.
            InsertHandler ih = new InsertHandler(no);
            ih.init("serial_id", "intfield01", "tasks.md");
            uniqueID = ih.getSequenceID();
        
            // folderID is "-1" for a private folder or the folder ID for a shared one, as set by
            // createFolderDeps or applyChosenFolder. tid always gets the real folder from usf.
            if(tdo.folderID != null) {
                tdo.updateData("rs1.prg_tasks.fid", tdo.folderID);
            }
            tdo.updateData("rs1.prg_tasks.tid", tdo.dataToSite("usf"));
            tdo.updateData("rs1.prg_tasks.intfield01", uniqueID);
            
            // Rights and members are written before the task row. uib is true, so insertMembers
            // skips the deleted-member bookkeeping, which only concerns existing tasks.
            insertRights(tdo, uniqueID);
            insertMembers(tdo, uniqueID, true);
            
            // The full data map is copied into no.user right before doInsert, which takes no data
            // argument.
            no.user.putAll(tdo.getDaten());
            
            ih.setUniqueID(uniqueID);
            ih.doInsert(false);
            // The handler only queues the insert, so its batch is executed here explicitly.
            ih.getPreparedStatement().executeBatch();
            
            // Mail and reminder run inside the transaction. handleEmailResponse catches its own
            // errors, so a mail failure does not roll back the insert, while a reminder failure
            // does.
            handleEmailResponse(tdo);
            insertNotification(tdo,uniqueID);

            // Re-enabling auto-commit commits the pending work, as JDBC specifies.
            no.con.setAutoCommit(true);
            return uniqueID;
            
        } catch(Exception e){
            // Every failure, including one from checkSequence, rolls back, restores auto-commit
            // and rethrows to onBeforeHtmlLoad.
            no.con.rollback();
            no.con.setAutoCommit(true);
            ComfireLogger.log("ERROR: TASKS: Unable to insert task: Rollback transaction!", 1);
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
    * Method to update an existing entry in the prg_tasks table.
    */
    public void updateTask(TasksDataObject tdo, String uniqueID) throws ComfireMandatoryException, SQLException, Exception{
        
        try{
            
            // Unlike insert, this passes update=true to checkSequence, writes members before
            // rights, mails removed members, and sets tid only when the creator edits.
            checkSequence(tdo, true);
            no.con.setAutoCommit(false);
            
            String meta_info = "tasks.md";
            // isNew is forced to false so the edit mail template is used, even though
            // applyChosenFolder may have set it to true on the data object.
            tdo.isNew = false;
            
            formatDatesForPostgres(tdo);
        
            if(tdo.folderID != null) {
                tdo.updateData("rs1.prg_tasks.fid", tdo.folderID);
            }
            
            // tid is moved to usf only when created_from equals the editor's PUID. For any other
            // editor the task keeps its stored tid.
            if(tdo.dataToSite("rs1.prg_tasks.created_from").equals(no.getPUID())) {
                // the creator edits it
                tdo.updateData("rs1.prg_tasks.tid", tdo.dataToSite("usf"));
            }
            
            tdo.updateData("rs1.prg_tasks.intfield01", uniqueID);
            
            insertMembers(tdo, uniqueID, false);
            insertRights(tdo, uniqueID);
            
            no.user.putAll(tdo.getDaten());
            
            UpdateHandler uh = new UpdateHandler(no);
            uh.init(uniqueID,"intfield01",meta_info);
            uh.doUpdate(false);
            // Same as insert: the handler's queued update runs only with this explicit
            // executeBatch.
            uh.getPreparedStatement().executeBatch();
            
            handleEmailResponse(tdo);
            handleEmailResponseForRemovedMembers(tdo);
            insertNotification(tdo,uniqueID);
            
            no.con.setAutoCommit(true);
            return;

        } catch (Exception e){
            no.con.rollback();
            no.con.setAutoCommit(true);
            ComfireLogger.log("ERROR: TASKS: Unable to edit task: Rollback transaction!", 1);
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
    * Method to check the task sequence. If the status of the event is changed to
    * status DONE, calls this method the insertTask method, create a new event and
    * check the sequence again.
    */
    private void checkSequence(TasksDataObject tdo, boolean update) throws Exception {
    
        // "no" resets the pattern to the non-recurring form and drops any stored position.
        if(tdo.dataToSite("ds").equals("no")) {
            tdo.updateData("rs1.prg_tasks.field11", "ds|no|");
            tdo.updateData("check_sequence_pattern", "ds|no|");
            tdo.removeData("rs1.prg_tasks.seq_pos");
        } else {
        
            // seq_pos counts which occurrence the task currently is, starting at 1 when none is
            // stored.
            int seq_pos = 1;
            if(tdo.getDaten().containsKey("rs1.prg_tasks.seq_pos")) {
                seq_pos = Integer.parseInt(tdo.dataToSite("rs1.prg_tasks.seq_pos"));
            }

            // Without "ds_start" the sequence is treated as new. date_start becomes the task's
            // start date, or, when no start exists, today's date, which is also used as the end.
            // The pattern is then built with the new-sequence flag.
            if(!tdo.getDaten().containsKey("ds_start")) {
                
                ComfireLogger.log("DEBUG: TASKS: Seq. 'ds_start' not found. Seems like a new sequence." , 10);
                
                if(!tdo.getDaten().containsKey("rs1.prg_tasks.timestampfield01")) {
                    CalendarBase cb = new CalendarBase();
                    cb.setLangCode(no.getLanguage());
                    tdo.updateData("date_start", cb.getUserPrefredDateFormat());
                    tdo.updateData("rs1.prg_tasks.timestampfield02", cb.getUserPrefredDateFormat());
                } else {
                    tdo.updateData("date_start", tdo.dataToSite("rs1.prg_tasks.timestampfield01"));
                }
                
                tdo.updateData("rs1.prg_tasks.field11", CalendarRecurringCollection.createDSString(tdo.getDaten(), no.getLanguage(), true));
                
            } else {
                
                // For an existing sequence the rebuilt pattern is compared with save_ds, the
                // pattern read from the database. Any difference restarts at position 1.
                tdo.updateData("rs1.prg_tasks.field11", CalendarRecurringCollection.createDSString(tdo.getDaten(), no.getLanguage(), false));
                
                String ds;
                String ds_save;
                
                ds = (String)tdo.getDaten().get("rs1.prg_tasks.field11");
                ds_save = (String)tdo.getDaten().get("save_ds");
                
                if(!ds_save.equals(ds)) { // the sequence has been reseted
                    ComfireLogger.log("DEBUG: TASKS: Seq. has been changed. Reset seq. position." , 10);
                    seq_pos = 1;
                }
                
            }
            tdo.updateData("rs1.prg_tasks.seq_pos", String.valueOf(seq_pos));
            
            try {
                
                // Occurrences are calculated up to seq_pos + 1, and the next one is looked up
                // under that number as a string key. For example seq_pos 2 looks up "3".
                HashMap crn = CalendarRecurringCollection.calculateRecurring(tdo.getDaten(), no.getLanguage(), "rs1.prg_tasks.field11", "rs1.prg_tasks.field11", GlobalConfig.getDatePattern("DATABASE"), null, null, seq_pos + 1, true, true);
                String nseqd = (String)crn.get(String.valueOf(seq_pos + 1));
                String status = tdo.dataToSite("rs1.prg_tasks.field05");
                
                String sd = (String)tdo.getDaten().get("rs1.prg_tasks.timestampfield01");
                String ed = (String)tdo.getDaten().get("rs1.prg_tasks.timestampfield02");
                
                // With no further occurrence the recurrence is removed and the task stays a single
                // task.
                if(nseqd == null) {
                    
                    ComfireLogger.log("DEBUG: TASKS: Drop sequence, next event not found." , 10);
                    
                    tdo.updateData("ds", "no");
                    tdo.updateData("rs1.prg_tasks.field11", "ds|no|");
                    tdo.updateData("check_sequence_pattern", "ds|no|");
                
                    tdo.removeData("rs1.prg_tasks.seq_pos");
                
                } else if (nseqd != null && status.equals("100")) {
                    
                    ComfireLogger.log(new StringBuffer().append("DEBUG: TASKS: Next seq. position: ").append(seq_pos+1).append(", ").append(nseqd).append(" - create new task and update sequence.").toString(), 10);
                    
                    TasksDataObject ntdo = tdo.cloneTDO();
                    ntdo.updateData("ds", "no");
                    ntdo.updateData("rs1.prg_tasks.field11", "ds|no|");
                    ntdo.removeData("rs1.prg_tasks.seq_pos");
                    this.insertTask(ntdo); // insert new task
                    
                    // The task's length is kept: the days between start and end are added to the
                    // next occurrence. For example, a start on day 2 and an end on day 5 give 3
                    // days; a next occurrence on day 10 becomes start day 10 at 00:00 and end day
                    // 13.
                    if(sd != null && ed != null) {
                        
                        CalendarBase cb1 = new CalendarBase();
                        cb1.setLangCode(no.getLanguage());
                        String t1 = fd.formatDateForPostgres(sd, false);
                        cb1.setCalendar(t1, "yyyy-MM-dd HH:mm");
                        
                        CalendarBase cb2 = new CalendarBase();
                        cb2.setLangCode(no.getLanguage());
                        String t2 = fd.formatDateForPostgres(ed, false);
                        cb2.setCalendar(t2, "yyyy-MM-dd HH:mm");
                        
                        Date dc1 = cb1.getDate();
                        Date dc2 = cb2.getDate();
                        
                        long dd = TasksUtilities.getElapsedDays(dc1, dc2);
                        
                        CalendarBase cb3 = new CalendarBase();
                        cb3.setLangCode(no.getLanguage());
                        cb3.setCalendar(new StringBuffer().append(nseqd).append(" 00:00").toString(), "yyyy-MM-dd HH:mm");
                        cb3.addValue(Calendar.DATE, Integer.parseInt(String.valueOf(dd)));
                        
                        String ned = fd.formatDateForPostgres(cb3.getUserPrefredDateTimeFormat(), false);
                        tdo.updateData("rs1.prg_tasks.timestampfield02", ned);
                        
                        String nsd = fd.formatDateFromPostgres(new StringBuffer().append(nseqd).append(" 00:00").toString(), false);
                        tdo.updateData("rs1.prg_tasks.timestampfield01", nsd);
                        
                    } else { // only one date
                        
                        // With only one date, the end is set to the next occurrence at midnight.
                        String ned = fd.formatDateFromPostgres(new StringBuffer().append(nseqd).append(" 00:00").toString(), false);
                        tdo.updateData("rs1.prg_tasks.timestampfield02", ned);
                        
                    }
                
                    // reset percent complete
                    tdo.updateData("rs1.prg_tasks.field05", "0");
                    tdo.updateData("rs1.prg_tasks.seq_pos", String.valueOf(seq_pos + 1));
                
                }
                
            } catch(ComfireMandatoryException cme) {
                // A mandatory-field failure is rethrown wrapped in a plain Exception, so callers
                // see it as Exception and not as the mandatory-field type.
                cme.printStackTrace();
                throw new Exception(cme);
            } catch(Exception e) {
                ComfireLogger.log("ERROR: TASKS: Unable to check seq. pattern: ", 1);
                e.printStackTrace();
                throw e;
            }
                
        }
        
        // Logged on every path, showing the pattern that will be written to field11.
        ComfireLogger.log(new StringBuffer("DEBUG: TASKS: Sequence Pattern: ").append(tdo.dataToSite("rs1.prg_tasks.field11")).toString(), 10);
    
    }
    
    /**
    * Checks sequence for valid input
    * 
    * @return an empty buffer; errors are added as error messages
    */
    public StringBuffer checkSequenceInput(TasksDataObject tdo, String from) {
        
        // Works on the request values, not on the data object. Each failed rule adds an error
        // message and sets no.site back to from, so onBeforeHtmlLoad returns to the sequence page.
        StringBuffer err = new StringBuffer();
        
        try {
            
            // Without a ds parameter, toString throws NullPointerException. The outer catch then
            // skips all checks.
            String ds = no.user.get("ds").toString();
            // When ds is "no" and the object's spu is "s", the object's own ds is put back into
            // the request. The local ds still reads "no", so no check follows.
            if(ds.equals("no") && tdo.dataToSite("spu").equals("s")) {
                no.user.put("ds", tdo.dataToSite("ds"));
            }
            if(!ds.equals("no")) {
            
                try {
                    
                    // A missing end date becomes date_start plus getMAX_END_YEARS years, in the
                    // user's date format. It is put into the request, so later copies store it.
                    if(!no.user.containsKey("ds_ends")) {
                        // no end date given, use the maximum sequence length
                        String ts = tdo.dataToSite("date_start");
                        CalendarBase ets = new CalendarBase();
                        ets.setLangCode(no.getLanguage());
                        ets.setCalendar(ts, GlobalConfig.getDatePattern(ets.lc));
                        ets.addValue(Calendar.YEAR, CalendarRecurringCollection.getMAX_END_YEARS());
                        no.user.put("ds_ends", ets.getUserPrefredDateFormat());
                    }
                    
                    String ds_ends = no.user.get("ds_ends").toString();
                    
                    // An end date that cannot be read adds error ec003. A NullPointerException
                    // here is ignored instead.
                    CalendarBase scb = new CalendarBase();
                    scb.setLangCode(no.getLanguage());
                    scb.setCalendar(ds_ends, GlobalConfig.getDatePattern(scb.lc));
                    Date d1 = scb.getDate();
                    d1.getTime();
                    
                    String ts = tdo.dataToSite("date_start");
                    
                    // A start date later than the end date adds error ec008. An empty date_start
                    // skips this test.
                    if(ts.trim().length() > 0) {
                        
                        CalendarBase ets = new CalendarBase();
                        ets.setLangCode(no.getLanguage());
                        ets.setCalendar(ts, GlobalConfig.getDatePattern(scb.lc));
                                                
                        if(ets.getCalendar().after(scb.getCalendar())) {
                            this.addErrorMessage(no, no.getCode("ec008"));
                            no.site = from;
                        }
                        
                    }
                    
                } catch(NullPointerException npe) {
                } catch(Exception e) {
                    this.addErrorMessage(no, no.getCode("ec003"));
                    no.site = from;
                }
                
                // The daily interval must be an integer from 1 to 999. For example "0", "1000" and
                // "abc" all give error ec004.
                if(ds.equals("daily")) {
                
                    try {
                        int check = Integer.parseInt(no.user.get("daily_value").toString());
                        if(check < 1 || check > 999) {
                            this.addErrorMessage(no, no.getCode("ec004"));
                            no.site = from;
                        }
                    } catch (Exception npe) {
                        this.addErrorMessage(no, no.getCode("ec004"));
                        no.site = from;
                    }
                
                } else if(ds.equals("weekly")) {
                
                    try {
                        int check = Integer.parseInt(no.user.get("weekly_value").toString());
                        if(check < 1 || check > 999) {
                             this.addErrorMessage(no, no.getCode("ec004"));
                             no.site = from;
                        }
                        // Each weekly_day_N present in the request counts as a chosen day. With
                        // none chosen, the thrown NullPointerException lands in the same ec004
                        // handler as a bad interval.
                        int dayc = 0;
                        for(int a=1; a<8; a++) {
                            try {
                                no.user.get(new StringBuffer("weekly_day_").append(a).toString()).toString();
                                dayc++;
                            } catch (NullPointerException npec) {}
                        }
                        if(dayc==0) {
                            throw new NullPointerException();
                        }
                    } catch (Exception npe) {
                        this.addErrorMessage(no, no.getCode("ec004"));
                        no.site = from;
                    }
                
                } else if(ds.equals("monthly")) {
                
                    // Both the day and the month interval must lie from 1 to 999.
                    try {
                        int check = Integer.parseInt(no.user.get("monthly_value_day").toString());
                        if(check < 1 || check > 999) {
                            this.addErrorMessage(no, no.getCode("ec004"));
                            no.site = from;
                        }
                        check = Integer.parseInt(no.user.get("monthly_value_month").toString());
                        if(check < 1 || check > 999) {
                            this.addErrorMessage(no, no.getCode("ec004"));
                            no.site = from;
                        }
                    } catch (Exception npe) {
                        this.addErrorMessage(no, no.getCode("ec004"));
                        no.site = from;
                    }
                
                } else if(ds.equals("monthly2")) {
                
                    // Only the month interval is range-checked. The day and the recurrence value
                    // merely have to parse as integers.
                    try {
                        int check = Integer.parseInt(no.user.get("monthly2_value_month").toString());
                        if(check < 1 || check > 999) {
                            this.addErrorMessage(no, no.getCode("ec004"));
                            no.site = from;
                        }
                        check = Integer.parseInt(no.user.get("monthly2_day").toString());
                        check = Integer.parseInt(no.user.get("monthly2_reccurency").toString());                                            
                    } catch (Exception npe) {
                        this.addErrorMessage(no, no.getCode("ec004"));
                        no.site = from;
                    }
                
                } else if(ds.equals("yearly")) {
                
                    // Both yearly variants below only require their fields to parse as integers.
                    // No range is checked.
                    try {
                        int check = Integer.parseInt(no.user.get("yearly_value_day").toString());
                        check = Integer.parseInt(no.user.get("yearly_month").toString());
                    } catch (Exception npe) {
                        this.addErrorMessage(no, no.getCode("ec004"));
                        no.site = from;
                    }
                
                } else if(ds.equals("yearly2")) {
                
                    try {
                        int check = Integer.parseInt(no.user.get("yearly2_reccurency").toString());
                        check = Integer.parseInt(no.user.get("yearly2_day").toString());
                        check = Integer.parseInt(no.user.get("yearly2_month").toString());
                    } catch (Exception npe) {
                        this.addErrorMessage(no, no.getCode("ec004"));
                        no.site = from;
                    }
                
                }
            }
            
        } catch(NullPointerException npe_ds) {} // no sequence type given
        
        return err;
    }
    
    /**
    * Insert the participants into the prg_tasks_members table
    */
    public void insertMembers(TasksDataObject tdo, String uniqueID, boolean uib) throws Exception{
        
        // The owner is the folder owner when the user works in another user's shared private
        // folder, else the current user.
        String ownerUid = no.getUser();
        if(tdo.getDaten().containsKey("shared_entry_owner")) {
            // someone edit or create an entry in someone other folder.
            ownerUid = tdo.dataToSite("shared_entry_owner");
        }
        
        // internalParticipants maps each member uid to a display name, built from expanded groups
        // and individual users. The user-group handle is closed even when resolving fails.
        HashMap internalParticipants = new HashMap(); 
        UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
        String ownerPUID;
        try {
            Participants pc = new Participants(tdo.getParticipants(), no, ugh, null);
            this.fillMembers(tdo, internalParticipants, pc, ugh);
            ownerPUID = pc.getPUIDWithUID(ownerUid);
        } finally {
            ugh.close();
        }
        
        // When nobody or only the owner takes part, the owner is added as participant and the task
        // is marked "s". Otherwise it is marked "g".
        if(internalParticipants.isEmpty() || (internalParticipants.size() == 1 && internalParticipants.containsKey(ownerPUID))) {
            this.addParticipant(tdo,ownerUid);
            tdo.updateData("rs1.prg_tasks.group_right", "s");
        } else {
            tdo.updateData("rs1.prg_tasks.group_right", "g");
        }
        // final_participants is read by both mail methods. It is only set when members exist.
        if(!internalParticipants.isEmpty()){
            tdo.updateData("final_participants", internalParticipants);
        }
        
        HashMap oxfm = (HashMap)tdo.objectToSite("oxfm");
        if(oxfm==null) throw new Exception("No Groupware folder object found!");   
        
        HashMap de = new HashMap();
        HashMap confirmation = tdo.getConfirmation();
        
        NasResultSet nrs = new NasResultSet(no.con);
        // Loads the existing member rows. de maps uid to stored pfid, with " " standing for a null
        // pfid. Stored confirmations fill gaps in the object's confirmation map but never replace
        // its entries.
        ResultSet rs = nrs.getResultSet(new StringBuffer("SELECT member_uid, pfid, confirm from prg_tasks_members WHERE object_id = ").append(uniqueID).toString());
        try {
        while(rs.next()){
            String uid = rs.getString(1);
            String temp = rs.getString(2);
            if(rs.wasNull()) temp = " ";
            
            de.put(uid,temp);
            temp = rs.getString(3);
            
            if(!rs.wasNull()){
                if(confirmation == null) confirmation = new HashMap();
                if(!confirmation.containsKey(uid)){
                    confirmation.put(uid,temp);
                    
                }
                tdo.setConfirmation(confirmation);
            }
        }
        } finally {
            rs.close();
        }
        
        StringBuffer sfm = new StringBuffer();

        Iterator participantIterator = internalParticipants.keySet().iterator();
        PreparedStatement pi = null;
        PreparedStatement pu = null;
        PreparedStatement pd = null;
        try {
        pi = no.con.prepareStatement("insert into prg_tasks_members (object_id, member_uid, member_name, pfid, confirm) values (?, ?, ?, ?, ?)");
        pu = no.con.prepareStatement("update prg_tasks_members set member_name = ?, pfid = ?, confirm = ? WHERE object_id = ? AND member_uid LIKE ?");
        pd = no.con.prepareStatement("delete from prg_tasks_members WHERE object_id = ? AND member_uid LIKE ?");
        
        // Personal folder IDs (pfid) are only kept for private folders. In shared folders pfid is
        // always written as null.
        boolean ft = OXFolderTools.isFolderPrivate(oxfm);
        
        while(participantIterator.hasNext()){
            String uid = participantIterator.next().toString();
            String fid;
            if(ft) {
                fid = tdo.dataToSite("usf");
            } else {
                fid = tdo.dataToSite("rs1.prg_tasks.fid");
            }
            // New member row. In a private folder the current user gets the task's folder, and
            // every other member gets their own task standard folder, or -99 when that lookup
            // throws. confirm defaults to "n" unless a confirmation is known.
            if(!de.containsKey(uid)){
                pi.setLong(1, Long.parseLong(uniqueID));
                pi.setString(2, uid);
                pi.setString(3, (String)internalParticipants.get(uid));
                if(ft){
                    if(fid != null){
                        if(!no.getPUID().equals(uid)){
                            try{
                                pi.setInt(4, new Integer(OXFolderTools.getTaskStandardFolder(uid, no.con)).intValue());
                            }catch(Exception e){
                                pi.setInt(4, -99);
                            }
                        }else{
                            pi.setInt(4,new Integer(fid).intValue());
                        }   
                    }else{
                        pi.setNull(4,Types.INTEGER);
                    }
                }else{
                    pi.setNull(4, Types.INTEGER);
                }
                    
                if(confirmation == null) pi.setString(5, "n");
                else{
                    if(confirmation.containsKey(uid)){
                        pi.setString(5, (String)confirmation.get(uid));
                    }else{
                        pi.setString(5, "n");
                    }
                }                
                
                pi.addBatch();
                sfm.append(new StringBuffer().append(internalParticipants.get(uid).toString()).append("\n").toString());
                
            }else{
                // Existing member row. In a private folder other members keep their stored pfid,
                // where -1 stays -1 and the blank marker becomes null, while the current user is
                // moved to the task's folder. The confirmation rule is the same as for new
                // members.
                pu.setString(1, (String)internalParticipants.get(uid));
                if(ft){
                    if(fid != null){
                        if(!no.getPUID().equals(uid)) {
                            if(de.get(uid).toString().equals("-1")){
                                pu.setInt(2, -1);
                            }else if(de.get(uid).toString().trim().length() != 0){
                                pu.setInt(2, new Integer(de.get(uid).toString()).intValue());
                            }else{
                                pu.setNull(2, Types.INTEGER);
                            }
                        }else{
                            pu.setInt(2, new Integer(fid).intValue());
                        }    
                    }else if(de.containsKey(uid)){
                        pu.setInt(2, new Integer(de.get(uid).toString()).intValue());
                    }else{
                        pu.setNull(2, Types.INTEGER);
                    }
                }else{
                    pu.setNull(2, Types.INTEGER);
                }
                    
                    
                if(confirmation == null) pu.setString(3, "n");
                else{
                    if(confirmation.containsKey(uid)){
                        pu.setString(3, (String)confirmation.get(uid));
                    }else{
                        pu.setString(3, "n");
                    }
                }  
                pu.setLong(4, Long.parseLong(uniqueID));
                pu.setString(5, uid);
                pu.addBatch();
                sfm.append(new StringBuffer().append(internalParticipants.get(uid).toString()).append("\n").toString());
            }
        }
        
        // Every stored member missing from the new participant set is deleted and remembered in
        // removedIds.
        HashSet removedIds = new HashSet();
        Iterator removedIterator = de.keySet().iterator();
        while(removedIterator.hasNext()){
            String uid = removedIterator.next().toString();
            if(!internalParticipants.containsKey(uid)){
                removedIds.add(uid);
                pd.setLong(1, Long.parseLong(uniqueID));
                pd.setString(2,uid);
                pd.addBatch();
            }
        }
        
        // Only updates of tasks in private folders keep del_tasks and del_tasks_members in step
        // with removed members.
        if(ft && !uib) {
            // keep the deleted objects table in sync with the removed members
            boolean mu = false;
            
            ResultSet deletedRows = nrs.getResultSet(new StringBuffer("SELECT intfield01 FROM del_tasks WHERE intfield01 = ").append(uniqueID).toString());
            // If a del_tasks row already exists, mm keeps removed members not yet listed there and
            // dm collects listed members who were added back. The first are inserted with their
            // old pfid, the second are deleted, and any change stamps changing_date and
            // changed_from.
            if(deletedRows.next()) {
                // this means that the object already exsit in the deleted objects table
                HashSet mm = (HashSet)removedIds.clone();
                HashSet dm = new HashSet();
                deletedRows.close();
                deletedRows = nrs.getResultSet(new StringBuffer("SELECT member_uid  FROM del_tasks_members WHERE object_id = ").append(uniqueID).toString());
                while(deletedRows.next()) {
                    String temp = deletedRows.getString(1);
                    if(removedIds.contains(temp)) {
                        // removed member is already in the deleted objects table
                        mm.remove(temp);
                    }
                    if(internalParticipants.containsKey(temp)) {
                        // participant is a member again, remove it from the del_members table
                        dm.add(temp);
                    }
                }
                
                if(mm.size() > 0) {
                    mu = true;
                    PreparedStatement ci = no.con.prepareStatement("insert into del_tasks_members (object_id, member_uid, pfid) values (?, ?, ?)");
                    Iterator i = mm.iterator();
                    while(i.hasNext()) {
                        String temp = (String)i.next();
                        ci.setLong(1, Long.parseLong(uniqueID));
                        ci.setString(2, temp);
                        ci.setInt(3, new Integer((String)de.get(temp)).intValue());
                        ci.addBatch();
                    }
                    ci.executeBatch();
                    ci.close();
                }
                if(dm.size() > 0) {
                    mu = true;
                    PreparedStatement ci = no.con.prepareStatement("delete from del_tasks_members WHERE object_id = ? AND  member_uid = ?");
                    Iterator i = dm.iterator();
                    while(i.hasNext()) {
                        ci.setLong(1, Long.parseLong(uniqueID));
                        ci.setString(2, (String)i.next());
                        ci.addBatch();
                    }
                    ci.executeBatch();
                    ci.close();
                }
                
                if(mu) {
                    PreparedStatement cc = no.con.prepareStatement("UPDATE del_tasks SET changing_date = ?, changed_from = ? WHERE intfield01 = ?");
                    cc.setString(1, GlobalConfig.getParameter("SYSDATE"));
                    cc.setString(2, no.getUser());
                    cc.setLong(3, Long.parseLong(uniqueID));
                    cc.addBatch();
                    cc.executeBatch();
                    cc.close();
                }
                    
            } else {
                // Without a del_tasks row, one is created with user_right 'd' and fid -1, together
                // with a member row for each removed uid. The task row's batch runs before its
                // members' batch.
                if(removedIds.size() > 0) {
                    PreparedStatement cc = no.con.prepareStatement("insert into del_tasks (intfield01, creating_date, created_from, user_right, fid) values (?, ?, ?, 'd', -1)");
                    cc.setLong(1, Long.parseLong(uniqueID));
                    cc.setString(2, GlobalConfig.getParameter("SYSDATE"));
                    cc.setString(3, no.getUser());
                    cc.addBatch();
                    PreparedStatement ci = no.con.prepareStatement("insert into del_tasks_members (object_id, member_uid, pfid) values (?, ?, ?)");
                    Iterator cii = removedIds.iterator();
                    while(cii.hasNext()) {
                        String temp = (String)cii.next();
                        ci.setLong(1, Long.parseLong(uniqueID));
                        ci.setString(2, temp);
                        ci.setInt(3, new Integer((String)de.get(temp)).intValue());
                        ci.addBatch();
                    }
                    cc.executeBatch();
                    ci.executeBatch();
                    cc.close();
                    ci.close();
                }
            }
            deletedRows.close();
            
        }
        
        // Inserts run first, then updates, then deletes. The finally block closes all three
        // statements, even on failure.
        pi.executeBatch();
        pu.executeBatch();
        pd.executeBatch();
        } finally {
            if(pi != null) pi.close();
            if(pu != null) pu.close();
            if(pd != null) pd.close();
        }
        
        // Newline-separated names of all inserted or updated members. For example two members give
        // "A\nB\n".
        tdo.updateData("members", sfm.toString());
    }
    
    /**
    * Put members mail and full name into internalParticipants Hashmap
    */
    public void fillMembers(TasksDataObject tdo, HashMap internalParticipants, Participants p, UserGroupHandle ugh) throws Exception{
        // Requires the participant map to hold a HashSet under "groups" and a HashMap under
        // "users". A user listed directly replaces the name that group expansion gave the same
        // uid.
        Iterator itG = ((HashSet)tdo.getParticipants().get("groups")).iterator();
        while(itG.hasNext()){
            internalParticipants.putAll(p.getMailAndFullNameforGroup(itG.next().toString()));
        }
                
        Iterator itU = ((HashMap)tdo.getParticipants().get("users")).keySet().iterator();
        while(itU.hasNext()){
            String uid = itU.next().toString();
            internalParticipants.put(uid, ((HashMap)tdo.getParticipants().get("users")).get(uid).toString());
        }
    }
    
    /**
    * Replaces the group and user rights of the task in the prg_tasks_rights table
    */
    public void insertRights(TasksDataObject tdo, String uniqueID) throws Exception{
        
        // The delete batch runs before the insert batch. Reversing them would delete the rows just
        // written.
        PreparedStatement pd = no.con.prepareStatement("DELETE FROM prg_tasks_rights WHERE object_id = ?");
        pd.setLong(1, Long.parseLong(uniqueID));
        pd.addBatch();
        PreparedStatement pi = no.con.prepareStatement("INSERT INTO prg_tasks_rights (object_id, group_right, user_right) VALUES (?, ?, ?)");
        // One row per group with a null user_right, and one row per user with a null group_right.
        Iterator itG = ((HashSet)tdo.getParticipants().get("groups")).iterator();
        
        while(itG.hasNext()){
            pi.setLong(1, Long.parseLong(uniqueID));
            pi.setString(2, itG.next().toString());
            pi.setNull(3, Types.VARCHAR);
            pi.addBatch();
        }
                
        Iterator itU = ((HashMap)tdo.getParticipants().get("users")).keySet().iterator();
        while(itU.hasNext()){
            pi.setLong(1, Long.parseLong(uniqueID));
            pi.setNull(2, Types.VARCHAR);
            pi.setString(3, itU.next().toString());
            pi.addBatch();
        }
        pd.executeBatch();
        pi.executeBatch();
        pd.close();
        pi.close();
        
    }
    
    /**
    * Fills the participant object with participants (if there exists participant data in the prg_tasks_members table)
    */
    public void fillParticipantObject(TasksDataObject tdo, String uniqueID) throws Exception {
        
        try{
            
            // Member names come from prg_tasks_members, with "no name available" when the name is
            // null. The map is stored as orig_participants only when it is non-empty, for the
            // removed-member mail.
            HashMap om = new HashMap();
    
            PreparedStatement sta = no.con.prepareStatement("SELECT member_uid, member_name FROM \"prg_tasks_members\" WHERE object_id = ?");
            sta.setLong(1, Long.parseLong(uniqueID));
            ResultSet rso = sta.executeQuery();
            while(rso.next()){
                String muid = rso.getString(1);
                if(!rso.wasNull()){
                    String mname = rso.getString(2);
                    if(rso.wasNull()) mname = "no name available";
                    om.put(muid, mname);
                }
            }
            rso.close();
            sta.close();
            
            if(!om.isEmpty()) tdo.updateData("orig_participants",om);
            
            PreparedStatement stb = no.con.prepareStatement("SELECT group_right, user_right FROM \"prg_tasks_rights\" WHERE object_id = ?");
            stb.setLong(1, Long.parseLong(uniqueID));
            ResultSet rs = stb.executeQuery();
            
            HashSet groups = new HashSet();
            HashMap users = new HashMap();
            
            // Groups are taken from every non-blank group_right. A user from user_right is kept
            // only if the same uid has a member row, because the name is taken from there.
            while(rs.next()){
                
                String gr = rs.getString(1);
                if(!rs.wasNull() && gr.trim().length() != 0) groups.add(gr);
                String ur = rs.getString(2);
                if(!rs.wasNull() && ur.trim().length() != 0) { 
                    if(om.containsKey(ur)) {
                        users.put(ur, (String)om.get(ur));
                    }
                }
                
            }
            
            rs.close();
            stb.close();
            
            // Replaces both entries of the participant map, so earlier participants, such as the
            // owner added by initTdo, are dropped for edits.
            tdo.getParticipants().put("users", users);
            tdo.getParticipants().put("groups", groups);
            
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
    * Replaces the current user's reminder for that task
    */
    public void insertNotification(TasksDataObject tdo,String uniqueID) throws Exception {
        
        // first, delete own notification
        PreparedStatement pd = no.con.prepareStatement("DELETE FROM \"prg_tasks_notification\" WHERE (object_id = ? AND member_uid LIKE ?)");
        // The user's own reminder is always deleted first, so saving without a notification value
        // clears it.
        pd.setLong(1, Long.parseLong(uniqueID));
        pd.setString(2, no.getPUID());
        pd.addBatch();
        pd.executeBatch();
        pd.close();
        
        // no notification time given
        if(!tdo.getDaten().containsKey("notification")) return;
        
        try {
            
            // The value must parse as an int, and it is stored as that int's string. For example
            // "015" is stored as "15". A non-numeric value is only logged, so the old reminder
            // stays deleted.
            int time = Integer.parseInt(tdo.dataToSite("notification"));
            PreparedStatement pi = no.con.prepareStatement("INSERT INTO \"prg_tasks_notification\" VALUES (?, ?, ?)");
            pi.setLong(1, Long.parseLong(uniqueID)); // objectID
            pi.setString(2, no.getPUID());                  // memberUID
            pi.setString(3, String.valueOf(time));          // notification time
            pi.addBatch();
            pi.executeBatch();
            pi.close();
            
        } catch(NumberFormatException nfe) {
            ComfireLogger.log(new StringBuffer().append("ERROR: TASKS: Given notification time '").append(tdo.dataToSite("notification")).append("' is not valid.").toString(), 1);
        }
        
    
    }
    
    /**
    * Notifies all Members who want 2 be informed
    */
    public void handleEmailResponse(TasksDataObject tdo){
        
        // Mails only when inform_members is "yes" or "t", ignoring case.
        String im = (String)tdo.getDaten().get("inform_members");
        if(im == null || (!im.toLowerCase().equals("yes") && !im.toLowerCase().equals("t"))) {
            return;
        }
        UserGroupHandle ugh = null;
        try {
            ugh = Factory.newUserGroupHandle(no.getLDAP());
            Participants pc = new Participants(tdo.getParticipants(), no, ugh, null);
            HashMap memberNotify = new HashMap();
            Iterator mni = ((HashMap)tdo.objectToSite("final_participants")).keySet().iterator();
            
            // Each final participant is resolved to a mail address and name. A member who cannot
            // be resolved is skipped silently.
            while(mni.hasNext()){
                try{
                    pc.getOrFillMailAndFullName(mni.next().toString(), memberNotify);
                } catch (Exception e){}
            }
            
            if(!memberNotify.isEmpty()){
                // Readable priority, percent and project name are added to the data map for use by
                // the mail template.
                tdo.updateData("spriority", TasksUtilities.formatPriority(no.getLanguage(), tdo.dataToSite("rs1.prg_tasks.field04"), true));
                tdo.updateData("sstatus", TasksUtilities.formatPercentComplete(tdo.dataToSite("rs1.prg_tasks.field05")));
                tdo.updateData("sassignment", TasksUtilities.getProjectName(no.con, no.getLanguage(), tdo.dataToSite("rs1.prg_tasks.field03")));
                
                MailHandle mh = new MailHandle();
                // The SMTP port comes from no.global as a string. A missing or non-numeric value
                // fails the whole mail, which is only logged.
                mh.setSmtp(no.getSmtpServer(), Integer.parseInt((String)no.global.get("smtpport")));
                mh.setLanguage(no.getLanguage());
                mh.setFrom(no.getUserEmail());
                mh.setRecipients(memberNotify);
                // The header value is the task ID followed by ",prg_tasks_members".
                mh.addHeader("X-OX-Remember", new StringBuffer().append(tdo.dataToSite("rs1.prg_tasks.intfield01")).append(",prg_tasks_members").toString());
                File f;
                
                if(tdo.isNew){
                    f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append(no.getLanguage()).append("/mail/task_new.htm").toString());
                } else {
                    f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append(no.getLanguage()).append("/mail/task_edit.htm").toString());
                }
                mh.setData(tdo.getDaten());
                mh.setTemplate(f);
                
                // add ical.ics file to mail
                try {
                    // The iCal attachment is built from title, note and, where present, priority,
                    // percent complete and status. If building it fails, the mail is still sent
                    // without it.
                    ICal2OXObject ical2ox = new ICal2OXObject();
                    OXObjectFactory oxf = new OXObjectFactory(no);
                    OXTask oxt = oxf.createOXTask();
                    
                    String ti = "rs1.prg_tasks.";
                    oxt.setObjectID(Integer.parseInt(tdo.dataToSite("rs1.prg_tasks.intfield01")));
                    oxt.setTitle(tdo.dataToSite(new StringBuffer().append(ti).append(TasksUtilities.getMappedField("subject")).toString()));
                    oxt.setNote(tdo.dataToSite(new StringBuffer().append(ti).append(TasksUtilities.getMappedField("description")).toString()));
                    if(tdo.dataContainsKey(new StringBuffer().append(ti).append(TasksUtilities.getMappedField("priority")).toString()))
                        oxt.setPriority(Integer.parseInt(tdo.dataToSite(new StringBuffer().append(ti).append(TasksUtilities.getMappedField("priority")).toString())));
                    if(tdo.dataContainsKey(new StringBuffer().append(ti).append(TasksUtilities.getMappedField("percent_complete")).toString()))
                        oxt.setPercentComplete(Integer.parseInt(tdo.dataToSite(new StringBuffer().append(ti).append(TasksUtilities.getMappedField("percent_complete")).toString())));
                    if(tdo.dataContainsKey(new StringBuffer().append(ti).append(TasksUtilities.getMappedField("status")).toString()))
                        oxt.setStatus(Integer.parseInt(tdo.dataToSite(new StringBuffer().append(ti).append(TasksUtilities.getMappedField("status")).toString())));
                        
                    ICal ical = ical2ox.getICalFromOXTask(oxt);
                    StringBuffer icalbuffer = new StringBuffer(ical.getText());
                    mh.addAttachment(icalbuffer, "www.vendor.example/task.ics", "text/calendar");            
                } catch(Exception e){
                    ComfireLogger.log("ERROR: TASKS: Unable to attach ical to notification message:", 1);
                    e.printStackTrace();
                }
                
                mh.sendMessage();
                
            }
        } catch (Exception e){
            ComfireLogger.log("ERROR: TASKS: Unable to send notifcation mail: ", 1);
            e.printStackTrace();
        } finally {
            // The handle is closed whatever happened, and errors while closing are ignored.
            try{
                if(ugh!=null) ugh.close();
            } catch(Exception e){};
        }
    }
    
    /**
    * Method to notify users, which are removed from the member list.
    */
    public void handleEmailResponseForRemovedMembers(TasksDataObject tdo) {
    
        // orig_object_data and orig_participants are only set when a stored task was loaded, so
        // this mail only concerns edits.
        if(!tdo.getDaten().containsKey("orig_object_data")
            || !tdo.getDaten().containsKey("orig_participants")
            || !tdo.getDaten().containsKey("final_participants"))
                return;
        
        UserGroupHandle ugh = null;
        try {
            
            HashMap oldObjectData = (HashMap)tdo.objectToSite("orig_object_data");
            
            HashMap oldMemberData = (HashMap)tdo.objectToSite("orig_participants");
            HashMap actMemberData = (HashMap)tdo.objectToSite("final_participants");
            
            // The recipients are the old members minus the current ones. For example old {a, b}
            // and current {b, c} leave {a}.
            HashMap tmpMemberData = new HashMap(oldMemberData);
            
            Iterator it = oldMemberData.keySet().iterator();
            
            while(it.hasNext()) {
                String memberuid = (String)it.next();
                if(actMemberData.containsKey(memberuid)) {
                    tmpMemberData.remove(memberuid);
                }
            }
            // tmpMemberData should contain all old memebers, which are not in the actual memberList
            
            if(tmpMemberData.isEmpty()) return;
            
            ugh = Factory.newUserGroupHandle(no.getLDAP());
            Participants pc = new Participants(tdo.getParticipants(), no, ugh, null);
            HashMap memberNotify = new HashMap();
            Iterator mni = tmpMemberData.keySet().iterator();
            
            while(mni.hasNext()){
                try{
                    pc.getOrFillMailAndFullName(mni.next().toString(), memberNotify);
                } catch (Exception e){}
            }
            
            if(!memberNotify.isEmpty()){
                
                // Removed members get the task as it was before the edit: the formatted values are
                // added to the old data snapshot, not to the current data.
                oldObjectData.put("spriority", TasksUtilities.formatPriority(no.getLanguage(), (String)oldObjectData.get("rs1.prg_tasks.field04"), true));
                oldObjectData.put("sstatus", TasksUtilities.formatPercentComplete((String)oldObjectData.get("rs1.prg_tasks.field05")));
                oldObjectData.put("sassignment", TasksUtilities.getProjectName(no.con, no.getLanguage(), (String)oldObjectData.get("rs1.prg_tasks.field03")));
                
                MailHandle mh = new MailHandle();
                mh.setSmtp(no.getSmtpServer(), Integer.parseInt((String)no.global.get("smtpport")));
                mh.setLanguage(no.getLanguage());
                mh.setFrom(no.getUserEmail());
                mh.setRecipients(memberNotify);
                mh.setTemplate(new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append(no.getLanguage()).append("/mail/task_removed_member.htm").toString()));
                
                mh.setData(oldObjectData);
                mh.sendMessage();
                    
            }
        } catch (Exception e){
            ComfireLogger.log("ERROR: TASKS:  Unable to send notification for removed members :", 1);
            e.printStackTrace();
        } finally {
            try{
                if(ugh!=null) 
                ugh.close();
            } catch(Exception e) {}
        }
    
    }
    
    /**
    * Adds user to dataobject-participants so he will get an entry in the members table
    */
    public void addParticipant(TasksDataObject tdo,String user){
        // This method reads its directory settings from no.global, while the other methods use
        // no.getLDAP(). Failures are only logged, so the participant may be missing afterwards.
        UserGroupHandle ugh = null;
        try {
            ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
            Participants pc = new Participants(tdo.getParticipants(), no, ugh, null);
            pc.addParticipantWithUID(user);
        } catch(Exception e){
            ComfireLogger.log(new StringBuffer().append("ERROR: TASKS: Unable to add participant '").append(user).append("':").toString(), 1);
            e.printStackTrace();
        } finally {
            try{
                if(ugh!=null) ugh.close();
            } catch(Exception e){};
        }
    }
    
    /**
     * Loads one prg_tasks row into the data object and the request, converting dates to the user's
     * format and unpacking the recurrence pattern. For tasks outside private folders it also
     * replaces the folder and permission data. It finishes by taking a snapshot as
     * orig_object_data.
     */
    public void fillDataObject(TasksDataObject tdo,String uniqueID) throws SQLException {
        
        tdo.isNew = false;
        tdo.updateData("rs1.prg_tasks.changing_date", GlobalConfig.getParameter("SYSDATE"));
        tdo.updateData("rs1.prg_tasks.changed_from", no.getFullName());
        
        // Columns are read by position below, so the column order in this query must match the
        // indexes 1 to 32.
        PreparedStatement ps = no.con.prepareStatement("SELECT creating_date, created_from, user_right, group_right, tid, timestampfield01, timestampfield02, timestampfield03, intfield01, intfield02, intfield03, intfield04, intfield05, intfield06, field01, field02, field03, field04, field05, field06, field07, field08, field09, field10, field11, seq_pos, field12, field13, field14, field15, order_crit, fid FROM prg_tasks WHERE intfield01 = ?");
        ps.setLong(1, Long.parseLong(uniqueID));
        ResultSet rs = ps.executeQuery();
        String tmp = null;
        
        if(rs.next()) {
            
            tdo.updateData("rs1.prg_tasks.creating_date", rs.getString(1));
            tdo.updateData("rs1.prg_tasks.created_from", rs.getString(2));
            tdo.updateData("rs1.prg_tasks.user_right", rs.getString(3));
            tdo.updateData("rs1.prg_tasks.group_right", rs.getString(4));
            // A stored "s" marks the task as private to its owner.
            if(tdo.dataToSite("rs1.prg_tasks.group_right").equals("s")) {
                tdo.isPrivate = true;
            }
            tmp = rs.getString(5);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.tid", tmp);
            tmp = rs.getString(6);
            // The three dates are converted to the user's format. A value that cannot be parsed is
            // skipped and leaves the field as it was.
            if(!rs.wasNull()) {
                try {
                    tdo.updateData("rs1.prg_tasks.timestampfield01", fd.formatDateFromPostgres(tmp,false));
                } catch(ParseException pe) {}
            }
            tmp = rs.getString(7);
            if(!rs.wasNull()) {
                try {
                    tdo.updateData("rs1.prg_tasks.timestampfield02", fd.formatDateFromPostgres(tmp,false));
                } catch(ParseException pe) {}
            }
            tmp = rs.getString(8);
            if(!rs.wasNull()) {
                try {
                    tdo.updateData("rs1.prg_tasks.timestampfield03", fd.formatDateFromPostgres(tmp,false));
                } catch(ParseException pe) {}
            }
            tmp = rs.getString(9);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.intfield01", tmp);
            
            tmp = rs.getString(10);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.intfield02", tmp);
            tmp = rs.getString(11);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.intfield03", tmp);
            tmp = rs.getString(12);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.intfield04", tmp);
            tmp = rs.getString(13);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.intfield05", tmp);
            tmp = rs.getString(14);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.intfield06", tmp);
            
            tmp = rs.getString(15);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.field01", tmp);
            tmp = rs.getString(16);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.field02", tmp);
            tmp = rs.getString(17);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.field03", tmp);
            tmp = rs.getString(18);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.field04", tmp);
            tmp = rs.getString(19);
            // status_before keeps the percent complete as loaded, next to the editable value.
            if(!rs.wasNull()) {
                tdo.updateData("rs1.prg_tasks.field05", tmp);
                tdo.updateData("status_before", tmp);
            }
            tmp = rs.getString(20);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.field06", tmp);
            tmp = rs.getString(21);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.field07", tmp);
            tmp = rs.getString(22);  
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.field08", tmp);
            tmp = rs.getString(23);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.field09", tmp);
            tmp = rs.getString(24);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.field10", tmp);
            
            // field11 holds "name|value|" pairs. For example "ds|daily|daily_value|2|" gives
            // ds=daily and daily_value=2. Each pair goes into both the object and the request, and
            // ds_ends, stored as milliseconds, becomes a user-format date. save_ds keeps the raw
            // pattern, so checkSequence can detect changes.
            String dser = rs.getString(25);
            if(!rs.wasNull()){
                
                no.user.put("rs1.prg_tasks.field11", dser);
                tdo.updateData("rs1.prg_tasks.field11", dser);
                tdo.updateData("save_ds", dser);
                
                StringTokenizer st = new StringTokenizer(dser,"|");
                if(st.countTokens()>1) {
                    while(st.hasMoreTokens()) {
                        String name = st.nextToken();
                        String value = st.nextToken();
                        if(name.equals("ds_ends")) {
                            CalendarBase dsendscb = new CalendarBase();
                            Date ds_e = new Date();
                            ds_e.setTime(new Long(value).longValue());
                            dsendscb.setCalendar(ds_e);
                            dsendscb.setLangCode(no.getLanguage());
                            value = dsendscb.getUserPrefredDateFormat();
                            no.user.put(name, value);
                            tdo.updateData(name, value);
                        } else {
                            no.user.put(name, value);
                            tdo.updateData(name, value);
                        }
                    }
                }
                
                // dso is derived back from ds. For example "monthly2" gives dso "monthly" with
                // monthly_option "monthly2", and "daily" gives dso "daily".
                if(no.user.containsKey("ds")) {
                    String check = no.user.get("ds").toString();
                    if(check.startsWith("monthly")) {
                        tdo.updateData("dso", "monthly");
                        tdo.updateData("monthly_option", check);
                        no.user.put("monthly_option", check);
                    } else if(check.startsWith("yearly")) {
                        tdo.updateData("dso", "yearly");
                        tdo.updateData("yearly_option", check);
                        no.user.put("yearly_option", check);
                    } else {
                        tdo.updateData("dso", check);
                    }
                    no.user.put("dso", tdo.dataToSite("dso"));
                }
            }
            
            tmp =rs.getString(26);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.seq_pos", tmp);
            
            // Without a stored status, it is derived from percent complete by formatStatus.
            tmp = rs.getString(27);
            if(rs.wasNull()){
                tdo.updateData("rs1.prg_tasks.field12", TasksUtilities.formatStatus(tdo.dataToSite("rs1.prg_tasks.field05")));
            }else{
                tdo.updateData("rs1.prg_tasks.field12", tmp);
            }
            
            
            tmp = rs.getString(28);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.field13", tmp);
            tmp = rs.getString(29);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.field14", tmp);
            tmp = rs.getString(30);
            if(!rs.wasNull()) tdo.updateData("rs1.prg_tasks.field15", tmp);
            // A non-null order_crit also becomes the object's folderID.
            tmp = rs.getString(31);
            if(!rs.wasNull()) {
                tdo.folderID = tmp;
                tdo.updateData("rs1.prg_tasks.order_crit", tmp);
            }
            
            // For a fid other than -1 (a shared folder), permission, folder map and vfid are
            // recomputed from that folder and replace what createFolderDeps set. Private tasks
            // keep the earlier values.
            String fid = rs.getString(32); //fid
            if(!rs.wasNull() && !fid.equals("-1")) {
                no.user.put("rs1.prg_tasks.fid", fid);
                tdo.updateData("rs1.prg_tasks.fid", fid);
                
                oclp = OXFolderTools.getMergedFolderOCL(fid,no.getUser(),no.getMemberInGroups(), no.con);
                tdo.setPermission(oclp);
                oxfm = this.requestOXFolderMap(fid);                                
                tdo.updateData("oxfm", oxfm);                    
                tdo.updateData("vfid", fid);
            }    
        }
        rs.close();
        ps.close();
        
        // The snapshot is taken after every field is set, so it matches the stored task for the
        // removed-member mail.
        tdo.updateData("orig_object_data", (HashMap)tdo.getDaten().clone());
        
    }
    
    public void formatDatesForPostgres(TasksDataObject tdo) {
        
        // Start and end are converted to database format. A ParseException anywhere ends the
        // conversion silently, so a bad start also leaves the end unconverted.
        try {
            
            if(tdo.getDaten().containsKey("rs1.prg_tasks.timestampfield01")) {
                String d1 = fd.formatDateForPostgres(tdo.dataToSite("rs1.prg_tasks.timestampfield01"),false);
                tdo.updateData("rs1.prg_tasks.timestampfield01", d1);
            }
            
            if(tdo.getDaten().containsKey("rs1.prg_tasks.timestampfield02")) {
                
                String d2 = fd.formatDateForPostgres(tdo.dataToSite("rs1.prg_tasks.timestampfield02"),false);
                tdo.updateData("rs1.prg_tasks.timestampfield02", d2);
                
                // Without a timestampfield03, it defaults to three days before the end. The
                // converted end is parsed with the "yyyy-MM-dd HH:mm" pattern. For example an end
                // on day 10 at 14:00 gives day 7 at 14:00.
                if(!tdo.getDaten().containsKey("rs1.prg_tasks.timestampfield03")) {
                
                    try {
                        
                        // default: three days before the end date
                        CalendarBase cb = new CalendarBase();
                        cb.setLangCode(no.getLanguage());
                        cb.setCalendar(tdo.dataToSite("rs1.prg_tasks.timestampfield02"), "yyyy-MM-dd HH:mm");
                        cb.addValue(Calendar.DATE, -3);
                        
                        String d3 = fd.formatDateForPostgres(cb.getUserPrefredDateTimeFormat(), false);
                        tdo.updateData("rs1.prg_tasks.timestampfield03", d3);
                        
                    } catch(Exception e) {
                        // no valid end date, leave the field unset
                    }
                } else {
                    String d3 = fd.formatDateForPostgres(tdo.dataToSite("rs1.prg_tasks.timestampfield03"),false);
                    tdo.updateData("rs1.prg_tasks.timestampfield03",d3);
                }
            }
        } catch(ParseException pe) {}
    
    }
    
    /**
     * Called for each template placeholder named no.name. It fills no.value from the stored data
     * object, which must exist in no.global.
     */
    public void onAfterNASGetObject(nasObject no) {
        
        super.onAfterNASGetObject(no);
        TasksDataObject tdo = (TasksDataObject)no.global.get("taskdataobject");
        
        if(no.name.equals("RIGHTS")){
            
            // RIGHTS renders the participant selection HTML from the language's participants
            // template. The handle is closed even on failure.
            UserGroupHandle ugh = Factory.newUserGroupHandle(new ComfireUserLdapValues(no.global));
            try {
                Participants p = new Participants(tdo.getParticipants(), no, ugh, null);
                p.getHTML(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append(((String)no.global.get("language"))).append("/usergroupselect/participants.htm").toString());
            } finally {
                ugh.close();
            }
            
        } else if(no.name.startsWith("rs1.prg_tasks.") || no.name.equals("inform_members") || no.name.equals("notification")) {
            
            // The four numeric fields are shown with two decimals in the user's number locale. For
            // example "12.5" shows as "12.50", with the decimal sign given by the language. A
            // non-numeric value leaves no.value untouched.
            if(no.name.equals("rs1.prg_tasks.intfield02") || no.name.equals("rs1.prg_tasks.intfield03") || no.name.equals("rs1.prg_tasks.intfield04") ||no.name.equals("rs1.prg_tasks.intfield05")) {
            
                try {
                    FormatNumber fn = new FormatNumber(no.getLanguage().toLowerCase(),no.getLanguage().toUpperCase());
                    fn.setPattern("#####0.00");
                    String s = tdo.dataToSite(no.name);
                    no.value = fn.formatNumber(Double.parseDouble(s));
                } catch(NumberFormatException nfe) {
                    // value was not numeric, its ok, return void !!!
                }
                
            } else if(no.name.equals("rs1.prg_tasks.field03")) {
                // Vector elements from index 4 up to the stored length minus one are replaced in
                // place by their cleaned form. Adding at aa and removing aa+1 keeps the vector's
                // size. Errors here are ignored.
                if(no.user.containsKey("S1") && no.user.containsKey("VO_VECTOR_LENGTHS1")) {
                    try {
                        Vector s1 = (Vector)no.user.get("S1");
                        int pos = Integer.parseInt(no.user.get("VO_VECTOR_LENGTHS1").toString());
                        for(int aa = 4; aa < pos; aa++) {
                            String tag = s1.elementAt(aa).toString();
                            tag = TagConvert.removeSpecialTags(tag);
                            s1.add(aa, tag);
                            s1.remove(aa + 1);
                        }
                        no.user.put("S1",s1);
                    } catch(Exception e) {}
                }
                // Every other text field is shown with removeSpecialTags applied.
                no.value = TagConvert.removeSpecialTags(tdo.dataToSite(no.name));
            } else {
                no.value = TagConvert.removeSpecialTags(tdo.dataToSite(no.name));
            }
            
        } else if(no.name.equals("currency_format")) {
        
            // The configured formats are cloned, so adding the task's own currency does not alter
            // the global list. The DEFAULT key only marks which option is selected. For example a
            // stored currency missing from the list is added and preselected.
            no.value = "";
            HashMap currency = (HashMap)GlobalConfig.getCurrencyFormats().clone();
            
            if(tdo.getDaten().containsKey("rs1.prg_tasks.field09")) {
                currency.put(tdo.dataToSite("rs1.prg_tasks.field09"), tdo.dataToSite("rs1.prg_tasks.field09"));
                currency.put("DEFAULT",tdo.dataToSite("rs1.prg_tasks.field09"));
            }
            
            Iterator itG = currency.keySet().iterator();
            
            while(itG.hasNext()) {
            
                String key = itG.next().toString();
                if(!key.equals("DEFAULT")) {
                
                    no.value += "<option value=\"" + TagConvert.removeSpecialTags(key) + "\"";
                    if(key.equals(currency.get("DEFAULT").toString())) {
                        no.value += " selected";
                    }
                    no.value += ">" + TagConvert.removeSpecialTags(key) + "</option>\n";
                
                }
            
            }
            
        } else if(no.name.equalsIgnoreCase("folder")){
            no.value = showFolders();
        }
    }
    
    /**
    * Method called before saving a task.
    * Updates the folder data when the folder of an existing task changes
    */
    private void applyChosenFolder(TasksDataObject tdo) {
        // Only existing tasks with a vfid are checked. When the chosen folder usf differs from
        // vfid, the folder map is reloaded if stale. If checkForUpdateFolder then says so, the
        // task is saved as new: creation fields are reset and the old ID and change fields are
        // removed from the request.
        if(!tdo.isNew) {
            /************** check if user changes folder of *existing* task ******************/
            String vfid = tdo.dataToSite("vfid");//folder ID for folder-check !!!
            if(vfid != null) {
                try {
                    String nfid = tdo.dataToSite("usf");
                    HashMap oxfm = (HashMap)tdo.objectToSite("oxfm");
                    
                    if(!vfid.equals(nfid)) { //usf != vfid check oxfolder objects !!!
                        if(!OXFolderTools.getFolderId(oxfm).equals(nfid)) {
                            oxfm = (HashMap)OXFolderTools.getOxFolderObject(nfid, no.con);
                            tdo.updateData("oxfm", oxfm); //usf != vfid
                        }
                        
                        /********* is changing necessary by shared folders ? ********/
                        if(OXFolderTools.checkForUpdateFolder(nfid, vfid, no)) {
                            tdo.isNew = true;
                            tdo.updateData("rs1.prg_tasks.creating_date", GlobalConfig.getParameter("SYSDATE"));
                            tdo.updateData("rs1.prg_tasks.created_from", no.getUser());
                            tdo.updateData("rs1.prg_tasks.user_right", no.getUser());
                            no.user.remove("rs1.prg_tasks.intfield01");
                            no.user.remove("rs1.prg_tasks.changed_from");
                            no.user.remove("rs1.prg_tasks.changing_date");
                            
                        }
                    }
                    
                    // Same private/shared rule as createFolderDeps: private gives fid "-1", shared
                    // gives the folder ID, and tid is the chosen folder in both cases. Any
                    // exception is only printed, and the save continues.
                    if(OXFolderTools.isFolderPrivate(oxfm)) { // folder is private
                        tdo.folderID = "-1";
                        tdo.updateData("usf", nfid);
                        tdo.updateData("rs1.prg_tasks.tid", nfid);
                        no.user.put("rs1.prg_tasks.fid","-1");
                    } else { // folder is shared
                        tdo.folderID = nfid;
                        tdo.updateData("usf", nfid);
                        tdo.updateData("rs1.prg_tasks.tid", nfid);
                        no.user.put("rs1.prg_tasks.fid",nfid);
                    }
                    
                    
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            /**********************************************************************************/
        }
    }    
    
    /**
     * Builds the "megamoped" select that checkNewFolderDeps reads. A null folder ID is replaced by
     * "-99". In a private folder where the role equals 1024, only the current folder is offered;
     * otherwise all visible task folders are listed with the current one passed as the selection.
     * A lookup failure leaves the select empty.
     */
    private String showFolders() {
        StringBuffer sb = new StringBuffer();
        sb.append("<select name=\"megamoped\" class=\"select-normal\" > ");
        
        TasksDataObject tdo = (TasksDataObject)no.global.get("taskdataobject");
        HashMap oxfm = (HashMap)tdo.objectToSite("oxfm");
        
        String si = OXFolderTools.getFolderId(oxfm);
        if(si == null){
            si = "-99";
            ComfireLogger.log("WARN: folder id is NULL, set to \"-99\" to avoid later issues !!!", 3);
        }
        
        if(OXFolderTools.isFolderPrivate(oxfm)) {
            if(oclp.getRole() == 1024){
                sb.append(new StringBuffer().append("<option value=\"").append(si).append("\" selected> &gt; ").append(OXFolderTools.getName(oxfm)).append("</option>\n").toString());
            }else{
                try{
                    sb.append(OXFolderTools.getVisibleFolderSelect(no.getUser(),no.getMemberInGroups(),no,true,"task",si));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        } else {
            try{
                sb.append(OXFolderTools.getVisibleFolderSelect(no.getUser(),no.getMemberInGroups(),no,true,"task",si));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        
        sb.append("</select>");
        
        return sb.toString();
    }
    
    
    private void checkNewFolderDeps(TasksDataObject tdo){
        // Only an edit that posts megamoped is handled. Moving to a different folder needs the
        // create right there; without it the request becomes "nopriv" and nothing changes. On
        // success the fields and the object's usf and folder map follow the new folder, while vfid
        // stays, so applyChosenFolder sees the move.
        if(no.user.containsKey("megamoped") && !tdo.isNew){
            try{
                String nfid = (String)no.user.get("megamoped");

                Map oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, nfid, no.con);
                Map nfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
                OCLPermission nperm = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, no.getUser(),no.getMemberInGroups(), no.con);

                if(!nfid.equals(tdo.dataToSite("vfid")) && !nperm.canCreateObjects()) {
                    no.site = "nopriv";
                    ComfireLogger.log(new StringBuffer("DEBUG: TASKS: EDIT: User '").append(no.getUser()).append("' is not allowed to move objects into folder: ").append(nfid).toString(), 10);
                    return;
                }

                oxfm = nfm;
                oclp = nperm;

                tdo.updateData("usf",nfid);
                tdo.updateData("oxfm",oxfm);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Each timestamp holding a millisecond count is turned into the language's date pattern. The
     * instant is set while the calendar is on GMT, and the zone is reset to the default before
     * formatting. Non-numeric values are left as they are.
     */
    public void initPropertyValues(TasksDataObject tdo) throws Exception{
        
        if(tdo.getDaten().containsKey("rs1.prg_tasks.timestampfield01")){
            try{
                long tmp = new Long(tdo.dataToSite("rs1.prg_tasks.timestampfield01")).longValue();
                Date ds = new Date();
                ds.setTime(tmp);
                CalendarBase cs = new CalendarBase();
                cs.setTimeZone("GMT");
                cs.setCalendar(ds);
                cs.setDefaultTimeZone();
                tdo.updateData("rs1.prg_tasks.timestampfield01",cs.getFormatedValue(GlobalConfig.getDatePattern(no.getLanguage())));
            }catch(NumberFormatException nfe){
                // value was not numeric, its ok, return void !!!  
            }
        }
        
        if(tdo.getDaten().containsKey("rs1.prg_tasks.timestampfield02")){
            try{
                long tmp = new Long(tdo.dataToSite("rs1.prg_tasks.timestampfield02")).longValue();
                Date ds = new Date();
                ds.setTime(tmp);
                CalendarBase cs = new CalendarBase();
                cs.setTimeZone("GMT");
                cs.setCalendar(ds);
                cs.setDefaultTimeZone();
                tdo.updateData("rs1.prg_tasks.timestampfield02",cs.getFormatedValue(GlobalConfig.getDatePattern(no.getLanguage())));
            }catch(NumberFormatException nfe){
                // value was not numeric, its ok, return void !!!  
            }
        }
        
        if(tdo.getDaten().containsKey("rs1.prg_tasks.timestampfield03")){
            try{
                long tmp = new Long(tdo.dataToSite("rs1.prg_tasks.timestampfield03")).longValue();
                Date ds = new Date();
                ds.setTime(tmp);
                CalendarBase cs = new CalendarBase();
                cs.setTimeZone("GMT");
                cs.setCalendar(ds);
                cs.setDefaultTimeZone();
                tdo.updateData("rs1.prg_tasks.timestampfield03",cs.getFormatedValue(GlobalConfig.getDatePattern(no.getLanguage())));
            }catch(NumberFormatException nfe){
                // value was not numeric, its ok, return void !!!  
            }
        }
        
    }

    /**
     * Each new instance clears the task search data and the participant-expansion flag from
     * no.global.
     */
    public TasksNewEdit(nasObject no){
        this.no = no;
        fd = new FormatDate(no.getLanguage().toLowerCase(),no.getLanguage().toUpperCase());
        no.global.remove("TASKS_SEARCH_DATA");
        no.global.remove("expand-tasks-participants");
    }
    
}
