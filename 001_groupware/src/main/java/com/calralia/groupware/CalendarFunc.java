/*
 * Builds the HTML table rows of a small month calendar and sends them out as UTF-8 bytes through
 * write. There are two modes. In picker mode (initSmallCalendar) each day cell writes its date
 * into a field of the opener window and closes the popup. In view mode (initSmallView) cells load
 * day, week and month pages through loadPage, and days that doFill finds in the user's
 * appointments are highlighted. Each mode follows the same order of calls. doArrowTitle reads cb
 * while it is on the 1st of the month. initM then records that month in m and y and moves cb back
 * to the grid start. doMonth walks cb forward day by day, so cb must be reset before a second
 * month is drawn.
 */
package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.sql.NasResultSet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Renders the small month calendar as HTML table rows through write. It is either a date picker that
 * writes the chosen day into a field of the opener window, or a navigation view with day, week and
 * month links and with days holding appointments highlighted.
 */
public class CalendarFunc extends Management {



    /**
     * The cursor calendar that every method reads in its current state. After doMonth it sits past
     * the rendered grid.
     */
    private CalendarBase cb;
    private nasObject no;
    /**
     * td, tm and ty are the day, zero-based month and year of a freshly made CalendarBase, and am
     * copies tm. doMonth marks the cell equal to td, am and ty. lmv picks a block of 7 day names
     * or 12 month names, but the arrays hold a single block, so only 0 indexes within them.
     */
    public int td,tm,ty,am,lmv=0;
    private int jy;
    private String netprocess,nas_id,site;
    /**
     * The zero-based month and the year being displayed, fixed by initM before cb moves to the
     * grid start. doMonth greys the cells outside m and stops once a row ends outside it.
     */
    private int m,y;
    /**
     * form and field name the opener's form and input. openerLink is the JavaScript link prefix
     * that each picker cell completes with its date.
     */
    private String form,field,openerLink;
    /**
     * Single-quoted URLs passed as the first two loadPage arguments. They stay empty in picker
     * mode, and doArrowTitle relies on that to leave out the month link.
     */
    private String link_top = "", link_inTop = "";

    /**
     * Keys are "dd.MM.yyyy" day strings with the value "1", and only key presence is tested. The
     * map is null until doFill has run.
     */
    private HashMap cv;

    public String[] month,days;

    /**
     * Scratch calendar used by doFill to shift a recurring occurrence's end by a minute offset.
     */
    private CalendarBase sd1;

    /**
     * Picks the mode from the request. Only the object named "smallView" renders anything. A SITE
     * containing "rightCalendar" gets the view mode, and any other SITE gets the date picker. form
     * and field are read first, so both modes can carry them in their arrow links.
     */
    public void onAfterNASGetObject(nasObject no) {
        super.onAfterNASGetObject(no);
        form = (String) no.user.get("form");
        field = (String) no.user.get("field");
        if(((String) no.user.get("SITE")).indexOf("rightCalendar")!=-1) {
            if(no.name.equals("smallView")) {
                this.no=no;
                initLangTags(no);
                site = "rightCalendar";
                try {
                     // A NullPointerException here, for example from a missing NAS_ID, ends
                     // rendering silently and leaves whatever rows were already written.
                     initSmallView();
                }catch (NullPointerException npe) {}
            }
        } else {
            if(no.name.equals("smallView")) {
                this.no=no;
                initLangTags(no);
                initSmallCalendar();
            }
        }
    }

