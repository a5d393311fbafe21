/*
 * Runs the extended calendar search page. On a posted search it turns the form fields into a map,
 * builds an SQL WHERE clause from the pattern, date range, categories, folder, participants and
 * resources, and stores it in no.global under CALENDARSQLWHERE for a CalendarSearch to display.
 * onBeforeHtmlLoad must run first. It calls init to load the shared CalendarDataObject and the
 * user and group values, and it sets simplesearch. That flag decides whether the later callbacks
 * hand over to CalendarSearch or draw the form's folder select and participant buttons.
 * Participant and resource conditions come from the members of the CalendarDataObject, read
 * through LDAP handles that each call opens and closes itself.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.ResourcesHandle;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.StringCollection;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.html.Participants;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Extended calendar search. Builds an SQL WHERE clause from the search form
 * (pattern, time frame, categories, folder, participants and resources) and
 * delegates the display of the results to a CalendarSearch.
 */

public class CalendarESearch extends Management {

    /**
     * Request context for the current page; set by init, setNO or initExternal and read by every
     * SQL builder.
     */
    private nasObject no = null;

    /**
     * Login of the current user, set by init and initExternal. createFolderSQL replaces it with
     * the folder owner when it builds shared-folder SQL, so later private-folder SQL from this
     * instance uses that owner until init runs again.
     */
    private String nas_user = null;

    /**
     * Value of no.getPUID(), handed to CalendarSql as the user for the folder conditions.
     */
    private String nas_user_mail = null;

    /**
     * Group memberships read from no.global, passed on for permission merging and subfolder lists.
     */
    private String memberingroups = null;

    private UserGroupHandle ugh = null;

    /**
     * Holds the chosen participants and resources; shared through no.global under the key
     * calendardataobject.
     */
    private CalendarDataObject cdo = null;
    
    /**
     * Becomes true only after a search clause was built without exception; from then on this
     * instance's render callbacks hand over to cs instead of drawing the form.
     */
    private boolean simplesearch = false;
    
    /**
     * Created lazily by whichever delegating callback runs first.
     */
    private CalendarSearch cs = null;

    /**
     * Search button is analysed and the site 'calendar/calendar_search' is
     * selected.
     */

