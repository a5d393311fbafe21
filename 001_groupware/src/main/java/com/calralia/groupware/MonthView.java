/*
 * Renders a month calendar page as HTML for a template framework that calls back once before
 * loading the page and once for each named placeholder. onBeforeHtmlLoad loads the localized month
 * and day names, stores the chosen date in session key "d", and resolves the calendar folder and
 * the user's permissions on it. For the "monthView" placeholder, initMonthView moves cb to the
 * Monday that opens the grid, and doMonthView finds where the grid ends. selectMonth then fills
 * the day-keyed holidays and entries maps, and each week row is written with showDay per cell. The
 * other placeholders fill no.value with the header text, the day/month/year selects, prev/next
 * links or the magic checkbox.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.ResourcesHandle;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireLogger;
import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.html.Participants;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps per-render state in instance fields that the framework callbacks fill in turn, and
 * forwards both callbacks to Management through super.
 */
public class MonthView extends Management {
	
    /**
     * Working calendar. Each placeholder handler replaces it, and doMonthView advances it one day
     * per grid cell, so its value depends on which callback ran last.
     */
    CalendarBase cb;
    /**
     * Set only when the "monthView" placeholder runs. selectMonth, doMap, showDay, getMembers and
     * the other helpers read it, so they rely on that branch having run first.
     */
    nasObject no;

    /**
     * Zero-based month as returned by Calendar.MONTH. doMonthView compares these against each cell
     * to find today's cell.
     */
    public int td, tm, ty; // today
    /**
     * Offset into the name arrays: month[i + lmv*12] and days[i + lmv*7]. initLangTags fills
     * exactly 12 and 7 names, so with lmv at 0 month 0 maps to month[0].
     */
    public int lmv = 0;

    /**
     * Session values copied once in initMonthView so the link builders in doMonthView and showDay
     * do not look them up for every cell.
     */
    private String netprocess, nas_id, nas_user, nas_user_mail, memberingroups;
    
    /**
     * Zero-based month being displayed. Cells outside it are greyed, and both week loops in
     * doMonthView stop only once the calendar leaves it.
     */
    int monthIndex, year;

    private int count = 0, nfc = 0;

    private boolean nomorespace = false;

    /**
     * Scratch calendars that showDay reuses for the start and end of each entry.
     */
    CalendarBase cbp1, cbp2;
    /**
     * Scratch calendars reused by doMap and by the recurring-end calculation in selectMonth.
     */
    private CalendarBase sd1, sd2;

    /**
     * ldapcache maps a user id to "first last" from getCachedForeSureName. entries maps a
     * "dd.MM.yyyy" day to a Vector of the 13-slot String arrays built by doMap. holidays maps a
     * date in the DATABASE pattern to an ArrayList of holiday strings.
     */
    HashMap ldapcache = new HashMap(), entries = new HashMap(), holidays = new HashMap();

    /**
     * Opened in onBeforeHtmlLoad and closed at the end of initMonthView, after all rendering that
     * looks up names through them.
     */
    private UserGroupHandle ugh;
    private ResourcesHandle rh; 
    
    public String[] month, days;

    /**
     * Holds "&mpsfsap=checked" once the magic placeholder has seen the session flag. The next/prev
     * links append it, so it only reaches them if "magic" is rendered before "next" and "prev".
     */
    private String mpsfsap = "";
    
    static final String green = "td-calendar-green";

    /**
     * Grid start and grid end in epoch milliseconds, set in doMonthView. cle bounds the day loop
     * in doMap so long appointments stop at the grid edge.
     */
    long cls = 0, cle = 0;

    /**
     * Set by getMembers while showDay handles one entry, then read by getRights and by the bold
     * check in showDay. The order of calls within showDay matters for this reason.
     */
    boolean userTakesPart = false;
	
    /**
     * 1 when the last member row read by getMembers had confirm "F". showDay then strikes the
     * title through.
     */
    int dcf = 0;
    
    /**
     * Folder object derived lazily from oxfolderobject by whichever of the magic handler or
     * selectMonth runs first.
     */
    Map oxfm;
    
    Map oxfolderobject;
    
    /**
     * The user's merged permissions on the folder. Role 1024 on a private folder makes selectMonth
     * query the folder owner's private appointments and hides the magic checkbox.
     */
    OCLPermission oclp;
  
    /**
     * Runs before any placeholder. It fills the name arrays, opens the LDAP handles, turns the
     * sd/sm/sy select values into "d", and resolves the folder so that later callbacks can use
     * oclp and oxfolderobject.
     */
    public void onBeforeHtmlLoad(nasObject no) {
    	initLangTags(no);
		ugh = Factory.newUserGroupHandle(no.getLDAP());
		rh = Factory.newResourcesHandle(no.getLDAP());
		try {
			// sd, sm and sy come from the selects built by returnDays, returnMonth and returnYear.
			// If any is missing, toString throws, the catch swallows it, and "d" keeps its earlier
			// value.
			String sd = no.user.get("sd").toString();
			String sm = no.user.get("sm").toString();		
			// The month select posts zero-based values, so 1 is added for the dd.MM.yyyy text. For
			// example sd=5, sm=0 gives "5.1.<sy>", which is stored back as "05.01.<sy>".
			int ism = (new Integer(sm)).intValue()+1;
			String sy = no.user.get("sy").toString();
			cb = new CalendarBase();
			cb.setLangCode(no.getLanguage());
			cb.setCalendar(new StringBuffer().append(sd).append(".").append(ism).append(".").append(sy).toString(),"dd.MM.yyyy",(String)no.global.get("TimeZone"));
			no.user.put("d",cb.getFormatedValue("dd.MM.yyyy"));
		} catch (Exception npe) {
			// will happen on month overed
		}
		// Without an explicit folder id, the user's standard calendar folder is looked up. An
		// empty result or an SQL error sends the request to the "nopriv" page.
		if(!no.global.containsKey("oxfolder_id")) {
			try {
				String oxsf = OXFolderTools.getCalendarStandardFolder(no.getUser(),no.con);
				if(oxsf.length()>0) {
					no.global.put("oxcalendarstandardfolder",oxsf); 
				} else {
					no.site="nopriv";
				}
		    } catch(SQLException sqle) {
		    	sqle.printStackTrace();
		    	no.site="nopriv";
		    }
		}
		// Needs one of "oxfolder_id" or "oxcalendarstandardfolder" in no.global, which the step
		// above provides when it succeeds.
		createFolderDeps(no);
		super.onBeforeHtmlLoad(no);
    }

