/*
 * Drives the calendar search result page through handlers that override Management's and also call
 * the base versions. onBeforeHtmlLoad turns the user's search text into SQL LIKE patterns and
 * stores a WHERE clause in no.global, reusing it until a new search text arrives.
 * onAfterNASGetObject then formats each named value of the current rs1 row, while
 * onGetNumberOfResults and onFirstRepeatIsNull supply the paging bar and the empty-result row.
 * getRealFolderId works out a row's folder and leaves it in stemp, and the later foldername value
 * reads it from there.
 */
package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class CalendarSearch extends com.calralia.groupware.Management {

    private CalendarBase cb;
    private nasObject no;
    /**
     * Holds the current rs1 row map for the calculate_rec_pos branch.
     */
    private Hashtable temp;
    /**
     * ts holds the row's field05 while icons are built. stemp is the folder id last returned by
     * getRealFolderId and is read by the foldername branch.
     */
    private String ts, stemp;

    
    /**
     * Prepares session state before the page is built: the sort order, the search patterns and the
     * cached WHERE clause, then runs the base handler.
     */
    public void onBeforeHtmlLoad(nasObject no) {
        
        init(no);
        
        // The default order is set only when none is stored, so a sort order chosen earlier stays
        // in place.
        if (!no.global.containsKey("DATES_SHOW_ORDER2")) {
            no.global.put("DATES_SHOW_ORDER2", "UPPER(field01) DESC");
        }
	
		
        try {
            // When no searchpattern is present, toString on the null value throws the
            // NullPointerException handled below.
            String searchpattern = no.user.get("searchpattern").toString();	
	
            // Dropping the cached WHERE clause and data object makes a new search text rebuild
            // them below.
            no.global.remove("CALENDARSQLWHERE");
            no.global.remove("calendardataobject");
	
            // Maps shell-style wildcards to SQL LIKE ones: "a*b?" becomes "a%b_" and is stored as
            // "A%B_" and "a%b_".
            searchpattern = searchpattern.replace('*', '%');
            searchpattern = searchpattern.replace('?', '_');
            no.global.put("searchPattern", searchpattern.toUpperCase());
            no.user.put("searchPattern", searchpattern.toUpperCase());
            no.global.put("searchPattern2", searchpattern.toLowerCase());
            no.user.put("searchPattern2", searchpattern.toLowerCase());
	
	
        } catch (NullPointerException npe){
            // Falls back to "%" only when no earlier pattern is stored, so a request without
            // search text keeps the previous search.
            if (!no.global.containsKey("searchPattern")) {	
                no.global.put("searchPattern","%");
                no.user.put("searchPattern","%");
                no.global.put("searchPattern2","%");
                no.user.put("searchPattern2","%");
            }
	
        }
	
	
        // Built only when not cached, which after a new search text is always the case because of
        // the removal above.
        if (!no.global.containsKey("CALENDARSQLWHERE")) {
	
            CalendarESearch ces = new CalendarESearch();
            ces.init(no);
	
            HashMap m = new HashMap();
	
            String sf = null;
	
            if (no.user.containsKey("selected-folder"))
                sf = (String) no.user.get("selected-folder");
	
            // Without a selected folder the user's standard calendar folder is used; if that
            // lookup fails, sf stays null.
            if (sf == null) {
                try {
                    sf = OXFolderTools.getCalendarStandardFolder(no.getUser(), no.con);
                } catch (SQLException sqle) {
                    sqle.printStackTrace();
                }
            }
	
            // The upper-cased pattern from no.user is used, or an empty string when none is
            // stored.
            String sp = (String) no.user.get("searchPattern");
            if (sp != null)
                m.put("search-pattern", sp);
            else
                m.put("search-pattern", "");
	
            m.put("selected-folder", sf);
	
            try { 
                String sql_where = new StringBuffer("WHERE ").append(ces.createSQL(m, true)).toString();
	
                no.global.put("CALENDARSQLWHERE", sql_where);
            } catch (Exception e) {
                e.printStackTrace();
                // When the condition cannot be built, a fixed condition is stored in its place so
                // the page still has a WHERE clause.
                no.global.put("CALENDARSQLWHERE", "WHERE intfield01 = -999");
            }
        }
	

        super.onBeforeHtmlLoad(no);
		
    }


    public void init(nasObject no) {

        this.no = no;	
    }



    /**
     * Changes no.value for the rs1 field named in no.name, after the base handler has run. The
     * timestamp names are tested before the broader rs1.prg_dates prefix, so they are formatted
     * and not just stripped of tags.
     */
    public void onAfterNASGetObject(nasObject no) {
	
        super.onAfterNASGetObject(no);
	
	
        if (no.name.equals("rs1.prg_dates.timestampfield01")) {
	
            // Reads the stored timestamp in the database pattern, moves it into the session's
            // TimeZone and formats it for the user's language; on any exception no.value keeps
            // whatever it held at that point.
            try {
                CalendarBase cbq = new CalendarBase();
                cbq.setCalendar(no.value, GlobalConfig.getDateTimePattern("DATABASE"));
                cbq.setTimeZone( (String) no.global.get("TimeZone"));
                no.value = cbq.getFormatedValue(GlobalConfig.getDateTimePattern("DATABASE"));	

                no.value = (new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase())).formatDateFromPostgres(no.value, true);	

            } catch (Exception e) {}
	
        } else if (no.name.equals("rs1.prg_dates.timestampfield02")) {
	
            try {
                CalendarBase cbq = new CalendarBase();
                cbq.setCalendar(no.value, GlobalConfig.getDateTimePattern("DATABASE"));
                cbq.setTimeZone( (String) no.global.get("TimeZone"));
                no.value = cbq.getFormatedValue(GlobalConfig.getDateTimePattern("DATABASE"));	

                no.value = (new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase())).formatDateFromPostgres(no.value, true);

            } catch (Exception e) {}
	
        } else if (no.name.equals("calculate_rec_pos")) {
	
            // A row whose intfield05 is "0" gets 1; a missing or any other value gets -1.
            temp = (Hashtable) no.user.get("rs1");
            String intfield05 = (String) temp.get("rs1.prg_dates.intfield05");	
	
            if (intfield05 == null)
                no.value = "-1";
            else if (intfield05.equals("0"))
                no.value = "1";
            else
                no.value = "-1";
	
        } else if (no.name.startsWith("rs1.prg_dates")) {
	
            no.value = TagConvert.removeSpecialTags(no.value);
	
        } else if (no.name.equals("additional-info")) {
           	
		 Hashtable temp = (Hashtable) no.user.get("rs1");
		 no.value = "";
	
		 String value;
		
		// Adds the series icon when intfield05 is non-blank, the group icon when group_right is
		// "g" and the 24-hour icon when field05 is non-empty, in that order, starting from an
		// empty value.
		if ( (String) temp.get("rs1.prg_dates.intfield05") != null && temp.get("rs1.prg_dates.intfield05").toString().trim().length() > 0) {
		      value = no.value;
		      no.value = value+"<img src=\""+nasObject.imgDir+"/icons/serie_icon.png\" align=\"top\" border=\"0\">";
             	 }			   
		// groupobject
		   if (temp.get("rs1.prg_dates.group_right").toString().equals("g")) {
		      value = no.value;
		      no.value = value+"<img src=\""+nasObject.imgDir+"icons/icon_group.png\" border=\"0\">&nbsp;";
		   }
		 // 24h Entry
                 ts = (String) temp.get("rs1.prg_dates.field05");
                 if (ts != null && ts.length() > 0) {
                      value = no.value;
                     no.value = value+"<img src=\""+nasObject.imgDir+"icons/icon_calendar_24h.png\" border=\"0\">";
                      }
		 
		 
        } else if (no.name.equals("oxfid")) {
	
            // Also sets stemp, which the foldername value depends on, so oxfid has to be handled
            // first within a row.
            no.value = getRealFolderId( (Hashtable) no.user.get("rs1"));
	
            // foldername
        } else if (no.name.equals("foldername")) {
	
            no.value = OXFolderTools.getFolderName(stemp,no);

        }
    }

    /**
     * For the rs1 set of the calendar search page only, replaces no.totalResults with a position
     * display and paging links; on failure the stack trace is printed and the base handler's value
     * stays.
     */
    public void onGetNumberOfResults(nasObject no) {
        super.onGetNumberOfResults(no);
	

        if (no.site.indexOf("calendar/calendar_search") != -1 && no.resultSetName.equals("rs1")) {
	
            try {
                NasResultSet nrs = new NasResultSet(no.con);
		
                // Counts the rows of the page's current query so the paging helpers know the
                // total.
                int results = nrs.getResultSetCount(no.SQLstring);
		
                StringBuffer sb = new StringBuffer();
		
                String[] am;
                // am[0] and am[1] are shown joined by a slash after the text for code ta003.
                am = nrs.getSitePosition(results, no.maxRows, no.maxOnSite, no.act);
		
                sb.append("&nbsp;").append(no.getCode("ta003")).append("&nbsp;").append(am[0]).append("&nbsp;/&nbsp;").append(am[1]);
                sb.append("<td width=\"60%\" align=\"center\" class=\"td-title-lc\" >");
                sb.append(nrs.getHTMLIndexString(results, no.maxRows, (new StringBuffer()).append(no.getUrl()).append("?NAS_ID=").append(no.getId()).append("&sessionID=").append(no.getId()).toString(), "calendar/calendar_search", "inMain", no.getLanguage(), no.resultSetName, " | ", no.maxOnSite, no.act, (new StringBuffer()).append(nasObject.imgDir).append("preview.png").toString(), (new StringBuffer()).append(nasObject.imgDir).append("next.png").toString()));
		
                no.totalResults = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
		    }
        }
    }

    /**
     * On the calendar search page, an empty rs1 result shows one row spanning four columns with
     * the text for code ca025.
     */
    public void onFirstRepeatIsNull(nasObject no) {
	    super.onFirstRepeatIsNull(no);
	    
	    if (no.site.indexOf("calendar/calendar_search") != -1 && no.resultSetName.equals("rs1")) {
		no.onFirstRepeatIsNull = "<tr><td colspan=\"4\">"+no.getCode("ca025")+"</td></tr>";
	    }
	}

    /**
     * Returns the row's folder id as a string and also stores it in stemp. A row without a fid
     * gives "-1", and a non-numeric fid throws from parseLong outside the try.
     */
    private String getRealFolderId(Map h) {

        if (h.containsKey("rs1.prg_dates.fid")) {

            String fid = (String) h.get("rs1.prg_dates.fid");
	    
	
            long fi = Long.parseLong(fid);
	
            // A fid of -1 is resolved through prg_dates_members for this object and the current
            // user's PUID.
            if (fi == -1) {
			
                try {
					
                    PreparedStatement ps = no.con.prepareStatement("SELECT pfid FROM prg_dates_members WHERE object_id = ? AND member_uid LIKE ?");
                    try {
                        ps.setLong(1, Long.parseLong(((String) h.get("rs1.prg_dates.intfield01")).trim()));
                        ps.setString(2, String.valueOf(no.getPUID()));
					
                        ResultSet rs = ps.executeQuery();
					
                        // Without a matching row, or when the query fails, fid keeps "-1".
                        if (rs.next())
                            fid = rs.getString(1);
                        rs.close();
                    } finally {
                        ps.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stemp = fid;
                return fid;
            } else {			
					stemp = fid;
                    return fid;				
            }			
        } else {		
			stemp = "-1";
            return "-1";		
        }
	
    }


}
