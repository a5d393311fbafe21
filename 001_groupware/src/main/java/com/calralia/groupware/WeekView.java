/*
 * Builds an HTML week view of calendar appointments for one folder and also answers the smaller
 * template tags around it: date pickers, the week heading, previous/next links and an optional
 * checkbox. onBeforeHtmlLoad runs first. It fixes the date "d", finds the folder and loads its
 * merged permissions into oxFolderMap and oclPermission. When the page asks for the weekView tag,
 * initWeekView moves to the start of the week and doWeekView calls selectWeek. selectWeek fills
 * the holidays map and, through doMap, the entries map keyed by day. doWeekView then renders each
 * day with showDay and writes the table straight to the output stream. showDay, getMembers and
 * getResources share the isParticipant and declinedFlag fields, so the order in which they are
 * called for each entry matters.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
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
 * Most fields are filled by one step of a request and read by a later one, so the methods depend
 * on the order of calls set up by onBeforeHtmlLoad and onAfterNASGetObject.
 */
public class WeekView extends Management {

    /**
     * Default for the fourteenth column's span value when it is null in selectWeek; 0 sends
     * recurring occurrences into the minute-difference branch there.
     */
    public static final int lmv = 0;

    /**
     * Pairs of Monday-first day indices laid out side by side, read two at a time by doWeekView:
     * i=0 gives 0 and 3, i=2 gives 1 and 4, i=4 gives 2 and 5. Because rowOrder[4] is 2, that pass
     * also takes rowOrder[6]=6 as a third cell. The loop stops at i < 6, so index 6 is only
     * reached this way.
     */
    static final int[] rowOrder = { 0, 3, 1, 4, 2, 5, 6 };

    /**
     * CSS class for the header cell of an ordinary day, stored per day in stc.
     */
    static String green = "td-calendar-green";
    /**
     * CSS class for the header cell of today's date, chosen when the day matches td, tm and ty.
     */
    static String orange = "td-lo-wh-sm";
    /**
     * A complete class attribute rather than a bare class name, appended directly into the body
     * cells' td tags.
     */
    static String normal = "class=\"ca-term-wo\"";

    /**
     * Cursor date shared by the tag handlers. In the week view, initWeekView moves it to the first
     * day of the week and doWeekView advances it one day per column, so afterwards it points seven
     * days later.
     */
    CalendarBase calendar;

    /**
     * Set only when the weekView tag is handled; selectWeek, doMap, showDay, getMembers and
     * getResources read this field instead of a parameter.
     */
    nasObject nasObj;

    /**
     * Today's day of month, Calendar.MONTH value (0-based) and year, captured before the requested
     * date is applied and compared per day in doWeekView.
     */
    public int td, tm, ty;

    /**
     * Request values copied in initWeekView and reused to build every link and query during one
     * rendering.
     */
    private String netprocess, nas_id, nas_user, nas_user_mail, memberingroups;

    private int curMonth;

    /**
     * Year of the displayed week after the late-December adjustment in initWeekView, passed to
     * setWeekOfYear.
     */
    private int curYear;

    private int count = 0;

    private int nfCount = 0;

    private boolean nomorespace = false;

    /**
     * CSS class per day index 0 to 6 (green or orange), filled in doWeekView before the table rows
     * are written.
     */
    public String[] stc = new String[7];

    /**
     * Scratch calendars overwritten by showDay for each entry and by the recurring branch of
     * selectWeek; they carry no value from one call to the next.
     */
    CalendarBase startCal, endCal;

    /**
     * ldapcache maps a uid to a display name; entries maps a dd.MM.yyyy day key to a Vector of
     * 13-slot String arrays built by doMap; holidays maps a DATABASE-pattern date to an ArrayList
     * of strings and is replaced wholesale by selectWeek.
     */
    HashMap ldapcache = new HashMap(), entries = new HashMap(),
            holidays = new HashMap();

    /**
     * Localized month and weekday labels from initLangTags; days is Monday-first, so index i lines
     * up with the i-th day after the week start.
     */
    public String[] month, days;

    /**
     * Query suffix added to the next and previous links. It is only "&mpsfsap=checked" after the
     * magic tag has seen the mpsfsap parameter, so that tag must be processed before next/prev for
     * the links to keep it.
     */
    private String mpsfsap = "";

    /**
     * Milliseconds of the week's first day and of the day seven days later; calEnd stops doMap
     * from mapping an entry past the shown week.
     */
    long calStart = 0, calEnd = 0;

    /**
     * Reset for each entry in showDay; getMembers sets isParticipant, which showDay then uses for
     * bold titles and the public-folder rights check.
     */
    boolean isParticipant = false, matchFlag = false;

    /**
     * Set by getMembers from member rows with a confirm value: 1 after an "F" row, 0 after any
     * other; showDay strikes the title through when it is 1.
     */
    int declinedFlag = 0;

    /**
     * Folder object derived lazily from oxFolderMap the first time the magic tag or selectWeek
     * needs it.
     */
    Map oxFolder;

    /**
     * Raw folder data from the folder pool, set by createFolderDeps and cleared to null when that
     * method fails.
     */
    Map oxFolderMap;

    /**
     * Permissions merged for the user and their groups by createFolderDeps; stays null if
     * createFolderDeps fails first, in which case getRights returns false.
     */
    OCLPermission oclPermission;

    /******************************
     **** INTERNAL METHODS
     ******************************/

    public void onBeforeHtmlLoad(nasObject nasObj) {
        // Labels are loaded first because returnMonth and doWeekView index month and days. The
        // rest of this method fixes the date and folder before the superclass handler runs.
        initLangTags(nasObj);
        try {
            // sd, sm and sy come from the day, month and year selects built by returnDays,
            // returnMonth and returnYear.
            String sd = nasObj.user.get("sd").toString();
            String sm = nasObj.user.get("sm").toString();
            // The month select submits Calendar.MONTH values 0 to 11, so 1 is added to build
            // dd.MM.yyyy; for example sm=0 becomes month 1.
            int ism = new Integer(sm).intValue() + 1;
            String sy = nasObj.user.get("sy").toString();

            calendar = new CalendarBase();
            // Joining the parts gives a string like "5.1.yyyy", which is parsed with the
            // dd.MM.yyyy pattern in the user's time zone.
            calendar.setCalendar(
                    new StringBuffer().append(sd).append(".").append(ism)
                            .append(".").append(sy).toString(),
                    "dd.MM.yyyy",
                    (String) nasObj.global.get("TimeZone"));
            // "d" is only rewritten when all three parameters exist. A missing one throws on
            // toString before this line, the empty catch swallows it, and "d" keeps its previous
            // value.
            nasObj.user.put("d", calendar.getFormatedValue("dd.MM.yyyy"));
        } catch (Exception npe) {
        }

        // IF NO FOLDER ID GIVEN, TAKE HIS STANDARD CALENDAR FOLDER
        if (!nasObj.global.containsKey("oxfolder_id")) {
            // No explicit folder was chosen, so the user's standard calendar folder is looked up
            // and stored for createFolderDeps and selectWeek to use.
            try {
                String oxsf = OXFolderTools.getCalendarStandardFolder(nasObj
                        .getUser(), nasObj.con);
                if (oxsf.length() > 0) {
                    nasObj.global.put("oxcalendarstandardfolder", oxsf);
                } else {
                    // An empty folder id, like an SQLException, sends the request to the "nopriv"
                    // site.
                    nasObj.site = "nopriv";
                }
            } catch (SQLException sqle) {
                sqle.printStackTrace();
                nasObj.site = "nopriv";
            }
        }
        // Must come after the lookup above, because createFolderDeps falls back to the
        // oxcalendarstandardfolder key written there.
        createFolderDeps(nasObj);

        super.onBeforeHtmlLoad(nasObj);
    }

