package com.calralia.groupware;

import com.calralia.tools.tag.TagConvert;

import java.util.Vector;

/**
 * The print view of the appointment list (calendar/calendar_list_print_more): the appointments
 * of the day that DayList selects, without links; those the user may read with location and note.
 */
public class CalendarPrint extends DayList {

	String dayList(Vector appointments) {
		StringBuffer sb = new StringBuffer();
		if (appointments.isEmpty())
			sb.append("<tr><td colspan=\"4\">").append(no.getCode("ca025")).append("</td></tr>\n");
		for (int i = 0; i < appointments.size(); i++) {
			String[] a = (String[]) appointments.get(i);
			boolean readable = getRights(a[5]);
			sb.append("<tr><td>").append(time(a)).append("</td><td>");
			sb.append(readable ? TagConvert.removeSpecialTags(a[1]) : "-").append("</td><td>");
			if (readable) {
				sb.append(TagConvert.removeSpecialTags(a[2])).append("</td><td>");
				sb.append(TagConvert.replaceTag(TagConvert.removeSpecialTags(a[3]), "\n", "<br>"));
			} else
				sb.append("</td><td>");
			sb.append("</td></tr>\n");
		}
		return sb.toString();
	}
}