    /**
     * Picker mode: one month, arrows jumping by one month, no appointment highlighting. doFill is
     * not called, so cv is whatever this instance last held, and while it is null doMonth's lookup
     * throws and falls back to the plain style.
     */
    public void initSmallCalendar() {
        cb = new CalendarBase();
        td=cb.getValue(Calendar.DAY_OF_MONTH);
        tm=cb.getValue(Calendar.MONTH);
        am=tm;
        ty=cb.getValue(Calendar.YEAR);
        try{
            // Moves cb to the 1st of the current month. tm is zero-based, so with tm=2 and ty=2025
            // the text is "01.3.2025".
            cb.setCalendar(new StringBuffer().append("01.").append(tm+1).append(".").append(ty).toString(), "dd.MM.yyyy");
        }catch(Exception ef) {}
        cb.setLangCode(no.getLanguage());
        netprocess = no.global.get("netprocess").toString();
        nas_id = no.user.get("NAS_ID").toString();
        site = "calendar/calendar_small";
        openerLink = new StringBuffer().append("<a href=\"javascript:opener.document.forms[").append(jsStringLiteral(form)).append("].elements[").append(jsStringLiteral(field)).append("].value='").toString();
        try{
            // The requested day "d" is tried in the language's date pattern, then in "dd.MM.yyyy".
            // Either way cb is then reset to the 1st of that month. If "d" is missing or both
            // parses fail, cb stays on the 1st of the current month.
            String d = no.user.get("d").toString();
            cb.setCalendar(d,GlobalConfig.getDatePattern(no.getLanguage()));
            cb.setCalendar(new StringBuffer().append("01.").append(cb.getValue(Calendar.MONTH)+1).append(".").append(cb.getValue(Calendar.YEAR)).toString(),"dd.MM.yyyy");
        } catch (Exception npe) {
            try{
                String d = no.user.get("d").toString();
                cb.setCalendar(d,"dd.MM.yyyy");
                cb.setCalendar(new StringBuffer().append("01.").append(cb.getValue(Calendar.MONTH)+1).append(".").append(cb.getValue(Calendar.YEAR)).toString(),"dd.MM.yyyy");
            } catch (Exception ee) {
            }
        }
        int sm = cb.getValue(Calendar.MONTH);
        int sy = cb.getValue(Calendar.YEAR);
        // Must run before initM, because doArrowTitle derives the title and the previous/next
        // dates from cb while it is still on the 1st.
        doArrowTitle(1,true);
        initM();
        doMonthTitle();
        doMonth(false);
    }

    /**
     * View mode: one or two months with appointment highlighting and loadPage links. Runs the same
     * steps as the picker, plus doFill before each month so that cv covers that month's grid.
     */
    public void initSmallView() {

        cb = new CalendarBase();
        td=cb.getValue(Calendar.DAY_OF_MONTH);
        tm=cb.getValue(Calendar.MONTH);
        am=tm;
        ty=cb.getValue(Calendar.YEAR);
        try{
            cb.setCalendar(new StringBuffer().append("01.").append(tm+1).append(".").append(ty).toString(), "dd.MM.yyyy");
        }catch(Exception ef) {}
        cb.setLangCode(no.getLanguage());
        netprocess = no.global.get("netprocess").toString();
        nas_id = no.user.get("NAS_ID").toString();
        // link_top and link_inTop are stored with their surrounding single quotes, so they can be
        // dropped straight into loadPage(...) argument lists.
        link_top = new StringBuffer().append("'").append(netprocess).append("?sessionID=").append(nas_id).append("&SITE=top&changeFolderArea=f&NAS_ID=").append(nas_id).append("&SPO_headerType=calendar'").toString();
        link_inTop = new StringBuffer().append("'").append(netprocess).append("?sessionID=").append(nas_id).append("&SITE=topArea&NAS_ID=").append(nas_id).append("&SPO_headerType=calendar'").toString();
        try{
            String d = no.user.get("d").toString();
            // Keeps the raw requested date in the global map before parsing, so initAll can
            // restore it later when the request carries AHS.
            no.global.put("SMFD",d);
            cb.setCalendar(d,GlobalConfig.getDatePattern(no.getLanguage()));
            cb.setCalendar(new StringBuffer().append("01.").append(cb.getValue(Calendar.MONTH)+1).append(".").append(cb.getValue(Calendar.YEAR)).toString(),"dd.MM.yyyy");
        } catch (Exception npe) {
            try{
                String d = no.user.get("d").toString();
                cb.setCalendar(d,"dd.MM.yyyy");
                cb.setCalendar(new StringBuffer().append("01.").append(cb.getValue(Calendar.MONTH)+1).append(".").append(cb.getValue(Calendar.YEAR)).toString(),"dd.MM.yyyy");
            } catch (Exception ee) {
            }
        }
        int sm = cb.getValue(Calendar.MONTH);
        int sy = cb.getValue(Calendar.YEAR);
        // Number of months shown and the jump size of the arrows. It defaults to 2 when jump_range
        // is missing or not a number, and is clamped to 1..2, so 5 becomes 2 and 0 becomes 1.
        int range = 2;
        try {
            range = new Integer(GlobalConfig.getParameter("jump_range")).intValue();
            if(range<1) range = 1;
            else if(range>2) range = 2;
        }catch(Exception e) {}
        // With range 2 the arrows skip both displayed months, since pnc moves the target date by
        // range months.
        doArrowTitle(range,true);
        initM();
        doFill();
        doMonthTitle();
        doMonth(true);

        // zero-based month used as day-first month: previous month, then +2 gives the following month
        try{
            // The reset is needed because doMonth has already walked cb past the first month. For
            // example, with March shown, sm=2 gives 1 February, and adding 2 months yields 1
            // April.
            cb.setCalendar(new StringBuffer().append("01.").append(sm).append(".").append(sy).toString(), "dd.MM.yyyy");
        }catch(Exception ef) {}
        if(range==2) {
            cb.addValue(Calendar.MONTH,2);
            // The second month gets a title without arrows; pnc 0 makes both arrow dates equal to
            // cb, and they are not printed.
            doArrowTitle(0,false);
            initM();
            doFill();
            doMonthTitle();
            doMonth(true);
        }
    }