    public void onAfterNASGetObject(nasObject nasObj) {
        // The superclass handler runs first; the branches below then pick their output by tag
        // name.
        super.onAfterNASGetObject(nasObj);

        // The week view is written straight to nasObj.out by doWeekView instead of through
        // nasObj.value, and the nasObject is stored so that the helper methods can reach it.
        if (nasObj.name.equals("weekView")) {
            this.nasObj = nasObj;
            initWeekView();

        } else if (nasObj.name.equals("magic")) {
            // This local shadows the field: it becomes the checked attribute of the checkbox,
            // while the field gets the query suffix. Only the presence of the parameter is tested,
            // so any value counts as checked.
            String mpsfsap = (String) nasObj.user.get("mpsfsap");
            if (mpsfsap == null) {
                mpsfsap = "";
            } else {
                mpsfsap = "checked";
                this.mpsfsap = "&mpsfsap=checked";
            }
            // Created lazily because createFolderDeps only stores the raw map.
            if (oxFolder == null) {
                oxFolder = OXFolderTools.getOxFolderObjectFromMap(oxFolderMap);
            }
            // A private folder viewed with role 1024 skips this branch and falls through to the
            // public-folder test. The checkbox appears only when the config parameter exists and
            // equals TRUE in any letter case.
            if (OXFolderTools.isFolderPrivate(oxFolder) && oclPermission.getRole() != 1024) {
                if (GlobalConfig.getParameter("show_magic_private_folder_checkbox") != null && GlobalConfig
                        .getParameter(
                                "show_magic_private_folder_checkbox")
                        .toUpperCase().equals("TRUE")) {
                    // onClick resubmits the form, so unchecking the box drops mpsfsap on the next
                    // request and the selectWeek query changes with it.
                    nasObj.value = new StringBuffer().append(
                            "<input TYPE=\"CHECKBOX\" NAME=\"mpsfsap\"  VALUE=\"checked\" ")
                            .append(mpsfsap).append(
                                    " onClick=\"this.form.submit();\">&nbsp;")
                            .append(nasObj.getCode("ca038")).toString();

                }
            }
            else if (OXFolderTools.isFolderPublic(oxFolder)) {
                if (GlobalConfig.getParameter("show_magic_public_folder_checkbox") != null && GlobalConfig
                        .getParameter(
                                "show_magic_public_folder_checkbox")
                        .toUpperCase().equals("TRUE")) {
                    nasObj.value = new StringBuffer().append(
                            "<input TYPE=\"CHECKBOX\" NAME=\"mpsfsap\"  VALUE=\"checked\" ")
                            .append(mpsfsap).append(
                                    " onClick=\"this.form.submit();\">&nbsp;")
                            .append(nasObj.getCode("ca039")).toString();
                }
            } else {
                // Folders that are neither private nor public get no checkbox.
                nasObj.value = "";
            }
        } else if (nasObj.name.equals("date")) {
            // The date, days, month and year tags each build a fresh calendar from "d"; if "d" is
            // missing or cannot be parsed, the empty catch leaves the calendar as new CalendarBase
            // created it.
            calendar = new CalendarBase();
            calendar.setLangCode(
                    (String) nasObj.global.get("language"));
            try {
                String d = nasObj.user.get("d").toString();
				calendar
						.setCalendar(d, "dd.MM.yyyy", (String) nasObj.global
								.get("TimeZone"));
			} catch (Exception npe) {
			}
            // Heading text is the week number, a non-breaking space and the four-digit year of
            // "d".
            nasObj.value = new StringBuffer().append("")
                                            .append(calendar.getWeekOfYear())
                                            .append("&nbsp;")
                                            .append(calendar.getFormatedValue(
                            "yyyy")).toString();

        } else if (nasObj.name.equals("days")) {
            calendar = new CalendarBase();
            calendar.setLangCode(
                    (String) nasObj.global.get("language"));
            try {
                String d = nasObj.user.get("d").toString();
				calendar
						.setCalendar(d, "dd.MM.yyyy", (String) nasObj.global
								.get("TimeZone"));
			} catch (Exception npe) {
			}
                    // Day select for the month of "d", with "d"'s day preselected.
                    nasObj.value = returnDays();
        } else if (nasObj.name.equals("month")) {
            calendar = new CalendarBase();
            calendar.setLangCode(
                    (String) nasObj.global.get("language"));
            try {
                String d = nasObj.user.get("d").toString();
				calendar
						.setCalendar(d, "dd.MM.yyyy", (String) nasObj.global
								.get("TimeZone"));
			} catch (Exception npe) {
			}
                    // Month select with "d"'s month preselected.
                    nasObj.value = returnMonth();
        } else if (nasObj.name.equals("year")) {
            calendar = new CalendarBase();
            calendar.setLangCode(
                    (String) nasObj.global.get("language"));
            try {
                String d = nasObj.user.get("d").toString();
				calendar
						.setCalendar(d, "dd.MM.yyyy", (String) nasObj.global
								.get("TimeZone"));
			} catch (Exception npe) {
			}
                    // Year select around "d"'s year.
                    nasObj.value = returnYear();

        } else if (nasObj.name.equals("next")) {
            // A local calendar shadows the field, so building the next and previous links never
            // moves the shared cursor used by the week view.
            CalendarBase calendar = new CalendarBase();
            try {
                String d = nasObj.user.get("d").toString();
				calendar
						.setCalendar(d, "dd.MM.yyyy", (String) nasObj.global
								.get("TimeZone"));
			} catch (Exception npe) {
			}
			StringBuffer sb = new StringBuffer();
            // The copy is made through a dd.MM.yyyy string, so adding 7 days changes only nextCal
            // and leaves calendar alone.
            CalendarBase nextCal = new CalendarBase();

            try {
                nextCal.setCalendar(
                        calendar.getFormatedValue("dd.MM.yyyy"),
                        "dd.MM.yyyy");
            } catch (Exception ef) {
            }
            // Moving exactly seven days keeps the same weekday, and initWeekView snaps the new "d"
            // back to its week start on the next request.
            nextCal.addValue(Calendar.DATE, 7);
            // A 10-pixel spacer goes before the next arrow; the prev branch puts the same spacer
            // after its arrow, so both arrows sit apart from the heading between them.
            sb.append(new StringBuffer().append("<img src=\"").append(
                    nasObject.imgDir).append(
                    "dummy.png\" border=\"0\" width=\"10\" height=\"1\">")
                    .toString());

            // The link reloads calendar/week with the new "d" and the mpsfsap suffix, so the
            // checkbox state survives week-to-week paging.
            sb.append(new StringBuffer().append("<a href=\"").append(
                    nasObj.global.get("netprocess").toString()).append(
                    "?sessionID=").append(nasObj.user.get("NAS_ID").toString())
                    .append("&NAS_ID=").append(
                            nasObj.user.get("NAS_ID").toString()).append(
                            "&SITE=calendar/week&d=").append(
                            nextCal.getFormatedValue("dd.MM.yyyy")).append(
                            "&show=show").append(this.mpsfsap).append("\">")
                    .toString());
            sb.append(new StringBuffer().append("<img src=\"").append(
                    nasObject.imgDir).append(
                    "next.png\" align=\"center\" border=\"0\">").toString());
            sb.append("</a>");

            nasObj.value = sb.toString();

        } else if (nasObj.name.equals("prev")) {
            CalendarBase calendar = new CalendarBase();
            try {
                String d = nasObj.user.get("d").toString();
				calendar
						.setCalendar(d, "dd.MM.yyyy", (String) nasObj.global
								.get("TimeZone"));
			} catch (Exception npe) {
			}
			StringBuffer sb = new StringBuffer();
            CalendarBase prevCal = new CalendarBase();
            try {
                prevCal.setCalendar(
                        calendar.getFormatedValue("dd.MM.yyyy"),
                        "dd.MM.yyyy");
            } catch (Exception ef) {
            }
            // Seven days back, the mirror of the next link.
            prevCal.addValue(Calendar.DATE, -7);
            sb.append(new StringBuffer().append("<a href=\"").append(
                    nasObj.global.get("netprocess").toString())
                    .append("?sessionID=").append(
                            nasObj.user.get("NAS_ID").toString()).append(
                            "&NAS_ID=").append(
                            nasObj.user.get("NAS_ID").toString()).append(
                            "&SITE=calendar/week&d=").append(
                            prevCal.getFormatedValue("dd.MM.yyyy")).append(
                            "&show=show").append(this.mpsfsap).append("\">")
                    .toString());
            sb.append(new StringBuffer().append("<img src=\"")
                    .append(nasObject.imgDir).append(
                            "preview.png\" align=\"center\" border=\"0\">")
                    .toString());
            sb.append("</a>");
            sb.append(new StringBuffer().append("<img src=\"")
                    .append(nasObject.imgDir).append(
                            "dummy.png\" border=\"0\" width=\"10\" height=\"1\">")
                    .toString());
            nasObj.value = sb.toString();
        }
    }

    /******************************
     **** CLASS SPECIFIC METHODS
     ******************************/