    @Override
    public void onBeforeHtmlLoad(nasObject no) {
        // init must come first, because analyseInput and createSQL read no, cdo and the user
        // values it sets.
        init(no);
        if (!no.global.containsKey("DATES_SHOW_ORDER2")) // no order set yet,
                                                            // use the default
            no.global.put("DATES_SHOW_ORDER2", "UPPER(field01) DESC");
        // Any exception while building the clause leaves CALENDARSQLWHERE, the site and
        // simplesearch untouched, so the form is shown again.
        if (no.user.containsKey("search-button")) {
            try {
                Map m = analyseInput();
                // The first fragment from createSQL has no leading connector, so WHERE is put in
                // front here; true keeps the operator produced by the resource SQL.
                String sql_where = "WHERE " + createSQL(m, true);
                no.global.put("CALENDARSQLWHERE", sql_where);
                no.site = "calendar/calendar_search";
                simplesearch = true;
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Removing expand-participants makes the PARTICIPANTS control show the expand button
        // again.
        if (no.user.containsKey("hide-participants")) {
            no.global.remove("expand-participants");
        }
        super.onBeforeHtmlLoad(no);
    }

    /**
     * Initialization of important values. If a CalendarDataObject does not
     * exists this will be created. Also mandatory objects like the groupware
     * user and group are injected.
     * 
     * @param no
     */

    public void init(nasObject no) {
        this.no = no;
        // Reuses the data object already in no.global so the chosen members are kept; otherwise a
        // new empty one is stored under that key.
        if (no.global.containsKey("calendardataobject")) {
            cdo = (CalendarDataObject)no.global.get("calendardataobject");
        } else {
            cdo = new CalendarDataObject();
            no.global.put("calendardataobject", cdo);
        }
        nas_user = no.getUser();
        nas_user_mail = no.getPUID();
        memberingroups = (String) no.global.get("memberingroups");
    }

    /**
     * Fills the folder select and the participants controls of the search
     * form, or delegates to the CalendarSearch after a search.
     */

    @Override
    public void onAfterNASGetObject(nasObject no) {
        if (simplesearch) {
            if (cs == null) {
                cs = new CalendarSearch();
            }
            // init runs on every render so cs works on the current request object.
            cs.init(no);
            cs.onAfterNASGetObject(no);
        } else {
        
            if (no.name.equals("SOURCESELECT")) {
                // Folder to preselect, by priority: the posted selected-folder, then oxfolder_id
                // and oxcalendarstandardfolder from no.global, then the user's calendar standard
                // folder from the database. If that lookup fails, it stays empty.
                String sf = "";
                if (no.user.containsKey("selected-folder")) {
                    sf = (String) no.user.get("selected-folder");
                } else if (no.global.containsKey("oxfolder_id")) {
                    sf = (String) no.global.get("oxfolder_id");
                } else if (no.global.containsKey("oxcalendarstandardfolder")) {
                    sf = (String) no.global.get("oxcalendarstandardfolder");
                } else {
                    try {
                        sf = OXFolderTools.getCalendarStandardFolder(no
                                .getUser(), no.con);
                    } catch (SQLException sqle) {
                        sqle.printStackTrace();
                    }
                }
                StringBuffer sb = new StringBuffer();
                sb
                        .append("<select name=\"selected-folder\" class=\"select-normal\" > ");
                // 00000001 is the value createFolderSQL treats as a search across folders, so no
                // folder lookup is done for it.
                sb.append("<option value=\"00000001\"> &gt; "
                        + no.getCode("fo001") + "</option>");
                sb.append("<option value=\"\"> </option>");
                try {
                    sb.append(OXFolderTools.getVisibleFolderSelect(no
                            .getUser(), (String) no.global
                            .get("memberingroups"), no, false, "calendar", sf));
                } catch (SQLException sqle) {
                    sqle.printStackTrace();
                }
                sb.append("</select>");
                no.value = sb.toString();
            } else if (no.name.equals("PARTICIPANTS")) {
                // The expanded state lives in no.global and is cleared only when hide-participants
                // is posted, handled in onBeforeHtmlLoad.
                if (no.global.containsKey("expand-participants")) {
                    // These local handles shadow the field ugh and are closed in finally even if
                    // building the participant list throws.
                    UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
                    ResourcesHandle rh = Factory.newResourcesHandle(no.getLDAP());
                    try {
                        Participants p = new Participants(cdo.getMembers(), no,
                                ugh, rh);
                        // The template path is HTMLPATH, then the user's language, then the
                        // participants page; no.value below is set to the hide button alone.
                        p
                                .getHTML(ComfireConfig.properties
                                        .getProperty("HTMLPATH")
                                        + "/"
                                        + (String) no.global.get("language")
                                        + "/usergroupselect/participants.htm");
                    } finally {
                        ugh.close();
                        rh.close();
                    }
                    
                    no.value = "<input type=\"SUBMIT\" value=\""
                            + no.getCode("ca037")
                            + "\" name=\"hide-participants\">";
                } else {
                    // Posting this button is what leads to the expanded state; only
                    // hide-participants is checked by name in this class.
                    no.value = "<input type=\"SUBMIT\" value=\""
                            + no.getCode("ca036")
                            + "\" name=\"SPO_expand-participants\">";
                }
            }
        
        }
        super.onAfterNASGetObject(no);
    }

    /**
     * Provides Input check for search HTML form and put them into a specific
     * map.
     */

    private Map analyseInput() {
    
        // The date values stored here use the DATABASE date pattern and are read by
        // createTimeFrameSQL.
        Map m = new HashMap();
        // Check from Date and To date
        String sd = (String) no.user.get("search-begin");
        String se = (String) no.user.get("search-end");
        long s = 0;
        long e = 0;
        CalendarBase test = new CalendarBase();
        test.setLangCode(no.getLanguage());
        try {
            // A begin date alone selects that one day: search-end becomes the begin date plus one
            // day, so day D gives D to D+1.
            if (sd != null) {
                test.setCalendar(sd, GlobalConfig
                        .getDatePattern(test.lc));
                s = test.getDate().getTime();
                e = s;
                m.put("search-begin", test.getFormatedValue(GlobalConfig
                        .getDatePattern("DATABASE")));
                test.addValue(Calendar.DAY_OF_MONTH, 1);
                m.put("search-end", test.getFormatedValue(GlobalConfig
                        .getDatePattern("DATABASE")));
            }
        } catch (Exception e1) {
            // A begin date that does not parse is dropped from the posted data, and s stays 0.
            no.user.remove("search-begin");
            e1.printStackTrace();
        }
        try {
            // An end date replaces the end set above with the day after it, e.g. begin D and end
            // D+2 store D and D+3. If this parse fails after a valid begin, the D+1 end from above
            // is kept.
            if (se != null) {
                test.setCalendar(se, GlobalConfig
                        .getDatePattern(test.lc));
                e = test.getDate().getTime();
                test.addValue(Calendar.DAY_OF_MONTH, 1);
                m.put("search-end", test.getFormatedValue(GlobalConfig
                        .getDatePattern("DATABASE")));
            }
        } catch (Exception e2) {
            no.user.remove("search-end");
            e2.printStackTrace();
        }
        // A reversed range is removed from both the form and the map, so no time condition is
        // built. With only an end date, s is 0 and the check passes, but createTimeFrameSQL needs
        // both keys and adds nothing.
        if (e < s) {
            no.user.remove("search-begin");
            no.user.remove("search-end");
            m.remove("search-begin");
            m.remove("search-end");
        }

        if (no.user.containsKey("search-pattern"))
            m.put("search-pattern", (String) no.user.get("search-pattern"));
        if (no.user.containsKey("selected-folder")) {
            m.put("selected-folder", (String) no.user.get("selected-folder"));
        } else { // the empty folder entry, not posted: searched as a folder that is not found
            m.put("selected-folder", "0");
        }
        // Only the presence of the checkbox matters; its value is stored as yes.
        if (no.user.containsKey("search-subfolders")) {
            m.put("search-subfolders", "yes");
        }
        if (no.user.containsKey("selected-cat")) {
            m.put("selected-cat", (String) no.user.get("selected-cat"));
        }
        return m;
    }

    /**
     * Creates the SQL condition from the analysed search input.
     * 
     * @param m
     * @param what
     * @throws Exception
     */

    public String createSQL(Map m, boolean what) throws Exception {
        // Fragments are joined in this order. Only the first, the pattern part, lacks a leading
        // connector, so the parts after it supply their own AND where they add one.
        StringBuffer sb = new StringBuffer();
        sb.append(this.createPatternSQL(m));
        sb.append(createTimeFrameSQL(m));
        sb.append(this.createCategoriesSQL(m));
        sb.append(createFolderSQL(m));
        // what also serves as the operator flag for the resource part. With what false, everything
        // up to the first space found from index 1 is cut from the joined buffer and the rest is
        // wrapped, so " OR a OR b" becomes " AND (a OR b)".
        StringBuffer pr = createParticipantSQL().append(createResourceSQL(what));
        // without the operator, participants or resources: one condition beside the others
        if (!what && pr.length() > 0)
            pr = new StringBuffer(" AND (").append(pr.substring(pr.indexOf(" ", 1) + 1)).append(")");
        sb.append(pr);
        return sb.toString();
    }

    /**
     * The 00000001 entry, or a folder whose object yields no map, gives cross-folder SQL. Public
     * folders get AND plus single-folder or subfolder SQL, and private folders get shared or
     * private SQL. A folder of any other type adds nothing.
     */
    private StringBuffer createFolderSQL(Map m) throws Exception {
        StringBuffer sb = new StringBuffer();
        if (m.containsKey("selected-folder")) {
            String fid = (String) m.get("selected-folder");
            Map oxfolderobject = null;
            Map oxfm = null;
            OCLPermission oclp = null;
            // For any id but 00000001, the folder object and the user's merged permissions are
            // loaded; oclp is used only in the private branch.
            if (!fid.equals("00000001")) {
                oxfolderobject = InitWorker.oxfolderpool
                        .requestOXFolderObject(no.global, (String) m
                                .get("selected-folder"), no.con);
                oclp = OXFolderTools.getMergedPermissionsFromMap(
                        oxfolderobject, no.getUser(), memberingroups, no.con);
                oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
            }
            CalendarSql csql = new CalendarSql();
            csql.setUser(nas_user_mail);
            csql.setMemberInGroups(memberingroups);
            if (oxfm == null) {
                // Cross Folder Search
                csql.crossFolderSQL(sb);
            } else {
                if (OXFolderTools.isFolderPublic(oxfm)) {
                    sb.append(" AND ");
                    // With subfolders, the ids from getSubfolderList are turned into an SQL IN
                    // string and used instead of the single folder id.
                    if (!m.containsKey("search-subfolders")) {
                        csql.getPublicFolderSQL(sb, fid, false);
                    } else {
                        String sqlfolderin = OXFolderTools.getSubfolderList(
                                fid, no.getUser(), memberingroups, no.con);
                        sqlfolderin = CalendarRecurringCollection
                                .getSQLInString(sqlfolderin);
                        csql.getPublicFolderSQLSub(sb, sqlfolderin);
                    }
                } else if (OXFolderTools.isFolderPrivate(oxfm)) {
                    // Role 1024 makes this a shared search: conditions are built for the folder
                    // owner, who is also written into nas_user.
                    if (oclp.getRole() == 1024) {
                        nas_user = OXFolderTools.getOwner(oxfm);
                        csql.getSharedFolderSQL(sb, fid, nas_user);
                        ComfireLogger.log("DEBUG: Shared search requested : " + no.getUser() + " . "+nas_user, 10);
                    } else {
                        
                    if (!m.containsKey("search-subfolders")) {
                        csql.getPrivateFolderSQL(sb, fid, nas_user, false);
                    } else {
                        String sqlfolderin = OXFolderTools.getSubfolderList(
                                fid, no.getUser(), memberingroups, no.con);
                        sqlfolderin = CalendarRecurringCollection
                                .getSQLInString(sqlfolderin);
                        csql.getPrivateFolderSQLSub(sb, nas_user, sqlfolderin);
                    }
                }
                }
            }
        }
        return sb;
    }

    /**
     * Add resources into a SQL statement
     * 
     * @param operator
     * @throws Exception
     */

    private StringBuffer createResourceSQL(boolean operator) throws Exception {
        StringBuffer sb = new StringBuffer();
        CalendarSql csql = new CalendarSql();
        // createResources returns null when no resources are chosen, and CalendarSql receives that
        // value unchanged.
        csql.setResources(createResources(cdo, no));
        sb.append(csql.getResourceSQL(operator));
        return sb;
    }

    /**
     * Add participants into a SQL statement.
     * 
     * @throws Exception
     */

    private StringBuffer createParticipantSQL() throws Exception {
        StringBuffer sb = new StringBuffer();
        CalendarSql csql = new CalendarSql();
        // createParticipants returns null when no users or groups are chosen, and CalendarSql
        // receives that value unchanged.
        csql.setMembers(createParticipants(cdo, no));
        sb.append(csql.getParticipantSQL());
        return sb;
    }

    /**
     * Add search-pattern into a SQL statement.
     * 
     * @param m
     */

    private StringBuffer createPatternSQL(Map m) {
        StringBuffer sb = new StringBuffer();
        if (m.containsKey("search-pattern")) {
            // The pattern is upper-cased and passed through disarmSQLString before a * at either
            // end becomes %. For example, *MEET gives %MEET, MEET* gives MEET%, *MEET* and MEET
            // give %MEET%, and a lone * gives %. A * in the middle is left as is.
            String sp = m.get("search-pattern").toString().toUpperCase();
            sp = StringCollection.disarmSQLString(sp);
            if (sp.startsWith("*")) {
                sp = "%" + sp.substring(1, sp.length());
                if (sp.endsWith("*")) sp = sp.substring(0, sp.length() - 1) + "%";
            } else if (sp.endsWith("*")) {
                sp = sp.substring(0, sp.length() - 1) + "%";
            } else {
                sp = "%" + sp + "%";
            }

            // The upper-cased pattern is compared against the upper-cased values of field01,
            // field02 and field04, so matching ignores case.
            sb.append(" (UPPER(field01) LIKE '" + sp
                    + "' OR UPPER(field02) LIKE '" + sp
                    + "' OR UPPER(field04) LIKE '" + sp + "') ");
        } else {
            // This condition fills the first slot so the AND fragments after it form valid SQL; it
            // also leaves out rows whose field01 is null.
            sb.append("field01 IS NOT NULL");
        }
        return sb;
    }

    /**
     * Add time-frame into a SQL statement.
     * 
     * @param m
     */

    private StringBuffer createTimeFrameSQL(Map m) {
        StringBuffer sb = new StringBuffer();
        // Both bounds must be present; analyseInput sets both whenever a begin date parsed and
        // removes both when the range is reversed.
        if (m.containsKey("search-begin") && m.containsKey("search-end")) {
            CalendarSql csql = new CalendarSql();
            csql.getBetweenSQL(sb, (String) m.get("search-begin"), (String) m
                    .get("search-end"));
        }
        return sb;
    }

    /**
     * Add categories into a SQL statement.
     * 
     * @param m
     */

    private StringBuffer createCategoriesSQL(Map m) {
        StringBuffer sb = new StringBuffer();
        if (m.containsKey("selected-cat")) {
            String sc = (String) m.get("selected-cat");
            // Categories are comma-separated. Several give one OR group: Work,Home gives AND
            // (field09 LIKE '%Work%' OR field09 LIKE '%Home%'). ct is then reused as a counter so
            // only the first term lacks OR.
            StringTokenizer st = new StringTokenizer(sc, ",");
            String nt = null;
            int ct = st.countTokens();
            if (ct > 1) {
                ct = 0;
                sb.append(" AND (");
                while (st.hasMoreTokens()) {
                    nt = StringCollection.disarmSQLString(st.nextToken());
                    if (ct != 0) {
                        sb.append(" OR field09 LIKE '%" + nt + "%'");
                    } else {
                        sb.append("field09 LIKE '%" + nt + "%'");
                    }
                    ct++;
                }
                sb.append(")");
            } else {
                // With zero or one token, the whole value goes into a single LIKE.
                sb.append(" AND field09 LIKE '%" + StringCollection.disarmSQLString(sc) + "%'");
            }
        }
        return sb;
    }

    /**
     * Collects the participating users and the members of the participating
     * groups into a map, or returns null if there are none.
     * 
     * @param cdo
     * @param no
     */

    public final HashMap createParticipants(CalendarDataObject cdo, nasObject no)
            throws Exception {
        HashMap h = new HashMap();
        UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
        ResourcesHandle rh = Factory.newResourcesHandle(no.getLDAP());
        // Users are copied in directly, and each group adds the entries that
        // getMailAndFullNameforGroup returns; both LDAP handles are closed even if this throws.
        try {
            Participants p = new Participants(cdo.getMembers(), no, ugh, rh);
            if (!(p.getUserS().isEmpty() && p.getGroupS().isEmpty())) {
                h.putAll(p.getUserS());
                Iterator it = p.getGroupS().iterator();
                while (it.hasNext()) {
                    h.putAll(p.getMailAndFullNameforGroup(it.next().toString()));
                }
            } else {
                h = null;
            }
        } finally {
            ugh.close();
            rh.close();
        }
        return h;
    }

    /**
     * Collects the participating resources into a map, or returns null if
     * there are none.
     * 
     * @param cdo
     * @param no
     */

    public final HashMap createResources(CalendarDataObject cdo, nasObject no)
            throws Exception {
        HashMap h = new HashMap();
        UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
        ResourcesHandle rh = Factory.newResourcesHandle(no.getLDAP());
        try {
            // A separate Participants is built from the same members with its own LDAP handles;
            // each resource is stored with itself as both key and value.
            Participants p = new Participants(cdo.getMembers(), no, ugh, rh);
            if (!(p.getResourceS().isEmpty())) {
                Iterator it = p.getResourceS().iterator();
                while (it.hasNext()) {
                    String temp = it.next().toString();
                    h.put(temp, temp);
                }
            } else {
                h = null;
            }
        } finally {
            ugh.close();
            rh.close();
        }
        return h;
    }


    @Override
    public void onGetNumberOfResults(nasObject no) {
        // Only after a search was built does this hand over to CalendarSearch; otherwise it does
        // nothing.
        if (simplesearch) {
            if (cs == null) {
                cs = new CalendarSearch();
            }
            cs.onGetNumberOfResults(no);
        }
    }

    @Override
    public void onFirstRepeatIsNull(nasObject no) {
        // Same hand-over rule as onGetNumberOfResults, with cs created lazily if no earlier
        // callback made it.
        if (simplesearch) {
            if (cs == null) {
                cs = new CalendarSearch();
            }
            cs.onFirstRepeatIsNull(no);
        }
    }
    
    /**
     * Sets the CalendarDataObject.
     * 
     * @param cdo
     */
    public void setCDO(CalendarDataObject cdo) {
        this.cdo = cdo;
    }

    /**
     * Sets the nasObject.
     * 
     */
    public void setNO(nasObject no) {
        this.no = no;
    }

    /**
     * Sets the same state as init but takes the data object from the caller and neither reads nor
     * writes calendardataobject in no.global.
     */
    public void initExternal(CalendarDataObject cdo, nasObject no) {
        this.cdo = cdo;
        this.no = no;
        nas_user = no.getUser();
        nas_user_mail = no.getPUID();
        memberingroups = (String) no.global.get("memberingroups");
    }

}