    /**
     * Writes the week rows from cb's current position, the grid start set by initM. Each row is a
     * week-number cell plus seven day cells. The whole month is buffered and written once when the
     * loop ends. view chooses loadPage links (true) or opener-field links (false).
     */
    public void doMonth(boolean view) {

        StringBuffer sb = new StringBuffer();
        int smc = 0;
        a:while(true){

                sb.append("<tr>\n<td align=\"center\" class=\"td-lc-blu-sm\">");
                // add week anker for link to week view
                if(view) {
                    // A December date in week 1 belongs to next year's first week. The week link
                    // therefore targets 1 January of the following year: a copy of cb one month
                    // later gives that year, e.g. 29.12.2025 gives 01.01.2026.
                    if(cb.getValue(Calendar.MONTH)==11 && cb.getWeekOfYear()==1) {
                        CalendarBase jpcb = new CalendarBase();
                        jpcb.setCalendar(cb.c.getTime());
                        jpcb.addValue(Calendar.MONTH,1);
                        int cly = jpcb.getValue(Calendar.YEAR);
                        sb.append(new StringBuffer().append("<a href=\"javascript:loadPage(").append(link_top).append(",").append(link_inTop).append(",'").append(netprocess).append("?sessionID=").append(nas_id).append("&SITE=calendar/week&NAS_ID=").append(nas_id).append("&d=").append(cb.getFormatedValue(new StringBuffer("01.01.").append(cly).toString())).append("','null');\" class=\"blue\">").toString());
                    } else {
                        sb.append(new StringBuffer().append("<a href=\"javascript:loadPage(").append(link_top).append(",").append(link_inTop).append(",'").append(netprocess).append("?sessionID=").append(nas_id).append("&SITE=calendar/week&NAS_ID=").append(nas_id).append("&d=").append(cb.getFormatedValue("dd.MM.yyyy")).append("','null');\" class=\"blue\">").toString());
                    }
                    sb.append(new StringBuffer().append(cb.getWeekOfYear()).append("</a></td>\n").toString());
                } else {
                    sb.append(new StringBuffer().append(cb.getWeekOfYear()).append("</td>\n").toString());
                }
                // add week anker end

                for(int a=7;a>0;a--) {

                    // This local tm shadows the field tm; it holds the cell's own month and is
                    // compared with m below.
                    int tm = cb.getValue(Calendar.MONTH);
                    String fc = "td-lc-bck-sm";
                    String lc = "";
                    int dd    = cb.getValue(Calendar.DAY_OF_MONTH);
                    int dm    = cb.getValue(Calendar.MONTH);
                    int dy    = cb.getValue(Calendar.YEAR);
                    // The marked current day keeps the white cell. Its link class switches from
                    // "actual" to td-lc-bck-ba when cv holds the day.
                    if( dd == td && dm == am && dy == ty) {
                        fc = "td-lo-wh-sm";
                        lc = "class=\"actual\"";
                        try {
                            // Presence test: a missing key makes toString throw a
                            // NullPointerException, and so does a null cv. The catch keeps the
                            // unhighlighted style.
                            cv.get(cb.getFormatedValue("dd.MM.yyyy")).toString();
                            fc = "td-lo-wh-sm";
                            lc = "class=\"td-lc-bck-ba\"";
                        } catch(NullPointerException npe) {
                            fc = "td-lo-wh-sm";
                            lc = "class=\"actual\"";
                        }
                    } else {
                        try {
                            cv.get(cb.getFormatedValue("dd.MM.yyyy")).toString();
                            fc = "td-lc-bck-bo";
                            lc = "class=\"td-lc-bck-bo\"";
                        } catch(NullPointerException npe) {
                        }
                    }

                    // Applied after the appointment check, so days of neighbouring months are
                    // always grey, even when they are today or hold appointments.
                    if(tm!=m) {
                        fc = "td-lc-grey-sm";
                        lc = "class=\"grey\"";
                    }
                    sb.append(new StringBuffer().append("<td align=\"center\" class=\"").append(fc).append("\">").toString());
                    if(view) {
                        // A single click opens the day view. A double click opens a
                        // new-appointment form prefilled with that date, 08:00 to 17:00.
                        sb.append(new StringBuffer().append("<a href=\"#\" onClick=\"javascript:loadPage(").append(link_top).append(",").append(link_inTop).append(",'").append(netprocess).append("?sessionID=").append(nas_id).append("&SITE=calendar/calendar&NAS_ID=").append(nas_id).append("&d=").append(cb.getFormatedValue("dd.MM.yyyy")).append("','null');\" onDblClick=\"javascript:loadPage(").append(link_top).append(",").append(link_inTop).append(",'").append(netprocess).append("?sessionID=").append(nas_id).append("&SITE=calendar/cal_edit_new&NAS_ID=").append(nas_id).append("&d=").append(cb.getFormatedValue("dd.MM.yyyy")).append("&ac=n&date_start=").append(cb.getUserPrefredDateFormat()).append("&date_end=").append(cb.getUserPrefredDateFormat()).append("&date_start_time=08:00&date_end_time=17:00','null');\" ").append(lc).append(">").toString());
                    } else {
                        // Completes openerLink: the cell's date in the user's preferred format is
                        // assigned to the opener field, then the popup closes.
                        sb.append(new StringBuffer().append(openerLink).append(cb.getUserPrefredDateFormat()).append("'; window.close();\"; ").append(lc).append(">").toString());
                    }
                    sb.append(new StringBuffer("").append(dd).toString());
                    sb.append("</a></td>\n");
                    // Advances the cursor after each cell, so after seven cells cb is on the first
                    // day of the next row.
                    cb.addValue(Calendar.DAY_OF_MONTH,1);
                }
            sb.append("</tr>\n");
            // Stops only after at least three rows (smc counts completed rows minus one). A grid
            // that starts a whole week before the month therefore does not end after its first
            // row. It ends at the first row boundary that lies outside month m.
            if(m != cb.getValue(Calendar.MONTH) && smc>1 ) {
                sb.append(new StringBuffer().append("<tr>\n<td colspan=\"8\" class=\"td-lc-bck-sm\" height=\"1\"><img src=\"").append(nasObject.imgDir).append("dummy.png\" width=\"1\" height=\"1\"></td>\n</tr>\n").toString());
                write(sb.toString());
                break a;
            }
            smc++;
        }
    }