    public void onAfterNASGetObject(nasObject no) {
    	super.onAfterNASGetObject(no);
		if (no.name.equals("monthView")) {
			// Stored before initMonthView because every helper it reaches reads this.no.
			this.no = no;
			initMonthView();
		}    
		else if (no.name.equals("magic")) {
			// The session flag, once present, is rendered as the fixed value "checked" in the
			// markup, and the link suffix is recorded for next/prev.
			String mpsfsap = (String) no.user.get("mpsfsap");
			if( mpsfsap == null )
				mpsfsap = "";
			else {
				// only the fixed checkbox value goes into the markup
				mpsfsap = "checked";
			    this.mpsfsap = "&mpsfsap=checked";
			}
			if(oxfm == null) {
    	    	oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);	
    	    }
			// A checkbox is emitted only when the matching config parameter equals "true",
			// ignoring case. If the parameter is absent or set otherwise, no.value is left
			// untouched.
			if( OXFolderTools.isFolderPrivate(oxfm) && (oclp.getRole()!=1024)) {
			    if(GlobalConfig.getParameter("show_magic_private_folder_checkbox")!=null && GlobalConfig.getParameter("show_magic_private_folder_checkbox").toUpperCase().equals("TRUE")) {
					no.value = "<input TYPE=\"CHECKBOX\" NAME=\"mpsfsap\"  VALUE=\"checked\" "+mpsfsap+" onClick=\"this.form.submit();\">&nbsp;"+no.getCode("ca038");
			    }
			} else if ( OXFolderTools.isFolderPublic(oxfm) ) {
			    if(GlobalConfig.getParameter("show_magic_public_folder_checkbox")!=null && GlobalConfig.getParameter("show_magic_public_folder_checkbox").toUpperCase().equals("TRUE")) {
					no.value = "<input TYPE=\"CHECKBOX\" NAME=\"mpsfsap\"  VALUE=\"checked\" "+mpsfsap+" onClick=\"this.form.submit();\">&nbsp;"+no.getCode("ca039");
			    }
			} else {
				no.value = "";
			}
		}
		else if (no.name.equals("date")) {
			// Header text "<month name>&nbsp;<yyyy>" for the date held in "d". When "d" is missing
			// or unparsable, the fresh calendar's own date is used.
			cb = new CalendarBase();
			cb.setLangCode(no.getLanguage());
			try {
				String d = no.user.get("d").toString();
				cb.setCalendar(d,"dd.MM.yyyy", (String)no.global.get("TimeZone"));
			} catch (Exception npe) {
				//will happen on month overed
			}
			// Calendar.MONTH is zero-based, which matches the order of the month array.
			no.value = new StringBuffer().append(month[cb.getValue(Calendar.MONTH) + (lmv * 12)]).append("&nbsp;").append(cb.getFormatedValue("yyyy")).toString();
		} else if (no.name.equals("days")) {
			cb = new CalendarBase();
			cb.setLangCode(no.getLanguage());
			try {
				String d = no.user.get("d").toString();
				cb.setCalendar(d,"dd.MM.yyyy", (String)no.global.get("TimeZone"));
			} catch (Exception npe) {
				// will happen on month overed
			}
			// The date, month and year branches each rebuild cb from "d" before calling their
			// select builder, so every select marks the current value of "d" as selected.
			no.value = returnDays();
		} else if (no.name.equals("month")) {
			cb = new CalendarBase();
			cb.setLangCode(no.getLanguage());
			try {
				String d = no.user.get("d").toString();
				cb.setCalendar(d,"dd.MM.yyyy", (String)no.global.get("TimeZone"));
			} catch (Exception npe) {
				// will happen on month overed
			}
			no.value = returnMonth();
		} else if (no.name.equals("year")) {
			cb = new CalendarBase();
			cb.setLangCode(no.getLanguage());
			try {
				String d = no.user.get("d").toString();
				cb.setCalendar(d,"dd.MM.yyyy", (String)no.global.get("TimeZone"));
			} catch (Exception npe) {
				// will happen on month overed
			}
			no.value = returnYear();
		} else if (no.name.equals("next")) {
			CalendarBase cb = new CalendarBase();
			cb.setLangCode(no.getLanguage());
			try {
				String d = no.user.get("d").toString();
				cb.setCalendar(d,"dd.MM.yyyy",(String)no.global.get("TimeZone"));
			} catch (Exception npe) {
				//will happen on month overed
			}
			StringBuffer sb = new StringBuffer();
			CalendarBase n = new CalendarBase();
			n.setLangCode(no.getLanguage());
			try {
				n.setCalendar(cb.getFormatedValue("dd.MM.yyyy"),"dd.MM.yyyy");
			} catch (Exception ef) {
				//stringdate is formated correctly by sdf every time
			}
			n.addValue(Calendar.MONTH, 1);
			sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("dummy.png\" border=\"0\" width=\"10\" height=\"1\">").toString());	
			// The session id is passed both as sessionID and as NAS_ID, and mpsfsap keeps the
			// checkbox state on the target page.
			sb.append(new StringBuffer().append("<a href=\"").append(no.global.get("netprocess").toString()).append("?sessionID=").append(no.user.get("NAS_ID").toString()).append("&NAS_ID=").append(no.user.get("NAS_ID").toString()).append("&SITE=calendar/month&d=").append(n.getFormatedValue("dd.MM.yyyy")).append("&show=show").append(mpsfsap).append("\">").toString());
			sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("next.png\" align=\"center\" border=\"0\">").toString());
			sb.append("</a>");
			no.value = sb.toString();
		} else if (no.name.equals("prev")) {
			// Mirror of the "next" branch: the link goes one month back, and the spacer image
			// comes after the link instead of before it.
			CalendarBase cb = new CalendarBase();
			cb.setLangCode(no.getLanguage());
			try {
				String d = no.user.get("d").toString();
				cb.setCalendar(d,"dd.MM.yyyy",(String)no.global.get("TimeZone"));
			} catch (Exception npe) {
				//will happen on month overed
			}
			StringBuffer sb = new StringBuffer();
			CalendarBase p = new CalendarBase();
			p.setLangCode(no.getLanguage());
			try {
				p.setCalendar(cb.getFormatedValue("dd.MM.yyyy"),"dd.MM.yyyy");
			} catch (Exception ef) {
				//stringdate is formated correctly by sdf every time
			}
			p.addValue(Calendar.MONTH, -1);
			sb.append(new StringBuffer().append("<a href=\"").append(no.global.get("netprocess").toString()).append("?sessionID=").append(no.user.get("NAS_ID").toString()).append("&NAS_ID=").append(no.user.get("NAS_ID").toString()).append("&SITE=calendar/month&d=").append(p.getFormatedValue("dd.MM.yyyy")).append("&show=show").append(mpsfsap).append("\">").toString());
			sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("preview.png\" align=\"center\" border=\"0\">").toString());
			sb.append("</a>");
			sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("dummy.png\" border=\"0\" width=\"10\" height=\"1\">").toString());	
			no.value = sb.toString();

		}    
	}
    
    /**
     * Sets today's fields, normalizes cb to the first of the chosen month, and then moves cb back
     * to the Monday that starts the grid before rendering.
     */
    private void initMonthView() {
		cb = new CalendarBase();
		td = cb.getValue(Calendar.DATE);
		tm = cb.getValue(Calendar.MONTH);
		ty = cb.getValue(Calendar.YEAR);
		try {
			// Falls back to the first of the current month when "d" is missing, because the next
			// try block may fail before it sets cb.
			cb.setCalendar(new StringBuffer().append("01.").append(tm + 1).append(".").append(ty).toString(),"dd.MM.yyyy",(String)no.global.get("TimeZone"));
		} catch (Exception ef) {
			//stringdate is formated correctly by sdf every time
		}
		cb.setLangCode(no.getLanguage());

		netprocess = no.global.get("netprocess").toString();
		nas_id = no.user.get("NAS_ID").toString();
		nas_user = no.getUser();
		nas_user_mail = no.getPUID();
		memberingroups = (String)no.global.get("memberingroups");

		String d = null;
		try {
			d = no.user.get("d").toString();
			cb.setCalendar(d,"dd.MM.yyyy",(String)no.global.get("TimeZone"));
			// Snaps the chosen day to the first of its month. For example "17.03.<y>" becomes
			// "01.3.<y>", which dd.MM.yyyy still parses.
			cb.setCalendar(new StringBuffer().append("01.").append(cb.getValue(Calendar.MONTH) + 1).append(".").append(cb.getValue(Calendar.YEAR)).toString(),"dd.MM.yyyy",(String)no.global.get("TimeZone"));
		} catch (Exception npe) {
			//will happen on month overed
		}
	    // sc1 is the first of the month. setWeekOfYear is expected to move cb to the start of that
	    // week, which should not be later than sc1.
	    long sc1 = cb.getDate().getTime();
	    int kw = cb.getWeekOfYear();
	    this.monthIndex = cb.getValue(Calendar.MONTH);
	    int year = cb.getValue(Calendar.YEAR);
	    cb.setWeekOfYear(kw, year);

	    // If the week lookup lands after the first of the month, for example when that week is
	    // numbered in another year, the start is rebuilt by hand. The code steps back to a Monday
	    // from "d" (at most six days), then steps back whole weeks while still inside the month.
	    if (cb.getDate().getTime() > sc1 && d != null) {
			try {
			    cb.setCalendar(d,"dd.MM.yyyy",(String)no.global.get("TimeZone"));
			    int tcm = cb.getValue(Calendar.MONTH);
			    for (int i = 0; i < 7; i++) {
			    	if (cb.getValue(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
			    			break;
			    	cb.addValue(Calendar.DATE, -1);
			    }
			    // Ends on the last Monday before the first. If the first is a Wednesday, that is
			    // two days earlier; if the first is itself a Monday, the grid starts a full week
			    // before it.
			    while (cb.getValue(Calendar.MONTH) == tcm) {
			    	cb.addValue(Calendar.WEEK_OF_YEAR, -1);
			    }
	        } catch (Exception e) {
	        	//will happen on month overed
	        }
		}

		doMonthView();
		
	    // Closed only here because showDay resolves names through ugh while doMonthView runs.
	    ugh.close();
	    rh.close();
    }
    
    /**
     * Builds the whole table into one buffer. First comes a header row with a week-number column,
     * five weekday columns and one shared Saturday/Sunday column. Then data is loaded for the grid
     * range, and week rows are written until the month is left.
     */
    void doMonthView() {
        StringBuffer sb = new StringBuffer(16000);
		sb.append("<tr>");
		sb.append("<td width=\"15\" align=\"center\" class=\""+green+"\">W</td>");
		for (int i = 0; i < 5; i++)
		    sb.append(new StringBuffer().append("<td width=\"16%\" align=\"center\" class=\"").append(green).append("\">").append(days[i + (lmv * 7)]).append("</td>").toString());
		sb.append(new StringBuffer().append("<td width=\"16%\" align=\"center\" class=\"").append(green).append("\">").append(days[5 + (lmv * 7)]).append("/").append(days[6 + (lmv * 7)]).append("</td>").toString());
		sb.append("</tr>");
        // smc counts weeks. In the first loop, s1 walks a week at a time from the grid start and
        // always takes at least three steps. It stops on the first step that leaves monthIndex,
        // which gives the end of the grid for the data query.
        int smc = 0;
		CalendarBase s1 = new CalendarBase();
		s1.setLangCode(no.getLanguage());
		s1.setCalendar(cb.getUserPrefredDateFormat());
		while (true) {
	    	for (int i = 7; i > 0; i--)
				s1.addValue(Calendar.DATE, 1);
	    	// With smc at 0 and 1 the loop continues regardless of the month. From the third step
	    	// on, the first date outside the displayed month sets cle, and selectMonth loads [cb,
	    	// s1].
	    	if ((monthIndex == s1.getValue(Calendar.MONTH)) || smc <= 1) {
	    		smc++;
	    		continue;
	    	}
	    	else {
				cls = cb.getDate().getTime();
				cle = s1.getDate().getTime();
				selectMonth(cb, s1);
				// smc is reset so the render loop below applies the same three-row minimum.
				smc = 0;
				break;
	    	}
		}
		// Each pass writes one week: a week-number link to the week view, five weekday cells with
		// rowspan 2, and Saturday and Sunday stacked half height in the last column.
		while (true) {
		    sb.append("<tr><td align=\"center\" valign=\"top\" rowspan=\"2\" height=\"80\" class=\"td-lc-blu-sm\">");
		    sb.append("<a href=\"");
		    sb.append(netprocess);
		    sb.append("?sessionID=");
		    sb.append(nas_id);
		    sb.append("&NAS_ID=");
		    sb.append(nas_id);
		    sb.append("&SITE=calendar/week&d=");
		    sb.append(cb.getFormatedValue("dd.MM.yyyy"));
		    sb.append("\" class=\"blue\" >");
		    sb.append(new StringBuffer().append(cb.getWeekOfYear()).append("</a></td>").toString());
		    // i counts 7 down to 1, so i > 2 covers Monday to Friday. At i == 2 the else branch
		    // draws both weekend days, advances cb once inside and decrements i once more, so the
		    // trailing addValue leaves cb on the next Monday.
		    for (int i = 7; i > 0; i--) {
				int tm = cb.getValue(Calendar.MONTH);
				int dd = cb.getValue(Calendar.DATE);
				int dm = cb.getValue(Calendar.MONTH);
				int dy = cb.getValue(Calendar.YEAR);	
				String fc = "ca-term-mo";
				String fc2 = "";
				// this.tm is used because the local tm shadows today's month.
				if (dd == td && dm == this.tm && dy == ty) {
				    fc = "ca-term-mo-day";
				    fc2 = "class=\"white\""; 	    
				}
				// Grey overrides the today class for days outside the shown month, so today is
				// highlighted only when it falls inside that month.
				if (tm != monthIndex)
				    fc = "ca-term-wo-grey";
				if (i > 2) {
				    sb.append(new StringBuffer().append("<td align=\"left\" valign=\"top\" rowspan=\"2\" height=\"80\" class=\"").append(fc).append("\">").toString());
				    sb.append(new StringBuffer("<a href=\"").append(netprocess).toString());
				    sb.append(new StringBuffer("?sessionID=").append(nas_id).toString());
				    sb.append(new StringBuffer("&NAS_ID=").append(nas_id).toString());
				    sb.append("&SITE=calendar/cal_edit_new&ac=n&d=");
				    sb.append(cb.getFormatedValue("dd.MM.yyyy"));
				    sb.append("&date_start=");
				    sb.append(cb.getUserPrefredDateFormat());
				    sb.append("&date_end=");
				    sb.append(cb.getUserPrefredDateFormat());
				    // The new-appointment link for each day defaults to 08:00–17:00 and returns to
				    // the month page.
				    sb.append(new StringBuffer().append("&date_start_time=08:00&date_end_time=17:00&SPO_backurl=calendar/month\" ").append(fc2).append(">").toString());
				    sb.append(new StringBuffer().append(dd).append("</a><BR>").toString());
				    // The key passed is dd.MM.yyyy, the same format doMap uses for the keys of
				    // entries.
				    sb.append(showDay(cb.getFormatedValue("dd.MM.yyyy"),fc2));
				    sb.append("</td>");
				}
				else {
				    sb.append(new StringBuffer().append("<td align=\"left\" valign=\"top\" height=\"40\" class=\"").append(fc).append("\">").toString());
				    sb.append(new StringBuffer("<a href=\"").append(netprocess).toString());
				    sb.append(new StringBuffer("?sessionID=").append(nas_id).toString());
				    sb.append(new StringBuffer("&NAS_ID=").append(nas_id).toString());
				    sb.append("&SITE=calendar/cal_edit_new&ac=n&d=");
				    sb.append(cb.getFormatedValue("dd.MM.yyyy"));
				    sb.append(new StringBuffer("&date_start=").append(cb.getUserPrefredDateFormat()).toString());
				    sb.append(new StringBuffer("&date_end=").append(cb.getUserPrefredDateFormat()).toString());
				    sb.append(new StringBuffer().append("&date_start_time=08:00&date_end_time=17:00&SPO_backurl=calendar/month\" ").append(fc2).append(">").toString());
				    sb.append(new StringBuffer().append(dd).append("</a><BR>").toString());
				    sb.append(showDay(cb.getFormatedValue("dd.MM.yyyy"),fc2));
				    cb.addValue(Calendar.DATE, 1);
				    tm = cb.getValue(Calendar.MONTH);
				    fc = "ca-term-mo";
				    if (tm != monthIndex)
					    fc = "ca-term-wo-grey";
				    // Closes the Saturday cell and its row, then opens a second row for Sunday.
				    // The weekday cells above span both rows, so Sunday sits beneath Saturday.
				    sb.append(new StringBuffer().append("</td></tr><tr><td align=\"left\" valign=\"top\" height=\"40\" class=\"").append(fc).append("\">").toString());
				    dd = cb.getValue(Calendar.DATE);
				    sb.append(new StringBuffer("<a href=\"").append(netprocess).toString());
				    sb.append(new StringBuffer("?sessionID=").append(nas_id).toString());
				    sb.append(new StringBuffer("&NAS_ID=").append(nas_id).toString());
				    sb.append(new StringBuffer("&SITE=calendar/cal_edit_new&ac=n&d=").append(cb.getFormatedValue("dd.MM.yyyy")).toString());
				    sb.append(new StringBuffer("&date_start=").append(cb.getUserPrefredDateFormat()).toString());
				    sb.append(new StringBuffer("&date_end=").append(cb.getUserPrefredDateFormat()).toString());
				    sb.append(new StringBuffer().append("&date_start_time=08:00&date_end_time=17:00&SPO_backurl=calendar/month\" ").append(fc2).append(">").append(dd).append("</a></BR>").toString());
				    sb.append(showDay(cb.getFormatedValue("dd.MM.yyyy"),fc2));
				    i--;
				    sb.append("</td></tr>");
				}
				cb.addValue(Calendar.DATE, 1);
		    }
		    sb.append("</tr>");
		    // cb is now the following Monday, and the loop stops once that Monday is outside the
		    // month, after at least three rows. If the month ends on a Sunday, the next Monday is
		    // in the next month, so no all-grey row is added.
		    if (monthIndex != cb.getValue(Calendar.MONTH) && smc > 1)
		    	    break;
		    smc++;
		}
	    // The table goes straight to the response as UTF-8 bytes instead of through no.value.
	    writeOutput(sb.toString());
    }

    /**
     * Fills holidays for the range and then fills entries through doMap. Rows from the appointment
     * query map directly, except rows with intfield05 equal to 0, which are expanded into one
     * entry per occurrence within [start, end].
     */
    void selectMonth(CalendarBase start, CalendarBase end) {
		try {
		    CalendarHoliday ch = new CalendarHoliday(no);
		    holidays = ch.getRangeEntries(nas_user, start.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")), end.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")));
		    CalendarSql csql = new CalendarSql(nas_user_mail, new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase()).formatDateForPostgres(start.getUserPrefredDateFormat(), false), new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase()).formatDateForPostgres(end.getUserPrefredDateFormat(), false), false);
		    csql.setSelect("SELECT intfield01, timestampfield01, timestampfield02, field01, field02, field03, field04, field05, field06, field07, field08, user_right, intfield02, intfield04, intfield05, created_from, group_right FROM prg_dates ");
		    csql.setOrder("ORDER BY timestampfield01 ASC");
		    // An explicit folder id wins over the standard folder. With neither present, only a
		    // debug line is logged and the query runs without a folder.
		    if(no.global.containsKey("oxfolder_id")) {
		    	csql.setFolder((String)no.global.get("oxfolder_id"),memberingroups);
		    } else if(no.global.containsKey("oxcalendarstandardfolder")) {
		    	csql.setFolder((String)no.global.get("oxcalendarstandardfolder"),memberingroups);
		    } else {
		    	ComfireLogger.log("DEBUG: No folder given!",10);
		    }
		    ResultSet rs;
		    NasResultSet nrs = new NasResultSet(no.con);	    	    
		    if(oxfm == null) {
		    	oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);	
		    }
		    // Picks the query: readable public appointments for a public folder; for a private
		    // folder with role 1024, the owner's private appointments; for other private access,
		    // the user's private ones, or every appointment they take part in when mpsfsap is set;
		    // any other folder type is treated as private.
		    if(OXFolderTools.isFolderPublic(oxfm)) {
		    	rs = nrs.getResultSet(csql.getReadablePublicFolderAppointments(true).toString());
		    } else if(OXFolderTools.isFolderPrivate(oxfm)) {
		    	if(oclp.getRole()==1024) {
		    		String new_owner = OXFolderTools.getOwner(oxfm);
		    		// The owner's uid is mapped to the mail-like id that CalendarSql filters by.
		    		// If that mapping fails, mapOwnerToMail returns "".
		    		csql.setUser(mapOwnerToMail(new_owner));
		    		ComfireLogger.log(new StringBuffer().append("DEBUG: Shared view requested : ").append(no.getUser()).append(" . ").append(new_owner).toString(),10);
		    		rs = nrs.getResultSet(csql.getPrivateFolderAppointments().toString());	
		    	} else {
					if(!no.user.containsKey("mpsfsap")) {
					    rs = nrs.getResultSet(csql.getPrivateFolderAppointments().toString());	
					} else {
					    rs = nrs.getResultSet(csql.getAllParticipatingAppointments().toString());	
					}
		    	}
		    } else {
		    	ComfireLogger.log("DEBUG: Strange folder type, change to private!",10);
		    	rs = nrs.getResultSet(csql.getPrivateFolderAppointments().toString());	
		    }
	    	    
		    // Columns are read in the order of the SELECT above. Nulls are replaced: field01 by "
		    // - ", field03, field04 and intfield02 by "", group_right by "g", created_from by
		    // "nobody", and the rest stay null.
		    while (rs.next()) {
		    	String intfield01 = (String) rs.getString(1);
		    	String timestampfield01 = (String) rs.getString(2);
		    	String timestampfield02 = (String) rs.getString(3);	
		    	String field01 = (String) rs.getString(4);
		    	if (rs.wasNull())
		    	    field01 = " - ";
		    	String field02 = (String) rs.getString(5);
		    	if (rs.wasNull())
		    	    field02 = null;
		    	String field03 = (String) rs.getString(6);
		    	if (rs.wasNull())
		    	    field03 = "";
		    	String field04 = (String) rs.getString(7);	
		    	if (rs.wasNull())
		    	    field04 = "";
			// Line breaks become spaces because field04 later sits inside a single-quoted
			// JavaScript popup('...') argument, where a raw newline would break the string.
			field04 = field04.replace('\n',' ');
		    	field04 = field04.replace('\r',' ');
		    	String field05 = (String) rs.getString(8);
		    	if (rs.wasNull())
		    	    field05 = null;
		    	String field06 = (String) rs.getString(9);
		    	if (rs.wasNull())
		    	    field06 = null;
		    	String field07 = (String) rs.getString(10);
		    	if (rs.wasNull())
		    	    field07 = null;
		    	String field08 = (String) rs.getString(11);
		    	if (rs.wasNull())
		    	    field08 = null;
		    	String user_right = (String) rs.getString(12);
		    	if (rs.wasNull())
		    	    user_right = null;
		    	String intfield02 = (String) rs.getString(13);
		    	if (rs.wasNull())
		    	    intfield02 = "";
		    	String intfield04 = (String) rs.getString(14);
		    	                // if4 defaults to 0 when the column is null. For expanded
		    	                // occurrences, a value of 1 or more is the number of days added to
		    	                // the occurrence date to get its end date.
		    	                int if4 = 0;
		    	if (rs.wasNull())
		    	    intfield04 = null;
		    	else
		    		if4 = (new Integer(intfield04)).intValue();
		    	String intfield05 = rs.getString(15);
		    	            int if5 = -1;
		    	if (rs.wasNull())
		    	    intfield05 = null;
		    	else
		    		if5 = (new Integer(intfield05)).intValue();
		    	String created_from = rs.getString(16);
		    	if (rs.wasNull()) {
		    		ComfireLogger.log("DEBUG: No creator found!",10);
		    	    created_from = "nobody";
		    	}
		    	String group_right = rs.getString(17);
		    	if (rs.wasNull())
		    	    group_right = "g";
	    	
		    	// Rows with a null or non-zero intfield05 are stored once with position "-1". Only
		    	// rows with 0 go through calculateRecurring.
		    	if (intfield05 == null || if5 != 0) {
	    	    	doMap(intfield01, timestampfield01, timestampfield02, field01, field02, field03, field04, field05, user_right, intfield02, "-1", created_from, group_right);
				}
		    	else {
		    	    CalendarBase sst = new CalendarBase();
		    	    sst.setLangCode(no.getLanguage());
		    	    sst.setCalendar(timestampfield01, GlobalConfig.getDateTimePattern("DATABASE"));
		    	    sst.setTimeZone((String)no.global.get("TimeZone"));
		    	    // Only the clock times of the stored start and end are kept. Each occurrence
		    	    // date gets them appended again below.
		    	    String save_start_time = sst.getFormatedValue("HH:mm");
		    	    CalendarBase set = new CalendarBase();
		    	    set.setLangCode(no.getLanguage());
		    	    set.setCalendar(timestampfield02, GlobalConfig.getDateTimePattern("DATABASE"));
		    	    set.setTimeZone((String)no.global.get("TimeZone"));
		    	    String save_end_time = set.getFormatedValue("HH:mm");
		    	    HashMap recurring = new HashMap();
		    	    recurring.put("changed_exceptions", CalendarRecurringCollection.getChangedExceptions(field08,no));
		    	    recurring.put("field06", field06);
		    	    recurring.put("field07", field07);
		    	    HashMap calulated_recurring = CalendarRecurringCollection.calculateRecurring(recurring, no.getLanguage(), "field06", "field07", GlobalConfig.getDatePattern("DATABASE"), start.getUserPrefredDateFormat(), end.getUserPrefredDateFormat(), 0, true, false);
		    	    // Keys are occurrence dates in the DATABASE date pattern, since " HH:mm" is
		    	    // appended and the DateTime pattern parses the result. Values are recurrence
		    	    // positions, which become entry[10] and later SPO_recpos.
		    	    for (Iterator it = calulated_recurring.keySet().iterator(); it.hasNext(); ) {
						        String temp = it.next().toString();
						        String pos = (String)calulated_recurring.get(temp);
						        String temp2;
						        // Below 1, the end date is the occurrence date at the end time
						        // shifted by getMinutesDiff minutes. An offset of 0 keeps the same
						        // date.
						        if (if4 < 1) {
						    	    int off = CalendarRecurringCollection.getMinutesDiff(sst.getDate().getTime(), set.getDate().getTime(), if4);
						    	    if (off != 0) {
								if (sd1 == null)
								    sd1 = new CalendarBase();
								sd1.setCalendar(new StringBuffer().append(temp).append(" ").append(save_end_time).toString(), GlobalConfig.getDateTimePattern("DATABASE"));
								sd1.addValue(Calendar.MINUTE, off);
								temp2 = sd1.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
						    	    }
						    	    else
						    		temp2 = temp;
						        }
						        else {
						    	    // set is reused here after its original end was read. For
						    	    // example with if4 = 2, an occurrence on date D ends on D+2 at
						    	    // save_end_time.
						    	    set.setCalendar(new StringBuffer().append(temp).append(" ").append(save_end_time).toString(), GlobalConfig.getDateTimePattern("DATABASE"));
						    	    set.addValue(Calendar.DATE, if4);
						    	    temp2 = set.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
						        }
						        doMap(intfield01, new StringBuffer().append(temp).append(" ").append(save_start_time).toString(), new StringBuffer().append(temp2).append(" ").append(save_end_time).toString(), field01, field02, field03, field04, field05, user_right, intfield02, pos, created_from, group_right);
		    	    }
		    	}
	    	}
		    rs.close();
		} catch (Exception e) {
	    	e.printStackTrace();
		}
    }

    /**
     * Adds one entry array to the bucket of every grid day its [start, end] touches. Days start at
     * local midnight of the start day and are tested against DayList.overlaps.
     */
    private void doMap(String intfield01, String timestampfield01, String timestampfield02, String field01, String field02, String field03, String field04, String field05, String user_right, String intfield02, String intfield05, String created_from, String group_right) {
    	try {
		    if (sd1 == null)
				sd1 = new CalendarBase();
		    sd1.setLangCode(no.getLanguage());
		    sd1.setCalendar(timestampfield01, GlobalConfig.getDateTimePattern("DATABASE"));
		    sd1.setTimeZone((String)no.global.get("TimeZone"));
	
		    if (sd2 == null)
				sd2 = new CalendarBase();
		    sd2.setLangCode(no.getLanguage());
		    sd2.setCalendar(timestampfield02, GlobalConfig.getDateTimePattern("DATABASE"));
		    sd2.setTimeZone((String)no.global.get("TimeZone"));
	
		    // Slots: 0 object id (member, resource and detail lookups), 1–2 start/end text, 3
		    // title, 4 field02 shown in parentheses, 6 popup text, 7 non-null adds the 24h icon, 8
		    // user_right, 9 non-empty adds the series icon, 10 recurrence position, 11 creator, 12
		    // "g" adds the group icon.
		    String entry[] = new String[13];
	
		    entry[0] = intfield01;
		    entry[1] = timestampfield01;
		    entry[2] = timestampfield02;
		    entry[3] = field01;
		    entry[4] = field02;
		    entry[5] = field03;
		    entry[6] = field04;
		    entry[7] = field05;
		    entry[8] = user_right;
		    entry[9] = intfield02;
		    entry[10] = intfield05;
		    entry[11] = created_from;
		    entry[12] = group_right;
	
		    CalendarBase calc = new CalendarBase();
	
		    // Rebuilds the start day at 00:00 in the user's time zone, so each 24-hour window
		    // checked below is one calendar day.
		    calc.setCalendar(new StringBuffer().append(sd1.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"))).append(" 00:00").toString(), new StringBuffer().append(GlobalConfig.getDatePattern("DATABASE")).append(" HH:mm").toString(), (String)no.global.get("TimeZone"));
	
		    long ls = sd1.getDate().getTime();
		    long le = sd2.getDate().getTime();
		    long cac, t2;
		    // Being a do-while, the loop always checks the first day even when start equals end.
		    // It stops after a window that starts at or past the end, or at or past cle. The same
		    // array object is shared by every day bucket it enters.
		    do {
		    	cac = calc.getDate().getTime();
		    	t2 = cac + CalendarRecurringCollection.MILLI_DAY;
		    	if (DayList.overlaps(cac, t2, ls, le)) {
		    		String mapday = calc.getFormatedValue("dd.MM.yyyy");
		    		Vector v = (Vector) entries.get(mapday);
					if (v == null)
					    v = new Vector();
					v.add(entry);
					entries.put(mapday, v);
		    	}
		    	calc.addValue(Calendar.DATE, 1);
		    } while (cac < le && cac < cle);
	    	} catch (Exception e) {
		    e.printStackTrace();
		}
    }
	
    /**
     * Returns the cell body for day d (dd.MM.yyyy): holiday lines first, then up to five entry
     * links sorted through CalendarObject ordering, then a "+" link to the list view when the day
     * holds more than five.
     */
    public String showDay(String d, String fc2) {
		StringBuffer dsb = new StringBuffer(1024);
		int coc = 0;
		// Starts with one slot and grows through DayList.expandArray whenever the last slot is
		// about to be used.
		CalendarObject co[] = new CalendarObject[1];
		
		try {
		    cbp1 = new CalendarBase();
		    cbp1.setCalendar(d,"dd.MM.yyyy");
		    // Holidays are keyed in the DATABASE date pattern, so the cell date is converted
		    // before the lookup.
		    String hc = cbp1.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
		    if (holidays.containsKey(hc)) {
		    		ArrayList al = (ArrayList)holidays.get(hc);
		    		for (int i = 0; i < al.size(); i++)
		    		dsb.append(new StringBuffer().append((String)al.get(i)).append("<BR>").toString());
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		Vector v = (Vector) entries.get(d);
		if (v != null) {
		    int vs = v.size();
		    int ss = vs;
		    if (ss > 5)
				ss = 5;
		    // The five taken are the first five in bucket order, which follows the query's
		    // ascending start order. Sorting happens only afterwards among those five.
		    for (int i = 0; i < ss; i++) {
	
				StringBuffer sb = new StringBuffer();
	
				if (co.length - 1 == coc)
				    co = DayList.expandArray(co, coc);
				CalendarObject cac = new CalendarObject();
	
				String entry[] = (String[]) v.elementAt(i);
	
				if (cbp1 == null)
				    cbp1 = new CalendarBase();
				cbp1.setLangCode(no.getLanguage());
				try {
					cbp1.setCalendar(entry[1], GlobalConfig.getDateTimePattern("DATABASE"));
				} catch (Exception e) {
			    	e.printStackTrace();
				}
				cbp1.setTimeZone((String)no.global.get("TimeZone"));
				if (cbp2 == null)
				    cbp2 = new CalendarBase();
				cbp2.setLangCode(no.getLanguage());
				try {
					cbp2.setCalendar(entry[2], GlobalConfig.getDateTimePattern("DATABASE"));
				} catch (Exception e) {
			    	e.printStackTrace();
				}
				cbp2.setTimeZone((String)no.global.get("TimeZone"));
	
				String fpd1 = cbp1.getFormatedValue("dd.MM.yyyy");
				String fpd2 = cbp2.getFormatedValue("dd.MM.yyyy");
	
				cac.setStart(cbp1.getDate().getTime());
				String time = new StringBuffer().append(cbp1.getFormatedValue(GlobalConfig.getDateTimePattern(no.getLanguage()))).append(" - ").append(cbp2.getFormatedValue(GlobalConfig.getDateTimePattern(no.getLanguage()))).toString();
	
				String field01_t = entry[3];
				field01_t = TagConvert.removeSpecialTags(field01_t);
				String field02 = entry[4];
				if (field02 != null)
				    field02 = TagConvert.removeSpecialTags(field02);
				String field04 = entry[6];
				// Quotes are escaped because field04 is placed inside the single-quoted
				// popup('...') JavaScript call.
				field04 = TagConvert.replaceTag(field04,"\"","\\\"");
				field04 = TagConvert.replaceTag(field04,"'","\\'");
				field04 = TagConvert.removeSpecialTags(field04);
				String total_show = TagConvert.removeSpecialTags(entry[3]);
				String show_location = "";
				if (field02 != null) {
				    total_show = new StringBuffer().append(total_show).append(" (").append(field02).append(")").toString();
				    show_location = new StringBuffer().append(" (").append(field02).append(")").toString();
				}
				String pos = new StringBuffer("&SPO_recpos=").append(entry[10]).toString();
	
				// Both flags are reset per entry so that getMembers sets them for this entry
				// alone.
				userTakesPart = false;
				dcf = 0;
				// Must run before getRights and before the bold and strike checks, since all three
				// read the flags it sets.
				String members = getMembers(entry[0],entry[8],true);
				// Readable entries get a detail link with title, place, time, text, members and
				// resources in the popup. Other entries get a dead link whose popup shows only
				// time, members and resources.
				if(getRights(entry[11])) {
				    sb.append("<a href=\"");
				    sb.append(netprocess);
				    sb.append("?NAS_ID=");
				    sb.append(nas_id);
				    sb.append("&sessionID=");
				    sb.append(nas_id);
				    sb.append("&SITE=calendar/calendar_detail&d=");
				    sb.append(fpd1);
				    sb.append("&vkn=");
				    sb.append(entry[0]);
				    sb.append(new StringBuffer().append("&SPO_backurl=calendar/month").append(pos).append("\" onMouseOver=\"popup('").toString());
				    sb.append(TagConvert.removeSpecialTags(field01_t));
				    sb.append(TagConvert.removeSpecialTags(show_location));
				    sb.append("<BR>");
				    sb.append(time);
				    sb.append("<BR>");
				    sb.append(TagConvert.removeSpecialTags(field04));
				    sb.append("<BR>");
				    sb.append(members);
				    sb.append("<BR>");
				    sb.append(getResources(entry[0],null));
				    sb.append(new StringBuffer().append("');\" onMouseOut=\"popout();\" ").append(fc2).append(">&nbsp;").toString());
				    if (entry[9].length() > 0)
					    sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("/icons/serie_icon.png\" align=\"top\" border=\"0\">").toString());
				    if (entry[7] != null)
					    sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("icons/icon_calendar_24h.png\" border=\"0\">").toString());
				    if (entry[12].equals("g"))
					    sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("icons/icon_group.png\" border=\"0\">&nbsp;").toString());
				    if (d.equals(fpd1) && d.equals(fpd2))
					    sb.append(new StringBuffer().append(cbp1.getFormatedValue(GlobalConfig.getTimePattern(no.getLanguage()))).append("&nbsp;").toString());
	
				    // Titles longer than seven characters are cut to seven plus " ...", for
				    // example "Team meeting" becomes "Team me ...". Titles with an '&' in the
				    // first seven are left whole so an HTML entity is not cut apart.
				    if (total_show.length() > 7 && total_show.substring(0, 7).indexOf("&") == -1)
				    {
				    	total_show = new StringBuffer().append(total_show.substring(0, 7)).append(" ...").toString();
				    }
				    if(dcf==1)
				    {
				        total_show = new StringBuffer().append("<s>").append(total_show).append("</s>").toString();
				    }
				    if(userTakesPart)
				    {
					    sb.append(new StringBuffer().append("<b>").append(total_show).append("</b>").toString());
				    }
				    else
				    {
					    sb.append(total_show);
				    }
				}
				else {
				    sb.append(new StringBuffer().append("<a href=\"#\" onMouseOver=\"popup('").append(time).append("<BR>").append(getMembers(entry[0],entry[8],false)).append("<BR>").append(getResources(entry[0],entry[8])).append("');\" onMouseOut=\"popout();\" ").append(fc2).append(">&nbsp;").toString());
				    if (entry[9].length() > 0)
				    	sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("/icons/serie_icon.png\" align=\"top\" border=\"0\">").toString());
				    if (entry[7] != null)
				    	sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("icons/icon_calendar_24h.png\" border=\"0\">").toString());
				    if (entry[12].equals("g"))
				    	sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("icons/icon_group.png\" border=\"0\">").toString());
				    if (d.equals(fpd1) && d.equals(fpd2))
				    	sb.append(new StringBuffer().append(cbp1.getFormatedValue(GlobalConfig.getTimePattern(no.getLanguage()))).append("&nbsp;").toString());
				    else
				    	sb.append(new StringBuffer().append(cbp1.getFormatedValue(GlobalConfig.getTimePattern(no.getLanguage()))).append("&nbsp;").toString());
				}
				sb.append("</a><BR>");
				cac.setStringBuffer(sb);
				co[coc] = cac;
				coc++;
	
		    }
		    userTakesPart = false;
		    // Only the filled range 0..coc is sorted. The loop below skips the trailing null
		    // slots.
		    Arrays.sort(co, 0, coc);
		    for (int i = 0; i < co.length; i++) {
				Object o = co[i];
				if (o != null) {
				    CalendarObject cac = (CalendarObject) o;
				    dsb.append(cac.getStringBuffer());
				}
		    }
		    // vs is the full bucket size, so the plus link appears exactly when entries were left
		    // out by the cap of five.
		    if (vs > 5) {
				dsb.append(new StringBuffer().append("<a href=\"javascript:document.calform.SITE.value='calendar/calendar_list';document.calform.d.value='").append(d).append("';document.calform.submit();\">").toString());
				dsb.append(new StringBuffer().append("&nbsp;<img src=\"").append(nasObject.imgDir).append("icons/icon_mini_plus.png\" border=\"0\" align=\"absmiddle\">").toString());
				dsb.append("</a>");
			}
		    return dsb.toString();
		}
		return dsb.toString();
    }

    /**
     * Lists up to five member names after an <HR> as a side effect of one pass over the members
     * table. It sets userTakesPart when any member_uid equals the user's id, and sets dcf from
     * each row's confirm value.
     */
    String getMembers(String intfield01, String u, boolean hasread) {
		StringBuffer sb = new StringBuffer();
		try {
			// When access is not readable and strict_read_access is "true", members stay hidden. A
			// missing parameter throws an NPE that is caught, and the listing goes ahead.
			if(!hasread && ((String)GlobalConfig.getParameter("strict_read_access")).equals("true")) {
				return "";
			}
		} catch (NullPointerException npe) {
		
		}
		try {
		    NasResultSet nrsm = new NasResultSet(no.con);
		    ResultSet rsm = nrsm.getResultSet(new StringBuffer().append("select member_uid, member_name, confirm FROM prg_dates_members WHERE object_id = '").append(intfield01).append("'").toString());
		    int counter = 0;		    
		    while (rsm.next()) { 
				String m = (String) rsm.getString(1);
				if(!userTakesPart && m.equals(nas_user_mail)) userTakesPart=true;
				m = (String) rsm.getString(2);
				m = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(m));	
				String conf = (String) rsm.getString(3);
		        // Any row whose confirm is "F" clears userTakesPart and sets dcf to 1, whoever the
		        // member is. A later non-"F" row sets dcf back to 0.
		        if(!rsm.wasNull()) {
		        	if(conf.equalsIgnoreCase("F")) {
		        		userTakesPart=false;
		        		dcf=1;
		        	} else {
		        		dcf=0;
		        	}
		        }    
				// wasNull here refers to the confirm column read last, so members whose confirm is
				// null are neither listed nor counted.
				if (!rsm.wasNull()) {
					if (counter == 0) {
					    sb.append("<HR>");
					    sb.append(m.replace(',',' '));
					}
					else if (counter < 5) {
						sb.append(",&nbsp;");
						sb.append(m.replace(',',' '));
					}
					// " ..." follows the fifth name, so seven members give "a, b, c, d, e ..." and
					// exactly five also end with " ...". Names beyond the fifth are counted but
					// not added.
					if (counter == 4) {
					    sb.append(" ...");
					}
					counter++;
				}
		    }
	    	// With no counted member, the display name for u (the entry's user_right value) is
	    	// shown instead, and the user is treated as taking part.
	    	if(counter == 0) {
	    			String fsn = getCachedForeSureName(u);
	    			sb.append(TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(fsn)));
	    			userTakesPart=true;
	    	}
		    rsm.close();
		} catch (Exception e) {
		}
		return sb.toString();
    }

    /**
     * Lists up to five resource names after an <HR>. A sixth row appends " ..." and stops. When u
     * is given and any row exists, the display name for u follows in parentheses.
     */
    private String getResources(String intfield01, String u) {
		StringBuffer sb = new StringBuffer();
		try {
			boolean found = false;
		    NasResultSet nrsr = new NasResultSet(no.con);
		    ResultSet rsr = nrsr.getResultSet(new StringBuffer().append("select user_right from prg_date_resources WHERE object_id = ").append(intfield01).append(" AND user_right IS NOT NULL ").toString());
		    int counter = 0;
		    while (rsr.next()) { 
		    	found = true;
		    	String r = (String) rsr.getString(1);
		    	if (rsr.wasNull())
		    		continue;
		    	else
		    		r = DayViewWorker.resourceName(r,no);
		    	r = TagConvert.removeSpecialTags(r);
		    	// Only the <HR> depends on counter == 0. The statements below run for every row
		    	// despite their indentation.
		    	if (counter == 0)
					sb.append("<HR>");
		    		if (counter > 4)
		    		{
						sb.append(" ...");
						break;
		    		}
					if (counter > 0)
						sb.append(",&nbsp;");
					sb.append(r);
					counter++;
		    }
		    rsr.close();
		    if(found && u!=null) {
				String fsn = getCachedForeSureName(u);
				sb.append(new StringBuffer().append("<BR>(").append(TagConvert.removeSpecialTags(fsn)).append(")").toString());
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
    }

    /**
     * Hides the entry when the magic flag is set, the folder is public and the user takes part.
     * Otherwise it grants read-all, or read-own when createdfrom equals the current user. A null
     * oclp always yields false.
     */
    boolean getRights(String createdfrom) {
    	if(no.user.containsKey("mpsfsap") && OXFolderTools.isFolderPublic(oxfm) && userTakesPart) {
    		return false;
    	} else {
    		if(oclp!=null) {
    			if(oclp.canReadAllObjects()) {
    				return true;
    			} else if(oclp.canReadOwnObjects() && no.getUser().equals(createdfrom)) {
	    	        return true;
	    	    }
    		}
    		return false;
    	}
    }

    /**
     * Turns an hour into "HH:00": "8" becomes "08:00" and "14" becomes "14:00".
     */
    private String format(String s) {
		if (s.length() == 1)
		    s = new StringBuffer("0").append(s).toString();
		s = new StringBuffer().append(s).append(":00").toString();
		return s;
    }
 
    /**
     * Write failures are swallowed, so a broken connection produces a truncated page and no error.
     */
    private final void writeOutput(String s) {
		try {
		    no.out.write(s.getBytes("UTF-8"));
		} catch (IOException ioe) {
		}
    }

    /**
     * Day select named "sd" for onBeforeHtmlLoad. It offers 1 to the length of cb's month and
     * pre-selects cb's day.
     */
    public String returnDays() {
		StringBuffer sb = new StringBuffer();
		int td = cb.getValue(Calendar.DATE);
		int tm = cb.getValue(Calendar.MONTH);
		int ty = cb.getValue(Calendar.YEAR);
	    int zd = cb.getMonthDays(tm,ty);
		sb.append("<select name=\"sd\" onChange=\"this.form.submit();\" class=\"select-normal\">");
		for (int i = 1; i <= zd; i++) {
	        if (i == td)
	            sb.append(new StringBuffer().append("<option value=\"").append(i).append("\" selected>").append(i).append("</option>").toString());
	        else
	        	sb.append(new StringBuffer().append("<option value=\"").append(i).append("\" >").append(i).append("</option>").toString());
		}
		sb.append("</select>");
		return sb.toString();
    }

    /**
     * Option values 0–11 are zero-based, which is why onBeforeHtmlLoad adds 1 to sm.
     */
    public String returnMonth() {
		StringBuffer sb = new StringBuffer();
		int tm = cb.getValue(Calendar.MONTH);
		sb.append("<select name=\"sm\" onChange=\"this.form.submit();\" class=\"select-normal\">");
		for (int i = 0; i <= 11; i++) {
		    if (i == tm)
		    	sb.append(new StringBuffer().append("<option value=\"").append(i).append("\" selected>").append(month[i+(lmv*12)]).append("</option>").toString());
		    else
		    	sb.append(new StringBuffer().append("<option value=\"").append(i).append("\" >").append(month[i+(lmv*12)]).append("</option>").toString());
		}
		sb.append("</select>");
		return sb.toString();	    	    
    }

    /**
     * Offers eleven years centred on cb's year, from five before to five after.
     */
    public String returnYear() {
		StringBuffer sb = new StringBuffer();
		int tm = cb.getValue(Calendar.YEAR);
		int s = tm - 5;
		int e = tm + 5;
		sb.append("<select name=\"sy\" onChange=\"this.form.submit();\" class=\"select-normal\">");
		for (int i = s; i <= e; i++) {
	        if (i == tm)
	            sb.append(new StringBuffer().append("<option value=\"").append(i).append("\" selected>").append(i).append("</option>").toString());
	        else
	        	sb.append(new StringBuffer().append("<option value=\"").append(i).append("\" >").append(i).append("</option>").toString());
		}
		sb.append("</select>");
		return sb.toString();
    }

    /**
     * Pairs a uid with a display name, ordered by display name only.
     */
    private class FSNameAndUID implements Comparable
    {
		private String fsname;
		private String uid;
	
		String getFSName() { return fsname; }
		String getUID() { return uid; }
	
		public int compareTo(Object o) throws ClassCastException 
		{
		    FSNameAndUID other = (FSNameAndUID)o;
		    return fsname.compareTo(other.getFSName());
		}
	
		FSNameAndUID(String uid, String fsname)
		{
		    this.uid=uid;
		    this.fsname=fsname;
		}
    }

    /**
     * A cache miss makes toString on null throw. The catch then asks LDAP for the name parts,
     * joins them as part 1, a space and part 0, and caches the result under u.
     */
    private String getCachedForeSureName(String u) {
		try {
		    return ldapcache.get(u).toString();
		} catch (NullPointerException npe) {
		    String[] fsn = ugh.getForeSureName(u);
		    String fsname = new StringBuffer().append(fsn[1]).append(" ").append(fsn[0]).toString();
		    ldapcache.put(u,fsname);
		    return fsname;
		}
    }
	/**
	 * Loads the folder map for the explicit or standard folder id. A non-calendar folder redirects
	 * to the standard calendar folder with localized messages. The merged permissions go into
	 * oclp, and an invisible folder or any exception leads to "nopriv".
	 */
	private void createFolderDeps(nasObject no) {
		try {
			if(no.global.containsKey("oxfolder_id")) {
	    	    oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global,(String)no.global.get("oxfolder_id"),no.con);	    	    
	    	} else if(no.global.containsKey("oxcalendarstandardfolder")) {
	    		oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global,(String)no.global.get("oxcalendarstandardfolder"),no.con);
	    	}
	    	if(!OXFolderTools.isFolderCalendar(OXFolderTools.getOxFolderObjectFromMap(oxfolderobject))) {
	    		//try to redirect to the real folder id in folder id didn't point to a calendar folder
	    		no.site="redirect_folder";
	    		no.user.put("redirect-header",no.getCode("ca041"));
	    		no.user.put("redirect-message",no.getCode("ca042"));
	    		no.user.put("redirect","calendar/calendar");
	    		no.user.put("nameValuePair",new StringBuffer("&d=").append((String)no.user.get("d")).toString());
	    		// Replaces the folder id in no.global, so the redirected request and later lookups
	    		// use the user's standard calendar folder.
	    		no.global.put("oxfolder_id",OXFolderTools.getCalendarStandardFolder(no.getUser(),no.con));
	    	}
	    	
	    	oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject,no.getUser(),(String)no.global.get("memberingroups"),no.con);    	
	    	if(!oclp.isFolderVisible()) no.site="nopriv";
		} catch(Exception e) {
			e.printStackTrace();
			oxfolderobject = null;
	    	no.site="nopriv";
	    }
	}
	
	/**
	 * Opens its own LDAP handle so the shared ugh is left alone, closes it in finally, and returns
	 * "" if the lookup throws.
	 */
	private String mapOwnerToMail(String uid) {
		try {
            UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
            try {
    			Participants p = new Participants(new HashMap(),no,ugh,null);
    			return p.getPUIDWithUID(uid);
            } finally {
    			ugh.close();
            }
		} catch(Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Indexes run Monday (0) to Sunday (6), matching doMonthView, which uses 0–4 for weekday
	 * columns and joins 5 and 6 for the weekend column.
	 */
	private void initLangTags(nasObject no)
	{
		month = new String[12];
	    month[0] = no.getCode("calshow_month_jan");
	    month[1] = no.getCode("calshow_month_feb");
	    month[2] = no.getCode("calshow_month_mar");
	    month[3] = no.getCode("calshow_month_apr");
	    month[4] = no.getCode("calshow_month_mai");
	    month[5] = no.getCode("calshow_month_jun");
	    month[6] = no.getCode("calshow_month_jul");
	    month[7] = no.getCode("calshow_month_aug");
	    month[8] = no.getCode("calshow_month_sep");
	    month[9] = no.getCode("calshow_month_oct");
	    month[10] = no.getCode("calshow_month_nov");
	    month[11] = no.getCode("calshow_month_dec");
	
	    days = new String[7];
	    days[0] = no.getCode("calshow_twoinitialsday_mon");
		days[1] = no.getCode("calshow_twoinitialsday_tue");
		days[2] = no.getCode("calshow_twoinitialsday_wed");
		days[3] = no.getCode("calshow_twoinitialsday_thu");
		days[4] = no.getCode("calshow_twoinitialsday_fri");
		days[5] = no.getCode("calshow_twoinitialsday_sat");
		days[6] = no.getCode("calshow_twoinitialsday_sun");
	}
}
