/*
 * Renders a printable month grid as HTML table rows and sends the whole table to the request
 * output in one write. doMonthView first steps a scratch calendar week by week to find where the
 * displayed weeks end, stores the range in cls and cle and passes both calendars to selectMonth.
 * It then steps cb itself day by day, drawing five weekday cells per row and stacking Saturday
 * above Sunday in the last column. Each cell's text comes from showDay, which joins the day's
 * holiday text with the rows held in the entries map under that day's dd.MM.yyyy key.
 */
package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

public class CalendarPrintMonth extends MonthView { 

	/**
	 * Builds the header row and every week row into one buffer, moving the shared cb calendar
	 * forward as it goes, so cb ends on the first day after the grid.
	 */
	void doMonthView() {
		
		StringBuffer sb = new StringBuffer(16000);
		sb.append("<tr>");
		sb.append("<td width=\"15\" align=\"center\" class=\"td-calendar-green\">W</td>");
		// Day names are read in blocks of seven starting at lmv*7, so lmv picks which block of the
		// days array is used.
		for (int i= 0; i < 5; i++) {
			sb.append("<td width=\"16%\" align=\"center\" class=\"td-calendar-green\">"+days[i+lmv*7]+"</td>");
		}
			// Saturday and Sunday share the sixth column, with both names joined by a slash.
			sb.append("<td width=\"16%\" align=\"center\" class=\"td-calendar-green\">"+days[5+lmv*7]+"/"+days[6+lmv*7]+"</td>");
		sb.append("</tr>");
		
		int smc = 0;
		CalendarBase s1 = new CalendarBase();
		s1.setLangCode(no.getLanguage());
		s1.setCalendar(cb.getUserPrefredDateFormat());
		
		// Moves s1 seven days per pass until it has left the month in monthIndex; the smc > 1 test
		// forces at least three passes, so a start date still in the previous month does not end
		// the scan at once.
		for (;;) {
			for (int col = 7; col > 0; col--) {
				
				s1.addValue(Calendar.DAY_OF_MONTH ,1);
			}
			
			if (monthIndex != s1.getValue(Calendar.MONTH) && smc > 1) {
				
				break;
			}
			smc++;
			
		}
		
		// The range is kept as epoch milliseconds in cls and cle, and selectMonth gets both
		// calendars before any cell is built.
		cls = cb.getDate().getTime();
		cle = s1.getDate().getTime();
		selectMonth(cb, s1);
	
		smc = 0;	
		
		// Uses the same seven-day step and the same stop test as the scan above, so both loops
		// should count the same number of weeks.
		for (;;) {			
							
			sb.append("<tr><td align=\"center\" valign=\"top\" rowspan=\"2\" height=\"80\" class=\"td-lc-blu-sm\">"+cb.getWeekOfYear()+"</td>");
			for (int col=7; col > 0; col--) {
				
				// The local tm holds the cell's month and hides the field of the same name, which
				// is why today's month is read as this.tm.
				int tm = cb.getValue(Calendar.MONTH);
				int dd = cb.getValue(Calendar.DAY_OF_MONTH);  
				int dm = cb.getValue(Calendar.MONTH);
				int dy = cb.getValue(Calendar.YEAR);
				
				//actual day ?
				String fc = "ca-term-mo";
				String fc2 = "";
				// A cell counts as today only when day, month and year all match td, this.tm and
				// ty; fc2 then passes a white-text class to showDay. The grey other-month class
				// below replaces fc but leaves fc2 as it is.
				if (dd == td && dm == this.tm && dy == ty) {
					fc = "ca-term-mo-day";
					fc2 = "class=\"white\"";
				}
				
				//other month ?
				if (tm != monthIndex)
					fc = "ca-term-wo-grey";
								
				// col counts down from 7: values 7 to 3 are the five weekday cells, each spanning
				// both sub-rows of the week; at col 2 the else branch draws Saturday and Sunday as
				// two half-height cells.
				if (col > 2) {
					
					sb.append("<td align=\"left\" valign=\"top\" rowspan=\"2\" height=\"80\" class=\""+fc+"\" nowrap >");
					
					sb.append(dd+"<BR>");
					sb.append(showDay(cb.getFormatedValue("dd.MM.yyyy"), fc2) );
					
					sb.append("</td>");
				} else {
								
					sb.append("<td align=\"left\" valign=\"top\" height=\"40\" class=\""+fc+"\" " +
						" nowrap >");
					sb.append(dd+"<BR>");
					sb.append(showDay(cb.getFormatedValue("dd.MM.yyyy"), fc2) );
					
					// Moves cb to Sunday and works out its classes again, because the Sunday cell
					// opens a new table row under Saturday.
					cb.addValue(Calendar.DAY_OF_MONTH ,1);						
					
					tm = cb.getValue(Calendar.MONTH);
					dd = cb.getValue(Calendar.DAY_OF_MONTH);
					fc = "ca-term-mo";
					fc2 = "";
					if (dd == td && tm == this.tm && cb.getValue(Calendar.YEAR) == ty) {
						fc = "ca-term-mo-day";
						fc2 = "class=\"white\"";
					}
					
					//other month ?						
					if (tm != monthIndex)
						fc = "ca-term-wo-grey";
					
					sb.append("</td></tr><tr><td align=\"left\" valign=\"top\" height=\"40\" class=\"" +fc+"\">");
					dd = cb.getValue(Calendar.DAY_OF_MONTH);
					sb.append(dd+"<BR>");
					sb.append(showDay(cb.getFormatedValue("dd.MM.yyyy"), fc2) );
					// Uses up the Sunday slot: col goes from 2 to 1 here and to 0 at the loop
					// step, while the addValue after the branch moves cb from Sunday to Monday, so
					// each row advances exactly seven days.
					col--;				
					sb.append("</td></tr>");
				}			
				cb.addValue(Calendar.DAY_OF_MONTH ,1);
								
			}
			sb.append("</tr>");
			
			// Ends after the first row that leaves cb outside the month, but never before the
			// third row, and only then writes the buffer.
			if (monthIndex != cb.getValue(Calendar.MONTH) && smc > 1) {
				write(sb.toString());
				break;
			}
			smc++;
		}
	}
	
