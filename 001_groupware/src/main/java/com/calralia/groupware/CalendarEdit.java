/*
 * Runs a multi-page appointment editor, plus direct insert, update and lookup calls that share its
 * validation, folder and conflict logic. On the first request, onBeforeHtmlLoad builds a
 * CalendarDataObject (cdo) and parks it in no.global. It fills cdo with defaults, or, when vkn
 * names an existing row, through initForUpdate. Each later request validates the page named by
 * lastSite, merges its fields into cdo through fillCalendarDataObjectWithData and copies cdo back
 * into no.user for the next page; on cal_edit_action it checks conflicts into the field v and
 * either saves through CalendarAction or shows the conflict page. onAfterNASGetObject fills page
 * placeholders and streams availability and request grids that treat each day as 96 quarter-hour
 * slots, while the direct entry points set the no and cdo fields themselves before calling the
 * shared helpers.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.ResourcesHandle;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLUserGroupSelect;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.html.Participants;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class CalendarEdit extends Management {

    /**
     * Keys of the cal_edit_new page that fillCalendarDataObjectWithData deletes from cdo when the
     * submission does not carry them. The merge only writes keys that are present, so without this
     * list a field the browser leaves out of the submission would keep the value stored on an
     * earlier visit.
     */
    private static final String[] staleNewFields = { "mresponse", "rs1.prg_dates.field01", "rs1.prg_dates.field02", "rs1.prg_dates.field03", "rs1.prg_dates.field04", "rs1.prg_dates.field05" };

    /**
     * The same deletion list for the cal_edit_ds recurrence page. Switching from weekly with
     * weekly_day_3 set to daily drops weekly_day_3 from cdo, because the new submission lacks it,
     * so the old weekday no longer sits in cdo next to the daily values.
     */
    private static final String[] staleDsFields = { "ds_ends", "weekly_day_1", "weekly_day_2", "weekly_day_3", "weekly_day_4", "weekly_day_5", "weekly_day_6", "weekly_day_7", "daily_value", "weekly_value", "monthly_value_day", "monthly_value_month", "monthly2_reccurency", "monthly2_day", "monthly2_value_month", "yearly_value_day", "yearly_month", "yearly2_reccurency", "yearly2_day", "yearly2_month" };

    private CalendarBase calendarBase;

    /**
     * Assigned by onBeforeHtmlLoad, insertAppointment, updateAppointment, fillValuesForUpdate,
     * getConflicts and getDateFromSequencePosition. The other methods read no.user, no.global and
     * no.con through this field, so one of those must run first on the instance.
     */
    private nasObject no;

    /**
     * The appointment being edited. The page flow keeps it between requests in no.global under
     * calendardataobject: it is created on the first request, fetched again on later ones and
     * removed there after a successful save.
     */
    private CalendarDataObject cdo;

    /**
     * Page whose form was just submitted, read from no.user. Validators set no.site back to it so
     * the same page is shown again with the error messages.
     */
    private String lastSite;

    /**
     * Conflict lists from CalendarConflict.checkConflicts. v[0] holds ids of conflicting
     * appointments that getConflictView looks up in prg_dates. v[1] is only tested for size: any
     * entry hides the ignore button and blocks a direct save. v[2] holds Vectors of String[] rows
     * whose index 1 may be hard.
     */
    private Vector[] v = new Vector[3];

    /**
     * True while an existing appointment is edited. It is set before initForUpdate on the first
     * request and derived from ACTION NAS_UPDATE on later ones; only the R6 placeholder reads it.
     */
    private boolean update = false;

    /**
     * Merged folder permissions of the current user for the target folder. With role 1024 in a
     * private folder, the entry is handled for the folder owner (shared_entry_owner), and the
     * folder select offers just that folder.
     */
    private OCLPermission oclp;

    /**
     * Folder object map of the target folder. It is null when the lookup failed, which
     * createFolderDependences turns into the nopriv page.
     */
    private Map oxfm;

    /**
     * Runs before each page of the editor is rendered. Without lastSite in no.user it starts a new
     * edit. Otherwise it validates and merges the submitted page and prepares no.user for the
     * requested page; for cal_edit_action it also checks conflicts and saves.
     */
    public void onBeforeHtmlLoad(nasObject no) {
        this.no = no;
        // If backurl is missing, toString throws NullPointerException and the catch sets
        // calendar/calendar, the page the redirect after saving points to. This get-then-toString
        // inside a try serves across the class as a presence test for optional values.
        try {
            @SuppressWarnings("unused")
            Object o = no.global.get("backurl").toString();
        } catch (NullPointerException npe) {
            no.global.put("backurl", "calendar/calendar");
        }
        // No lastSite means the first request of an edit, so a fresh cdo replaces any object left
        // in no.global.
        if (!no.user.containsKey("lastSite")) {
            cdo = new CalendarDataObject();
            no.global.put("calendardataobject", cdo);
            new Participants().initMembers(cdo.getMembers());
            // A recurrence position handed in through no.global is stored twice in cdo, as
            // rs1.prg_dates.intfield05 and as recpos, unless it is -1. initForUpdate later reads
            // recpos to narrow the dates to that occurrence. The key is removed in either case, so
            // it cannot affect a later edit.
            if (no.global.containsKey("recpos")) {
                String recpos = (String) no.global.get("recpos");
                if (recpos != null && !recpos.equals("-1")) {
                    cdo.updateData("rs1.prg_dates.intfield05", (String) no.global.get("recpos"));
                    cdo.updateData("recpos", (String) no.global.get("recpos"));
                }
                no.global.remove("recpos");
            }
            // check turns y only when vkn is present. vkn carries the numeric id of the prg_dates
            // row to edit, so its absence means a new appointment.
            String check = "n";
            try {
                check = no.user.get("vkn").toString();
                check = "y";
            } catch (NullPointerException npe) {
            }
            // New appointment. ACTION NAS_INSERT is set before createFolderDependences, which
            // therefore stores usf but not vfid. Group right s and ds no are the defaults that the
            // later pages and checks start from.
            if (check.equals("n")) {
                no.user.put("rs1.prg_dates.group_right", "s");
                no.user.put("action", no.getCode("ca001"));
                no.global.put("action", no.getCode("ca001"));
                no.user.put("ACTION", "NAS_INSERT");
                no.global.put("ACTION", "NAS_INSERT");
                cdo.updateData("ds", "no");
                createFolderDependences();
                try {
                    // If notify_participants is not configured and getParameter yields null,
                    // equals throws and the catch leaves mailtomembers unset;
                    // fillCalendarDataObjectWithData later turns an absent value into no.
                    if (GlobalConfig.getParameter("notify_participants").equals("true")) {
                        cdo.updateData("mailtomembers", "yes");
                        no.user.put("mailtomembers", "yes");
                    }
                } catch (NullPointerException npe_27) {
                }
                cdo.updateData("showresources", "yes");
                cdo.updateData("showparticipants", "yes");
                try {
                    // fixDates runs first, so the av_ and rq_ fields copy normalised dates and the
                    // default times. av_date_end is not seeded because the availability check
                    // takes its end date from av_date_start.
                    fixDates();
                    cdo.updateData("av_date_start", no.user.get("date_start").toString());
                    cdo.updateData("av_date_start_time", no.user.get("date_start_time").toString());
                    cdo.updateData("av_date_end_time", no.user.get("date_end_time").toString());
                    cdo.updateData("rq_date_start", no.user.get("date_start").toString());
                    cdo.updateData("rq_date_end", no.user.get("date_end").toString());
                    cdo.updateData("rq_date_start_time", no.user.get("date_start_time").toString());
                    cdo.updateData("rq_date_end_time", no.user.get("date_end_time").toString());
                } catch (NullPointerException npe) {
                }
            } else {
                // Existing appointment. ACTION NAS_UPDATE is set before initForUpdate, so
                // createFolderDependences, which that method reaches for private-folder rows, also
                // records vfid. initForUpdate can send the user to nopriv when the write check
                // fails.
                update = true;
                no.user.put("action", no.getCode("ca002"));
                no.global.put("action", no.getCode("ca002"));
                no.user.put("ACTION", "NAS_UPDATE");
                no.global.put("ACTION", "NAS_UPDATE");
                try {
                    if (GlobalConfig.getParameter("notify_participants_update").equals("true")) {
                        cdo.updateData("mailtomembers", "yes");
                        no.user.put("mailtomembers", "yes");
                    }
                } catch (NullPointerException npe_27) {
                }
                initForUpdate();
            }
        } else {
            // On follow-up requests, update is taken again from the ACTION kept in no.global
            // rather than from this instance's field.
            String action = no.global.get("ACTION").toString();
            if (action.equals("NAS_UPDATE")) {
                update = true;
            }
            try {
                // A missing cdo or lastSite throws NullPointerException here or just below. The
                // outer catch swallows it, so nothing is validated or saved for that request, and
                // the superclass hook at the end still runs.
                cdo = (CalendarDataObject) no.global.get("calendardataobject");
                oclp = cdo.getPermission();
                lastSite = no.user.get("lastSite").toString();
                // Each page has its own validator. Validators only add messages and rewind
                // no.site, so the merge still runs, and a page shown again carries what the user
                // entered, including the values that failed.
                if (lastSite.equals("calendar/cal_edit_new")) {
                    checkUserInput();
                    fillCalendarDataObjectWithData();
                    // A folder chosen in the megamoped select is applied right after merging, so
                    // later pages and the save use its permissions.
                    checkNewFolderDeps();
                } else if (lastSite.equals("calendar/cal_edit_ds")) {
                    checkRecurrenceInput();
                    fillCalendarDataObjectWithData();
                } else if (lastSite.equals("calendar/cal_edit_availability")) {
                    checkAvailabilityInput();
                    fillCalendarDataObjectWithData();
                } else if (lastSite.equals("calendar/cal_edit_request")) {
                    checkRequestInput();
                    fillCalendarDataObjectWithData();
                }
                // The page about to be shown receives all cdo values in no.user so its fields are
                // prefilled. For a page rewound by a validator, this is lastSite itself.
                if (no.site.endsWith("calendar/cal_edit_new")) {
                    no.user.putAll(cdo.getData());
                } else if (no.site.endsWith("calendar/cal_edit_ds") || no.site.endsWith("calendar/cal_edit_availability") || no.site.endsWith("calendar/cal_edit_request")) {
                    no.user.putAll(cdo.getData());
                } else if (no.site.endsWith("cal_edit_member")) {
                    // When the member page opens from the main page with no groups or users yet,
                    // the current user becomes the first participant. This is skipped when the
                    // entry is made for a folder owner, that is, when createFolderDependences set
                    // shared_entry_owner.
                    if (((HashSet) cdo.getMembers().get("groups")).isEmpty() && ((HashMap) cdo.getMembers().get("users")).isEmpty() && lastSite.equals("calendar/cal_edit_new") && cdo.dataToSite("shared_entry_owner") == null) {
                        cdo.addUserEntry(cdo.getMembers(), no.getPUID(), no.getFullName());
                    }
                } else if (no.site.endsWith("cal_edit_conflict")) {
                    no.user.putAll(cdo.getData());
                } else if (no.site.endsWith("cal_edit_action")) {
                    no.user.putAll(cdo.getData());
                    try {
                        // ds is read from the copy of cdo data just put into no.user. A missing ds
                        // throws and is reported with ec013 below.
                        String cds = (String) no.user.get("ds");
                        if (cds.equals("no")) {
                            // Single appointments get the full conflict check.
                            v = new CalendarConflict(no, cdo).checkConflicts();
                            try {
                                // ignc is posted by the ignore button rendered for
                                // conflict_action. When present, v[0] is cleared and v[2] is
                                // reduced to its hard rows, so only hard conflicts and v[1] can
                                // still block the save. Without ignc, toString throws and the
                                // lists stay as returned.
                                no.user.get("ignc").toString();
                                v[0].clear();
                                Vector hdv = new Vector();
                                // The inner loop removes non-hard rows. b is decremented after
                                // each removal because the next row has shifted into the same
                                // index. Indices of inner Vectors that end up empty are collected
                                // in hdv as strings.
                                for (int a = 0; a < v[2].size(); a++) {
                                    Vector vhc = (Vector) v[2].elementAt(a);
                                    for (int b = 0; b < vhc.size(); b++) {
                                        String[] uhc = (String[]) vhc.elementAt(b);
                                        if (!uhc[1].equals("hard")) {
                                            vhc.removeElementAt(b);
                                            b--;
                                        }
                                    }
                                    if (vhc.size() == 0) {
                                        hdv.addElement(new StringBuffer().append("").append(a).toString());
                                    }
                                }
                                // Removal runs from the highest collected index down. Example:
                                // v[2] holds inner Vectors A (soft rows only), B (a hard row) and
                                // C (soft rows only), so hdv holds 0 and 2. Removing 2 then 0
                                // leaves [B]; removing 0 first would shift C to index 1 and then
                                // remove B instead.
                                for (int a = (hdv.size() - 1); a >= 0; a--) {
                                    int removeit = new Integer(hdv.elementAt(a).toString()).intValue();
                                    v[2].removeElementAt(removeit);
                                }
                            } catch (NullPointerException npe_ignc) {
                            }
                        } else {
                            // For a series only resources are checked. Without any resource or
                            // resource group, all three lists start empty and the save goes ahead.
                            // Otherwise v[2] is discarded after the check, leaving v[0] and v[1]
                            // to decide.
                            if (((HashSet) cdo.getMembers().get("resgroups")).isEmpty() && ((HashSet) cdo.getMembers().get("ress")).isEmpty()) {
                                v[0] = new Vector();
                                v[1] = new Vector();
                                v[2] = new Vector();
                            } else {
                                v = new CalendarConflict(no, cdo).checkConflicts();
                                v[2] = new Vector();
                            }
                        }
                        // initial check if we want to ignore some conflicts
                        boolean force = false;

                        // With conflict_free_enabled set to true in any letter case, an
                        // appointment whose field03 equals date4 (ignoring case) is saved despite
                        // conflicts. checkUser likewise leaves date4 rows out of availability. If
                        // field03 is missing, the call on it throws and ends in the
                        // NullPointerException handler below.
                        if (GlobalConfig.getParameter("conflict_free_enabled") != null && GlobalConfig.getParameter("conflict_free_enabled").toUpperCase().equals("TRUE") && cdo.dataToSite("rs1.prg_dates.field03").equalsIgnoreCase("date4")) {
                            // found flag set, we want to force
                            force = true;
                            ComfireLogger.log("DEBUG: Forced to ignore conflicts!", 10);
                        }
                        // Nothing left to report, or forced: the redirect values are stored first,
                        // then CalendarAction saves. cdo leaves no.global only after handleAction
                        // returns, so when handleAction throws, the handlers below rewind to
                        // lastSite with the object still in place.
                        if ((v[0].size() == 0 && v[1].size() == 0 && v[2].size() == 0) || force) {

                            no.site = "redirect";
                            no.user.put("redirect-header", no.getCode("ca016"));
                            no.user.put("redirect-message", no.getCode("ca017"));
                            no.user.put("redirect", (String) no.global.get("backurl"));
                            // d is the day of the appointment in dd.MM.yyyy form, which
                            // initForUpdate sets on updates.
                            no.user.put("nameValuePair", new StringBuffer().append("&d=").append((String) no.user.get("d")).toString());

                            new CalendarAction(no, cdo).handleAction();
                            no.global.remove("calendardataobject");

                        } else {
                            // The conflict page reads v through getConflictView and the
                            // conflict_action placeholder.
                            no.site = "calendar/cal_edit_conflict";
                        }
                    } catch (ComfireMandatoryException cmf) {
                        // Each handler rolls back the connection and restores autocommit. The
                        // mandatory, null and generic handlers also add a message and rewind to
                        // lastSite. The SQLException handler only prints and rolls back, leaving
                        // no.site as it was.
                        addErrorMessage(no, no.getCode("ec012"));
                        no.site = lastSite;
                        ComfireLogger.log("ERROR: cme was detected", 5);
                        final_rollback();
                    } catch (NullPointerException npe) {
                        addErrorMessage(no, no.getCode("ec013"));
                        no.site = lastSite;
                        ComfireLogger.log("ERROR: npe was detected", 5);
                        final_rollback();
                    } catch (SQLException sqle) {
                        sqle.printStackTrace();
                        final_rollback();
                    } catch (Exception e) {
                        addErrorMessage(no, no.getCode("ec009"));
                        no.site = lastSite;
                        e.printStackTrace();
                        final_rollback();
                    }
                }
            } catch (NullPointerException npe) {
            }
        }
        // Runs on every path through this method, after the page-specific work above, including
        // after the errors caught there.
        super.onBeforeHtmlLoad(no);
    }

    /**
     * Discards uncommitted work on no.con and switches autocommit back on. A failure of either
     * call is logged and printed but not rethrown, so the caller's own error handling still
     * finishes.
     */
    private final void final_rollback() {
        try {
            no.con.rollback();
            no.con.setAutoCommit(true);
        } catch (Exception fin) {
            ComfireLogger.log("WARNING: Rollback or setAutoCommit failed!", 5);
            fin.printStackTrace();
        }
    }

    /**
     * Fills template placeholders by dispatching first on the page suffix of no.site, then on
     * no.name, writing the replacement into no.value. avail and request write their grids straight
     * to no.out instead. The superclass runs first, so values set here replace whatever it left in
     * no.value.
     */
    public void onAfterNASGetObject(nasObject no) {
        super.onAfterNASGetObject(no);
        if (no.site.endsWith("calendar/cal_edit_conflict")) {
            if (no.name.equals("conflicts")) {
                no.value = getConflictView();
            } else if (no.name.equals("conflict_action")) {

                // The ignore button is offered only when v[1] is empty and no row in v[2] is hard.
                // The break leaves only the inner loop, but once showButt is false nothing sets it
                // true again.
                boolean showButt = true;
                if (v[1].size() > 0) {
                    showButt = false;
                } else if (v[2].size() > 0) {
                    for (int a = 0; a < v[2].size(); a++) {
                        Vector vhc = (Vector) v[2].elementAt(a);
                        for (int b = 0; b < vhc.size(); b++) {
                            String[] uhc = (String[]) vhc.elementAt(b);
                            if (uhc[1].equals("hard")) {
                                showButt = false;
                                break;
                            }
                        }
                    }
                }

                if (showButt) {

                    // The button is named after the current ACTION and switches SITE to
                    // cal_edit_action. Together with the hidden ignc=y, this reruns the save with
                    // non-hard conflicts dropped.
                    no.value = new StringBuffer().append("<input type=\"HIDDEN\" name=\"ignc\" value=\"y\" >\n<input type=\"BUTTON\" NAME=\"").append(no.global.get("ACTION").toString()).append("\" VALUE=\"").append(no.getCode("ca013")).append("\" onClick=\"document.conflict.SITE.value='calendar/cal_edit_action';document.conflict.submit();\" class=\"button-submit\">").toString();
                }
            }
        } else if (no.site.endsWith("calendar/cal_edit_member")) {
            if (no.name.equals("RIGHTS")) {
                // The finally closes both directory handles even when rendering the participants
                // template throws.
                UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
                ResourcesHandle rh = Factory.newResourcesHandle(no.getLDAP());
                try {
                    Participants p = new Participants(cdo.getMembers(), no, ugh, rh);
                    p.getHTML(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append((String) no.global.get("language")).append("/usergroupselect/participants.htm").toString());
                } finally {
                    ugh.close();
                    rh.close();
                }
            }
        } else if (no.site.endsWith("calendar/cal_edit_member_extended")) {
            if (no.name.equals("RIGHTS")) {
                UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
                // Renders the directoryselect template for the language in no.global, based on the
                // member map of cdo; ugh is closed after putHTML returns.
                HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "data_r");
                File f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append((String) no.global.get("language")).append("/usergroupselect/directoryselect.htm").toString());
                hugs.putHTML(no, cdo.getMembers(), f);
                ugh.close();
            }
        } else if (no.site.endsWith("calendar/cal_edit_new")) {
            // no.value is emptied for new appointments and for updates whose ds is no, so the R6
            // content survives only while an existing series is edited. A missing ds throws and
            // also empties it.
            if (no.name.equals("R6")) {
                try {
                    if (!update) {
                        no.value = "";
                    } else {
                        if (cdo.dataToSite("ds").equals("no")) {
                            no.value = "";
                        }
                    }
                } catch (NullPointerException npe) {
                    no.value = "";
                }
            } else if (no.name.equals("T1")) {
                // The start-time select calls changeEndTime on change; the end-time select gets no
                // handler.
                no.value = createChoice("date_start_time", "onChange=\"changeEndTime(this.form)\";");
            } else if (no.name.equals("T2")) {
                no.value = createChoice("date_end_time", "");
            } else if (no.name.startsWith("rs1.prg_dates")) {
                // Stored appointment texts pass through TagConvert.removeSpecialTags before they
                // are shown.
                no.value = TagConvert.removeSpecialTags(no.value);
            } else if (no.name.equalsIgnoreCase("folder")) {
                no.value = showFolders();
            }
        } else if (no.site.endsWith("calendar/cal_edit_availability")) {
            // The grid is produced only once av_check is present, which
            // fillCalendarDataObjectWithData sets after ttfditfdo, av_prev or av_next. avail
            // writes to no.out and leaves no.value untouched.
            if (no.name.equals("AVAIL")) {
                try {
                    String check = no.user.get("av_check").toString();
                    avail();
                } catch (NullPointerException npe) {
                }
            } else if (no.name.equals("T1")) {
                no.value = createChoice("av_date_start_time", "");
            } else if (no.name.equals("T2")) {
                no.value = createChoice("av_date_end_time", "");
            }
        } else if (no.site.endsWith("calendar/cal_edit_request")) {
            // As with AVAIL, the request grid appears only once rq_check is present in no.user.
            if (no.name.equals("REQUEST")) {
                try {
                    no.user.get("rq_check").toString();
                    request();
                } catch (NullPointerException npe) {
                }
            } else if (no.name.equals("T1")) {
                no.value = createChoice("rq_date_start_time", "");
            } else if (no.name.equals("T2")) {
                no.value = createChoice("rq_date_end_time", "");
            }
        }
    }

    /**
     * Builds the folder select named megamoped, which checkNewFolderDeps reads back on updates. A
     * null folder id becomes -99 and is logged. In a private folder opened with role 1024, the
     * single folder is offered preselected. Otherwise the select holds the output of
     * getVisibleFolderSelect for calendar folders with si as the selection, and a failure there
     * leaves the select empty.
     */
    private String showFolders() {
        StringBuffer sb = new StringBuffer();
        sb.append("<select name=\"megamoped\" class=\"select-normal\" > ");
        HashMap oxfm = (HashMap) cdo.getData("oxfm");
        String si = OXFolderTools.getFolderId(oxfm);
        if (si == null) {
            si = "-99";
            ComfireLogger.log("WARN: folder id is NULL, set to \"-99\" to avoid later issues !!!", 5);
        }
        if (OXFolderTools.isFolderPrivate(oxfm) && oclp.getRole() == 1024) {
            sb.append(new StringBuffer().append("<option value=\"").append(si).append("\" selected> &gt; ").append(OXFolderTools.getName(oxfm)).append("</option>\n").toString());
        } else {
            try {
                sb.append(OXFolderTools.getVisibleFolderSelect(no.getUser(), (String) no.global.get("memberingroups"), no, true, "calendar", si));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sb.append("</select>");
        return sb.toString();
    }

    /**
     * Applies a changed folder only on updates that posted megamoped. The folder object and merged
     * permissions are loaded from the pool and stored in cdo as usf, oxfm and the permission. Any
     * failure is printed and cdo keeps its previous folder.
     */
    private void checkNewFolderDeps() {
        if (no.user.containsKey("megamoped") && no.global.get("ACTION").toString().equals("NAS_UPDATE")) {
            try {
                String nfid = (String) no.user.get("megamoped");
                Map oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, nfid, no.con);
                oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
                oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, no.getUser(), (String) no.global.get("memberingroups"), no.con);
                cdo.updateData("usf", nfid);
                cdo.updateData("oxfm", oxfm);
                cdo.setPermission(oclp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the folder object for fuid, or null when the query fails; createFolderDependences
     * turns null into the nopriv page.
     */
    private final Map requestOXFolderMap(String fuid) {
        try {
            return OXFolderTools.getOxFolderObject(fuid, no.con);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        return null;
    }

    /**
     * Looks up the user's standard calendar folder and stores its id as usf, even when empty. An
     * empty id sends the user to nopriv and yields null, as does any exception.
     */
    private final Map requestOxStandard() {
        try {
            String oxsf = OXFolderTools.getCalendarStandardFolder(no.getUser(), no.con);
            cdo.updateData("usf", oxsf);
            if (oxsf.length() > 0) {
                return requestOXFolderMap(oxsf);
            } else {
                no.site = "nopriv";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Validates cal_edit_new. Each failed check adds its own message and rewinds no.site: a
     * missing rs1.prg_dates.field01 gives ec006, a missing date or time ec001, an unparsable one
     * ec003, an end before the start ec002, and a series end before the start day ec008. A missing
     * or unparsable date ends the date checks early.
     */
    public void checkUserInput() {
        StringBuffer sb = new StringBuffer();
        boolean gtz = false;

        try {
            // gtz yes means start and end are parsed as dates alone with the language's date
            // pattern; any other value, or none, uses the date-time pattern.
            String checK = no.user.get("gtz").toString();
            if (checK.equals("yes")) {
                gtz = true;
            }
        } catch (NullPointerException npe_gtz) {
        }

        try {
            no.user.get("rs1.prg_dates.field01").toString();
        } catch (NullPointerException npe_field01) {
            addErrorMessage(no, no.getCode("ec006"));
            no.site = lastSite;
        }
        try {
            String date_start = no.user.get("date_start").toString();
            String date_end = no.user.get("date_end").toString();
            String date_start_time = no.user.get("date_start_time").toString();
            String date_end_time = no.user.get("date_end_time").toString();
            CalendarBase scb = new CalendarBase();
            scb.setLangCode(no.getLanguage());
            if (gtz) {
                scb.setCalendar(date_start, GlobalConfig.getDatePattern(scb.lc));
            } else {
                scb.setCalendar(new StringBuffer().append(date_start).append(" ").append(date_start_time).toString(), GlobalConfig.getDateTimePattern(scb.lc));
            }
            Calendar s = scb.getCalendar();
            CalendarBase ecb = new CalendarBase();
            ecb.setLangCode(no.getLanguage());
            if (gtz) {
                ecb.setCalendar(date_end, GlobalConfig.getDatePattern(ecb.lc));
            } else {
                ecb.setCalendar(new StringBuffer().append(date_end).append(" ").append(date_end_time).toString(), GlobalConfig.getDateTimePattern(ecb.lc));
            }
            Calendar e = ecb.getCalendar();
            try {
                Date d1 = scb.getDate();
                long s1 = d1.getTime();
                // ds_ends comes from cdo, where the recurrence page or initForUpdate put it. If it
                // is absent and dataToSite gives null, the trim call throws and the generic catch
                // skips this check.
                String ds_ends = cdo.dataToSite("ds_ends");
                if (ds_ends.trim().length() > 0) {
                    CalendarBase ets = new CalendarBase();
                    ets.setLangCode(no.getLanguage());
                    ets.setCalendar(ds_ends, GlobalConfig.getDatePattern(scb.lc));
                    Date d2 = ets.getDate();
                    long s2 = d2.getTime();
                    long chl = s2 - s1;
                    chl = chl / 1000 / 60 / 60 / 24;
                    // ets is moved one day forward before comparing, so a series ending on the
                    // start day passes. With a start at 14:00 on day D and ds_ends D, the date
                    // parsed without time becomes the start of D+1, which is not before the start.
                    // ds_ends D-1 becomes the start of D, which is before 14:00, and raises ec008.
                    ets.addValue(Calendar.DAY_OF_MONTH, 1);
                    if (ets.getCalendar().before(scb.getCalendar())) {
                        addErrorMessage(no, no.getCode("ec008"));
                        no.site = lastSite;
                    }
                }
            } catch (Exception etl) {
            }
            // Both branches compare the same way. With gtz the calendars come from dates alone, so
            // an end date equal to the start date passes while one a day earlier fails.
            if (!gtz) {
                if (e.before(s)) {
                    addErrorMessage(no, no.getCode("ec002"));
                    no.site = lastSite;
                }
            } else {
                if (e.before(s)) {
                    addErrorMessage(no, no.getCode("ec002"));
                    no.site = lastSite;
                }
            }
        } catch (NullPointerException npe) {
            addErrorMessage(no, no.getCode("ec001"));
            no.site = lastSite;
        } catch (Exception e) {
            addErrorMessage(no, no.getCode("ec003"));
            no.site = lastSite;
        }
    }

    /**
     * Validates the recurrence page; a missing ds throws at once and the outer catch skips every
     * check. When the posted ds is no but cdo already has spu s, the stored ds is written back
     * into no.user. The local ds still holds no, so the checks below do not run for that request.
     */
    public void checkRecurrenceInput() {
        StringBuffer sb = new StringBuffer();
        try {
            String ds = no.user.get("ds").toString();
            if (ds.equals("no") && cdo.dataToSite("spu").equals("s")) {
                no.user.put("ds", cdo.dataToSite("ds"));
            }
            if (!ds.equals("no")) {
                try {
                    // Without a posted ds_ends, the series end defaults to the appointment start
                    // date plus CalendarRecurringCollection.getMAX_END_YEARS() years, written into
                    // no.user in the user's date format.
                    if (!no.user.containsKey("ds_ends")) {
                        String ts = cdo.dataToSite("date_start");
                        CalendarBase ets = new CalendarBase();
                        ets.setLangCode(no.getLanguage());
                        ets.setCalendar(ts, GlobalConfig.getDatePattern(ets.lc));
                        ets.addValue(Calendar.YEAR, CalendarRecurringCollection.getMAX_END_YEARS());
                        no.user.put("ds_ends", ets.getUserPrefredDateFormat());
                    }
                    // A series end earlier than the appointment start date raises ec008. Both
                    // sides are parsed with the date pattern, so an end on the start day passes.
                    // Missing values are ignored; other parse errors give ec003.
                    String ds_ends = no.user.get("ds_ends").toString();
                    CalendarBase scb = new CalendarBase();
                    scb.setLangCode(no.getLanguage());
                    scb.setCalendar(ds_ends, GlobalConfig.getDatePattern(scb.lc));
                    Date d1 = scb.getDate();
                    long s1 = d1.getTime();
                    String ts = cdo.dataToSite("date_start");
                    if (ts.trim().length() > 0) {
                        CalendarBase ets = new CalendarBase();
                        ets.setLangCode(no.getLanguage());
                        ets.setCalendar(ts, GlobalConfig.getDatePattern(scb.lc));
                        if (ets.getCalendar().after(scb.getCalendar())) {
                            addErrorMessage(no, no.getCode("ec008"));
                            no.site = lastSite;
                        }
                    }
                } catch (NullPointerException npe) {
                } catch (Exception e) {
                    addErrorMessage(no, no.getCode("ec003"));
                    no.site = lastSite;
                }

                // Each recurrence type requires its own numeric fields. Intervals must lie in
                // 1..999, and the remaining fields only need to parse as integers. A missing or
                // non-numeric value lands in the generic catch and raises ec004, so 0, 1000 and
                // abc all fail for daily_value, while 1 and 999 pass.
                if (ds.equals("daily")) {
                    try {
                        int check = new Integer(no.user.get("daily_value").toString()).intValue();
                        if (check < 1 || check > 999) {
                            addErrorMessage(no, no.getCode("ec004"));
                            no.site = lastSite;
                        }
                    } catch (Exception npe) {
                        addErrorMessage(no, no.getCode("ec004"));
                        no.site = lastSite;
                    }
                } else if (ds.equals("weekly")) {
                    try {
                        int check = new Integer(no.user.get("weekly_value").toString()).intValue();
                        if (check < 1 || check > 999) {
                            addErrorMessage(no, no.getCode("ec004"));
                            no.site = lastSite;
                        }

                        int dayc = 0;
                        // weekly_day_1 to weekly_day_7 are counted by presence. With none present,
                        // the thrown NullPointerException is caught just below and reported as
                        // ec004, the same as a bad interval.
                        for (int a = 1; a < 8; a++) {
                            try {
                                String checkd = no.user.get(new StringBuffer().append("weekly_day_").append(a).toString()).toString();
                                dayc++;
                            } catch (NullPointerException npec) {
                            }
                        }
                        if (dayc == 0) {
                            throw new NullPointerException();
                        }

                    } catch (Exception npe) {
                        addErrorMessage(no, no.getCode("ec004"));
                        no.site = lastSite;
                    }
                } else if (ds.equals("monthly")) {
                    try {
                        int check = new Integer(no.user.get("monthly_value_day").toString()).intValue();
                        if (check < 1 || check > 999) {
                            addErrorMessage(no, no.getCode("ec004"));
                            no.site = lastSite;
                        }
                        check = new Integer(no.user.get("monthly_value_month").toString()).intValue();
                        if (check < 1 || check > 999) {
                            addErrorMessage(no, no.getCode("ec004"));
                            no.site = lastSite;
                        }
                    } catch (Exception npe) {
                        addErrorMessage(no, no.getCode("ec004"));
                        no.site = lastSite;
                    }
                } else if (ds.equals("monthly2")) {
                    try {
                        // For monthly2 only monthly2_value_month has a range; monthly2_day and
                        // monthly2_reccurency just have to parse, which is all the later
                        // assignments to check are for.
                        int check = new Integer(no.user.get("monthly2_value_month").toString()).intValue();
                        if (check < 1 || check > 999) {
                            addErrorMessage(no, no.getCode("ec004"));
                            no.site = lastSite;
                        }
                        check = new Integer(no.user.get("monthly2_day").toString()).intValue();
                        check = new Integer(no.user.get("monthly2_reccurency").toString()).intValue();
                    } catch (Exception npe) {
                        addErrorMessage(no, no.getCode("ec004"));
                        no.site = lastSite;
                    }
                } else if (ds.equals("yearly")) {
                    // yearly and yearly2 values are only checked for being integers; no range
                    // applies.
                    try {
                        int check = new Integer(no.user.get("yearly_value_day").toString()).intValue();
                        check = new Integer(no.user.get("yearly_month").toString()).intValue();
                    } catch (Exception npe) {
                        addErrorMessage(no, no.getCode("ec004"));
                        no.site = lastSite;
                    }
                } else if (ds.equals("yearly2")) {
                    try {
                        int check = new Integer(no.user.get("yearly2_reccurency").toString()).intValue();
                        check = new Integer(no.user.get("yearly2_day").toString()).intValue();
                        check = new Integer(no.user.get("yearly2_month").toString()).intValue();
                    } catch (Exception npe) {
                        addErrorMessage(no, no.getCode("ec004"));
                        no.site = lastSite;
                    }
                }
            }
        } catch (NullPointerException npe_ds) {
        }

    }

    /**
     * Validates the availability page. The end date is the start date, so only the times count:
     * 09:00 to 10:00 passes, while 10:00 to 09:00 and 09:00 to 09:00 raise ec002, the second
     * through the string comparison. The DE branch and the other branch build the same calendars.
     */
    public void checkAvailabilityInput() {
        StringBuffer sb = new StringBuffer();
        try {
            String av_date_start = no.user.get("av_date_start").toString();
            String av_date_end = av_date_start;
            String av_date_start_time = no.user.get("av_date_start_time").toString();
            String av_date_end_time = no.user.get("av_date_end_time").toString();
            Calendar s;
            Calendar e;
            if (no.global.get("language").toString().equals("DE")) {
                CalendarBase scb = new CalendarBase();
                scb.setLangCode(no.getLanguage());
                scb.setCalendar(new StringBuffer().append(av_date_start).append(" ").append(av_date_start_time).toString(), GlobalConfig.getDateTimePattern(scb.lc));
                s = scb.getCalendar();
                CalendarBase ecb = new CalendarBase();
                ecb.setLangCode(no.getLanguage());
                ecb.setCalendar(new StringBuffer().append(av_date_end).append(" ").append(av_date_end_time).toString(), GlobalConfig.getDateTimePattern(ecb.lc));
                e = ecb.getCalendar();
            } else {
                CalendarBase scb = new CalendarBase();
                scb.setLangCode(no.getLanguage());
                scb.setCalendar(new StringBuffer().append(av_date_start).append(" ").append(av_date_start_time).toString(), GlobalConfig.getDateTimePattern(scb.lc));
                s = scb.getCalendar();
                CalendarBase ecb = new CalendarBase();
                ecb.setLangCode(no.getLanguage());
                ecb.setCalendar(new StringBuffer().append(av_date_end).append(" ").append(av_date_end_time).toString(), GlobalConfig.getDateTimePattern(ecb.lc));
                e = ecb.getCalendar();
            }
            if (e.before(s) || new StringBuffer().append(av_date_start).append(" ").append(av_date_start_time).toString().equals(new StringBuffer().append(av_date_end).append(" ").append(av_date_end_time).toString())) {
                addErrorMessage(no, no.getCode("ec002"));
                no.site = lastSite;
            }
        } catch (NullPointerException npe) {
            addErrorMessage(no, no.getCode("ec001"));
            no.site = lastSite;
        } catch (Exception e) {
            addErrorMessage(no, no.getCode("ec003"));
            no.site = lastSite;
        }
    }

    /**
     * Validates the request page with the same rules as the availability page. Here start and end
     * dates come from separate fields, so the range may span several days; identical start and end
     * strings still fail with ec002.
     */
    public void checkRequestInput() {
        StringBuffer sb = new StringBuffer();
        try {
            String av_date_start = no.user.get("rq_date_start").toString();
            String av_date_end = no.user.get("rq_date_end").toString();
            String av_date_start_time = no.user.get("rq_date_start_time").toString();
            String av_date_end_time = no.user.get("rq_date_end_time").toString();
            Calendar s;
            Calendar e;
            if (no.global.get("language").toString().equals("DE")) {
                CalendarBase scb = new CalendarBase();
                scb.setLangCode(no.getLanguage());
                scb.setCalendar(new StringBuffer().append(av_date_start).append(" ").append(av_date_start_time).toString(), GlobalConfig.getDateTimePattern(scb.lc));
                s = scb.getCalendar();
                CalendarBase ecb = new CalendarBase();
                ecb.setLangCode(no.getLanguage());
                ecb.setCalendar(new StringBuffer().append(av_date_end).append(" ").append(av_date_end_time).toString(), GlobalConfig.getDateTimePattern(ecb.lc));
                e = ecb.getCalendar();
            } else {
                CalendarBase scb = new CalendarBase();
                scb.setLangCode(no.getLanguage());
                scb.setCalendar(new StringBuffer().append(av_date_start).append(" ").append(av_date_start_time).toString(), GlobalConfig.getDateTimePattern(scb.lc));
                s = scb.getCalendar();
                CalendarBase ecb = new CalendarBase();
                ecb.setLangCode(no.getLanguage());
                ecb.setCalendar(new StringBuffer().append(av_date_end).append(" ").append(av_date_end_time).toString(), GlobalConfig.getDateTimePattern(ecb.lc));
                e = ecb.getCalendar();
            }
            if (e.before(s) || new StringBuffer().append(av_date_start).append(" ").append(av_date_start_time).toString().equals(new StringBuffer().append(av_date_end).append(" ").append(av_date_end_time).toString())) {
                addErrorMessage(no, no.getCode("ec002"));
                no.site = lastSite;
            }
        } catch (NullPointerException npe) {
            addErrorMessage(no, no.getCode("ec001"));
            no.site = lastSite;
        } catch (Exception e) {
            addErrorMessage(no, no.getCode("ec003"));
            no.site = lastSite;
        }
    }

    /**
     * Merges the submitted page named by lastSite into cdo. Present values overwrite. Absent ones
     * keep the old value, except for the stale lists above and the fields given a no default here.
     * On the request page, a picked slot also becomes the appointment's start and end and sends
     * the user back to cal_edit_new.
     */
    public void fillCalendarDataObjectWithData() {
        if (lastSite.equals("calendar/cal_edit_new")) {

            // A key absent from the submission is removed from cdo; present ones are written by
            // the copy and the checks below.
            for (int a = 0; a < staleNewFields.length; a++) {
                String name = staleNewFields[a];
                try {
                    no.user.get(name).toString();
                } catch (NullPointerException npe) {
                    cdo.deleteData(name);
                }
            }

            // Every rs1.prg_dates key in no.user is copied, not only those on the form. A null
            // value throws at the first toString, so it is skipped before updateData.
            Enumeration e = no.user.keys();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                if (name.startsWith("rs1.prg_dates")) {
                    try {
                        no.user.get(name).toString();
                        cdo.updateData(name, no.user.get(name).toString());
                    } catch (NullPointerException npe) {
                    }
                }
            }

            try {
                String check = no.user.get("date_start").toString();
                cdo.updateData("date_start", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("date_start_time").toString();
                cdo.updateData("date_start_time", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("date_end").toString();
                cdo.updateData("date_end", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("date_end_time").toString();
                cdo.updateData("date_end_time", check);
            } catch (NullPointerException npe) {
            }
            // mailtomembers and gtz fall back to no when absent, so a submission without them
            // clears them. An absent mresponse was already removed through staleNewFields, and spu
            // keeps its old value.
            try {
                String check = no.user.get("mailtomembers").toString();
                cdo.updateData("mailtomembers", check);
            } catch (NullPointerException npe) {
                cdo.updateData("mailtomembers", "no");
            }
            try {
                String check = no.user.get("mresponse").toString();
                cdo.updateData("mresponse", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("gtz").toString();
                cdo.updateData("gtz", check);
            } catch (NullPointerException npe) {
                cdo.updateData("gtz", "no");
            }
            try {
                String check = no.user.get("spu").toString();
                cdo.updateData("spu", check);
            } catch (NullPointerException npe) {
            }

        } else if (lastSite.equals("calendar/cal_edit_ds")) {

            // Same stale-field removal for the recurrence page; then each recurrence value present
            // in the submission is copied.
            for (int a = 0; a < staleDsFields.length; a++) {
                String name = staleDsFields[a];
                try {
                    no.user.get(name).toString();
                } catch (NullPointerException npe) {
                    cdo.deleteData(name);
                }
            }

            try {
                String check = no.user.get("ds").toString();
                cdo.updateData("ds", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("daily_value").toString();
                cdo.updateData("daily_value", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("weekly_value").toString();
                cdo.updateData("weekly_value", check);
            } catch (NullPointerException npe) {
            }
            // weekly_day_1 to weekly_day_7 are copied one by one; the absent days were removed
            // just above.
            for (int a = 1; a < 8; a++) {
                try {
                    String check = no.user.get(new StringBuffer().append("weekly_day_").append(a).toString()).toString();
                    cdo.updateData(new StringBuffer().append("weekly_day_").append(a).toString(), check);
                } catch (NullPointerException npe) {
                }
            }
            try {
                String check = no.user.get("monthly_value_day").toString();
                cdo.updateData("monthly_value_day", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("monthly_value_month").toString();
                cdo.updateData("monthly_value_month", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("monthly2_reccurency").toString();
                cdo.updateData("monthly2_reccurency", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("monthly2_day").toString();
                cdo.updateData("monthly2_day", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("monthly2_value_month").toString();
                cdo.updateData("monthly2_value_month", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("yearly_value_day").toString();
                cdo.updateData("yearly_value_day", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("yearly_month").toString();
                cdo.updateData("yearly_month", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("yearly2_reccurency").toString();
                cdo.updateData("yearly2_reccurency", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("yearly2_day").toString();
                cdo.updateData("yearly2_day", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("yearly2_month").toString();
                cdo.updateData("yearly2_month", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("ds_ends").toString();
                cdo.updateData("ds_ends", check);
            } catch (NullPointerException npe) {
            }
        } else if (lastSite.equals("calendar/cal_edit_availability")) {
            // ttfditfdo is the name of the submit button that avail writes. Its presence sets
            // superupdate and replaces the participant and resource choices with the ticked
            // av_members and av_resources values. Without showparticipants, the toString throws
            // before any of that, and av_check stays unset.
            boolean superupdate = false;
            try {
                String check = no.user.get("ttfditfdo").toString();
                superupdate = true;
                String replace_members = no.user.get("showparticipants").toString();
                UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
                try {
                    Participants p = new Participants(cdo.getMembers(), no, ugh, null);
                    // Every key starting with av_members counts. Names are taken from the current
                    // user map, so with users u1 and u2 and only u1 ticked, the new map holds just
                    // u1 with its name.
                    if (replace_members.equals("yes")) {
                        HashMap h = new HashMap();
                        Enumeration e = no.user.keys();
                        while (e.hasMoreElements()) {
                            String key = (String) e.nextElement();
                            if (key.startsWith("av_members")) {
                                String temp = (String) no.user.get(key);
                                h.put(temp, (String) p.getUserS().get(temp));
                            }
                        }
                        p.setUserS(h);
                    }
                    // Resources are replaced the same way from keys starting with av_resources; a
                    // missing showresources throws after the participant step.
                    String replace_resources = no.user.get("showresources").toString();
                    if (replace_resources.equals("yes")) {
                        HashSet h = new HashSet();
                        Enumeration e = no.user.keys();
                        while (e.hasMoreElements()) {
                            String key = (String) e.nextElement();
                            if (key.startsWith("av_resources")) {
                                String uid = (String) no.user.get(key);
                                h.add(uid);
                            }
                        }
                        p.setResourceS(h);
                    }
                } finally {
                    ugh.close();
                }
                // av_check makes the AVAIL placeholder draw the grid again on the next page.
                no.user.put("av_check", "y");
            } catch (NullPointerException npe) {
            }
            // av_prev and av_next move av_date_start one day back or forward and set av_check, so
            // the grid is redrawn for the neighbouring day. A form submission carries only the
            // submit button that was clicked.
            try {
                String check = no.user.get("av_prev").toString();
                check = no.user.get("av_date_start").toString();
                CalendarBase cbq = new CalendarBase();
                cbq.setLangCode(no.getLanguage());
                cbq.setCalendar(check);
                cbq.addValue(Calendar.DAY_OF_MONTH, -1);
                check = cbq.getUserPrefredDateFormat();
                no.user.put("av_date_start", check);
                no.user.put("av_check", "y");
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("av_next").toString();
                check = no.user.get("av_date_start").toString();
                CalendarBase cbq = new CalendarBase();
                cbq.setLangCode(no.getLanguage());
                cbq.setCalendar(check);
                cbq.addValue(Calendar.DAY_OF_MONTH, 1);
                check = cbq.getUserPrefredDateFormat();
                no.user.put("av_date_start", check);
                no.user.put("av_check", "y");
            } catch (NullPointerException npe) {
            }

            // With ttfditfdo and replaceoriginaldate, the chosen day and times also become the
            // appointment's own. For 10:00 to 11:30 on day D, date_start and date_end become D,
            // date_start_time 10:00 and date_end_time 11:30.
            try {
                String check = no.user.get("av_date_start").toString();
                cdo.updateData("av_date_start", check);
                if (superupdate && no.user.containsKey("replaceoriginaldate")) {
                    cdo.updateData("date_start", check);
                    cdo.updateData("date_end", check);
                }
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("av_date_end").toString();
                cdo.updateData("av_date_end", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("av_date_start_time").toString();
                cdo.updateData("av_date_start_time", check);
                if (superupdate && no.user.containsKey("replaceoriginaldate")) {
                    cdo.updateData("date_start_time", check);
                }
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("av_date_end_time").toString();
                cdo.updateData("av_date_end_time", check);
                if (superupdate && no.user.containsKey("replaceoriginaldate")) {
                    cdo.updateData("date_end_time", check);
                }
            } catch (NullPointerException npe) {
            }
            // The two show flags default to no when absent, so a submission without them hides
            // participants or resources in the next grid.
            try {
                String check = no.user.get("showparticipants").toString();
                cdo.updateData("showparticipants", check);
            } catch (NullPointerException npe) {
                cdo.updateData("showparticipants", "no");
            }
            try {
                String check = no.user.get("showresources").toString();
                cdo.updateData("showresources", check);
            } catch (NullPointerException npe) {
                cdo.updateData("showresources", "no");
            }
        } else if (lastSite.equals("calendar/cal_edit_request")) {
            // requested_date, requested_time and requested_period are set by the links that
            // request writes. Missing values throw and skip the slot transfer, and no.site stays
            // as requested.
            try {
                String requested_date = no.user.get("requested_date").toString();

                int requested_time = new Integer(no.user.get("requested_time").toString()).intValue();
                int requested_period = new Integer(no.user.get("requested_period").toString()).intValue();
                cdo.updateData("date_start", requested_date);
                cdo.updateData("date_end", requested_date);
                // requested_time counts quarter hours from midnight and requested_period is a
                // number of quarters. Example: time 38 gives 38 / 4 = 9 and (38 % 4) * 15 = 30, so
                // 09:30; with period 6 the end index 44 gives 11:00.
                int hh = requested_time / 4;
                int mm = ((requested_time % 4) * 15);
                cdo.updateData("date_start_time", getFTime(hh, mm));
                requested_period += requested_time;
                hh = requested_period / 4;
                mm = ((requested_period % 4) * 15);
                cdo.updateData("date_end_time", getFTime(hh, mm));

                // After a slot is picked, the main page is shown, carrying the new start and end.
                no.site = "calendar/cal_edit_new";
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("rq_date_start").toString();
                cdo.updateData("rq_date_start", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("rq_date_end").toString();
                cdo.updateData("rq_date_end", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("rq_date_start_time").toString();
                cdo.updateData("rq_date_start_time", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("rq_date_end_time").toString();
                cdo.updateData("rq_date_end_time", check);
            } catch (NullPointerException npe) {
            }
            try {
                String check = no.user.get("takes").toString();
                cdo.updateData("takes", check);
            } catch (NullPointerException npe) {
            }
        }

    }

    /**
     * Adds the groups and users of one member map into another. A missing groups or users entry in
     * either map skips that part through the caught NullPointerException.
     */
    public void copy(HashMap from, HashMap to) {
        try {
            Iterator it = ((HashSet) from.get("groups")).iterator();
            while (it.hasNext()) {
                String temp = it.next().toString();
                ((HashSet) to.get("groups")).add(temp);
            }
        } catch (NullPointerException npe) {
        }

        try {
            ((HashMap) to.get("users")).putAll((HashMap) from.get("users"));
        } catch (NullPointerException npe) {
        }

    }

    /**
     * Builds the rows of the conflict table. Rows from v[2] come first, then up to ten
     * appointments from v[0] read from prg_dates. Row colours alternate through one counter across
     * both parts, starting with color2. What is shown of an appointment depends on whether the
     * user may read it.
     */
    public String getConflictView() {

        StringBuffer sb = new StringBuffer();

        String nas_user = (String) no.global.get("NAS_USER");
        String memberingroups = (String) no.global.get("memberingroups");
        // With strict_read_access true, members of appointments the user cannot read are hidden;
        // otherwise they are listed and only the text column is left empty.
        boolean strict = false;

        try {
            if (GlobalConfig.getParameter("strict_read_access").equals("true")) {
                strict = true;
            }
        } catch (NullPointerException npe) {
        }

        FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());

        String[] color1 = { "list-table-start-bw", "list-table-end-bw" };
        String[] color2 = { "list-table-start-ws", "list-table-end-ws" };
        String[] akt = new String[2];
        int ccc = 0;

        for (int a = 0; a < v[2].size(); a++) {
            // Each inner row fills the first, second and fourth cells from uhc[0], uhc[2] and
            // uhc[3], cleaned with removeSpecialTags; the third and last cells stay empty.
            Vector vhc = (Vector) v[2].elementAt(a);
            for (int b = 0; b < vhc.size(); b++) {
                String[] uhc = (String[]) vhc.elementAt(b);
                if ((ccc % 2) == 0) {
                    akt = color2;
                } else {
                    akt = color1;
                }
                ccc++;
                sb.append("<tr>");
                sb.append(new StringBuffer().append("<td class=\"").append(akt[0]).append("\">").toString());
                sb.append(TagConvert.removeSpecialTags(uhc[0]));
                sb.append("&nbsp;</td>");
                sb.append(new StringBuffer().append("<td class=\"").append(akt[0]).append("\">").toString());
                sb.append(TagConvert.removeSpecialTags(uhc[2]));
                sb.append("</td>");
                sb.append(new StringBuffer().append("<td class=\"").append(akt[0]).append("\">").toString());
                sb.append("&nbsp;</td>");
                sb.append(new StringBuffer().append("<td class=\"").append(akt[0]).append("\">").toString());
                sb.append(TagConvert.removeSpecialTags(uhc[3]));
                sb.append("&nbsp;</td>");
                sb.append(new StringBuffer().append("<td class=\"").append(akt[1]).append("\">").toString());
                sb.append("&nbsp;</td>");
                sb.append("</tr>");
            }
        }
        // At most ten ids from v[0] are looked up; further ones are not shown.
        int max = v[0].size();

        if (max > 10) {
            max = 10;
        }

        for (int a = 0; a < max; a++) {
            if ((ccc % 2) == 0) {
                akt = color2;
            } else {
                akt = color1;
            }
            ccc++;
            String if1 = (String) v[0].elementAt(a);
            try {
                NasResultSet nrs = new NasResultSet(no.con);
                // if1 is one id from v[0]. A row yields start and end timestamps, field02 for the
                // text column, field03 as icon name and user_right as the fallback name; a missing
                // row adds nothing.
                ResultSet rs = nrs.getResultSet(new StringBuffer().append("select timestampfield01, timestampfield02, field02, field03, user_right FROM prg_dates WHERE intfield01 = ").append(if1).toString());
                if (rs.next()) {
                    String t1 = rs.getString(1);
                    String t2 = rs.getString(2);
                    String t3 = rs.getString(3);
                    // A null field02 becomes empty text, a null field03 suppresses the icon, and a
                    // null user_right becomes -.
                    if (rs.wasNull()) {
                        t3 = "";
                    }
                    String t4 = rs.getString(4);
                    if (rs.wasNull()) {
                        t4 = null;
                    }
                    String us = rs.getString(5);
                    if (rs.wasNull()) {
                        us = "-";
                    }

                    // The timestamps go through formatDateFromPostgres, are parsed with the
                    // language's date-time pattern, moved to the user's TimeZone and formatted
                    // back with the same pattern.
                    t1 = fd.formatDateFromPostgres(t1, true);
                    t2 = fd.formatDateFromPostgres(t2, true);
                    CalendarBase cbp1 = new CalendarBase();
                    cbp1.setCalendar(t1, GlobalConfig.getDateTimePattern(no.getLanguage()));
                    cbp1.setTimeZone((String) no.global.get("TimeZone"));
                    CalendarBase cbp2 = new CalendarBase();
                    cbp2.setCalendar(t2, GlobalConfig.getDateTimePattern(no.getLanguage()));
                    cbp2.setTimeZone((String) no.global.get("TimeZone"));
                    t1 = cbp1.getFormatedValue(GlobalConfig.getDateTimePattern(no.getLanguage()));
                    t2 = cbp2.getFormatedValue(GlobalConfig.getDateTimePattern(no.getLanguage()));
                    sb.append("<tr>");
                    sb.append(new StringBuffer().append("<td class=\"").append(akt[0]).append("\">").toString());
                    // The icon file is the field03 value with .png appended, taken from
                    // nasObject.imgDir.
                    if (t4 != null) {
                        sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("/").append(t4).append(".png\" height=\"8\" width=\"10\" align=\"top\" vspace=\"2\" border=\"0\">").toString());
                    }
                    sb.append("</td>");
                    sb.append(new StringBuffer().append("<td class=\"").append(akt[0]).append("\">").toString());
                    sb.append(new StringBuffer().append(no.getCode("ca011")).append("&nbsp;").append(t1).append("&nbsp;").append(no.getCode("ca012")).append("&nbsp;").append(t2).toString());
                    sb.append("</td>");
                    // hasread is true when the permission query built by CalendarSql.getPermSQL
                    // for this id returns a row for the current user and groups.
                    boolean hasread = false;
                    new NasResultSet(no.con);
                    CalendarSql csql = new CalendarSql();
                    csql.setSelect("SELECT intfield01 from prg_dates ");
                    csql.setUser(nas_user);
                    csql.setMemberInGroups(memberingroups);
                    ResultSet rs_t = nrs.getResultSet(csql.getPermSQL(if1), 1);

                    if (rs_t.next()) {
                        hasread = true;
                    }
                    rs_t.close();

                    sb.append(new StringBuffer().append("<td class=\"").append(akt[0]).append("\">").toString());
                    if (hasread) {
                        sb.append(TagConvert.removeSpecialTags(t3));
                    }
                    sb.append("&nbsp;</td>");
                    // Up to five member names are listed, separated by comma and space. Commas
                    // inside names become spaces so they do not read as separators. A sixth name
                    // appends " ..." and stops, so seven members show five names followed by "
                    // ...".
                    int counter = 0;
                    sb.append(new StringBuffer().append("<td class=\"").append(akt[0]).append("\">").toString());
                    if (hasread || !strict) {
                        NasResultSet nrsn = new NasResultSet(no.con);
                        ResultSet rn = nrsn.getResultSet(new StringBuffer().append("select member_name FROM prg_dates_members WHERE object_id = '").append(if1).append("'").toString());
                        String m;
                        while (rn.next()) {
                            m = TagConvert.removeSpecialTags(rn.getString(1));
                            if (rn.wasNull()) {
                                m = null;
                            } else {
                                if (counter > 4) {
                                    sb.append(" ...");
                                    break;
                                }
                                if (counter > 0) {
                                    sb.append(",&nbsp;");
                                }
                                sb.append(m.replace(',', ' '));
                                counter++;
                            }

                        }
                        if (counter == 0) { // no members listed: show the name of the user_right entry
                            UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
                            // The name is printed as part 1 followed by part 0 of what
                            // getForeSureName returns for the user_right value.
                            String fullname[] = ugh.getForeSureName(us);
                            sb.append(TagConvert.removeSpecialTags(new StringBuffer().append(fullname[1]).append(" ").append(fullname[0]).toString()));
                            ugh.close();
                        }

                        rn.close();
                        sb.append("&nbsp;</td>");
                    } else {
                        sb.append("&nbsp;</td>");
                    }
                    sb.append(new StringBuffer().append("<td class=\"").append(akt[1]).append("\">").toString());
                    NasResultSet nrsr = new NasResultSet(no.con);
                    // Resources follow the same five-item rule and show names from
                    // DayViewWorker.resourceName.
                    ResultSet rsr = nrsr.getResultSet(new StringBuffer().append("select user_right from prg_date_resources WHERE object_id = ").append(if1).append(" AND user_right IS NOT NULL ").toString());
                    counter = 0;
                    while (rsr.next()) {
                        String r = rsr.getString(1);
                        if (rsr.wasNull()) {
                            r = null;
                        } else {
                            r = TagConvert.removeSpecialTags(DayViewWorker.resourceName(r, no));
                            if (counter > 4) {
                                sb.append(" ...");
                                break;
                            }
                            if (counter > 0) {
                                sb.append(",&nbsp;");
                            }
                            sb.append(r);
                            counter++;
                        }
                    }
                    rsr.close();
                    sb.append("&nbsp;</td>");
                    sb.append("</tr>");
                }
                rs.close();
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("getConflictViewErr ").append(e).toString());
            }
        } // Appointments end
        return sb.toString();
    }

    /**
     * Loads the prg_dates row named by vkn into cdo and no.user for editing. Dates are turned into
     * the user's formats, the recurrence and folder are restored and write permission is checked.
     * When recpos was given, the dates are moved to that occurrence. Then the caller's
     * notification setting, the members and the resources are loaded, and the loaded state is
     * saved under OLD_DATA.
     */
    public void initForUpdate() {
        String if1 = "";
        String intfield02 = "";
        String intfield06 = "";
        String oldDate = "";
        String real_owner = null;
        // The direct entry points may reach here without ACTION set. It defaults to NAS_UPDATE, so
        // createFolderDependences records vfid.
        if (!no.global.containsKey("ACTION")) {
            no.global.put("ACTION", "NAS_UPDATE");
        }
        try {
            // only numeric ids go into the SQL below
            if1 = String.valueOf(Long.parseLong(no.user.get("vkn").toString().trim()));
            NasResultSet nrs = new NasResultSet(no.con);
            ResultSet rs = nrs.getResultSet(new StringBuffer().append("select group_right, intfield02, timestampfield01, timestampfield02, field01, field02, field03, field04, field05, creating_date, created_from, changing_date,  changed_from, field06, intfield06, tid, order_crit, intfield05, field07, field08, field09, intfield04, fid FROM prg_dates WHERE intfield01 = ").append(if1).toString());
            // Columns are read by position, so the getString indexes below must follow the select
            // list: 9 is field05, 14 field06, 16 tid, 18 intfield05, 22 intfield04 and 23 fid.
            if (rs.next()) {
                // a series keeps its times of day as entered (CalendarAction.checkDS), in the server's zone
                String tz = "0".equals(rs.getString(18)) ? java.util.TimeZone.getDefault().getID() : (String) no.global.get("TimeZone");
                String group_right = rs.getString(1);
                if (rs.wasNull()) {
                    // A null group_right is stored as nobody.
                    group_right = "nobody";
                }
                cdo.updateData("rs1.prg_dates.group_right", group_right);
                no.user.put("rs1.prg_dates.group_right", group_right);
                CalendarBase cb1 = new CalendarBase();
                cb1.setLangCode(no.getLanguage());
                intfield02 = rs.getString(2);
                if (rs.wasNull()) {
                    intfield02 = "";
                }
                String tsf1 = rs.getString(3);
                cdo.updateData("rs1.prg_dates.timestampfield01", tsf1);
                // Each timestamp is parsed with the DATABASE pattern, and tz is set before
                // anything is formatted, so every string derived below is in tz.
                cb1.setCalendar(tsf1, GlobalConfig.getDateTimePattern("DATABASE"));
                cb1.setTimeZone(tz);
                String date_start = cb1.getUserPrefredDateFormat();
                oldDate = cb1.getFormatedValue(GlobalConfig.getDateTimePattern(no.getLanguage()));
                cb1.getFormatedValue(GlobalConfig.getDateTimePattern(no.getLanguage()));
                cdo.updateData("av_date_start", date_start);
                cdo.updateData("rq_date_start", date_start);
                no.user.put("date_start", date_start);
                // d is always in dd.MM.yyyy form, whatever the language; the redirect after saving
                // passes it on.
                String d = cb1.getFormatedValue("dd.MM.yyyy");
                cdo.updateData("d", d);
                no.user.put("d", d);
                String date_start_time = cb1.getFormatedValue("HH:mm");
                no.user.put("date_start_time", date_start_time);
                cdo.updateData("av_date_start_time", date_start_time);
                cdo.updateData("rq_date_start_time", date_start_time);
                // cb1 is reused for the end timestamp; the values derived from the start were
                // already stored above.
                tsf1 = rs.getString(4);
                cdo.updateData("rs1.prg_dates.timestampfield02", tsf1);
                cb1.setCalendar(tsf1, GlobalConfig.getDateTimePattern("DATABASE"));
                cb1.setTimeZone(tz);
                String date_end = cb1.getUserPrefredDateFormat();
                cdo.updateData("av_date_end", date_end);
                cdo.updateData("rq_date_end", date_end);
                no.user.put("date_end", date_end);
                String date_end_time = cb1.getFormatedValue("HH:mm");
                no.user.put("date_end_time", date_end_time);
                cdo.updateData("av_date_end_time", date_end_time);
                cdo.updateData("rq_date_end_time", date_end_time);

                // old_date keeps start and end as loaded, joined by " - ", before any edit.
                oldDate = new StringBuffer().append(oldDate).append(" - ").append(cb1.getFormatedValue(GlobalConfig.getDateTimePattern(no.getLanguage()))).toString();
                cdo.updateData("old_date", oldDate);

                String field01 = rs.getString(5);
                if (rs.wasNull()) {
                    field01 = null;
                } else {
                    no.user.put("rs1.prg_dates.field01", field01);
                    cdo.updateData("rs1.prg_dates.field01", field01);
                }
                String field02 = rs.getString(6);
                if (rs.wasNull()) {
                    field02 = null;
                } else {
                    no.user.put("rs1.prg_dates.field02", field02);
                    cdo.updateData("rs1.prg_dates.field02", field02);
                }
                String field03 = rs.getString(7);
                if (rs.wasNull()) {
                    field03 = null;
                } else {
                    no.user.put("rs1.prg_dates.field03", field03);
                    cdo.updateData("rs1.prg_dates.field03", field03);
                }
                String field04 = rs.getString(8);
                if (rs.wasNull()) {
                    field04 = null;
                } else {
                    no.user.put("rs1.prg_dates.field04", field04);
                    cdo.updateData("rs1.prg_dates.field04", field04);
                }

                // A non-null field05 marks a date-only appointment; gtz yes then makes
                // checkUserInput parse dates without times. The field05 value itself is not
                // copied.
                String gtz = rs.getString(9);
                if (rs.wasNull()) {
                    gtz = null;
                } else {
                    no.user.put("gtz", "yes");
                }

                String cd = rs.getString(10);
                if (rs.wasNull()) {
                    cd = null;
                } else {
                    no.user.put("rs1.prg_dates.creating_date", cd);
                    cdo.updateData("rs1.prg_dates.creating_date", cd);
                }
                String cf = rs.getString(11);
                if (rs.wasNull()) {
                    cf = null;
                } else {
                    no.user.put("rs1.prg_dates.created_from", cf);
                    cdo.updateData("rs1.prg_dates.created_from", cf);
                }
                String ccd = rs.getString(12);
                if (rs.wasNull()) {
                    ccd = null;
                } else {
                    no.user.put("rs1.prg_dates.changing_date", ccd);
                    cdo.updateData("rs1.prg_dates.changing_date", ccd);
                }
                String ccf = rs.getString(13);
                if (rs.wasNull()) {
                    ccf = null;
                } else {
                    no.user.put("rs1.prg_dates.changed_from", ccf);
                    cdo.updateData("rs1.prg_dates.changed_from", ccf);
                }

                // field06 holds the recurrence as name|value| pairs, the format fillValues writes,
                // and each pair goes into no.user and cdo. For example, ds|weekly|weekly_value|2|
                // gives ds weekly and weekly_value 2. ds_ends is stored in milliseconds and turned
                // into the user's date format. A value with fewer than two tokens is kept only as
                // field06 and save_ds.
                String dser = rs.getString(14);
                if (rs.wasNull()) {
                    dser = null;
                } else {
                    no.user.put("rs1.prg_dates.field06", dser);
                    cdo.updateData("rs1.prg_dates.field06", dser);
                    cdo.updateData("save_ds", dser);
                    StringTokenizer st = new StringTokenizer(dser, "|");
                    if (st.countTokens() > 1) {
                        while (st.hasMoreTokens()) {
                            String name = st.nextToken();
                            String value = st.nextToken();
                            if (name.equals("ds_ends")) {
                                CalendarBase dsendscb = new CalendarBase();
                                Date ds_e = new Date();
                                ds_e.setTime(new Long(value).longValue());
                                dsendscb.setCalendar(ds_e);
                                dsendscb.setLangCode(no.getLanguage());
                                value = dsendscb.getUserPrefredDateFormat();
                                no.user.put(name, value);
                                cdo.updateData(name, value);
                            } else {
                                no.user.put(name, value);
                                cdo.updateData(name, value);
                            }
                        }
                    }
                }
                intfield06 = rs.getString(15);
                if (rs.wasNull()) {
                    intfield06 = null;
                } else {
                    no.user.put("rs1.prg_dates.intfield06", intfield06);
                    cdo.updateData("rs1.prg_dates.intfield06", intfield06);
                }
                real_owner = rs.getString(16);
                if (rs.wasNull()) {
                    real_owner = null;
                } else {
                    no.user.put("rs1.prg_dates.tid", real_owner);
                    cdo.updateData("rs1.prg_dates.tid", real_owner);
                }
                // When order_crit is set, Participants.initMembers runs again on the member map of
                // cdo before fillMembers fills it below. Errors are printed and loading continues.
                String order_crit = rs.getString(17);
                if (rs.wasNull()) {
                    order_crit = null;
                } else {
                    no.user.put("rs1.prg_dates.order_crit", order_crit);
                    cdo.updateData("rs1.prg_dates.order_crit", order_crit);
                    try {
                        CalendarDataObject cdo2 = new CalendarDataObject();
                        UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
                        ResourcesHandle rh = Factory.newResourcesHandle(no.getLDAP());
                        new Participants().initMembers(cdo.getMembers());
                        rh.close();
                        ugh.close();
                    } catch (Exception e_f) {
                        e_f.printStackTrace();
                    }
                }
                // A recpos stored in cdo by onBeforeHtmlLoad takes precedence over the stored
                // intfield05 for no.user; cdo already holds it from there.
                String ssid = cdo.dataToSite("recpos");
                if (ssid != null && ssid.length() != 0) {
                    no.user.put("rs1.prg_dates.intfield05", ssid);
                } else {
                    String dsc = rs.getString(18);
                    if (rs.wasNull()) {
                        dsc = null;
                    } else {
                        no.user.put("rs1.prg_dates.intfield05", dsc);
                        cdo.updateData("rs1.prg_dates.intfield05", dsc);
                    }
                }
                String deleted_objects = rs.getString(19);
                if (rs.wasNull()) {
                    deleted_objects = null;
                } else {
                    no.user.put("rs1.prg_dates.field07", deleted_objects);
                    cdo.updateData("rs1.prg_dates.field07", deleted_objects);
                }
                String changed_objects = rs.getString(20);
                if (rs.wasNull()) {
                    changed_objects = null;
                } else {
                    no.user.put("rs1.prg_dates.field08", changed_objects);
                    cdo.updateData("rs1.prg_dates.field08", changed_objects);
                }

                String field09 = rs.getString(21);
                if (rs.wasNull()) {
                    field09 = null;
                } else {
                    no.user.put("rs1.prg_dates.field09", field09);
                    cdo.updateData("rs1.prg_dates.field09", field09);
                }

                // intfield04 is added in days to an occurrence's date to give its end date below;
                // a null leaves if4 at 0.
                String rec_length = rs.getString(22);
                int if4 = 0;
                if (rs.wasNull()) {
                    rec_length = null;
                } else {
                    no.user.put("rs1.prg_dates.intfield04", rec_length);
                    cdo.updateData("rs1.prg_dates.intfield04", rec_length);
                    if4 = new Integer(rec_length).intValue();
                }

                String fid = rs.getString(23);
                if (rs.wasNull()) {
                    fid = null;
                } else {
                    // fid -1 marks a private folder, for which createFolderDependences chooses the
                    // folder from no.global or the standard calendar folder. Any other fid is used
                    // directly, with its merged permissions and folder object stored in cdo.
                    if (fid.equals("-1")) { // private folder
                        createFolderDependences();
                    } else {
                        no.user.put("rs1.prg_dates.fid", fid);
                        cdo.updateData("rs1.prg_dates.fid", fid);
                        oclp = OXFolderTools.getMergedFolderOCL(fid, no.getUser(), (String) no.global.get("memberingroups"), no.con);
                        cdo.setPermission(oclp);
                        oxfm = requestOXFolderMap(fid);
                        cdo.updateData("oxfm", oxfm);
                        cdo.updateData("vfid", fid);
                        cdo.updateData("usf", fid);
                    }
                    // The write check runs for any non-null fid. On failure, cdo and no.user are
                    // nulled and the method returns before the notification, members, resources
                    // and OLD_DATA snapshot are loaded.
                    CalendarSecurity cs = new CalendarSecurity(no);
                    if (!cs.secureWrite()) { // editing needs the write right, not only the read right
                        no.site = "nopriv";
                        cdo = null;
                        no.user = null;
                        rs.close();
                        return;
                    }
                }
                // a recurrence position is set: adjust the dates to that occurrence
                if (ssid != null && ssid.length() != 0) {
                    // The occurrence is computed from the stored recurrence in no.user with ssid
                    // as the position. The first key of the returned map is taken as its date in
                    // the DATABASE pattern. The stored start and end times of day, read in tz, are
                    // kept and joined to that date.
                    HashMap calulated_recurring = CalendarRecurringCollection.calculateRecurring(no.user, no.getLanguage(), "rs1.prg_dates.field06", "rs1.prg_dates.field07", GlobalConfig.getDatePattern("DATABASE"), null, null, new Integer(ssid).intValue(), true, false);
                    CalendarBase sst = new CalendarBase();
                    sst.setLangCode(no.getLanguage());
                    sst.setCalendar(cdo.dataToSite("rs1.prg_dates.timestampfield01"), GlobalConfig.getDateTimePattern("DATABASE"));
                    sst.setTimeZone(tz);
                    String save_start_time = sst.getFormatedValue("HH:mm");
                    CalendarBase set = new CalendarBase();
                    set.setLangCode(no.getLanguage());
                    set.setCalendar(cdo.dataToSite("rs1.prg_dates.timestampfield02"), GlobalConfig.getDateTimePattern("DATABASE"));
                    set.setTimeZone(tz);
                    String save_end_time = set.getFormatedValue("HH:mm");
                    String temp = "";
                    String temp2 = "";
                    Iterator it = calulated_recurring.keySet().iterator();

                    if (it.hasNext()) {
                        temp = it.next().toString();
                        // The end date is the occurrence date plus if4 days. With if4 = 2 and an
                        // occurrence on day D, the end falls on D+2 at the stored end time; with
                        // 0, both dates are equal.
                        if (if4 < 1) {
                            temp2 = temp;
                        } else {
                            set.setCalendar(new StringBuffer().append(temp).append(" ").append(save_end_time).toString(), GlobalConfig.getDateTimePattern("DATABASE"));
                            set.addValue(Calendar.DAY_OF_MONTH, if4);
                            temp2 = set.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
                        }
                        CalendarBase sd1 = new CalendarBase();
                        sd1.setLangCode(no.getLanguage());
                        sd1.setCalendar(new StringBuffer().append(temp).append(" ").append(save_start_time).toString(), GlobalConfig.getDateTimePattern("DATABASE"));
                        sd1.setTimeZone(tz);
                        String dd = sd1.getFormatedValue("dd.MM.yyyy");
                        cdo.updateData("d", dd);
                        no.user.put("d", dd);
                        CalendarBase sd2 = new CalendarBase();
                        sd2.setLangCode(no.getLanguage());
                        sd2.setCalendar(new StringBuffer().append(temp2).append(" ").append(save_end_time).toString(), GlobalConfig.getDateTimePattern("DATABASE"));
                        sd2.setTimeZone(tz);
                        // Only date_start, date_end and d change; the times and the rs1.prg_dates
                        // timestamps in cdo keep the values of the series row.
                        no.user.put("date_start", sd1.getUserPrefredDateFormat());
                        no.user.put("date_end", sd2.getUserPrefredDateFormat());
                    }

                }

            }

            // These values prepare the save: changing_date becomes the literal NOW, changed_from
            // the FULLNAME in no.global, and intfield01 the id being edited.
            cdo.updateData("rs1.prg_dates.changing_date", "NOW");
            cdo.updateData("rs1.prg_dates.changed_from", no.global.get("FULLNAME").toString());

            cdo.updateData("rs1.prg_dates.intfield01", if1);

            // intfield02 is written only when the row had a value; otherwise it stays unset.
            if (intfield02.length() > 0) {
                cdo.updateData("rs1.prg_dates.intfield02", intfield02);
            }
            rs.close();
            // fill the mresponse value from the notification settings
            NasResultSet nrs2 = new NasResultSet(no.con);
            // The row matched is the one for the current NAS_USER on this appointment; without
            // such a row, mresponse stays unset.
            ResultSet rs2 = nrs2.getResultSet(new StringBuffer().append("select notification FROM prg_date_notification WHERE object_id = ").append(if1).append(" AND member_uid LIKE '").append(no.global.get("NAS_USER").toString()).append("'").toString());
            if (rs2.next()) {
                String mresponse = rs2.getString(1);
                if (rs2.wasNull()) {
                    mresponse = null;
                } else {
                    no.user.put("mresponse", mresponse);
                    cdo.updateData("mresponse", mresponse);
                }
            }
            rs2.close();

        } catch (Exception e) {
            System.out.println(new StringBuffer().append("initForUpdateErr ").append(e).toString());
            e.printStackTrace();
        }

        // Members and resources are loaded even when the block above failed, using the id read so
        // far.
        fillMembers(if1);
        fillRes(if1);

        // spu s and both show flags are set for every appointment loaded up to here.
        no.user.put("spu", "s");
        cdo.updateData("spu", "s");
        cdo.updateData("showparticipants", "yes");
        cdo.updateData("showresources", "yes");

        // The snapshot is taken after all loading and before any page merge, so OLD_DATA holds the
        // values as stored, next to the entries that later edits replace.
        HashMap old_data = new HashMap();
        old_data.putAll(cdo.getData());
        cdo.getData().put("OLD_DATA", old_data);
        try {
            // A row without a ds entry in field06 counts as a single appointment.
            no.user.get("ds").toString();
        } catch (NullPointerException npe_final_work) {
            no.user.put("ds", "no");
            cdo.updateData("ds", "no");
        }

    }

    /**
     * Reads prg_date_rights for the appointment. Group rows go into the member map and into
     * OLD_MEMBERS. User rows are added only when prg_dates_members has a row for that user, with
     * member_name as the stored name. OLD_MEMBERS is put into the cdo data as the member set at
     * load time.
     */
    public void fillMembers(String intfield01) {
        try {
            HashMap old_members = new HashMap();
            HashSet old_groups = new HashSet();
            HashMap old_users = new HashMap();
            NasResultSet nrs = new NasResultSet(no.con);
            ResultSet rs = nrs.getResultSet(new StringBuffer().append("SELECT group_right, user_right FROM prg_date_rights WHERE object_id = ").append(intfield01).toString());
            while (rs.next()) {
                String group = rs.getString(1);
                if (rs.wasNull()) {
                    group = null;
                } else {
                    cdo.addGroupEntry(cdo.getMembers(), group);
                    old_groups.add(group);
                }
                String user = rs.getString(2);
                if (rs.wasNull()) {
                    user = null;
                } else {
                    ResultSet rsU = nrs.getResultSet(new StringBuffer().append("SELECT member_name FROM prg_dates_members WHERE object_id = '").append(intfield01).append("' AND member_uid LIKE '").append(user).append("'").toString());
                    if (rsU.next()) {
                        String uid = rsU.getString(1);
                        cdo.addUserEntry(cdo.getMembers(), user, uid);
                        old_users.put(user, uid);
                    }
                    rsU.close();
                }
            }
            rs.close();
            old_members.put("users", old_users);
            old_members.put("groups", old_groups);
            cdo.getData().put("OLD_MEMBERS", old_members);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("fillMembersErr ").append(e).toString());
            e.printStackTrace();
        }
    }

    /**
     * Reads prg_date_resources. Rows with a user_right become resource entries through
     * addRessEntry; rows with a group_right are only logged.
     */
    public void fillRes(String intfield01) {
        try {
            NasResultSet nrs = new NasResultSet(no.con);
            ResultSet rs = nrs.getResultSet(new StringBuffer().append("SELECT group_right, user_right FROM prg_date_resources WHERE object_id = ").append(intfield01).toString());
            while (rs.next()) {
                String group = rs.getString(1);
                if (rs.wasNull()) {
                    group = null;
                } else {
                    ComfireLogger.log(new StringBuffer().append("DEBUG: Resource group currently not supported !").append(intfield01).toString(), 10);
                }
                String user = rs.getString(2);
                if (rs.wasNull()) {
                    user = null;
                } else {
                    cdo.addRessEntry(cdo.getMembers(), user);
                }
            }
            rs.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("fillResErr ").append(e).toString());
            e.printStackTrace();
        }
    }

    /**
     * Sends s as UTF-8 bytes straight to no.out and flushes, bypassing no.value; write errors are
     * dropped.
     */
    public void write(String s) {
        try {
            no.out.write(s.getBytes("UTF-8"));
            no.out.flush();
        } catch (IOException ioe) {
        }
    }

    /**
     * Streams the availability grid for one day. It writes a header of 24 hour cells with the
     * requested hours green, then one row per participant and per resource with a ticked checkbox
     * and 24 cells from checkUser. The ttfditfdo, av_prev and av_next buttons follow once any row
     * was written. A failure prints only its message and leaves what was already written.
     */
    public void avail() {
        int cou = 0;
        StringBuffer sb;
        try {
            String av_date_start = no.user.get("av_date_start").toString();
            String av_date_end = av_date_start;
            String av_date_start_time = no.user.get("av_date_start_time").toString();
            String av_date_end_time = no.user.get("av_date_end_time").toString();
            CalendarBase scb = new CalendarBase();
            scb.setLangCode(no.getLanguage());
            CalendarBase ecb = new CalendarBase();
            ecb.setLangCode(no.getLanguage());
            // Both language branches parse the same way; the end calendar uses av_date_start with
            // the end time.
            if (no.global.get("language").toString().equals("DE")) {
                scb.setCalendar(new StringBuffer().append(av_date_start).append(" ").append(av_date_start_time).toString(), GlobalConfig.getDateTimePattern(scb.lc));
                ecb.setCalendar(new StringBuffer().append(av_date_end).append(" ").append(av_date_end_time).toString(), GlobalConfig.getDateTimePattern(ecb.lc));
            } else {
                scb.setCalendar(new StringBuffer().append(av_date_start).append(" ").append(av_date_start_time).toString(), GlobalConfig.getDateTimePattern(scb.lc));
                ecb.setCalendar(new StringBuffer().append(av_date_end).append(" ").append(av_date_end_time).toString(), GlobalConfig.getDateTimePattern(scb.lc));
            }
            // db_date is the day in the DATABASE date pattern. checkUser uses it for its query
            // bounds and to split appointments by day.
            String db_date = scb.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));

            // ts and te are whole hours, with te rounded up when the end has minutes; cs and ce
            // are quarter indices. Example: 09:15 to 11:30 gives ts 9, te 12, cs 37 and ce 46, so
            // hours 9, 10 and 11 are highlighted, while only quarters 37 to 45 decide red or
            // green.
            int ts = new Integer(scb.getFormatedValue("HH")).intValue();
            int tsf = new Integer(scb.getFormatedValue("mm")).intValue();
            int te = new Integer(ecb.getFormatedValue("HH")).intValue();
            int tte = te;
            int tef = new Integer(ecb.getFormatedValue("mm")).intValue();
            if (tef != 0 && te < 24) {
                te++;
            }
            int cs = (ts * 4) + (tsf / 15);
            int ce = (tte * 4) + (tef / 15);

            sb = new StringBuffer();
            sb.append("<table border=\"1\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">\n");
            sb.append("<tr>\n");

            sb.append(new StringBuffer().append("<td class=\"termin-check-head\" widht=\"240\" colspan=\"2\">&nbsp;").append(no.getCode("ca020")).append("</td>").toString());

            for (int a = 0; a < 24; a++) {
                if (ts <= a && te > a) {
                    sb.append(new StringBuffer().append("<td align=\"center\" class=\"termin-check-green\" width=\"20\">").append(a).append("</td>").toString());
                } else {
                    sb.append(new StringBuffer().append("<td align=\"center\" class=\"termin-check-head\" width=\"20\">").append(a).append("</td>").toString());
                }
            }
            sb.append("</tr>\n");

            write(sb.toString());

            // Participants are the users of each member group plus the single users. A uid found
            // in both keeps the name from the user map, because users are put after groups.
            String show_members = no.user.get("showparticipants").toString();
            if (show_members.equals("yes")) {
                UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
                String single = (String) no.user.get("rs1.prg_dates.group_right");
                String nas_user = (String) no.global.get("NAS_USER");
                Participants p = new Participants(cdo.getMembers(), no, ugh, null);
                HashMap finalMembers2 = new HashMap();
                Iterator itG = ((HashSet) cdo.getMembers().get("groups")).iterator();
                while (itG.hasNext()) {
                    finalMembers2.putAll(p.getMailAndFullNameforGroup(itG.next().toString()));
                }
                Iterator itU = ((HashMap) cdo.getMembers().get("users")).keySet().iterator();
                while (itU.hasNext()) {
                    String uid = itU.next().toString();
                    finalMembers2.put(uid, ((HashMap) cdo.getMembers().get("users")).get(uid).toString());
                }

                // With no members at all, the grid shows the current user alone, or the owner
                // named by shared_entry_owner when it is set, using the name at index 1 of
                // getParticipantWithUID.
                if (((HashSet) cdo.getMembers().get("groups")).isEmpty() && ((HashMap) cdo.getMembers().get("users")).isEmpty()) {
                    try {
                        if (cdo.dataToSite("shared_entry_owner") == null) {
                            nas_user = no.getPUID();
                        } else {
                            nas_user = p.getPUIDWithUID(cdo.dataToSite("shared_entry_owner"));
                        }
                        String fn[] = p.getParticipantWithUID(nas_user);
                        finalMembers2.put(nas_user, fn[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ugh.close();
                Iterator itF = finalMembers2.keySet().iterator();

                while (itF.hasNext()) {
                    cou++;
                    String uid = itF.next().toString();
                    // hasDataRight accepts every name, so each collected member gets a row.
                    if (hasDataRight(uid)) {
                        String fsn = finalMembers2.get(uid).toString();
                        sb = new StringBuffer();
                        sb.append("<tr>\n");
                        sb.append(new StringBuffer().append("<td class=\"termin-check-white\">&nbsp;").append(TagConvert.removeSpecialTags(fsn)).append("</td>").toString());
                        // The uid goes into an HTML attribute and is escaped; the name is cleaned
                        // with removeSpecialTags.
                        sb.append(new StringBuffer().append("<td class=\"termin-check-white\" width=\"20\"><INPUT TYPE=\"checkbox\" name=\"av_members\" value=\"").append(escapeAttribute(uid)).append("\" checked></td>").toString());
                        write(sb.toString());
                        // ts*4 and te*4 turn the window hours into quarter indices, e.g. hours 9
                        // to 12 become 36 to 48.
                        checkUser(uid, db_date, ts * 4, te * 4, true, scb, ecb, cs, ce);
                        write("</tr>\n");
                    }
                }
            }

            String show_resources = no.user.get("showresources").toString();
            if (show_resources.equals("yes")) {
                // Resources from resource groups and single resources are merged by key, so one
                // listed twice gets one row.
                HashMap finalResources = new HashMap();
                ResourcesHandle rh = Factory.newResourcesHandle(no.getLDAP());
                Iterator itG = ((HashSet) cdo.getMembers().get("resgroups")).iterator();
                while (itG.hasNext()) {
                    String group = (String) itG.next();
                    Iterator ir = rh.getResourcesInGroup(group).iterator();
                    while (ir.hasNext()) {
                        String r = (String) ir.next();
                        finalResources.put(r, r);
                    }
                }
                Iterator itU = ((HashSet) cdo.getMembers().get("ress")).iterator();
                while (itU.hasNext()) {
                    String r = (String) itU.next();
                    finalResources.put(r, r);
                }
                rh.close();
                Iterator itF = finalResources.keySet().iterator();
                while (itF.hasNext()) {
                    cou++;
                    String uid = itF.next().toString();
                    // The id is replaced by the display name from DayViewWorker.resourceName; the
                    // row, the checkbox value and the checkUser query all use that name.
                    uid = TagConvert.removeSpecialTags(DayViewWorker.resourceName(uid, no));
                    sb = new StringBuffer();
                    sb.append("<tr>");
                    sb.append(new StringBuffer().append("<td class=\"termin-check-white\">&nbsp;").append(uid).append("</td>").toString());
                    sb.append(new StringBuffer().append("<td class=\"termin-check-white\" width=\"20\"><INPUT TYPE=\"checkbox\" name=\"av_resources\" value=\"").append(uid).append("\" checked></td>").toString());
                    write(sb.toString());
                    checkUser(uid, db_date, ts * 4, te * 4, false, scb, ecb, cs, ce);
                    write("</tr>");
                }
            }
            write("</table>");
            // The buttons are written only when at least one row exists; ttfditfdo is the submit
            // that fillCalendarDataObjectWithData recognises.
            if (cou > 0) {
                write(new StringBuffer().append("<td></tr>\n<tr>\n<td>&nbsp;<INPUT TYPE=\"SUBMIT\" NAME=\"ttfditfdo\" VALUE=\"").append(no.getCode("ca021")).append("\" class=\"button-submit\">&nbsp;").append(no.getCode("ca035")).append("<input type=\"checkbox\" name=\"replaceoriginaldate\" value=\"y\" checked></td><td align=\"right\"><INPUT TYPE=\"SUBMIT\" NAME=\"av_prev\" VALUE=\"").append(no.getCode("ca022")).append("\" class=\"button-submit\">&nbsp;<INPUT TYPE=\"SUBMIT\" NAME=\"av_next\" VALUE=\"").append(no.getCode("ca023")).append("\" class=\"button-submit\"></td></tr>").toString());
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("AvailibiliyCheckErr ").append(e.getMessage()).toString());
        }
    }

    /**
     * Writes 24 hour cells for one participant (what true) or resource (what false) on db_date. sa
     * gets 1 for each busy quarter, from holidays for participants and from appointments touching
     * the day. Inside the ts..te window an hour is red if a busy quarter lies in cs..ce, else
     * green. Outside the window it is gray if any of its four quarters is busy, else white.
     */
    public void checkUser(String uid, String db_date, int ts, int te, boolean what, CalendarBase scb, CalendarBase ecb, int cs, int ce) throws Exception {
        CalendarBase timezone = new CalendarBase();
        timezone.setTimeZone((String) no.global.get("TimeZone"));
        // The day bounds carry the offset of the user's TimeZone, so the query compares timestamps
        // against that zone's day.
        String d1 = new StringBuffer().append(db_date).append(" 00:00:00 ").append(timezone.getTimeZoneOffset()).toString();
        String d2 = new StringBuffer().append(db_date).append(" 23:59:59 ").append(timezone.getTimeZoneOffset()).toString();
        int[] sa = new int[96];
        if (what) {
            sa = checkHoliday(uid, scb, ecb, sa, null);
        }
        NasResultSet nrs = new NasResultSet(no.con);
        String sql = "";
        if (what) {
            // Selects appointments that started before the day and end after its start, or that
            // start within it. field03 date4 rows are ignored, and for participants only
            // memberships whose confirm is not f count. Single quotes in uid are doubled before it
            // goes into the statement.
            sql = new StringBuffer().append("select timestampfield01, timestampfield02, intfield04, intfield05, field06, field07, field08 FROM prg_dates WHERE ").append("(((timestampfield01 < '").append(d1).append("' AND timestampfield02 > '").append(d1).append("')) ").append("OR (timestampfield01 >= '").append(d1).append("' AND timestampfield01 < '").append(d2).append("')) ").append("AND field03 NOT LIKE 'date4' ").append("AND (intfield01 IN (SELECT object_id FROM prg_dates_members WHERE member_uid LIKE '").append(uid.replace("'", "''")).append("' AND confirm NOT LIKE 'f'))").toString();
        } else {
            sql = new StringBuffer().append("select timestampfield01, timestampfield02, intfield04, intfield05, field06, field07, field08 FROM prg_dates WHERE ").append("(((timestampfield01 < '").append(d1).append("' AND timestampfield02 > '").append(d1).append("')) ").append("OR (timestampfield01 >= '").append(d1).append("' AND timestampfield01 < '").append(d2).append("')) ").append("AND field03 NOT LIKE 'date4' ").append("AND (intfield01 IN (SELECT object_id FROM prg_date_resources WHERE intfield01 = object_id AND user_right LIKE '").append(uid.replace("'", "''")).append("'))").toString();
        }
        ResultSet rs = nrs.getResultSet(sql);
        while (rs.next()) {
            String t1 = rs.getString(1);
            String t2 = rs.getString(2);
            String if4 = rs.getString(3);
            int i4 = 0;
            if (rs.wasNull()) {
                if4 = null;
            } else {
                i4 = new Integer(if4).intValue();
            }
            String if5 = rs.getString(4);
            int i5 = -1;
            if (rs.wasNull()) {
                if5 = null;
            } else {
                i5 = new Integer(if5).intValue();
            }

            String field06 = rs.getString(5);
            String field07 = rs.getString(6);
            String field08 = rs.getString(7);

            // intfield05 of 0 marks a series, as in initForUpdate. Any other value, including a
            // null read as -1, is one span marked by calculateAvail.
            if (i5 != 0) {
                calculateAvail(t1, t2, db_date, sa);
            } else {
                CalendarBase start = new CalendarBase();
                start.setLangCode(no.getLanguage());
                start.setCalendar(scb.getFormatedValue(GlobalConfig.getDatePattern(start.lc)));
                // Occurrences are expanded from three days before the day up to ecb. Each result
                // key is a start, and its inner map gives the matching end.
                start.addValue(Calendar.DAY_OF_MONTH, -3);
                HashMap results = CalendarRecurringCollection.getCalculatedRecurringDay(no, t1, t2, "field06", field06, "field07", field07, field08, scb, start, ecb, i4);
                Iterator it = results.keySet().iterator();
                while (it.hasNext()) {
                    t1 = it.next().toString();
                    HashMap h = (HashMap) results.get(t1);
                    t2 = (String) h.get(t1);
                    calculateAvail(t1, t2, db_date, sa);
                }
            }
        }

        rs.close();

        StringBuffer sb = new StringBuffer();
        // a steps through the 96 quarters one hour at a time. Inside the window only quarters
        // between cs and ce decide the colour: with cs 37, a busy quarter 36 (09:00 to 09:15)
        // leaves hour 9 green.
        for (int a = 0; a < 96; a += 4) {
            if (ts <= a && te > a) {

                boolean free = true;
                for (int c = 0; c < 4; c++) {
                    int t = a + c;
                    if (t >= cs && t < ce) {
                        if (sa[t] == 1) {
                            free = false;
                            break;
                        }
                    }
                }
                if (free) {
                    sb.append("<td align=\"center\" class=\"termin-check-green\">&nbsp;</td>");
                } else {
                    sb.append("<td align=\"center\" class=\"termin-check-red\">&nbsp;</td>");
                }
            } else {
                // Outside the window an hour turns gray if any of its four quarters is busy.
                if (sa[a] != 1 && sa[a + 1] != 1 && sa[a + 2] != 1 && sa[a + 3] != 1) {
                    sb.append("<td align=\"center\" class=\"termin-check-white\">&nbsp;</td>");
                } else {
                    sb.append("<td align=\"center\" class=\"termin-check-gray\">&nbsp;</td>");
                }
            }
        }

        write(sb.toString());

    }

    /**
     * Marks the quarters of one appointment on sa for day db_date in the user's TimeZone. Start
     * and end minutes are cut down to the quarter: 10:20 to 11:50 gives s = 41 and e = 47, marking
     * 41 to 46, that is 10:15 to 11:45. An appointment that starts that day and ends later marks
     * up to 95, one that ends that day marks from 0, and one that neither starts nor ends that day
     * marks all 96.
     */
    private void calculateAvail(String t1, String t2, String db_date, int[] sa) throws Exception {
        CalendarBase cb1 = new CalendarBase();
        cb1.setLangCode(no.getLanguage());
        cb1.setCalendar(t1, GlobalConfig.getDateTimePattern("DATABASE"));
        cb1.setTimeZone((String) no.global.get("TimeZone"));
        CalendarBase cb2 = new CalendarBase();
        cb2.setLangCode(no.getLanguage());
        cb2.setCalendar(t2, GlobalConfig.getDateTimePattern("DATABASE"));
        cb2.setTimeZone((String) no.global.get("TimeZone"));
        String ct1 = cb1.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
        String ct2 = cb2.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));

        if (db_date.equals(ct1) && db_date.equals(ct2)) {
            int s = new Integer(cb1.getFormatedValue("HH")).intValue();
            int sm = new Integer(cb1.getFormatedValue("mm")).intValue();
            sm = sm / 15;
            int e = new Integer(cb2.getFormatedValue("HH")).intValue();
            int em = new Integer(cb2.getFormatedValue("mm")).intValue();
            em = em / 15;
            s = (s * 4) + sm;
            e = (e * 4) + em;
            for (int a = s; a < e; a++) {
                sa[a] = 1;
            }
            return;
        } else if (db_date.equals(ct1) && !db_date.equals(ct2)) {
            int s = new Integer(cb1.getFormatedValue("HH")).intValue();
            int sm = new Integer(cb1.getFormatedValue("mm")).intValue();
            sm = sm / 15;
            s = (s * 4) + sm;
            for (int a = s; a < 96; a++) {
                sa[a] = 1;
            }
            return;
        } else if (!db_date.equals(ct1) && db_date.equals(ct2)) {
            int e = new Integer(cb2.getFormatedValue("HH")).intValue();
            int em = new Integer(cb2.getFormatedValue("mm")).intValue();
            em = em / 15;
            e = (e * 4) + em;
            for (int a = 0; a < e; a++) {
                sa[a] = 1;
            }
            return;
        } else {
            for (int a = 0; a < 96; a++) {
                sa[a] = 1;
            }
            return;
        }
    }

    /**
     * Streams a grid of up to 31 days from rq_date_start to rq_date_end, one row of 96 quarter
     * cells per day, merging the busy times of all members and resources. Quarters still 0 after
     * the marking below become links. The links post requested_date, requested_time and
     * requested_period, which fillCalendarDataObjectWithData turns into the appointment's start
     * and end.
     */
    public void request() {
        StringBuffer sb;
        try {
            String rq_date_start = no.user.get("rq_date_start").toString();
            String rq_date_end = no.user.get("rq_date_end").toString();
            String rq_date_start_time = no.user.get("rq_date_start_time").toString();
            String rq_date_end_time = no.user.get("rq_date_end_time").toString();
            // take is the meeting length in quarters, rounded down: 60 minutes give 4, 50 give 3.
            int take = new Integer(no.user.get("takes").toString()).intValue();
            take = take / 15;

            int breaker = 0;

            CalendarBase scb = new CalendarBase();
            scb.setLangCode(no.getLanguage());
            CalendarBase ecb = new CalendarBase();
            ecb.setLangCode(no.getLanguage());
            if (no.global.get("language").toString().equals("DE")) {
                scb.setCalendar(new StringBuffer().append(rq_date_start).append(" ").append(rq_date_start_time).toString(), GlobalConfig.getDateTimePattern(scb.lc));
                ecb.setCalendar(new StringBuffer().append(rq_date_end).append(" ").append(rq_date_end_time).toString(), GlobalConfig.getDateTimePattern(ecb.lc));
            } else {
                scb.setCalendar(new StringBuffer().append(rq_date_start).append(" ").append(rq_date_start_time).toString(), GlobalConfig.getDateTimePattern(scb.lc));
                ecb.setCalendar(new StringBuffer().append(rq_date_end).append(" ").append(rq_date_end_time).toString(), GlobalConfig.getDateTimePattern(ecb.lc));
            }
            int ts = new Integer(scb.getFormatedValue("HH")).intValue();
            int te = new Integer(ecb.getFormatedValue("HH")).intValue();
            int tef = new Integer(ecb.getFormatedValue("mm")).intValue();
            if (tef != 0 && te < 24) {
                te++;
            }
            String nas_user = (String) no.global.get("NAS_USER");
            String[] sm = { ":00", ":15", ":30", ":45" };
            String single = (String) no.user.get("rs1.prg_dates.group_right");
            UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
            Participants p = new Participants(cdo.getMembers(), no, ugh, null);
            HashMap finalMembers2 = new HashMap();
            Iterator itG = ((HashSet) cdo.getMembers().get("groups")).iterator();
            while (itG.hasNext()) {
                finalMembers2.putAll(p.getMailAndFullNameforGroup(itG.next().toString()));
            }
            Iterator itU = ((HashMap) cdo.getMembers().get("users")).keySet().iterator();
            while (itU.hasNext()) {
                String uid = itU.next().toString();
                finalMembers2.put(uid, ((HashMap) cdo.getMembers().get("users")).get(uid).toString());
            }

            if (((HashSet) cdo.getMembers().get("groups")).isEmpty() && ((HashMap) cdo.getMembers().get("users")).isEmpty()) {
                try {
                    if (cdo.dataToSite("shared_entry_owner") == null) {
                        nas_user = no.getPUID();
                    } else {
                        nas_user = p.getPUIDWithUID(cdo.dataToSite("shared_entry_owner"));
                    }
                    String fn[] = p.getParticipantWithUID(nas_user);
                    finalMembers2.put(nas_user, fn[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Members are filtered through hasDataRight; when none remain, a single blank entry is
            // put in before CalendarSql receives the map.
            HashMap realFinalMembers = new HashMap();
            Iterator memberIds = finalMembers2.keySet().iterator();
            while (memberIds.hasNext()) {
                String member = memberIds.next().toString();
                if (hasDataRight(member)) {
                    realFinalMembers.put(member, finalMembers2.get(member).toString());
                }
            }

            finalMembers2 = realFinalMembers;
            if (finalMembers2.isEmpty()) {
                finalMembers2.put(" ", " ");
            }

            // Resources come from resource groups and single resources, keyed by id, so duplicates
            // collapse.
            HashMap finalResources = new HashMap();
            ResourcesHandle rh = Factory.newResourcesHandle(no.getLDAP());
            Iterator itRG = ((HashSet) cdo.getMembers().get("resgroups")).iterator();
            while (itRG.hasNext()) {
                String group = (String) itRG.next();
                Iterator ir = rh.getResourcesInGroup(group).iterator();
                while (ir.hasNext()) {
                    String r = (String) ir.next();
                    finalResources.put(r, r);
                }
            }
            Iterator itRU = ((HashSet) cdo.getMembers().get("ress")).iterator();
            while (itRU.hasNext()) {
                String r = (String) itRU.next();
                finalResources.put(r, r);
            }
            rh.close();
            ugh.close();
            sb = new StringBuffer();
            sb.append("<table border=\"1\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
            sb.append("<tr>");
            sb.append(new StringBuffer().append("<td class=\"termin-check-head\" widht=\"100\">&nbsp;").append(no.getCode("ca024")).append("</td>").toString());
            for (int a = 0; a < 24; a++) {
                if (ts <= a && te > a) {
                    sb.append(new StringBuffer().append("<td align=\"center\" class=\"termin-check-green\" colspan=\"4\">").append(a).append("</td>").toString());
                } else {
                    sb.append(new StringBuffer().append("<td align=\"center\" class=\"termin-check-head\" colspan=\"4\">").append(a).append("</td>").toString());
                }
            }
            sb.append("</tr>");
            write(sb.toString());
            // one row per day
            scb.setLangCode(no.getLanguage());
            // Rows continue while ecb lies after scb. scb moves ahead one day per pass, and
            // breaker ends the loop after 31 rows.
            while (ecb.getCalendar().after(scb.getCalendar())) {
                sb = new StringBuffer();
                String db_date = scb.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
                String out_date = scb.getFormatedValue("dd.MM.yyyy");
                // The day's query covers 00:00 to 23:59:59 for the members and resources above,
                // using the user's TimeZone offset.
                CalendarSql csql = new CalendarSql(nas_user, new StringBuffer().append(db_date).append(" 00:00").toString(), new StringBuffer().append(db_date).append(" 23:59:59").toString(), false);
                sb.append(new StringBuffer().append("<tr><td width=\"100\" nowrap>&nbsp;").append(scb.getUserPrefredDateFormat()).append("</td>").toString());
                CalendarBase timezone = new CalendarBase();
                timezone.setTimeZone((String) no.global.get("TimeZone"));
                csql.setSelect("SELECT timestampfield01, timestampfield02, intfield04, intfield05, field06, field07, field08 FROM prg_dates ");
                csql.setMembers(finalMembers2);
                csql.setResources(finalResources);
                csql.setTimeZoneOffset(timezone.getTimeZoneOffset());
                NasResultSet nrs = new NasResultSet(no.con);
                ResultSet rs = nrs.getResultSet(csql.getMembersOrResourcesSql().toString());
                // dw marks each quarter of the day: 0 free, 1 busy, 2 free but not allowed as a
                // start because the meeting would not fit.
                int[] dw = new int[96];
                while (rs.next()) {
                    String d1 = rs.getString(1);
                    String d2 = rs.getString(2);
                    String if4 = rs.getString(3);
                    int i4 = 0;
                    if (rs.wasNull()) {
                        if4 = null;
                    } else {
                        i4 = new Integer(if4).intValue();
                    }
                    String if5 = rs.getString(4);
                    int i5 = -1;
                    if (rs.wasNull()) {
                        if5 = null;
                    } else {
                        i5 = new Integer(if5).intValue();
                    }

                    String field06 = rs.getString(5);
                    String field07 = rs.getString(6);
                    String field08 = rs.getString(7);

                    // As in checkUser, intfield05 of 0 expands a series from three days before the
                    // day; everything else is a single span.
                    if (i5 != 0) {
                        dw = requestWorker(d1, d2, dw, db_date);
                    } else {
                        CalendarBase start = new CalendarBase();
                        start.setLangCode(no.getLanguage());
                        start.setCalendar(scb.getFormatedValue(GlobalConfig.getDatePattern(start.lc)));
                        start.addValue(Calendar.DAY_OF_MONTH, -3);
                        HashMap results = CalendarRecurringCollection.getCalculatedRecurringDay(no, d1, d2, "field06", field06, "field07", field07, field08, scb, start, ecb, i4);
                        Iterator it = results.keySet().iterator();
                        while (it.hasNext()) {
                            d1 = it.next().toString();
                            HashMap h = (HashMap) results.get(d1);
                            d2 = (String) h.get(d1);
                            dw = requestWorker(d1, d2, dw, db_date);
                        }

                    }
                }
                // A holiday entry of any filtered member blocks the whole day.
                dw = checkHoliday(null, scb, ecb, dw, realFinalMembers);
                int fe = 95;
                // Scanning backwards, each quarter that starts a busy block marks the take - 1
                // free quarters before it as 2. Example: take 4 and a block starting at 40 mark
                // 39, 38 and 37, while 36 stays free because 36 plus 4 quarters ends at 40. The fe
                // > 1 and a > 0 tests keep quarter 0 untouched.
                for (fe = 95; fe > 0; fe--) {
                    if (dw[fe] == 1 && fe > 1 && dw[fe - 1] != 1) {
                        for (int a = fe - 1; a > fe - take; a--) {
                            if (a > 0) {
                                if (dw[a] == 0) {
                                    dw[a] = 2;
                                }
                            }
                        }
                    }
                }
                // The last take quarters of the day are marked 2 as well; for take 4 these are 92
                // to 95.
                fe = 95;
                for (int a = fe; a > fe - take; a--) {
                    if (a > 0) {
                        dw[a] = 2;
                    }
                }
                // Likewise, the take - 1 quarters before the window end are marked 2. With te 17
                // and take 4, quarters 67, 66 and 65 become 2, so a start at 64 (16:00) still ends
                // by 17:00. Busy quarters there are overwritten with 2, which renders the same
                // way.
                for (int a = (te * 4) - 1; a > (te * 4) - take; a--) {
                    if (a > 0) {
                        dw[a] = 2;
                    }
                }

                int mod = -1;
                // Quarters inside the hour window are green links when free and red otherwise;
                // outside it they are white links or gray. The link title shows the quarter's
                // minutes from sm, e.g. quarter 38 gives :30.
                for (int a = 0; a < 96; a++) {
                    mod = a % 4;
                    if ((ts * 4) <= a && (te * 4) > a) {
                        if (dw[a] == 0) {
                            sb.append("<td align=\"center\" class=\"termin-check-green\">");
                            // The link posts the day in the user's format, the quarter index a,
                            // and take as the period: the values fillCalendarDataObjectWithData
                            // reads on cal_edit_request.
                            sb.append(new StringBuffer().append("<a href=\"javascript:document.request.requested_date.value='").append(scb.getUserPrefredDateFormat()).append("';document.request.requested_time.value='").append(a).append("';document.request.requested_period.value='").append(take).append("';document.request.submit();\" title=\"").append(sm[mod]).append("\">").toString());
                            sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("/dummy.png\" width=\"8\" height=\"8\" border=\"0\">").toString());
                            sb.append("</a>");
                            sb.append("</td>");
                        } else {
                            sb.append("<td align=\"center\" class=\"termin-check-red\">&nbsp;</td>");
                        }
                    } else {
                        if (dw[a] == 0) {
                            sb.append("<td align=\"center\" class=\"termin-check-white\">");
                            sb.append(new StringBuffer().append("<a href=\"javascript:document.request.requested_date.value='").append(scb.getUserPrefredDateFormat()).append("';document.request.requested_time.value='").append(a).append("';document.request.requested_period.value='").append(take).append("';document.request.submit();\" title=\"").append(sm[mod]).append("\">").toString());
                            sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("/dummy.png\" width=\"4\" height=\"8\" border=\"0\">").toString());
                            sb.append("</a>");
                            sb.append("</td>");
                        } else {
                            sb.append("<td align=\"center\" class=\"termin-check-gray\">&nbsp;</td>");
                        }
                    }
                }
                sb.append("</tr>");
                write(sb.toString());
                scb.addValue(Calendar.DAY_OF_MONTH, 1);
                if (++breaker > 30) {
                    break;
                }
            }
            write("</table>");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("RequestErr ").append(e.getMessage()).toString());
        }
    }

    /**
     * The same quarter marking as calculateAvail, for the request grid, with ad as the day. It
     * returns dw so callers can reassign it.
     */
    public int[] requestWorker(String d1, String d2, int[] dw, String ad) throws Exception {
        CalendarBase cb1 = new CalendarBase();
        cb1.setLangCode(no.getLanguage());
        cb1.setCalendar(d1, GlobalConfig.getDateTimePattern("DATABASE"));
        cb1.setTimeZone((String) no.global.get("TimeZone"));
        CalendarBase cb2 = new CalendarBase();
        cb2.setLangCode(no.getLanguage());
        cb2.setCalendar(d2, GlobalConfig.getDateTimePattern("DATABASE"));
        cb2.setTimeZone((String) no.global.get("TimeZone"));
        String ct1 = cb1.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
        String ct2 = cb2.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
        if (ad.equals(ct1) && ad.equals(ct2)) {
            int s = new Integer(cb1.getFormatedValue("HH")).intValue();
            int sm = new Integer(cb1.getFormatedValue("mm")).intValue();
            sm = sm / 15;
            int e = new Integer(cb2.getFormatedValue("HH")).intValue();
            int em = new Integer(cb2.getFormatedValue("mm")).intValue();
            em = em / 15;
            s = (s * 4) + sm;
            e = (e * 4) + em;
            for (int a = s; a < e; a++) {
                dw[a] = 1;
            }
            return dw;
        } else if (ad.equals(ct1) && !ad.equals(ct2)) {
            int s = new Integer(cb1.getFormatedValue("HH")).intValue();
            int sm = new Integer(cb1.getFormatedValue("mm")).intValue();
            sm = sm / 15;
            s = (s * 4) + sm;
            for (int a = s; a < 96; a++) {
                dw[a] = 1;
            }
            return dw;
        } else if (!ad.equals(ct1) && ad.equals(ct2)) {
            int e = new Integer(cb2.getFormatedValue("HH")).intValue();
            int em = new Integer(cb2.getFormatedValue("mm")).intValue();
            em = em / 15;
            e = (e * 4) + em;
            for (int a = 0; a < e; a++) {
                dw[a] = 1;
            }
            return dw;
        } else {
            for (int a = 0; a < 96; a++) {
                dw[a] = 1;
            }
            return dw;
        }
    }

    /**
     * Normalises date_start and date_end in no.user to the user's date format. Each is parsed with
     * the language pattern first and, on ParseException, with the DEFAULT pattern. When both fail
     * or the value is missing, it is replaced by what a fresh CalendarBase formats. Missing times
     * default to 08:00 and 17:00.
     */
    public void fixDates() {
        try {
            String date_start = no.user.get("date_start").toString();
            CalendarBase cbds = new CalendarBase();
            cbds.setLangCode(no.getLanguage());
            cbds.setCalendar(date_start, GlobalConfig.getDatePattern(cbds.lc));
            date_start = cbds.getUserPrefredDateFormat();
            no.user.put("date_start", date_start);
        } catch (NullPointerException npe) {
            CalendarBase cba = new CalendarBase();
            cba.setLangCode(no.getLanguage());
            no.user.put("date_start", cba.getUserPrefredDateFormat());
        } catch (ParseException pe) {
            try {
                String date_start = no.user.get("date_start").toString();
                CalendarBase cbds = new CalendarBase();
                cbds.setLangCode(no.getLanguage());
                cbds.setCalendar(date_start, GlobalConfig.getDatePattern("DEFAULT"));
                date_start = cbds.getUserPrefredDateFormat();
                no.user.put("date_start", date_start);
            } catch (Exception e_1) {
                CalendarBase cba = new CalendarBase();
                cba.setLangCode(no.getLanguage());
                no.user.put("date_start", cba.getUserPrefredDateFormat());
            }
        } catch (Exception e) {
            CalendarBase cba = new CalendarBase();
            cba.setLangCode(no.getLanguage());
            no.user.put("date_start", cba.getUserPrefredDateFormat());
        }
        try {
            String date_end = no.user.get("date_end").toString();
            CalendarBase cbds = new CalendarBase();
            cbds.setLangCode(no.getLanguage());
            cbds.setCalendar(date_end, GlobalConfig.getDatePattern(cbds.lc));
            date_end = cbds.getUserPrefredDateFormat();
            no.user.put("date_end", date_end);
        } catch (NullPointerException npe) {
            CalendarBase cba = new CalendarBase();
            cba.setLangCode(no.getLanguage());
            no.user.put("date_end", cba.getUserPrefredDateFormat());
        } catch (ParseException pe) {
            try {
                String date_end = no.user.get("date_end").toString();
                CalendarBase cbds = new CalendarBase();
                cbds.setLangCode(no.getLanguage());
                cbds.setCalendar(date_end, GlobalConfig.getDatePattern("DEFAULT"));
                date_end = cbds.getUserPrefredDateFormat();
                no.user.put("date_end", date_end);
            } catch (Exception e_1) {
                CalendarBase cba = new CalendarBase();
                cba.setLangCode(no.getLanguage());
                no.user.put("date_end", cba.getUserPrefredDateFormat());
            }
        } catch (Exception e) {
            CalendarBase cba = new CalendarBase();
            cba.setLangCode(no.getLanguage());
            no.user.put("date_end", cba.getUserPrefredDateFormat());
        }
        try {
            no.user.get("date_start_time").toString();
        } catch (NullPointerException npe) {
            no.user.put("date_start_time", "08:00");
        }
        try {
            no.user.get("date_end_time").toString();
        } catch (NullPointerException npe) {
            no.user.put("date_end_time", "17:00");
        }
    }

    /**
     * Joins hours and minutes as two-digit parts with a colon: (9, 30) gives 09:30 and (14, 0)
     * gives 14:00.
     */
    public String getFTime(int hh, int mm) {
        String h = new StringBuffer().append("").append(hh).toString();
        if (h.length() == 1) {
            h = new StringBuffer().append("0").append(h).toString();
        }
        String m = new StringBuffer().append("").append(mm).toString();
        if (m.length() == 1) {
            m = new StringBuffer().append("0").append(m).toString();
        }
        return new StringBuffer().append(h).append(":").append(m).toString();
    }

    /**
     * Builds a time select for fieldName with 97 options 15 minutes apart, starting from the time
     * parsed from 24:00 with HH:mm, each shown and posted in the language time pattern. An option
     * is selected when it matches the stored value in either that pattern or HH:mm. Without a
     * match, the stored value is appended as an extra selected option, so a time such as 09:10 is
     * kept.
     */
    public String createChoice(String fieldName, String ext) {
        StringBuffer sb = new StringBuffer();
        try {
            CalendarBase tcb = new CalendarBase();
            tcb.setLangCode(no.getLanguage());
            tcb.setCalendar("24:00", "HH:mm");
            sb.append(new StringBuffer().append("<select NAME=\"").append(fieldName).append("\" class=\"select-normal\" ").append(ext).append(">").toString());
            boolean found = false;
            String tcbs = "";
            for (int a = 96; a >= 0; a--) {
                tcbs = tcb.getFormatedValue(GlobalConfig.getTimePattern(tcb.lc));
                String tcbf = tcb.getFormatedValue("HH:mm");
                if (tcbs.equals(((String) no.user.get(fieldName))) || tcbf.equals(((String) no.user.get(fieldName)))) {
                    sb.append(new StringBuffer().append("<option VALUE=\"").append(tcbs).append("\" SELECTED>").append(tcbs).append("</option>").toString());
                    found = true;
                } else {
                    sb.append(new StringBuffer().append("<option VALUE=\"").append(tcbs).append("\" >").append(tcbs).append("</option>").toString());
                }
                tcb.addValue(Calendar.MINUTE, 15);
            }
            if (!found) {
                tcb.setCalendar(((String) no.user.get(fieldName)), "HH:mm");
                sb.append(new StringBuffer().append("<option VALUE=\"").append(tcb.getFormatedValue(GlobalConfig.getTimePattern(tcb.lc))).append("\" SELECTED>").append(tcb.getFormatedValue(GlobalConfig.getTimePattern(tcb.lc))).append("</option>").toString());
            }
            sb.append("</select>\n");
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("CalendarEdit createChoice error ").append(e).toString());
        }
        return sb.toString();
    }

    /**
     * Accepts every name, so avail and request keep all collected members.
     */
    private final boolean hasDataRight(String username) {
        return true;
    }

    /**
     * Escapes the five HTML-special characters for use inside an attribute; null gives the empty
     * result. Example: a"b becomes a&quot;b.
     */
    private static String escapeAttribute(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Marks all 96 quarters of sa busy when CalendarHoliday reports a one-day entry on the start
     * day of scb. The lookup is for uid alone when members is null, or for each key of members
     * when uid is null. Other argument combinations return sa unchanged, and the first matching
     * member ends the scan.
     */
    public int[] checkHoliday(String uid, CalendarBase scb, CalendarBase ecb, int[] sa, HashMap members) throws Exception {
        CalendarBase hd1 = new CalendarBase();
        hd1.setLangCode(no.getLanguage());
        hd1.setCalendar(scb.getUserPrefredDateFormat(), GlobalConfig.getDatePattern(hd1.lc));
        CalendarBase hd2 = new CalendarBase();
        hd2.setLangCode(no.getLanguage());
        hd2.setCalendar(ecb.getUserPrefredDateFormat(), GlobalConfig.getDatePattern(hd2.lc));
        CalendarHoliday ch = new CalendarHoliday(no);
        ch.setLanguage(no.getLanguage());
        ch.setDateString(hd1.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")));
        if (uid != null && members == null) {
            if (ch.getOneDayEntry(uid)) {
                for (int a = 0; a < 96; a++) {
                    sa[a] = 1;
                }
                return sa;
            }
        } else if (uid == null && members != null) {
            Iterator cm = members.keySet().iterator();
            while (cm.hasNext()) {
                if (ch.getOneDayEntry((String) cm.next())) {
                    for (int a = 0; a < 96; a++) {
                        sa[a] = 1;
                    }
                    return sa;
                }
            }
        }
        return sa;
    }

    /**
     * Turns the millisecond values startDate and endDate in cdo into date and time strings, read
     * as GMT and shown in the user's TimeZone. It also fills the defaults the page flow would
     * otherwise set: group_right s without members or g with them, field03 date1, mailtomembers
     * no, spu s and ds no. A missing or non-numeric startDate or endDate throws
     * NumberFormatException to the caller.
     */
    public void initPropertyValues() throws Exception {

        String start_long = cdo.dataToSite("startDate");
        String end_long = cdo.dataToSite("endDate");

        // A numeric ds_ends is converted the same way into the language's date pattern; a
        // non-numeric one, such as an already formatted date, is left as it is.
        try {
            String ds_ends = cdo.dataToSite("ds_ends");
            if (ds_ends != null) {
                Date ds_e = new Date();
                ds_e.setTime(new Long(ds_ends).longValue());
                CalendarBase dse = new CalendarBase();
                dse.setTimeZone("GMT");
                dse.setCalendar(ds_e);
                dse.setTimeZone((String) no.global.get("TimeZone"));
                cdo.updateData("ds_ends", dse.getFormatedValue(GlobalConfig.getDatePattern(no.getLanguage())));
            }
        } catch (NumberFormatException nfe) {
        }

        Date ds = new Date();
        ds.setTime(new Long(start_long).longValue());
        Date de = new Date();
        de.setTime(new Long(end_long).longValue());

        CalendarBase cs = new CalendarBase();
        cs.setLangCode(no.getLanguage());
        cs.setTimeZone("GMT");
        cs.setCalendar(ds);
        cs.setTimeZone((String) no.global.get("TimeZone"));

        CalendarBase ce = new CalendarBase();
        ce.setLangCode(no.getLanguage());
        ce.setTimeZone("GMT");
        ce.setCalendar(de);
        ce.setTimeZone((String) no.global.get("TimeZone"));

        cdo.updateData("date_start", cs.getFormatedValue(GlobalConfig.getDatePattern(no.getLanguage())));
        cdo.updateData("date_start_time", cs.getFormatedValue(GlobalConfig.getTimePattern(no.getLanguage())));
        cdo.updateData("date_end", ce.getFormatedValue(GlobalConfig.getDatePattern(no.getLanguage())));
        cdo.updateData("date_end_time", ce.getFormatedValue(GlobalConfig.getTimePattern(no.getLanguage())));
        if (((HashSet) cdo.getMembers().get("groups")).isEmpty() && ((HashMap) cdo.getMembers().get("users")).isEmpty()) {
            cdo.updateData("rs1.prg_dates.group_right", "s");
        } else {
            cdo.updateData("rs1.prg_dates.group_right", "g");
        }
        String type = cdo.dataToSite("rs1.prg_dates.field03");
        if (type == null) {
            cdo.updateData("rs1.prg_dates.field03", "date1");
        }
        String mailtomembers = cdo.dataToSite("mailtomembers");
        if (mailtomembers == null) {
            cdo.updateData("mailtomembers", "no");
        }
        String spu = cdo.dataToSite("spu");
        if (spu == null) {
            cdo.updateData("spu", "s");
        }
        String dsc = cdo.dataToSite("ds");
        if (dsc == null) {
            cdo.updateData("ds", "no");
        }
    }

    /**
     * Inserts an appointment without the page flow. notify_participants sets the notification
     * default (yes when it is not configured); then come property conversion, folder choice,
     * validation and the conflict check. Validation failures raise ComfireMandatoryException. Only
     * v[1] and v[2] block; conflicts listed only in v[0] do not. Returns the ids CalendarAction
     * reports.
     */
    public Vector insertAppointment(nasObject no, CalendarDataObject cdo) throws NullPointerException, ComfireMandatoryException, ComfireConflictException, Exception {
        this.cdo = cdo;
        this.no = no;
        try {
            if (GlobalConfig.getParameter("notify_participants").equals("true")) {
                cdo.updateData("mailtomembers", "yes");
            } else {
                cdo.updateData("mailtomembers", "no");
            }
        } catch (NullPointerException npe) {
            cdo.updateData("mailtomembers", "yes");
        }
        initPropertyValues();
        createFolderDependences();
        // no.user receives the converted cdo data before validation, because checkUserInput and
        // checkRecurrenceInput read their values from no.user.
        no.user.putAll(cdo.getData());
        // checkErrors throws before ACTION is set or any conflict query runs.
        checkErrors();
        no.global.put("ACTION", "NAS_INSERT");
        v = checkConflicts();
        if (v[1].size() == 0 && v[2].size() == 0) {
            CalendarAction ca = new CalendarAction(no, cdo);
            ca.doInsert();
            return ca.getUniqueIDs();
        } else {
            throw new ComfireConflictException("[interface message]: conflict occurs while trying to add an appointment!");
        }
    }

    /**
     * Loads an existing appointment into the given cdo and no.user through initForUpdate and, for
     * a series, stores the recurrence pattern string as check_sequence_pattern.
     */
    public void fillValuesForUpdate(nasObject no, CalendarDataObject cdo, String intfield01) throws Exception, ComfireConflictException {

        this.cdo = cdo;
        this.no = no;
        no.user.put("vkn", intfield01);
        initForUpdate();
        checkSequence(false);

    }

    /**
     * Updates an appointment without the page flow. Validation and conflict rules match
     * insertAppointment. For a series, the pattern string is rebuilt with the opposite flag to
     * fillValuesForUpdate before CalendarAction saves.
     */
    public Vector updateAppointment(nasObject no, CalendarDataObject cdo) throws NullPointerException, ComfireMandatoryException, ComfireConflictException, Exception {
        this.cdo = cdo;
        this.no = no;
        try {
            if (GlobalConfig.getParameter("notify_participants_update").equals("true")) {
                cdo.updateData("mailtomembers", "yes");
            } else {
                cdo.updateData("mailtomembers", "no");
            }
        } catch (NullPointerException npe) {
            cdo.updateData("mailtomembers", "yes");
        }
        initPropertyValues();
        // The target folder is read from oxfolder_id in cdo, and its folder object and merged
        // permissions replace whatever cdo held.
        String nfid = cdo.dataToSite("oxfolder_id");
        Map oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, nfid, no.con);
        oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
        oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, no.getUser(), (String) no.global.get("memberingroups"), no.con);
        cdo.updateData("usf", nfid);
        cdo.updateData("oxfm", oxfm);
        cdo.setPermission(oclp);
        no.user.putAll(cdo.getData());
        checkErrors();
        checkSequence(true);
        no.global.put("ACTION", "NAS_UPDATE");
        v = checkConflicts();
        if (v[1].size() == 0 && v[2].size() == 0) {
            CalendarAction ca = new CalendarAction(no, cdo);
            ca.doUpdate();
            return ca.getUniqueIDs();
        } else {
            throw new ComfireConflictException("[interface message]: a conflict occurs while trying to update an appointment.");
        }
    }

    /**
     * Runs CalendarConflict and keeps only hard rows in v[2], dropping inner Vectors that become
     * empty, like the ignc path of onBeforeHtmlLoad; unlike that path, v[0] is kept. The result is
     * also left in the field v.
     */
    private Vector[] checkConflicts() throws NullPointerException, ComfireMandatoryException, Exception {
        v = new CalendarConflict(no, cdo).checkConflicts();
        Vector hdv = new Vector();
        for (int a = 0; a < v[2].size(); a++) {
            Vector vhc = (Vector) v[2].elementAt(a);
            for (int b = 0; b < vhc.size(); b++) {
                String[] uhc = (String[]) vhc.elementAt(b);
                if (!uhc[1].equals("hard")) {
                    vhc.removeElementAt(b);
                    b--;
                }
            }
            if (vhc.size() == 0) {
                hdv.addElement(new StringBuffer().append("").append(a).toString());
            }
        }
        for (int a = (hdv.size() - 1); a >= 0; a--) {
            int removeit = new Integer(hdv.elementAt(a).toString()).intValue();
            v[2].removeElementAt(removeit);
        }
        return v;
    }

    /**
     * Converts the property values, copies them to no.user and validates the main fields before
     * returning the filtered conflicts. Validation messages are recorded but do not stop the
     * check.
     */
    public Vector[] getConflicts(nasObject no, CalendarDataObject cdo) throws NullPointerException, ComfireMandatoryException, Exception {
        this.no = no;
        this.cdo = cdo;
        initPropertyValues();
        no.user.putAll(cdo.getData());
        checkUserInput();
        return checkConflicts();
    }

    /**
     * Chooses the folder for the edit: oxfolder_id in no.global, else oxcalendarstandardfolder,
     * else the user's standard calendar folder, which also replaces a folder that is not a
     * calendar. Loads the merged permissions and goes to nopriv when the folder is missing or
     * loading fails. Results go into cdo as oxfm, usf, rs1.prg_dates.tid and rs1.prg_dates.fid,
     * plus vfid on updates.
     */
    public void createFolderDependences() {
        String fuid = null;
        if (no.global.containsKey("oxfolder_id")) {
            fuid = (String) no.global.get("oxfolder_id");
            oxfm = requestOXFolderMap(fuid);
        } else if (no.global.containsKey("oxcalendarstandardfolder")) {
            fuid = (String) no.global.get("oxcalendarstandardfolder");
            oxfm = requestOXFolderMap(fuid);
        } else {
            oxfm = requestOxStandard();
            fuid = OXFolderTools.getFolderId(oxfm);
        }
        if (oxfm != null) {
            if (!OXFolderTools.isFolderCalendar(oxfm)) {
                oxfm = requestOxStandard();
                fuid = OXFolderTools.getFolderId(oxfm);
            }
            try {
                Map oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, fuid, no.con);
                oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, no.getUser(), (String) no.global.get("memberingroups"), no.con);
                cdo.setPermission(oclp);
                // Role 1024 in a private folder is handled as an entry for the folder owner. The
                // owner is stored as shared_entry_owner, which the member page and the grids use
                // as the default participant.
                if (OXFolderTools.isFolderPrivate(oxfm) && oclp.getRole() == 1024) {
                    String so = OXFolderTools.getOwner(OXFolderTools.getOxFolderObjectFromMap(oxfolderobject));
                    ComfireLogger.log(new StringBuffer().append("DEBUG: Shared create/edit from ").append(no.getUser()).append(" for ").append(so).toString(), 10);
                    cdo.updateData("shared_entry_owner", so);
                } else if (!oclp.canCreateObjects()) {
                    no.site = "nopriv";
                }
                cdo.updateData("rs1.prg_dates.tid", OXFolderTools.getFolderId(OXFolderTools.getOxFolderObjectFromMap(oxfolderobject)));
            } catch (Exception e) {
                e.printStackTrace();
                no.site = "nopriv";
            }
            cdo.updateData("oxfm", oxfm);
        } else {
            no.site = "nopriv";
        }
        // usf is set on every path, even when no folder was found.
        cdo.updateData("usf", fuid);
        if (String.valueOf(no.global.get("ACTION")).equals("NAS_UPDATE")) {
            cdo.updateData("vfid", fuid);
        }
        if (oclp != null) {
            ComfireLogger.log(new StringBuffer().append("DEBUG: ").append(oxfm).append(oclp.toString()).toString(), 10);
        }
        // Private folders are stored with fid -1, the value initForUpdate treats as private; other
        // folders store their id.
        if (OXFolderTools.isFolderPrivate(oxfm)) {
            no.user.put("rs1.prg_dates.fid", "-1");
            cdo.updateData("rs1.prg_dates.fid", "-1");
        } else {
            no.user.put("rs1.prg_dates.fid", fuid);
            cdo.updateData("rs1.prg_dates.fid", fuid);
        }
    }

    /**
     * Runs both validators. If no.user then holds a ManagementErrorTempSaving Vector, it throws
     * ComfireMandatoryException with all its texts joined without separators. The local v shadows
     * the conflict field.
     */
    private void checkErrors() throws ComfireMandatoryException {

        checkUserInput();
        checkRecurrenceInput();
        if (no.user.containsKey("ManagementErrorTempSaving")) {
            Vector v = (Vector) no.user.get("ManagementErrorTempSaving");
            StringBuffer err = new StringBuffer();
            for (int a = 0; a < v.size(); a++) {
                err.append(v.elementAt(a).toString());
            }
            throw new ComfireMandatoryException(err.toString());
        }
    }

    /**
     * Only series get a pattern. what true, from updateAppointment, passes false to
     * createDSString; what false, from fillValuesForUpdate, passes true.
     */
    private void checkSequence(boolean what) throws Exception, ComfireConflictException {
        if (!cdo.dataToSite("ds").equals("no")) {
            // there is a sequence, lets calculate pattern !
            if (what) {
                cdo.updateData("check_sequence_pattern", CalendarRecurringCollection.createDSString(no.user, no.getLanguage(), false));
            } else {
                cdo.updateData("check_sequence_pattern", CalendarRecurringCollection.createDSString(no.user, no.getLanguage(), true));
            }

        }
    }

    /**
     * Builds the recurrence string in the key|value| format that initForUpdate parses from
     * field06: ds first, then the fields of its type, then ds_start and ds_ends. A weekly series
     * yields ds|weekly|weekly_value|2| followed by seven weekly_day_ pairs.
     */
    private String fillSequenceValues() {
        StringBuffer sb = new StringBuffer();
        String sequence = cdo.dataToSite("ds");
        sb.append(fillValues("ds"));
        if (sequence.equals("daily")) {
            sb.append(fillValues("daily_value"));
        } else if (sequence.equals("weekly")) {
            sb.append(fillValues("weekly_value"));
            for (int a = 1; a < 8; a++) {
                sb.append(fillValues(new StringBuffer().append("weekly_day_").append(a).toString()));
            }
        } else if (sequence.equals("monthly")) {
            sb.append(fillValues("monthly_value_day"));
            sb.append(fillValues("monthly_value_month"));
        } else if (sequence.equals("monthly2")) {
            sb.append(fillValues("monthly2_reccurency"));
            sb.append(fillValues("monthly2_day"));
            sb.append(fillValues("monthly2_value_month"));
        } else if (sequence.equals("yearly")) {
            sb.append(fillValues("yearly_value_day"));
            sb.append(fillValues("yearly_month"));
        } else if (sequence.equals("yearly2")) {
            sb.append(fillValues("yearly2_reccurency"));
            sb.append(fillValues("yearly2_day"));
            sb.append(fillValues("yearly2_month"));
        }
        sb.append(fillValues("ds_start"));
        sb.append(fillValues("ds_ends"));
        return sb.toString();
    }

    /**
     * Formats one key|value| pair; StringBuffer appends an absent value as the text null.
     */
    private String fillValues(String key) {
        return new StringBuffer().append(key).append("|").append(cdo.dataToSite(key)).append("|").toString();
    }

    /**
     * Returns the start of one or more occurrences of a stored series. It loads the appointment,
     * sets the start from ds_start milliseconds (read as GMT, shown in the default zone) with a
     * one-hour end, and asks calculateRecurring for the occurrences between d1 and d2. With
     * exceptions, pos may list comma-separated positions, and their starts in milliseconds are
     * joined the same way. Position 0 counts as 1. A position without a result prints the map and
     * rethrows.
     */
    public String getDateFromSequencePosition(nasObject no, String intfield01, String pos, boolean exceptions) throws Exception, ComfireConflictException, NullPointerException, ComfireMandatoryException {

        this.no = no;
        cdo = new CalendarDataObject();
        new Participants().initMembers(cdo.getMembers());
        no.user.put("vkn", intfield01);
        initForUpdate();
        String ends = "";
        try {
            ComfireLogger.log(new StringBuffer().append("DEBUG: woking on appointment ").append(intfield01).append(" ... ").toString(), 10);
            // Any failure while deriving these dates is printed, and the lookup continues with
            // whatever no.user holds.
            String ds_start = no.user.get("ds_start").toString();

            Date ds_s = new Date();
            ds_s.setTime(new Long(ds_start).longValue());
            CalendarBase dss = new CalendarBase();
            dss.setLangCode(no.getLanguage());
            dss.setTimeZone("GMT");
            dss.setCalendar(ds_s);
            dss.setDefaultTimeZone();

            no.user.put("date_start", dss.getUserPrefredDateFormat());
            cdo.updateData("date_start", dss.getUserPrefredDateFormat());

            no.user.put("date_start_time", dss.getFormatedValue(GlobalConfig.getTimePattern(dss.lc)));
            cdo.updateData("date_start_time", dss.getFormatedValue(GlobalConfig.getTimePattern(dss.lc)));

            // The provisional end is one hour after the start; d2 later combines ends with this
            // end time.
            dss.addValue(Calendar.HOUR, 1);

            no.user.put("date_end", dss.getUserPrefredDateFormat());
            cdo.updateData("date_end", dss.getUserPrefredDateFormat());

            no.user.put("date_end_time", dss.getFormatedValue(GlobalConfig.getTimePattern(dss.lc)));
            cdo.updateData("date_end_time", dss.getFormatedValue(GlobalConfig.getTimePattern(dss.lc)));

            dss.setCalendar(((String) no.user.get("ds_ends")), GlobalConfig.getDatePattern(dss.lc));
            ends = dss.getUserPrefredDateFormat();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // changed_exceptions is derived from field08 and placed in no.user before
        // calculateRecurring reads no.user.
        no.user.put("changed_exceptions", CalendarRecurringCollection.getChangedExceptions((String) no.user.get("rs1.prg_dates.field08"), no));
        String d1 = new StringBuffer().append((String) no.user.get("date_start")).append(" ").append((String) no.user.get("date_start_time")).toString();
        String d2 = new StringBuffer().append(ends).append(" ").append((String) no.user.get("date_end_time")).toString();
        HashMap calculateSequence = CalendarRecurringCollection.calculateRecurring(no.user, no.getLanguage(), "rs1.prg_dates.field06", "rs1.prg_dates.field07", GlobalConfig.getDatePattern("DATABASE"), d1, d2, 0, true, true);
        if (exceptions) {

            StringBuffer sb = new StringBuffer();
            // Example: pos 0,3 gives tokens 1 and 3 and returns the milliseconds of both starts
            // joined by a comma. A pos without any token, such as the empty string, goes to the
            // single-position branch.
            StringTokenizer st = new StringTokenizer(pos, ",");
            if (st.countTokens() > 0) {
                int c = 0;
                while (st.hasMoreTokens()) {
                    String tok = st.nextToken();
                    if (tok.equals("0")) {
                        tok = "1";
                    }
                    if (c > 0) {
                        try {
                            String d = calculateSequence.get(tok).toString();
                            sb.append(new StringBuffer(",").append(getLongAsString(d, GlobalConfig.getDatePattern("DATABASE"))).toString());
                        } catch (NullPointerException npe) {
                            System.out.println(new StringBuffer().append("searching failed for exception [").append(tok).append("] // ").append(calculateSequence.toString()).toString());
                            throw npe;
                        }
                    } else {
                        try {
                            String d = calculateSequence.get(tok).toString();
                            sb.append(getLongAsString(d, GlobalConfig.getDatePattern("DATABASE")));
                        } catch (NullPointerException npe) {
                            System.out.println(new StringBuffer().append("searching failed for exception [").append(tok).append("] // ").append(calculateSequence.toString()).toString());
                            throw npe;
                        }
                    }
                    c++;
                }
                return sb.toString();
            } else {

                if (pos.equals("0")) {
                    pos = "1";
                }
                try {
                    return getLongAsString(calculateSequence.get(pos).toString(), GlobalConfig.getDatePattern("DATABASE"));
                } catch (NullPointerException npe) {
                    System.out.println(new StringBuffer().append("searching failed for exception [").append(pos).append("] // ").append(calculateSequence.toString()).toString());
                    throw npe;
                }
            }
        }
        // Without exceptions, a result that parses as an integer is returned as it is; otherwise
        // it is taken as a date in the DATABASE pattern and returned in milliseconds.
        if (pos.equals("0")) {
            pos = "1";
        }

        String ret = "";

        try {
            ret = calculateSequence.get(pos).toString();
        } catch (NullPointerException npe) {
            System.out.println(new StringBuffer().append("searching failed for exception [").append(pos).append("] // ").append(calculateSequence.toString()).toString());
            throw npe;
        }
        try {
            new Integer(ret).intValue();
            return ret;
        } catch (NumberFormatException nfe) {

            try {
                return getLongAsString(calculateSequence.get(pos).toString(), GlobalConfig.getDatePattern("DATABASE"));
            } catch (NullPointerException npe) {
                System.out.println(new StringBuffer().append("searching failed for exception [").append(pos).append("] // ").append(calculateSequence.toString()).toString());
                throw npe;
            }
        }
    }

    /**
     * Parses d with pattern, then switches the calendar to GMT and adds the raw and daylight
     * offsets in minutes before returning the milliseconds. Example: raw 3,600,000 ms and DST
     * 3,600,000 ms give off = 120, so two hours are added.
     */
    public String getLongAsString(String d, String pattern) throws Exception {
        CalendarBase cb = new CalendarBase();
        cb.setCalendar(d, pattern);
        int off = cb.getRawTimeZoneOffset() + cb.getDstTimeZoneOffset();
        off = off / 1000 / 60;
        cb.setTimeZone("GMT");
        // shift by the local offset in minutes
        cb.addValue(Calendar.MINUTE, off);

        return new StringBuffer("").append(cb.getDate().getTime()).toString();
    }

    /**
     * Builds an empty member structure: sets for groups, groupu and opendir, maps for users and
     * useru, and null oldowner and selectedowner.
     */
    private void initiateTempData(HashMap h) {
        HashSet groups = new HashSet();
        HashSet groupu = new HashSet();
        HashMap users = new HashMap();
        HashMap useru = new HashMap();
        HashSet opendir = new HashSet();
        h.put("groups", groups);
        h.put("groupu", groupu);
        h.put("users", users);
        h.put("useru", useru);
        h.put("opendir", opendir);
        h.put("oldowner", null);
        h.put("selectedowner", null);
    }

    /**
     * Removes the appointment keys from no.user. fillCalendarDataObjectWithData copies every
     * rs1.prg_dates key it finds there, so leftovers would otherwise flow into the next edit.
     */
    public void cleanUser(nasObject no) {
        no.user.remove("ds");
        no.user.remove("rs1.prg_dates.field01");
        no.user.remove("rs1.prg_dates.field02");
        no.user.remove("rs1.prg_dates.field03");
        no.user.remove("rs1.prg_dates.field04");
        no.user.remove("rs1.prg_dates.field05");
        no.user.remove("rs1.prg_dates.field06");
        no.user.remove("rs1.prg_dates.field07");
        no.user.remove("rs1.prg_dates.field08");
        no.user.remove("rs1.prg_dates.field09");
        no.user.remove("rs1.prg_dates.intfield01");
        no.user.remove("rs1.prg_dates.intfield02");
        no.user.remove("rs1.prg_dates.intfield05");
        no.user.remove("rs1.prg_dates.intfield06");
        no.user.remove("rs1.prg_dates.changed_from");
        no.user.remove("rs1.prg_dates.changing_date");
        no.user.remove("gtz");
        no.user.remove("mresponse");
        no.user.remove("rs1.prg_dates.tid");
        no.user.remove("rs1.prg_dates.order_crit");
        no.user.remove("ds_ends");
        no.user.remove("ds_start");
        no.user.remove("recpos");
    }
}