    /**
     * Records the displayed month and year in m and y, then moves cb back to the start of the week
     * grid through setWeekOfYear with the week number and year of the 1st.
     */
    public void initM() {
        long sc1 = cb.getDate().getTime();
        int kw = cb.getWeekOfYear();
        m = cb.getValue(Calendar.MONTH);
        y = cb.getValue(Calendar.YEAR);
        cb.setWeekOfYear(kw,y);
        // If setWeekOfYear landed after the original 1st, as can happen when early January's week
        // number belongs to the previous year, the grid start is rebuilt by hand. cb is set from
        // "d" or from the saved 1st, stepped back to a Monday (at most 7 steps), then stepped back
        // a week at a time until it leaves that month.
        if(cb.getDate().getTime()>sc1){
            String d = (String)no.user.get("d");
            if(d!=null) {
                try{
                    cb.setCalendar(d,GlobalConfig.getDatePattern(no.getLanguage()));
                } catch(Exception e) {}
            } else {
                cb.setCalendar(new Date(sc1));
            }
            int tcm = cb.getValue(Calendar.MONTH);
            int a;
            for(a=0;a<7&&cb.getValue(Calendar.DAY_OF_WEEK)!=Calendar.MONDAY;a++) {
                cb.addValue(Calendar.DAY_OF_MONTH,-1);
            }
            while(cb.getValue(Calendar.MONTH) == tcm) {
                cb.addValue(Calendar.WEEK_OF_YEAR,-1);
            }
        }
    }