    public void initWeekView() {
        // GET TODAYDATE FOR HIGHLIGHTING
        calendar = new CalendarBase();
        // Entry point of the week view. Today's date is read from a fresh calendar before "d" is
        // applied, so td, tm and ty mark the real current day for highlighting.
        td = calendar.getValue(Calendar.DATE);
        tm = calendar.getValue(Calendar.MONTH);
        ty = calendar.getValue(Calendar.YEAR);
        calendar.setLangCode(
                (String) nasObj.global.get("language"));

        // These values are copied once here so the many links and queries in doWeekView and
        // showDay don't have to look them up again.
        netprocess = nasObj.global.get("netprocess").toString();
        nas_id = nasObj.user.get("NAS_ID").toString();
        nas_user = nasObj.getUser();
        nas_user_mail = nasObj.getPUID();
        memberingroups = (String) nasObj.global.get("memberingroups");
		try {
			String d = nasObj.user.get("d").toString();
			calendar
					.setCalendar(d, "dd.MM.yyyy", (String) nasObj.global
							.get("TimeZone"));
			// A late-December date whose week of year is 1 belongs to week 1 of the next year.
			// Without this step, setWeekOfYear(1, year) would use the December year and jump back
			// almost a year.
			if (calendar.getValue(Calendar.MONTH) == 11
					&& calendar.getWeekOfYear() == 1) {
				// Adding one month to the December date and reading the year gives the following
				// year; the calendar is then set to 01.01 of that year, so weekNumber is 1 and
				// curYear is the new year.
				CalendarBase nextYearCal = new CalendarBase();
				nextYearCal.setCalendar(calendar.c.getTime());
				nextYearCal.addValue(Calendar.MONTH, 1);
				int calendarYear = nextYearCal.getValue(Calendar.YEAR);
				calendar.setCalendar(new StringBuffer("01.01.").append(
						calendarYear).toString(), "dd.MM.yyyy",
						(String) nasObj.global.get("TimeZone"));

			}
		} catch (Exception npe) {
		}
		// The week number and year are read before setWeekOfYear moves the calendar, since moving
		// it can change both values.
		int weekNumber = calendar.getWeekOfYear();
        curMonth = calendar.getValue(Calendar.MONTH);
        curYear = calendar.getValue(Calendar.YEAR);
        // After this call the calendar sits on the first day of the week, which doWeekView treats
        // as index 0 and labels with days[0].
        calendar.setWeekOfYear(weekNumber, curYear);

        // The data is loaded and the HTML is written in one pass; nothing is returned.
        doWeekView();
    }

    public void doWeekView() {
        // Fills seven parallel day arrays, loads the week's data, then writes the table row pairs
        // in rowOrder. The shared calendar ends up seven days past the week start.
        StringBuffer sb = new StringBuffer(4000);
        int dayNum, monthNum, yearNum;
        String[] dayLabels = new String[7];
        String[] links = new String[7];
        String[] dates = new String[7];
        // s1 is a copy of the week start built through the user's preferred date format.
        CalendarBase s1 = new CalendarBase();
        s1.setLangCode(nasObj.getLanguage());
        s1.setCalendar(calendar.getUserPrefredDateFormat());
        // One week later is used as the end bound of the appointment query and as calEnd in doMap.
        s1.addValue(Calendar.DATE, 7);

        calStart = calendar.getDate().getTime();
        calEnd = s1.getDate().getTime();
        // Runs before the loop below, because the loop advances calendar day by day and would
        // otherwise shift the query range.
        selectWeek(calendar, s1);
        String dateFormat;
        // For each of the seven days, the values are captured before addValue moves calendar on to
        // the next day.
        for (int i = 0; i < 7; i++) {
            dayNum = calendar.getValue(Calendar.DATE);
            monthNum = calendar.getValue(Calendar.MONTH);
            yearNum = calendar.getValue(Calendar.YEAR);
            dateFormat = calendar.getUserPrefredDateFormat();

            // The link opens a new appointment prefilled with that day as start and end, 08:00 to
            // 17:00, and returns to the week view afterwards.
            links[i] = new StringBuffer().append("<a href=\"").append(
                    netprocess).append("?sessionID=").append(nas_id).append(
                    "&NAS_ID=").append(nas_id)
                    .append("&SITE=calendar/cal_edit_new&ac=n&d=")
                    .append(dateFormat).append("&date_start=")
                    .append(dateFormat).append("&date_end=")
                    .append(dateFormat).append(
                            "&date_start_time=08:00&date_end_time=17:00&SPO_backurl=calendar/week\" class=\"calendar-box-link\">")
                    .toString();
            // dayLabels holds the user-format text shown in the header; dates holds dd.MM.yyyy
            // keys, the same pattern doMap uses for the entries map.
            dayLabels[i] = calendar.getUserPrefredDateFormat();
            dates[i] = calendar.getFormatedValue("dd.MM.yyyy");

            // All three of day, month and year must match; a matching day number in another month
            // stays green.
            if (dayNum == td && monthNum == tm
                    && yearNum == ty) {
                stc[i] = orange;
            } else {
                stc[i] = green;
            }

            calendar.addValue(Calendar.DATE, 1);

        }

        // Three passes with i=0, 2 and 4 produce the Monday/Thursday, Tuesday/Friday and
        // Wednesday/Saturday/Sunday blocks.
        for (int i = 0; i < rowOrder.length - 1; i += 2) {
            // Each pair is a header row of two 15-pixel cells followed by a body row of two
            // 100-pixel cells filled by showDay.
            if (rowOrder[i] != 2) {
                sb.append(new StringBuffer().append(
                        "<tr><td height=\"15\" width=\"50%\" class=\"").append(
                        stc[rowOrder[i]]).append("\">")
                        .toString());
                sb.append(new StringBuffer().append(links[rowOrder[i]]).append(
                        days[rowOrder[i]]).append(" ").append(
                        dayLabels[rowOrder[i]]).append("</a>").toString());
                sb.append(new StringBuffer().append(
                        "</td><td height=\"15\" width=\"50%\" class=\"").append(
                        stc[rowOrder[i + 1]]).append("\">").toString());
                sb.append(new StringBuffer().append(links[rowOrder[i + 1]])
                        .append(
                        days[rowOrder[i + 1]]).append(
                                " ").append(dayLabels[rowOrder[i + 1]])
                                .append(
                                "</a>").toString());
                sb.append("</tr>");
                sb.append(new StringBuffer().append(
                        "<tr><td height=\"100\" width=\"50%\" ").append(normal)
                        .append(" >").toString());
                sb.append(showDay(dates[rowOrder[i]]));
                sb.append(new StringBuffer().append(
                        "&nbsp;</td><td height=\"100\" width=\"50%\" ")
                        .append(normal).append(" >").toString());
                sb.append(showDay(dates[rowOrder[i + 1]]));
                sb.append("&nbsp;</td></tr>");
            } else {
                // WEDNESDAY NEXT TO SATURDAY, SUNDAY BELOW SATURDAY
                sb.append(new StringBuffer().append(
                        "<tr><td height=\"15\" width=\"50%\" class=\"").append(
                        stc[rowOrder[i]]).append("\">")
                        .toString());
                sb.append(new StringBuffer().append(links[rowOrder[i]]).append(
                        days[rowOrder[i]]).append(" ").append(
                        dayLabels[rowOrder[i]]).append("</a>").toString());
                sb.append(new StringBuffer().append(
                        "</td><td height=\"15\" width=\"50%\" class=\"").append(
                        stc[rowOrder[i + 1]]).append("\">").toString());
                sb.append(new StringBuffer().append(links[rowOrder[i + 1]])
                        .append(
                        days[rowOrder[i + 1]]).append(
                                " ").append(dayLabels[rowOrder[i + 1]])
                                .append(
                                "</a>").toString());
                sb.append("</tr>");
                // Wednesday's body cell spans three rows: Saturday's body, Sunday's header and
                // Sunday's body. Saturday and Sunday therefore get 50-pixel bodies stacked beside
                // it.
                sb.append(new StringBuffer().append(
                        "<tr><td height=\"100\" rowspan=\"3\" width=\"50%\" ")
                        .append(normal).append(" >")
                        .toString());
                sb.append(showDay(dates[rowOrder[i]]));
                sb.append(new StringBuffer().append(
                        "&nbsp;</td><td height=\"50\" width=\"50%\" ").append(
                        normal).append(" >").toString());
                sb.append(showDay(dates[rowOrder[i + 1]]));
                sb.append("&nbsp;</td></tr>");
                // Sunday's header uses rowOrder[i+2], which is index 6.
                sb.append(new StringBuffer().append(
                        "<tr><td height=\"15\" width=\"50%\" class=\"").append(
                        stc[rowOrder[i + 2]]).append("\">")
                        .toString());
                sb.append(new StringBuffer().append(links[rowOrder[i + 2]])
                        .append(
                        days[rowOrder[i + 2]]).append(
                                " ").append(dayLabels[rowOrder[i + 2]])
                        .append(
                                "</a>").toString());
                sb.append("</td></tr>");
                sb.append(new StringBuffer().append(
                        "<tr><td height=\"50\" width=\"50%\" ").append(normal)
                        .append(" >").toString());
                sb.append(showDay(dates[rowOrder[i + 2]]));
                sb.append("&nbsp;</td></tr>");

            }

        }
        // The finished table goes straight to the response stream as UTF-8.
        sendOutput(sb.toString());

    }