	/**
	 * Returns the holiday text for a day given as dd.MM.yyyy, followed by one HTML line per stored
	 * entry of that day. When entries has nothing under d, only the holiday text is returned. It
	 * reuses the cbp1 and cbp2 fields as scratch calendars.
	 */
	public String showDay(String d, String fc2) {
		
		StringBuffer dsb = new StringBuffer(1024);
		int coc = 0;
		CalendarObject co[] = new CalendarObject[1];
	
		try {
			// The holiday lookup gets the day in the database date pattern and the upper-cased
			// language; if it throws, the stack trace is printed and the entries are still listed.
			cbp1 = new CalendarBase();
			cbp1.setCalendar(d, "dd.MM.yyyy");
			CalendarHoliday ch = new CalendarHoliday(no,
					cbp1.getFormatedValue(GlobalConfig.getDatePattern("DATABASE")),  no.getLanguage().toUpperCase());
			dsb.append(ch.getDayEntry( no.getUser()));		
		} catch (Exception e) { e.printStackTrace();}
				
	
		Vector v = (Vector) entries.get(d);		
		if (v != null) {
		
			int ss = v.size();		
			for (int i = 0; i < ss; i++) {				
	
				StringBuffer sb = new StringBuffer();
				
				// co starts with one slot and is widened through DayList.expandArray when coc
				// reaches its last index, before co[coc] is filled.
				if (co.length-1 == coc)
					co = DayList.expandArray(co, coc);
				
				CalendarObject cac = new CalendarObject();
				String entry[] = (String[]) v.elementAt(i);
	
				if (cbp1 == null)
					cbp1 = new CalendarBase();
				cbp1.setLangCode(no.getLanguage());
				
				try {
					// entry[1] and entry[2] are the start and end in the database date-time
					// pattern, each moved into the session's TimeZone.
					cbp1.setCalendar(entry[1], GlobalConfig.getDateTimePattern("DATABASE"));	
				} catch (Exception e) {e.printStackTrace();}
                    
				
				cbp1.setTimeZone( (String) no.global.get("TimeZone"));
				
				if (cbp2 == null)
					cbp2 = new CalendarBase();
				cbp2.setLangCode(no.getLanguage());
				
				try {
					cbp2.setCalendar(entry[2], GlobalConfig.getDateTimePattern("DATABASE"));
				} catch (Exception e) {e.printStackTrace();}
				
				cbp2.setTimeZone( (String) no.global.get("TimeZone"));
				
				String fpd1 = cbp1.getFormatedValue("dd.MM.yyyy");
				String fpd2 = cbp2.getFormatedValue("dd.MM.yyyy");
	
				cac.setStart(cbp1.getDate().getTime());
				
				String dall = cbp1.getFormatedValue(GlobalConfig.getDateTimePattern(no.getLanguage()))+" - " +cbp2.getFormatedValue(GlobalConfig.getDateTimePattern(no.getLanguage()));
				String field01_t = entry[3];
				
				field01_t = TagConvert.removeSpecialTags(field01_t);
				
				String field02 = entry[4];
				if (field02 != null) {
					field02 = TagConvert.removeSpecialTags(field02);
				}
				
				String field04 = entry[6];
				field04 = TagConvert.replaceTag(field04, "\"", "\\\"");	
				field04 = TagConvert.replaceTag(field04, "'", "\\'");
				
				String total_show = TagConvert.removeSpecialTags(entry[3]);	
				field04 = TagConvert.removeSpecialTags(field04);
				
				String rec_pos = "&SPO_recpos="+entry[10];
				String show_location = "";
				
				
				// With a value in entry[4], a title "Meeting" and "Room 2" shows as "Meeting (Room
				// 2)".
				if (field02 != null) {
					total_show+=" ("+field02+")";
					show_location = " ("+field02+")";
				}
				
				// Both flags are cleared before getMembers, and afterwards userTakesPart makes the
				// title bold while a dcf of 1 strikes it through.
				userTakesPart = false;
				dcf = 0;
				getMembers(entry[0], entry[8], true);
				// When getRights accepts entry[11], the line shows icons, the start time only if
				// the entry starts and ends on this day, and the title. Otherwise it shows only
				// icons and the start time, without a title.
				if (getRights(entry[11])) {
					
					sb.append("&nbsp;");
					// A non-empty entry[9] adds the series icon, a non-null entry[7] the 24-hour
					// icon and an entry[12] of "g" the group icon.
					if (entry[9].length() > 0) {
						sb.append("<img src=\""+nasObject.imgDir+"/icons/serie_icon.png\" align=\"top\" border=\"0\">");
					}
					if (entry[7] != null) {
						sb.append("<img src=\""+nasObject.imgDir+"icons/icon_calendar_24h.png\" border=\"0\">");
					}	
					if (entry[12].equals("g")) {
						sb.append("<img src=\""+nasObject.imgDir+"icons/icon_group.png\" border=\"0\">&nbsp;");
					}		
					if (d.equals(fpd1) && d.equals(fpd2)) {
						sb.append(cbp1.getFormatedValue(GlobalConfig.getTimePattern(no.getLanguage()))+"&nbsp;");					
					}
					
					if (dcf == 1) {
						total_show="<s>"+total_show+"</s>";
					}
					if (userTakesPart) {
						sb.append("<b>"+total_show+"</b>");
					} else {
						sb.append(total_show);
					}			
				} else {
					
					sb.append("&nbsp;");
					if (entry[9].length() > 0) {
						sb.append("<img src=\""+nasObject.imgDir+"/icons/serie_icon.png\" align=\"top\" border=\"0\">");
					}	
					if (entry[7] != null) {
						sb.append("<img src=\""+nasObject.imgDir+"icons/icon_calendar_24h.png\" border=\"0\">");
					}
					if (entry[12].equals("g")) {
						sb.append("<img src=\""+nasObject.imgDir+"icons/icon_group.png\" border=\"0\">");
					}
					
					
					if (d.equals(fpd1) && d.equals(fpd2)) {
						sb.append(cbp1.getFormatedValue(GlobalConfig.getTimePattern(no.getLanguage()))+"&nbsp;");					
					}  else {
						sb.append(cbp1.getFormatedValue(GlobalConfig.getTimePattern(no.getLanguage()))+"&nbsp;");
					}
				}
				sb.append("<BR>");
				cac.setStringBuffer(sb);
				
				co[coc] = cac;				
				coc++;				
			}
			
			// Only the filled range 0 to coc is sorted by CalendarObject's own ordering; empty
			// slots after it are skipped when the lines are joined.
			Arrays.sort(co, 0, coc);		
			for (int i = 0; i < co.length; i++) {
				Object o = co[i];	
				if (o != null) {
					CalendarObject cac = (CalendarObject) o;	
					dsb.append(cac.getStringBuffer());
				}
			}
			
			userTakesPart = false;
			return dsb.toString();
			  
		} else {
			
			return dsb.toString();
		}
	}

	/**
	 * Sends the text as UTF-8 bytes to the request's output stream; an IOException is ignored.
	 */
	private final void write(String s) {
		
		try {
			no.out.write(s.getBytes("UTF-8"));
		} catch (IOException ioe) {}
	
	}

}