    /**
     * Writes the header row: a "W" cell over the week numbers, then the seven day initials
     * starting with Monday, then a one-pixel spacer row.
     */
    public void doMonthTitle() {
        StringBuffer sb = new StringBuffer();
        sb.append("<tr>\n<td align=\"center\" class=\"td-lc-blu-sm\">W</td>\n");
        for(int a = 0;a<7;a++) {
            sb.append(new StringBuffer().append("<td align=\"center\" class=\"td-lc-bck-bo\">").append(days[a+lmv*7]).append("</td>\n").toString());
        }
        sb.append(new StringBuffer().append("<tr>\n<td colspan=\"8\" class=\"td-bck-wh-sm\"><img src=\"").append(nasObject.imgDir).append("dummy.png\" width=\"1\" height=\"1\"></td>\n</tr>\n").toString());
        write(sb.toString());
    }



    /**
     * Writes the title row with the month name and year of cb. pnc is how many months the arrows
     * jump. ar decides whether the previous/next arrows are printed at all.
     */
    public void doArrowTitle(int pnc,boolean ar) {
        StringBuffer sb = new StringBuffer();

        CalendarBase p = new CalendarBase();
        p.setLangCode(no.getLanguage());
        try {
            p.setCalendar(new StringBuffer().append("01.").append(cb.getValue(Calendar.MONTH)+1).append(".").append(cb.getValue(Calendar.YEAR)).toString(),"dd.MM.yyyy");
            // Assigned inside the try, so jy keeps its old value if the date text fails to parse.
            jy = cb.getValue(Calendar.YEAR);
        } catch (Exception ef) {}
        // p and n are the 1st of cb's month moved back and forward by pnc months. For June with
        // pnc=2 they are 1 April and 1 August.
        p.addValue(Calendar.MONTH,-pnc);

        CalendarBase n = new CalendarBase();
        n.setLangCode(no.getLanguage());
        try {
            n.setCalendar(new StringBuffer().append("01.").append(cb.getValue(Calendar.MONTH)+1).append(".").append(cb.getValue(Calendar.YEAR)).toString(),"dd.MM.yyyy");
        } catch (Exception ef) {}
        n.addValue(Calendar.MONTH,pnc);

        sb.append("<tr>\n<td colspan=\"8\">");
        sb.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">\n<tr>\n<td align=\"left\" width=\"10%\" nowrap>&nbsp;");
        if(ar) {
            // The arrows reload the same site with the new date in the language's pattern. form
            // and field are URL-encoded so the picker target survives the reload.
            sb.append(new StringBuffer().append("<a href=\"").append(netprocess).append("?sessionID=").append(nas_id).append("&NAS_ID=").append(nas_id).append("&SITE=").append(site).append("&d=").append(p.getFormatedValue(GlobalConfig.getDatePattern(no.getLanguage()))).append("&form=").append(urlParam(form)).append("&field=").append(urlParam(field)).append("\">").toString());
            sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("preview.png\" border=\"0\">").toString());
            sb.append("</a>");
        }
        sb.append("</td>\n");
        sb.append("<td align=\"center\" class=\"td-lc-bck-md\">");
        if (link_top.length() > 0) // the right area's small view; the picker has no loadPage
            sb.append(new StringBuffer().append("<a href=\"javascript:loadPage(").append(link_top).append(",").append(link_inTop).append(",'").append(netprocess).append("?sessionID=").append(nas_id).append("&SITE=calendar/month&NAS_ID=").append(nas_id).append("&d=").append(cb.getFormatedValue("dd.MM.yyyy")).append("','null');\" class=\"td-lc-bck-md\">").toString()); //link
        // cb's month is zero-based, and so is the month array, so January gives index 0 when lmv
        // is 0.
        sb.append(month[cb.getValue(Calendar.MONTH)+lmv*12]);
        if (link_top.length() > 0)
            sb.append("</a>");
        sb.append("&nbsp;");
        sb.append(cb.getFormatedValue("yyyy"));
        sb.append("</td>\n<td align=\"right\" width=\"10%\">");
        if(ar) {
            sb.append(new StringBuffer().append("<a href=\"").append(netprocess).append("?sessionID=").append(nas_id).append("&NAS_ID=").append(nas_id).append("&SITE=").append(site).append("&d=").append(n.getFormatedValue(GlobalConfig.getDatePattern(no.getLanguage()))).append("&form=").append(urlParam(form)).append("&field=").append(urlParam(field)).append("\">").toString());
            sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("next.png\" border=\"0\">").toString());
            sb.append("</a>");
        }
        sb.append("&nbsp;</td>\n</tr>\n</table>\n");
        sb.append("</td>\n</tr>\n");

        write(sb.toString());
    }


    /**
     * Encodes as UTF-8, a charset every Java runtime supports. String.valueOf turns a null into
     * the text "null" before encoding.
     */
    private static String urlParam(String s) {
        try {
            return URLEncoder.encode(String.valueOf(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private static String jsStringLiteral(String s) {
        if (s == null) return "null";
        StringBuffer sb = new StringBuffer("'");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int k = hex.length(); k < 4; k++) sb.append('0');
                sb.append(hex);
            }
        }
        return sb.append("'").toString();
    }

    /**
     * Each call encodes as UTF-8 and flushes at once. An IOException is dropped, so a failed write
     * only loses that chunk.
     */
    public void write(String s){
         try{
             no.out.write(s.getBytes("UTF-8"));
             no.out.flush();
         } catch(IOException ioe) {}
     }

    /**
     * Fills cv with every day, from cb's grid start to 42 days later, on which one of the user's
     * own appointments falls. The result is used by doMonth's highlighting. Rows with intfield05
     * equal to 0 are expanded as recurring series; all other rows, including a NULL intfield05,
     * are treated as one time span.
     */
    public void doFill() {
        cv = new HashMap();
        CalendarBase cb2 = new CalendarBase();
        cb2.setLangCode(no.getLanguage());
        cb2.setCalendar(cb.getFormatedValue(GlobalConfig.getDateTimePattern(cb.lc)));
        // 42 days is six full weeks, the most rows the grid can show. cb2 is the exclusive end of
        // the range.
        cb2.addValue(Calendar.DAY_OF_MONTH,42);
        CalendarBase minS = new CalendarBase();
        minS.setLangCode(no.getLanguage());
        minS.setCalendar(cb.getFormatedValue(GlobalConfig.getDateTimePattern(cb.lc)));
        CalendarBase maxE = new CalendarBase();
        maxE.setLangCode(no.getLanguage());
        maxE.setCalendar(cb2.getFormatedValue(GlobalConfig.getDateTimePattern(cb.lc)));
        // Any exception in the query or the loop stops the filling and prints a message. Days
        // marked before the failure stay in cv, and the finally block still closes the result set.
        try {
            // Both range bounds are reformatted for PostgreSQL from the user-preferred date text
            // of cb and cb2.
            String d1 = new FormatDate(no.getLanguage().toLowerCase(),no.getLanguage().toUpperCase()).formatDateForPostgres(cb.getUserPrefredDateFormat(),false );
            String d2 = new FormatDate(no.getLanguage().toLowerCase(),no.getLanguage().toUpperCase()).formatDateForPostgres(cb2.getUserPrefredDateFormat(), false);
            String nu = no.global.get("NAS_USER").toString();
            CalendarBase timezone = new CalendarBase();
            timezone.setTimeZone((String)no.global.get("TimeZone"));
            CalendarSql csql = new CalendarSql(no.getPUID(),d1,d2,false);
            // Column order matters below: 1 and 2 are start and end timestamps, 3 is intfield05, 4
            // is field05, 5 to 7 are field06 to field08, and 8 is intfield04.
            csql.setSelect("SELECT timestampfield01, timestampfield02, intfield05, field05, field06, field07, field08, intfield04 FROM prg_dates");
            NasResultSet nrs = new NasResultSet(no.con);
            ResultSet rs = nrs.getResultSet(csql.getOwnAppointmentsSql().toString());
            try {
            while(rs.next()) {
                String pd1 = rs.getString(1);
                String pd2 = rs.getString(2);
                String intfield05 = rs.getString(3);
                int if5 = -1;
                // wasNull refers to column 3 just read. A SQL NULL leaves if5 at -1 and sends the
                // row to the single-span branch.
                if(rs.wasNull())
                    intfield05 = null;
                else
                    if5 = new Integer(intfield05).intValue();
                if(intfield05!=null && if5==0) {
                    CalendarBase b1 = new CalendarBase();
                    b1.setLangCode(no.getLanguage());
                    CalendarBase b2 = new CalendarBase();
                    b2.setLangCode(no.getLanguage());
                    String field06 =  rs.getString(5);
                    String field07 =  rs.getString(6);
                    String field08 =  rs.getString(7);
                    String intfield04 = rs.getString(8);
                    int if4 = 0;
                    // A NULL intfield04 counts as 0, i.e. the occurrence starts and ends on the
                    // same date unless the minute offset says otherwise.
                    if(rs.wasNull())
                        intfield04 = null;
                    else
                        if4 = new Integer(intfield04).intValue();

                    CalendarBase sst = new CalendarBase();
                    sst.setLangCode(no.getLanguage());
                    sst.setCalendar(pd1,GlobalConfig.getDateTimePattern("DATABASE"));
                    sst.setTimeZone((String)no.global.get("TimeZone"));
                    // Only the clock times of the stored start and end are kept, in the session
                    // time zone. Each occurrence date is combined with them below.
                    String save_start_time = sst.getFormatedValue("HH:mm");
                    CalendarBase set = new CalendarBase();
                    set.setLangCode(no.getLanguage());
                    set.setCalendar(pd2,GlobalConfig.getDateTimePattern("DATABASE"));
                    set.setTimeZone((String)no.global.get("TimeZone"));
                    String save_end_time = set.getFormatedValue("HH:mm");

                    HashMap recurring = new HashMap();
                    recurring.put("changed_exceptions",CalendarRecurringCollection.getChangedExceptions(field08,no));
                    recurring.put("field06",field06);
                    recurring.put("field07",field07);

                    // Expands the series from field06 and field07, minus the changed exceptions
                    // taken from field08, into a map whose keys are occurrence dates between cb
                    // and cb2 in the database date pattern.
                    HashMap calulated_recurring = CalendarRecurringCollection.calculateRecurring(
                        recurring,
                        no.getLanguage(),
                        "field06",
                        "field07",
                        GlobalConfig.getDatePattern("DATABASE"),//save
                        cb.getUserPrefredDateFormat(), //beg
                        cb2.getUserPrefredDateFormat(), // end
                        0,
                        true,
                        false
                    );
                    String temp = null;
                    Iterator it = calulated_recurring.keySet().iterator();
                    while(it.hasNext()){
                        temp = it.next().toString();
                        String temp2;
                        // With if4 below 1, the end date comes from adding getMinutesDiff minutes
                        // to the occurrence's end time, and a zero offset means the same date.
                        // Otherwise the end is the occurrence date plus if4 days.
                        if(if4<1) {
                            int off  = CalendarRecurringCollection.getMinutesDiff(sst.getDate().getTime(),set.getDate().getTime(),if4);
                            if( off != 0) {
                                sd1= new CalendarBase();
                                sd1.setCalendar(new StringBuffer().append(temp).append(" ").append(save_end_time).toString(),GlobalConfig.getDateTimePattern("DATABASE"));
                                sd1.addValue(Calendar.MINUTE,off);
                                temp2 = sd1.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
                            } else
                                temp2=temp;
                        } else {
                            set.setCalendar(new StringBuffer().append(temp).append(" ").append(save_end_time).toString(),GlobalConfig.getDateTimePattern("DATABASE"));
                            set.addValue(Calendar.DAY_OF_MONTH,if4);
                            temp2 = set.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
                        }
                        b1.setCalendar(new StringBuffer().append(temp).append(" ").append(save_start_time).toString(),GlobalConfig.getDateTimePattern("DATABASE"));
                        b1.setTimeZone((String)no.global.get("TimeZone"));
                        b2.setCalendar(new StringBuffer().append(temp2).append(" ").append(save_end_time).toString(),GlobalConfig.getDateTimePattern("DATABASE"));
                        b2.setTimeZone((String)no.global.get("TimeZone"));
                        long tl1 = b1.getDate().getTime();
                        long tl2 = b2.getDate().getTime();
                            // Marks each day from the start while the start is before both the end
                            // and cb2. tl1 and tl2 are fixed before the loop, so a zero-length
                            // occurrence enters once and breaks. For example, a series starting
                            // Monday 09:00 with if4=2 and ending at 17:00 marks Monday, Tuesday
                            // and Wednesday.
                            while((b1.getCalendar().before(b2.getCalendar()) && b1.getCalendar().before(cb2.getCalendar())) || tl1==tl2) {
                                cv.put(b1.getFormatedValue("dd.MM.yyyy"),"1");
                                b1.addValue(Calendar.DAY_OF_MONTH,1);
                                if( tl1==tl2 ) break;
                            }
                    }
                } else {
                    String par = rs.getString(4);
                    CalendarBase b1 = new CalendarBase();
                    b1.setLangCode(no.getLanguage());
                    b1.setCalendar(pd1,GlobalConfig.getDateTimePattern("DATABASE"));
                    b1.setTimeZone((String)no.global.get("TimeZone"));
                    CalendarBase b2 = new CalendarBase();
                    b2.setCalendar(pd2,GlobalConfig.getDateTimePattern("DATABASE"));
                    b2.setLangCode(no.getLanguage());
                    b2.setTimeZone((String)no.global.get("TimeZone"));
                    // The span is clipped to the grid range. Afterwards b1 or b2 may be the same
                    // object as minS or maxE, which is only read below.
                    if(b1.getCalendar().before(minS.getCalendar()))
                        b1 = minS;
                    if(b2.getCalendar().after(maxE.getCalendar()))
                        b2 = maxE;
                    long cls = minS.getDate().getTime();
                    long cle = maxE.getDate().getTime();

                    CalendarBase calc = new CalendarBase();
                    // The day cursor starts at midnight of the clipped start date in the session
                    // time zone, so whole days are tested.
                    calc.setCalendar(new StringBuffer().append(b1.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"))).append(" 00:00").toString(),new StringBuffer().append(GlobalConfig.getDatePattern("DATABASE")).append(" HH:mm").toString(),(String)no.global.get("TimeZone"));

                    long ls = b1.getDate().getTime();
                    long le = b2.getDate().getTime();
                    long t2;
                    long cac;

                    // Each day [cac, cac+MILLI_DAY) that DayList.overlaps reports as meeting [ls,
                    // le] is marked. The do-while tests at least one day, and it stops once a
                    // tested day starts at or after the span end or the grid end.
                    do {
                        cac = calc.getDate().getTime();
                        t2 = cac+CalendarRecurringCollection.MILLI_DAY;
                        if(DayList.overlaps(cac,t2,ls,le )) {
                            String mapday = calc.getFormatedValue("dd.MM.yyyy");
                            cv.put(mapday,"1");
                        }
                        calc.addValue(Calendar.DAY_OF_MONTH,1);
                     } while(cac<le && cac<cle);
                }
            }
            } finally {
            rs.close();
            }
        } catch(Exception e) {System.out.println(new StringBuffer("doSelectErr ").append(e.getMessage()).toString());
        }
    }

    /**
     * Entry point for the right area. It sets up the same view-mode state as onAfterNASGetObject
     * and sets site to "rightArea", so the arrow links reload that site.
     */
    public void initAll(nasObject no) {
        initLangTags(no);
        this.no = no;
        // When the request carries AHS, the last date stored under SMFD by initSmallView replaces
        // "d", so the view reopens on that month.
        if((no.global.containsKey("SMFD"))&&(no.user.containsKey("AHS")))
            no.user.put("d",(String)no.global.get("SMFD"));
        form = (String) no.user.get("form");
        field = (String) no.user.get("field");
            site = "rightArea";
            try {
                initSmallView();
            }catch (NullPointerException npe) {}
    }

    /**
     * Loads the twelve month names (January first) and the seven day initials (Monday first) in
     * the object's language. doArrowTitle and doMonthTitle index these arrays with lmv 0.
     */
    private void initLangTags(nasObject no) {
		month  =  new String [] {no.getCode("calshow_month_jan"),no.getCode("calshow_month_feb"),no.getCode("calshow_month_mar"),no.getCode("calshow_month_apr"),no.getCode("calshow_month_mai"),no.getCode("calshow_month_jun"),no.getCode("calshow_month_jul"),no.getCode("calshow_month_aug"),no.getCode("calshow_month_sep"),no.getCode("calshow_month_oct"),no.getCode("calshow_month_nov"),no.getCode("calshow_month_dec")};
	    days   =  new String [] {no.getCode("calshow_initialday_mon"),no.getCode("calshow_initialday_tue"),no.getCode("calshow_initialday_wed"),no.getCode("calshow_initialday_thu"),no.getCode("calshow_initialday_fri"),no.getCode("calshow_initialday_sat"),no.getCode("calshow_initialday_sun")};
    }
}