    /**
     * Loads holidays and the week's appointments and spreads each appointment onto the days it
     * touches, through doMap. Any exception is printed and ends processing, which leaves entries
     * with whatever was mapped so far.
     */
    void selectWeek(CalendarBase start, CalendarBase end) {

        try {
            // Holidays are keyed by dates in the DATABASE pattern, and showDay converts its day
            // key to that pattern to look them up.
            CalendarHoliday ch = new CalendarHoliday(nasObj);
            holidays = ch.getRangeEntries(nas_user,
					start.getFormatedValue(GlobalConfig
							.getDatePattern("DATABASE")), end
							.getFormatedValue(GlobalConfig
									.getDatePattern("DATABASE")));
            // Both bounds are turned from the user's date format into the form that
            // formatDateForPostgres produces.
            CalendarSql csql = new CalendarSql(
                    nas_user_mail,
					new FormatDate(nasObj.getLanguage().toLowerCase(), nasObj
							.getLanguage().toUpperCase())
							.formatDateForPostgres(start
									.getUserPrefredDateFormat(), false),
					new FormatDate(nasObj.getLanguage().toLowerCase(), nasObj
							.getLanguage().toUpperCase())
							.formatDateForPostgres(end
									.getUserPrefredDateFormat(), false), false);
            // The column order here fixes the getString indices 1 to 17 read below, so a change to
            // this list must be matched there.
            csql.setSelect("SELECT intfield01, timestampfield01, timestampfield02, field01, field02, field03, field04, field05, field06, field07, field08, user_right, intfield02, intfield04, intfield05, created_from, group_right FROM prg_dates ");
            csql.setOrder("ORDER BY timestampfield01 ASC");
            // The explicit folder id wins over the standard folder, the same priority
            // createFolderDeps uses to load the permissions.
            if (nasObj.global.containsKey("oxfolder_id")) {
                csql.setFolder(
                        (String) nasObj.global.get("oxfolder_id"),
                        memberingroups);
            } else if (nasObj.global.containsKey("oxcalendarstandardfolder")) {
                csql.setFolder(
                        (String) nasObj.global.get("oxcalendarstandardfolder"),
                        memberingroups);
            } else {
                ComfireLogger.log("DEBUG: No folder given!", 10);
            }
            if (oxFolder == null) {
                oxFolder = OXFolderTools.getOxFolderObjectFromMap(oxFolderMap);
            }
            NasResultSet nrs = new NasResultSet(nasObj.con);
            ResultSet rs;
            // Public folders show readable public appointments. Private folders show the owner's
            // appointments for role 1024, otherwise the user's private appointments, or all
            // appointments the user takes part in when mpsfsap is present. Any other folder type
            // falls back to private appointments.
            if (OXFolderTools.isFolderPublic(oxFolder)) {
                rs = nrs.getResultSet(csql
                        .getReadablePublicFolderAppointments(true)
                        .toString());
            } else if (OXFolderTools.isFolderPrivate(oxFolder)) {
                // CHECK IF SOMEBODY ANOTHER REQUESTS HIS VIEW
                if (oclPermission.getRole() == 1024) {
                    // The query user is switched to the folder owner's PUID, so the private
                    // appointments listed are the owner's, not the viewer's.
                    String new_owner = OXFolderTools.getOwner(oxFolder);
                    // RESET OWNER TO THE NEW ONE....
                    csql.setUser(mapOwnerToMail(new_owner));
                    ComfireLogger.log(new StringBuffer().append("DEBUG: Shared view requested : ").append(nasObj.getUser()).append(" . ").append(
                            new_owner).toString(), 10);
                    rs = nrs.getResultSet(csql.getPrivateFolderAppointments()
                            .toString());
                } else if (!nasObj.user.containsKey("mpsfsap")) {
                    rs = nrs.getResultSet(csql.getPrivateFolderAppointments()
                            .toString());
                } else {
                    rs = nrs.getResultSet(csql
                            .getAllParticipatingAppointments().toString());
                }
            } else {
                ComfireLogger.log("DEBUG: Strange folder type, change to private!",
                        10);
                rs = nrs.getResultSet(csql.getPrivateFolderAppointments()
                        .toString());
            }

            // Null columns get defaults that showDay depends on. field01 becomes " - " and
            // field03, field04 and intfield02 become "". created_from becomes "nobody" and
            // group_right becomes "g", which shows the group icon. The rest stay null.
            while (rs.next()) {

                String intfield01 = rs.getString(1);
                String timestampfield01 = rs.getString(2);
                String timestampfield02 = rs.getString(3);
                String field01 = rs.getString(4);
                if (rs.wasNull()) {
                    field01 = " - ";
                }
                String field02 = rs.getString(5);
                if (rs.wasNull()) {
                    field02 = null;
                }
                String field03 = rs.getString(6);
                if (rs.wasNull()) {
                    field03 = "";
                }
                String field04 = rs.getString(7);
                if (rs.wasNull()) {
                    field04 = "";
                }
                // Line breaks are flattened because field04 ends up inside the single-line
                // JavaScript popup string.
                field04 = field04.replace('\n', ' ');
                field04 = field04.replace('\r', ' ');
                String field05 = rs.getString(8);
                if (rs.wasNull()) {
                    field05 = null;
                }
                String field06 = rs.getString(9);
                if (rs.wasNull()) {
                    field06 = null;
                }
                String field07 = rs.getString(10);
                if (rs.wasNull()) {
                    field07 = null;
                }
                String field08 = rs.getString(11);
                if (rs.wasNull()) {
                    field08 = null;
                }
                String user_right = rs.getString(12);
                if (rs.wasNull()) {
                    user_right = null;
                }
                String intfield02 = rs.getString(13);
                if (rs.wasNull()) {
                    intfield02 = "";
                }
                String intfield04 = rs.getString(14);
                // parsedField05 starts at -1, so only a non-null 0 in the fifteenth column marks a
                // recurring row. A non-numeric value in either column throws
                // NumberFormatException, which the outer catch prints, and the remaining rows are
                // not processed.
                int parsedField04 = lmv;
                if (rs.wasNull()) {
                    intfield04 = null;
                } else {
                    parsedField04 = new Integer(intfield04).intValue();
                }
                String intfield05 = rs.getString(15);
                int parsedField05 = -1;
                if (rs.wasNull()) {
                    intfield05 = null;
                } else {
                    parsedField05 = new Integer(intfield05).intValue();
                }

                String created_from = rs.getString(16);
                if (rs.wasNull()) {
                    ComfireLogger.log("DEBUG: No creator found!", 10);
                    created_from = "nobody";
                }
                String group_right = rs.getString(17);
                if (rs.wasNull()) {
                    group_right = "g";
                }

                // IF INTFIELD05 != NULL AND PARSEDFIELD05==0 THEN ITS A
                // RECURRING APPOINTMENT
                if (intfield05 != null && parsedField05 == 0) {
                    // The template's start and end times are formatted as HH:mm in the user's time
                    // zone once and reused for every occurrence.
                    CalendarBase saveStartCal = new CalendarBase();
                    saveStartCal.setLangCode(nasObj
                            .getLanguage());
                    saveStartCal.setCalendar(
                            timestampfield01,
							GlobalConfig.getDateTimePattern("DATABASE"));
					saveStartCal
							.setTimeZone(
                            (String) nasObj.global.get("TimeZone"));
                    String save_start_time = saveStartCal.getFormatedValue(
							"HH:mm");
                    CalendarBase saveEndCal = new CalendarBase();
                    saveEndCal.setLangCode(nasObj
                            .getLanguage());
                    saveEndCal.setCalendar(
                            timestampfield02,
							GlobalConfig.getDateTimePattern("DATABASE"));
					saveEndCal.setTimeZone(
                            (String) nasObj.global.get("TimeZone"));
					String save_end_time = saveEndCal
							.getFormatedValue("HH:mm");
                    // WE HAVE FIELDS:
                    // FIELD06, FIELD07, INTFIELD05(==0)
                    // CALL CALCULATION
                    HashMap recurring = new HashMap();
                    // calculateRecurring returns a map from occurrence date, in the DATABASE date
                    // pattern, to a position that doMap carries as SPO_recpos.
                    recurring.put(
                            "changed_exceptions",
							CalendarRecurringCollection
									.getChangedExceptions(field08, nasObj));
                    recurring.put("field06", field06);
                    recurring.put("field07", field07);
                    HashMap calulated_recurring = CalendarRecurringCollection
                            .calculateRecurring(
                                    recurring,
                                    nasObj.getLanguage(),
                                    "field06",
                                    "field07",
                                    GlobalConfig.getDatePattern("DATABASE"),
                                    start
                                            .getUserPrefredDateFormat(),
                                    end.getUserPrefredDateFormat(),
                                    0,
                                    true,
                                    false);
                    // The map is a HashMap, so occurrences come out in no fixed order; showDay
                    // sorts each day's entries later.
                    Iterator it = calulated_recurring.keySet().iterator();
                    // LOOP AND DO THE MAPPING
                    String temp, temp2, pos;
                    int off;
                    while (it.hasNext()) {
                        temp = it.next().toString();
                        pos = (String) calulated_recurring.get(temp);

                        // BELOW ONE DAY SPAN: SHIFT THE END BY THE MINUTE
                        // DIFFERENCE, OTHERWISE ADD THE SPAN IN DAYS
                        if (parsedField04 < 1) {
                            // CHECK DISTANCE
                            off = CalendarRecurringCollection.getMinutesDiff(
                                    saveStartCal.getDate().getTime(),
                                    saveEndCal.getDate().getTime(),
                                    parsedField04);
                            // A non-zero difference shifts the end. For example, with off=90 and
                            // an end time of 23:00, adding 90 minutes lands on 00:30 of the next
                            // day, so the occurrence ends at 23:00 the day after it starts.
                            if (off != 0) {
                                startCal = new CalendarBase();
                                startCal.setCalendar(
                                        new StringBuffer().append(temp).append(
                                                " ").append(
                                        save_end_time).toString(),
										GlobalConfig
												.getDateTimePattern("DATABASE"));
								startCal.addValue(Calendar.MINUTE, off);
								temp2 = startCal.getFormatedValue(GlobalConfig
										.getDatePattern("DATABASE"));
							} else {
                                // A zero difference keeps the occurrence ending on its start date.
                                temp2 = temp;
                            }
                        } else {
                            // Spans of one day or more put the end parsedField04 days after the
                            // occurrence date. save_end_time was captured before the loop, so
                            // overwriting saveEndCal here does not change it.
                            saveEndCal.setCalendar(
                                    new StringBuffer().append(temp).append(" ")
                                                      .append(
                                            save_end_time).toString(),
									GlobalConfig.getDateTimePattern("DATABASE"));
							saveEndCal.addValue(Calendar.DATE, parsedField04);
                            temp2 = saveEndCal.getFormatedValue(GlobalConfig
									.getDatePattern("DATABASE"));
						}

                        // Each occurrence is mapped with its own start and end but shares the
                        // series id, so detail links tell occurrences apart only by pos.
                        doMap(
                                intfield01,
                                new StringBuffer().append(temp).append(" ")
                                                  .append(
                                        save_start_time).toString(),
                                new StringBuffer().append(temp2).append(" ")
                                                  .append(
                                        save_end_time).toString(),
                                field01,
                                field02,
                                field03,
                                field04,
                                field05,
                                user_right,
                                intfield02,
                                pos,
                                created_from,
                                group_right);
                    }
                } else {
                    // NORMAL MAPPING
                    doMap(
                            intfield01,
                            timestampfield01,
                            timestampfield02,
                            field01,
                            field02,
                            field03,
                            field04,
                            field05,
                            user_right,
                            intfield02,
                            "-1",
                            created_from,
                            group_right);
                }

            }
            // Reached only when every row is processed; an exception skips it.
            rs.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds one appointment's 13-field array to every day key of entries whose 24-hour window
     * overlaps the appointment. The same array object is shared by all those days.
     */
    private void doMap(
            String intfield01,
            String timestampfield01,
            String timestampfield02,
            String field01,
            String field02,
            String field03,
            String field04,
            String field05,
            String user_right,
            String intfield02,
            String intfield05,
            String created_from,
            String group_right) {
        try {
            // Both timestamps are parsed in the DATABASE pattern and then switched to the user's
            // time zone before their millisecond values are compared.
            CalendarBase sd1 = new CalendarBase();
            sd1.setLangCode(nasObj.getLanguage());
            sd1.setCalendar(
                    timestampfield01,
					GlobalConfig.getDateTimePattern("DATABASE"));
			sd1.setTimeZone(
                    (String) nasObj.global.get("TimeZone"));
			CalendarBase sd2 = new CalendarBase();
            sd2.setLangCode(nasObj.getLanguage());
            sd2.setCalendar(
                    timestampfield02,
					GlobalConfig.getDateTimePattern("DATABASE"));
			sd2.setTimeZone(
                    (String) nasObj.global.get("TimeZone"));

			// Slot order is fixed: 0 id, 1 start, 2 end, 3 to 7 field01 to field05, 8 user_right,
			// 9 intfield02, 10 position, 11 creator, 12 group_right. showDay reads these by index.
			String[] entry = new String[13];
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
            // calc starts at midnight of the start day in the user's time zone and steps one day
            // at a time.
            CalendarBase calc = new CalendarBase();
            calc.setCalendar(new StringBuffer().append(
                    sd1.getFormatedValue(
							GlobalConfig.getDatePattern("DATABASE"))).append(
                    " 00:00").toString(),
					new StringBuffer().append(
							GlobalConfig.getDatePattern("DATABASE")).append(
							" HH:mm").toString(),
					(String) nasObj.global
							.get("TimeZone"));

			// ls and le bound the appointment; each day window is [cac, cac + MILLI_DAY).
			long ls = sd1.getDate().getTime();
			long le = sd2.getDate().getTime();
			long cac;
			// The do-while checks at least the start day. Example: an entry from 22:00 Tuesday to
			// 02:00 Wednesday overlaps both days' windows; Thursday's start is past le, so the
			// loop ends. Days before the week may get keys, but showDay reads only the week's
			// seven.
			do {
				cac = calc.getDate().getTime();
				long t2 = cac + CalendarRecurringCollection.MILLI_DAY;
				// A missing day key gets a new Vector, which is put back after the entry is added.
				if (DayList.overlaps(cac, t2, ls, le)) {
					String mapday = calc.getFormatedValue("dd.MM.yyyy");
					Vector v = (Vector) entries.get(mapday);
					if (v == null) {
						v = new Vector();
					}
					v.add(entry);
					entries.put(mapday, v);
				}
				// The loop also stops at calEnd, so a long appointment is never mapped past the
				// shown week.
				calc.addValue(Calendar.DATE, 1);

			} while (cac < le && cac < calEnd);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the HTML for one day cell: holiday lines first, then up to six appointments sorted
     * through CalendarObject, then a link to the day list when more exist. A day with no entries
     * returns only its holidays.
     */
    public String showDay(String d) {
        StringBuffer dsb = new StringBuffer(1024);
        int vs, ss, coc = 0;
        // co starts with one slot and is grown by DayList.expandArray whenever the last slot is
        // about to be used, so one slot always stays spare and null.
        CalendarObject[] co = new CalendarObject[1];

        // CHECK FOR HOLIDAYS IN HOLIDAYHASHTABLE
        try {
            // The dd.MM.yyyy day key is converted to the DATABASE pattern so it matches the keys
            // selectWeek stored in holidays.
            startCal = new CalendarBase();
            startCal.setCalendar(d, "dd.MM.yyyy");
            String hc = startCal.getFormatedValue(GlobalConfig
					.getDatePattern("DATABASE"));
			// Each holiday string is written on its own line above the appointments.
			if (holidays.containsKey(hc)) {
                ArrayList al = (ArrayList) holidays.get(hc);
                for (int i = 0; i < al.size(); i++) {
                    dsb.append(
                            new StringBuffer().append(
                                    (String) al.get(i)).append("<BR>")
                                              .toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // vs counts every entry of the day; ss caps the rendered ones at six. Only the first six
        // in the Vector are built, and the sort comes after that choice.
        Vector v = (Vector) entries.get(d);
        if (v != null) {
            vs = v.size();
            ss = vs;
            if (ss > 6) {
                ss = 6;
            }
            StringBuffer sb;
            String[] entry;
            for (int i = 0; i < ss; i++) {
                sb = new StringBuffer();

                // When coc reaches the last index, the array is expanded before writing, keeping
                // the spare slot.
                if (co.length - 1 == coc) {
                    co = DayList.expandArray(co, coc);
                }
                CalendarObject cac = new CalendarObject();
                entry = (String[]) v.elementAt(i);
                // Start and end are parsed again from the stored strings; a parse failure is
                // printed and the calendar keeps whatever new CalendarBase started with.
                startCal = new CalendarBase();
				startCal.setLangCode(nasObj.getLanguage());
				try {
					startCal
							.setCalendar(entry[1], GlobalConfig
									.getDateTimePattern("DATABASE"));
				} catch (Exception e) {
					e.printStackTrace();
				}
                startCal.setTimeZone(
                        (String) nasObj.global.get("TimeZone"));

                endCal = new CalendarBase();
				endCal.setLangCode(nasObj.getLanguage());
				try {
					endCal.setCalendar(entry[2], GlobalConfig
							.getDateTimePattern("DATABASE"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				endCal.setTimeZone(
                        (String) nasObj.global.get("TimeZone"));
				// START AND END DAY OF THE ENTRY, TO CHECK WHETHER IT
                // STARTS AND ENDS ON THIS DAY
                String fpd1 = startCal.getFormatedValue("dd.MM.yyyy");
                // When fpd1 and fpd2 both equal d, the entry starts and ends on this day, and only
                // then does the rights branch show its times.
                String fpd2 = endCal.getFormatedValue("dd.MM.yyyy");
                // The start time is stored so the sort below can order by it through
                // CalendarObject.
                cac.setStart(startCal.getDate().getTime());
                // Full date and time of both ends in the user's language pattern, shown in the
                // hover popup.
                String time = new StringBuffer().append(
                        startCal.getFormatedValue(
                                GlobalConfig.getDateTimePattern(nasObj.getLanguage())))
                                                               .append(" - ")
                                                               .append(
                        endCal.getFormatedValue(
                                GlobalConfig.getDateTimePattern(nasObj.getLanguage())))
                                                               .toString();
				String field01_t = entry[3];
				field01_t = TagConvert.removeSpecialTags(field01_t);

				String field02 = entry[4];
				if (field02 != null) {
					field02 = TagConvert.removeSpecialTags(field02);
				}

				// Both kinds of quote are escaped because field04 lands inside the single-quoted
				// popup('...') JavaScript argument.
				String field04 = entry[6];
				field04 = TagConvert.replaceTag(field04, "\"", "\\\"");
                field04 = TagConvert.replaceTag(field04, "'", "\\'");
				field04 = TagConvert.removeSpecialTags(field04);
				// total_show is the visible title; with a location it gets "  (location)".
				String total_show = TagConvert.removeSpecialTags(entry[3]);
				String show_location = "";
                if (field02 != null) {
                    total_show = new StringBuffer().append(total_show).append(
                            "  (").append(field02).append(")").toString();
                    show_location = new StringBuffer().append(" (").append(
							TagConvert.removeSpecialTags(field02)).append(
							")").toString();
				}
				// Flags are cleared before getMembers runs, because getMembers only sets
				// isParticipant and never clears it at the start.
				boolean rights = false;
				isParticipant = false;
				matchFlag = false;

                // Read access comes from folder permissions and the creator; getMembers then
                // decides whether the participant list may be shown.
                rights = getRights(entry[11]);
                String sm = "";
                if (rights) {
                    sm = getMembers(entry[0], entry[8], true);
                } else {
                    sm = getMembers(entry[0], entry[8], false);
                }

                // In a public folder with mpsfsap set, a readable entry keeps its detail link only
                // if getMembers just found the user among its members, so these two steps must
                // stay in this order.
                if (rights && nasObj.user.containsKey("mpsfsap") && OXFolderTools.isFolderPublic(oxFolder)) {
                    rights = isParticipant;
                }
                // Non-recurring entries carry "-1", which selectWeek passes for normal rows.
                String pos = "&SPO_recpos=-1";
                if (entry[10] != null) {
                    pos = new StringBuffer("&SPO_recpos=").append(entry[10])
                                                          .toString();
                }

                // RIGHTS
                if (rights) {
                    // With rights, the entry links to its detail page and the popup shows title,
                    // location, time, description, members and resources. Without rights, the link
                    // goes nowhere and the popup shows only time, members and resources, with the
                    // owner's name added after the resources.
                    sb.append(
                            new StringBuffer()
                                    .append("<a href=\"").append(
                                            netprocess).append("?NAS_ID=").append(
                                            nas_id).append("&sessionID=").append(
                                            nas_id).append(
                                            "&SITE=calendar/calendar_detail&d=")
                                    .append(fpd1).append("&vkn=").append(
                                            entry[0]).append(
                                            "&SPO_backurl=calendar/week").append(
                                            pos).append("\" onMouseOver=\"popup('")
                                    .append(
                                            TagConvert.removeSpecialTags(field01_t))
                                    .append(" ").append(show_location).append(
                                            "<BR>").append(time)
                                    .append("<BR>").append(
                                            TagConvert
                                                    .removeSpecialTags(field04))
                                    .append("<BR>").append(sm)
                                    .append("<BR>").append(
                                            getResources(entry[0], null))
                                    .append("');\" onMouseOut=\"popout();\">")
                                    .toString());
                    // intfield02 defaults to "", so length() is safe to call, and any non-empty
                    // value marks a series.
                    if (entry[9].length() > 0) {
                        // SERIE
                        sb.append(new StringBuffer().append("<img src=\"")
                                .append(nasObject.imgDir).append(
                                        "/icons/serie_icon.png\" align=\"top\" border=\"0\">&nbsp;")
                                                    .toString());
                    }
                    // A non-null field05 marks a full-day entry.
                    if (entry[7] != null) {
                        // FULL DAY
                        sb.append(new StringBuffer().append("<img src=\"")
                                .append(nasObject.imgDir).append(
                                        "icons/icon_calendar_24h.png\" border=\"0\">&nbsp;")
                                                    .toString());
                    }

                    // IS THIS A GROUP APPOINTMENT ?
                    if (entry[12].equals("g")) {
                        sb.append(new StringBuffer().append("<img src=\"")
                                .append(nasObject.imgDir).append(
                                "icons/icon_group.png\" border=\"0\">&nbsp;")
                                                    .toString());
                    }

                    // Start and end times appear only for entries within this single day;
                    // multi-day entries show just their icons and title.
                    if (d.equals(fpd1) && d.equals(fpd2)) {
                        sb.append(new StringBuffer().append(startCal
                                .getFormatedValue(GlobalConfig
										.getTimePattern(nasObj.getLanguage())))
										.append(" ")
										.append(endCal
                                                        .getFormatedValue(
                                        GlobalConfig.getTimePattern(nasObj.getLanguage())))
														.append("&nbsp;")
														.toString());
                    }
                    // Titles longer than 37 characters are cut to 37 plus " ...", unless an &
                    // appears in those 37, so a character reference there is never split. For
                    // example, a 50-character title with no & becomes its first 37 characters.
                    if (total_show.length() > 37 && total_show.substring(0, 37).indexOf("&") == -1) {
                        total_show = new StringBuffer().append(
                                total_show.substring(0, 37)).append(" ...")
                                                      .toString();
                    }
                    // declinedFlag holds the value left by the getMembers call for this entry.
                    if (declinedFlag == 1) {
                        total_show = new StringBuffer().append("<s>").append(
                                total_show).append("</s>").toString();
                    }

                    // Entries the user takes part in, or owns with no counted members, are shown
                    // in bold.
                    if (isParticipant) {
                        sb.append(new StringBuffer().append("<b>").append(
                                total_show).append("</b>").toString());
                    } else {
                        sb.append(total_show);
                    }

                } else {
                    // NO VIEW RIGHTS
                    sb.append(new StringBuffer().append(
                            "<a href=\"#\" onMouseOver=\"popup('").append(time)
                                                                  .append(
                                    "<BR>").append(sm)
                                                          .append("<BR>")
                                                          .append(
                                    getResources(entry[0], entry[8]))
                                                          .append(
                                            "');\" onMouseOut=\"popout();\">&nbsp;")
                                                          .toString());
                    if (entry[9].length() > 0) {
                        // SERIE
                        sb.append(new StringBuffer().append("<img src=\"")
                                                          .append(
                                nasObject.imgDir).append(
                                        "/icons/serie_icon.png\" align=\"top\" border=\"0\">")
                                .toString());
                    }

                    if (entry[7] != null) {
                        // FULL DAY
                        sb.append(new StringBuffer().append("<img src=\"")
                                .append(nasObject.imgDir).append(
                                        "icons/icon_calendar_24h.png\" border=\"0\">")
                                                    .toString());
                    }

                    // IS THIS A GROUP APPOINTMENT ?
                    if (entry[12].equals("g")) {
                        sb.append(new StringBuffer().append("<img src=\"")
                                .append(nasObject.imgDir).append(
                                "icons/icon_group.png\" border=\"0\">")
                                                    .toString());
                    }

                    // Without rights, the times are written in both branches, so they show whether
                    // or not the entry spans days.
                    if (d.equals(fpd1) && d.equals(fpd2)) {
                        sb.append(new StringBuffer().append(startCal
                                .getFormatedValue(GlobalConfig
                                        .getTimePattern(nasObj.getLanguage())))
										.append(" ")
										.append(endCal
                                                        .getFormatedValue(
                                        GlobalConfig
                                        .getTimePattern(nasObj.getLanguage())))
														.append("&nbsp;")
														.toString());
                    } else {
                        sb.append(new StringBuffer().append(startCal
                                .getFormatedValue(GlobalConfig
										.getTimePattern(nasObj.getLanguage())))
										.append(" ")
										.append(endCal
                                                        .getFormatedValue(
                                        GlobalConfig
                                        .getTimePattern(nasObj.getLanguage())))
														.append("&nbsp;")
														.toString());
                    }

                }

                // The finished HTML is parked in a CalendarObject so the entries can be sorted
                // before output.
                sb.append("</a><BR>");
                cac.setStringBuffer(sb);
                co[coc] = cac;
                coc++;
            }

            // Only the filled slots 0 to coc-1 are sorted, using CalendarObject's own ordering.
            Arrays.sort(co, 0, coc);

            // The null check skips the spare slot left by the expansion rule.
            for (int i = 0; i < co.length; i++) {
                Object o = co[i];
                if (o != null) {
                    CalendarObject cac = (CalendarObject) o;
                    dsb.append(cac.getStringBuffer());
                }
            }
            // More than six entries adds a plus icon that submits calform to the calendar_list
            // site for this day.
            if (vs > 6) {
                dsb.append(
                        new StringBuffer().append(
                                "<a href=\"javascript:document.calform.SITE.value='calendar/calendar_list';document.calform.d.value='")
                                          .append(d).append(
                                        "';document.calform.submit();\">")
                                          .toString());
                dsb.append(
                        new StringBuffer().append("&nbsp;<img src=\"").append(
                                nasObject.imgDir)
                                          .append(
                                        "icons/icon_mini_plus.png\" border=\"0\" align=\"absmiddle\">")
                                          .toString());
                dsb.append("</a>");

            }
            return dsb.toString();
        }
        return dsb.toString();
    }

    /**
     * Returns an HTML snippet naming up to five members of the appointment, or the owner's name
     * when no member row is counted. It also sets isParticipant and declinedFlag for showDay as a
     * side effect.
     */
    String getMembers(String intfield01, String u, boolean hasread) {
        StringBuffer sb = new StringBuffer();

        try {
            // Without read rights and with strict_read_access set to "true", the list is hidden. A
            // NullPointerException in this check is ignored, and the list is then shown.
            if (!hasread
                    && GlobalConfig.getParameter("strict_read_access").equals(
                    "true")) {
                // if both conditions apply, we must not
				// show the participants
				return "";
			}
		} catch (NullPointerException npe) {
		}
		// OTHERWISE create a LIST OF THE PARTICIPANTS
		try {
            String fsn, conf, memberName, memberUid;
            NasResultSet nrsm = new NasResultSet(nasObj.con);
            // intfield01 is the appointment id from slot 0 of the entry.
            ResultSet rsm = nrsm.getResultSet(
                    new StringBuffer().append(
                            "select member_uid, member_name, confirm FROM prg_dates_members WHERE object_id = '")
                                      .append(intfield01).append("'")
                                      .toString());

            int counter = 0;
            while (rsm.next()) {
                memberUid = rsm.getString(1);
                // The user's own row sets isParticipant. A later row with confirm "F" clears it
                // and sets declinedFlag to 1; any other non-null confirm sets declinedFlag to 0.
                // The last such row decides.
                if (!isParticipant) {
                    if (memberUid.equals(nas_user_mail)) {
                        isParticipant = true;
                    }
                }
                memberName = rsm.getString(2);
				memberName = TagConvert.removeSpecialTags(TagConvert
						.removeSpecialTags(memberName));
                conf = rsm.getString(3);
                if (!rsm.wasNull()) {
                    if (conf.equalsIgnoreCase("F")) {
                        isParticipant = false;
                        declinedFlag = 1;
                    } else {
                        declinedFlag = 0;
                    }

                }
                // wasNull refers to the confirm column, the last one read, so rows without a
                // confirm value are neither listed nor counted.
                if (!rsm.wasNull()) {
                    if (counter == 0) {
						sb.append("<HR>");
						// Commas inside names become spaces so they don't blur with the ",&nbsp;"
						// separators.
						sb.append(memberName.replace(',', ' '));
                    } else if (counter < 5) {
                        sb.append(",&nbsp;");
                        sb.append(memberName.replace(',', ' '));
                    }
                    // Names one to five are joined, and " ..." follows the fifth, even when there
                    // are exactly five.
                    if (counter == 4) {
                        sb.append(" ...");
                    }
                    counter++;

                }
            } // END WHILE
            // IF NO PARTICIPANTS, LDAP REQUEST
            if (counter == 0) {
                // No counted members means the owner, u from user_right, is shown instead, looked
                // up through the LDAP cache.
                fsn = getCachedForeSureName(u);
                sb.append(TagConvert.removeSpecialTags(TagConvert
                        .removeSpecialTags(fsn)));
                // With no members listed, the viewer is treated as a participant, so the title
                // turns bold.
                isParticipant = true; // OWNER HAS ALL RIGHTS
            }
            rsm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Returns "<HR>" followed by up to five resource names. When u is given and any resource row
     * existed, the owner's name is added in parentheses.
     */
    String getResources(String intfield01, String u) {
        StringBuffer sb = new StringBuffer();
        boolean found = false;
        try {
            NasResultSet nrsr = new NasResultSet(nasObj.con);
            // Rows with a null user_right are excluded in SQL; the wasNull check below also skips
            // any that get through.
            ResultSet rsr = nrsr.getResultSet(
                    new StringBuffer().append(
                            "select user_right from prg_date_resources WHERE object_id = ")
                                      .append(intfield01).append(
                                    " AND user_right IS NOT NULL ").toString());
            String r;
            int counter = 0;
            while (rsr.next()) {
                // found is set before the null check, so a row alone is enough to add the owner's
                // name later.
                found = true;
				r = rsr.getString(1);
				if (rsr.wasNull())
					continue;
				r = TagConvert.removeSpecialTags(DayViewWorker.resourceName(r, nasObj));
				// The rule is counter 0 writes the rule, 1 to 4 add ",&nbsp;", and the sixth
				// resource writes " ..." and stops. This yields at most five names.
				if (counter == 0) {
					sb.append("<HR>");
                }
				if (counter > 4) {
					sb.append(" ...");
					break;
                }
				if (counter > 0)
					sb.append(",&nbsp;");
                sb.append(r);
                counter++;
            }
            rsr.close();
            // Only the no-rights popup passes u, so only that popup names the owner here.
            if (found && u != null) {
				String fsn = getCachedForeSureName(u);
				sb.append(new StringBuffer().append("<BR>(").append(
						TagConvert.removeSpecialTags(fsn)).append(")")
						.toString());
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Read access is granted by read-all permission, or by read-own permission when the current
     * user created the entry. Without permissions loaded, the answer is always false.
     */
    boolean getRights(String createdfrom) {
		if (oclPermission != null) {
			if (oclPermission.canReadAllObjects())
				return true;
			if (oclPermission.canReadOwnObjects()
					&& nasObj.getUser().equals(createdfrom))
				return true;
		}
        return false;
    }

    private String format(String s) {

        if (s.length() == 1) {
            s = new StringBuffer("0").append(s).toString();
        }
        s = new StringBuffer().append(s).append(":00").toString();
        return s;
    }

    /**
     * Writes and flushes the whole HTML as UTF-8 bytes; an IOException is dropped without notice.
     */
    private final void sendOutput(String s) {
        try {
            nasObj.out.write(s.getBytes("UTF-8"));
            nasObj.out.flush();
        } catch (IOException ioe) {
        }
    }

    /**
     * Builds the day select named sd, which onBeforeHtmlLoad reads on the next submit.
     */
    public String returnDays() {
        StringBuffer sb = new StringBuffer();
        int todayDay = calendar.getValue(Calendar.DATE);
        int todayMonth = calendar.getValue(Calendar.MONTH);
        int todayYear = calendar.getValue(Calendar.YEAR);
        int monthDays = calendar.getMonthDays(todayMonth, todayYear);
        sb.append(
                "<select name=\"sd\" onChange=\"this.form.submit();\" class=\"select-normal\">");
        // Options run from 1 to the month's day count, so a 30-day month gets 30 options, with the
        // current day selected.
        for (int i = 1; i <= monthDays; i++) {
            if (i == todayDay) {
                sb.append(new StringBuffer().append("<option value=\"").append(
                        i).append("\" selected>").append(i).append(
                        "</option>").toString());
            } else {
                sb.append(new StringBuffer().append("<option value=\"").append(
                        i).append("\" >").append(i).append("</option>")
                                            .toString());
            }
        }
        sb.append("</select>");
        return sb.toString();
    }

    /**
     * Option values are 0 to 11, which matches the +1 applied to sm in onBeforeHtmlLoad; the
     * labels come from month.
     */
    public String returnMonth() {
        StringBuffer sb = new StringBuffer();
        int todayMonth = calendar.getValue(Calendar.MONTH);
        sb.append(
                "<select name=\"sm\" onChange=\"this.form.submit();\" class=\"select-normal\">");
        for (int i = 0; i <= 11; i++) {
            if (i == todayMonth) {
                sb.append(new StringBuffer().append("<option value=\"").append(
                        i).append("\" selected>").append(month[i]).append(
                        "</option>").toString());
            } else {
                sb.append(new StringBuffer().append("<option value=\"").append(
                        i).append("\" >").append(month[i])
                        .append("</option>").toString());
            }
        }
        sb.append("</select>");
        return sb.toString();
    }

    /**
     * Builds the year select named sy around the year of "d".
     */
    public String returnYear() {
        StringBuffer sb = new StringBuffer();
        int todayYear = calendar.getValue(Calendar.YEAR);
        // The range covers eleven years: for a year Y, the options are Y-5 through Y+5 with Y
        // selected.
        int s = todayYear - 5;
        int e = todayYear + 5;
        sb.append(
                "<select name=\"sy\" onChange=\"this.form.submit();\" class=\"select-normal\">");
        for (int i = s; i <= e; i++) {
            if (i == todayYear) {
                sb.append(new StringBuffer().append("<option value=\"").append(
                        i).append("\" selected>").append(i).append(
                        "</option>").toString());
            } else {
                sb.append(new StringBuffer().append("<option value=\"").append(
                        i).append("\" >").append(i).append("</option>")
                                            .toString());
            }
        }
        sb.append("</select>");
        return sb.toString();
    }

    private class FSNameAndUID implements Comparable {
        private String fsname;

        private String uid;

        String getFSName() {
            return fsname;
        }

        String getUID() {
            return uid;
        }

        public int compareTo(Object o) throws java.lang.ClassCastException {
            FSNameAndUID other = (FSNameAndUID) o;
            return fsname.compareTo(other.getFSName());
        }

        FSNameAndUID(String uid, String fsname) {
            this.uid = uid;
            this.fsname = fsname;
        }
    }

    /**
     * A cache miss shows up as the NullPointerException from calling toString on null, which
     * triggers the LDAP lookup. The name is built as element 1, a space, then element 0, and
     * cached for later calls.
     */
    private String getCachedForeSureName(String u) {
        try {
            return ldapcache.get(u).toString();
        } catch (NullPointerException npe) {
            // SEARCH LDAP if user not in ldapcache
            UserGroupHandle ugh = Factory
                    .newUserGroupHandle(nasObj.getLDAP());
            String[] fsn = ugh.getForeSureName(u);
            String fsname = new StringBuffer().append(fsn[1]).append(" ")
                .append(fsn[0]).toString();
            ugh.close();
            ldapcache.put(u, fsname);
            return fsname;
        }

    }

    /**
     * Loads the folder data and merged permissions that selectWeek, showDay and the magic tag rely
     * on. A non-calendar folder leads to a redirect page, and any failure leads to "nopriv".
     */
    private void createFolderDeps(nasObject nasObj) {
        // GET PERMISSIONS AND OXFOLDER OBJECT
        try {

            // The explicit folder id has priority over the standard folder found in
            // onBeforeHtmlLoad.
            if (nasObj.global.containsKey("oxfolder_id")) {
                oxFolderMap = InitWorker.oxfolderpool
                        .requestOXFolderObject(
                                nasObj.global,
                                (String) nasObj.global
                                        .get("oxfolder_id"),
                                nasObj.con);
            } else if (nasObj.global.containsKey("oxcalendarstandardfolder")) {
                oxFolderMap = InitWorker.oxfolderpool
                        .requestOXFolderObject(
                                nasObj.global,
                                (String) nasObj.global
                                        .get("oxcalendarstandardfolder"),
                                nasObj.con);
            }
            // IF NOT CALENDAR FOLDER SHOW REDIRECT PAGE
            if (!OXFolderTools.isFolderCalendar(OXFolderTools
                    .getOxFolderObjectFromMap(oxFolderMap))) {
                // The redirect page gets its texts and a target of calendar/calendar carrying the
                // current "d". oxfolder_id is also switched to the standard calendar folder, so
                // later requests use it.
                nasObj.site = "redirect_folder";
                nasObj.user.put("redirect-header", nasObj.getCode(
						"ca041"));
				nasObj.user.put("redirect-message", nasObj.getCode(
						"ca042"));
				nasObj.user.put("redirect", "calendar/calendar");
                nasObj.user
                        .put(
                                "nameValuePair",
                                new StringBuffer().append("&d=").append(
                                        (String) nasObj.user.get("d"))
                                                  .toString());
                // SWITCH TO THE STANDARD CALENDAR FOLDER FOR FUTURE USE.
                nasObj.global.put("oxfolder_id",
                        OXFolderTools
                                .getCalendarStandardFolder(
                                        nasObj.getUser(),
                                        nasObj.con));
            }
            // Permissions are merged for the user and the groups in memberingroups.
            oclPermission = OXFolderTools.getMergedPermissionsFromMap(
                    oxFolderMap, nasObj
                            .getUser(), (String) nasObj.global.get("memberingroups"), nasObj.con);
            // A folder that is not visible sends the request to "nopriv", although the permission
            // object stays set.
            if (!oclPermission.isFolderVisible()) {
                nasObj.site = "nopriv";
            }

        } catch (Exception e) {
            // Any exception clears oxFolderMap, so later lazy lookups start from null, and it
            // sends the user to "nopriv".
            e.printStackTrace();
            oxFolderMap = null;
            nasObj.site = "nopriv";
        }

    }

    /**
     * Turns a folder owner's uid into the PUID that CalendarSql's setUser expects. The handle is
     * closed in finally, and any failure returns "".
     */
    private String mapOwnerToMail(String uid) {
        try {
            UserGroupHandle ugh = Factory
                    .newUserGroupHandle(nasObj.getLDAP());
            try {
                Participants p = new Participants(new HashMap(),
                        nasObj, ugh, null);
                return p.getPUIDWithUID(uid);
            } finally {
                ugh.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Loads the localized month and weekday labels for this request from the language codes.
     */
    private void initLangTags(nasObject nasObj) {
        month = new String[] {
        nasObj.getCode("calshow_month_jan"),
                nasObj.getCode("calshow_month_feb"),
                nasObj.getCode("calshow_month_mar"),
                nasObj.getCode("calshow_month_apr"),
                nasObj.getCode("calshow_month_mai"),
                nasObj.getCode("calshow_month_jun"),
                nasObj.getCode("calshow_month_jul"),
                nasObj.getCode("calshow_month_aug"),
                nasObj.getCode("calshow_month_sep"),
                nasObj.getCode("calshow_month_oct"),
                nasObj.getCode("calshow_month_nov"),
                nasObj.getCode("calshow_month_dec") };
        // Monday comes first, so index i matches the i-th day after the week start set in
        // initWeekView and the indices in rowOrder.
        days = new String[] {
        nasObj.getCode("calshow_fullday_mon"),
                nasObj.getCode("calshow_fullday_tue"),
                nasObj.getCode("calshow_fullday_wed"),
                nasObj.getCode("calshow_fullday_thu"),
                nasObj.getCode("calshow_fullday_fri"),
                nasObj.getCode("calshow_fullday_sat"),
                nasObj.getCode("calshow_fullday_sun") };
    }
}
