/*
 * Wraps a java.util.Calendar with helpers that set it from dates, strings, week numbers or
 * day/month/year, read its fields and zone offsets, and format it with GlobalConfig patterns
 * chosen by the language code lc. The locale is built as Locale(lc, lc.toLowerCase()), so the
 * default DE gives language de and country DE. Most setters also make Monday the first day of the
 * week.
 */
package com.calralia.groupware;

import com.calralia.tools.conf.GlobalConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarBase {
	
	Calendar c;
	
	public String lc = "DE";
	
	/**
	 * Captured once when the class loads, so later changes to the JVM default zone do not affect
	 * instances built by the no-argument constructor.
	 */
	private static TimeZone stz = TimeZone.getDefault();

	
	/**
	 * Field initializers run before this body, so the calendar is always created with the DE
	 * locale; a later setLangCode changes only the formats.
	 */
	public CalendarBase() {
		setCalendar(getActCalendar());
	}
	
	public CalendarBase(String tz) {
		setCalendar(getActCalendar(TimeZone.getTimeZone(tz)));
	}
	
	public void debug() {
		int kw = getWeekOfYear();
		java.util.Locale l = new Locale(lc,lc.toLowerCase());
		SimpleDateFormat sdfo = new SimpleDateFormat("dd.MM.yyyy HH:mm",l);
		sdfo.setCalendar(c);
		Date date = c.getTime();
		String output = sdfo.format(date);
		System.out.println("DEBUG -->  LC="+lc+"  KW = "+kw+"  "+output);
	}
	
	public String getFormatedValue(String format) {
		SimpleDateFormat sdfo = getCacheDateFormat(format,true);
		sdfo.setCalendar(c);
		Date date = c.getTime();
		
		return sdfo.format(date);
	}
	
	public String getUserPrefredDateFormat() {
		return getFormatedValue(GlobalConfig.getDatePattern(lc));
	}
	
	public String getUserPrefredDateTimeFormat() {
		return getFormatedValue(GlobalConfig.getDateTimePattern(lc));
	}
	
	public String getTimeZoneOffset() {
		// Style 0 is TimeZone.SHORT; this gives the daylight-time variant of the zone's name, in
		// the JVM's default locale.
		return c.getTimeZone().getDisplayName(true,0);
	}
	
	public static String getDefaultTimeZoneName() {
		return TimeZone.getDefault().getDisplayName(true,0);
	}
	
	public int getRawTimeZoneOffset() {
		return getValue(Calendar.ZONE_OFFSET);
	}

	public int getDstTimeZoneOffset() {
		return getValue(Calendar.DST_OFFSET);
	}
	
	public void addValue(int name,int value) {
		c.add(name,value);
	}
	
	public void setCalendar(Calendar c) {
		this.c = c;
	}
	
	public void setCalendar(Date d) {
		c.setTime(d);
		c.setFirstDayOfWeek(Calendar.MONDAY);
	}
	
	/**
	 * m is zero-based as in Calendar, and clear resets the time first, so setCalendar(1,0,2024)
	 * gives 1 January 2024 at 00:00.
	 */
	public void setCalendar(int d,int m,int y) {
		c.clear();
		c.set(Calendar.YEAR,y);
		c.set(Calendar.MONTH,m);
		c.set(Calendar.DATE,d);
		c.setFirstDayOfWeek(Calendar.MONDAY);
	}
	
	/**
	 * Parses with the date pattern for lc; a parse failure is swallowed and leaves the calendar
	 * unchanged.
	 */
	public void setCalendar(String s) {
		try {
			java.util.Locale l=new Locale(lc,lc.toLowerCase());
			DateFormat df = new SimpleDateFormat(GlobalConfig.getDatePattern(lc),l);
			Date d=df.parse(s);
			c.setTime(d);
			c.setFirstDayOfWeek(Calendar.MONDAY);
		}catch(Exception e){}
	}
	
	public void setCalendar(String s, String f) throws Exception {
		DateFormat df = getCacheDateFormat(f,false);
		Date d=df.parse(s);
		c.setTime(d);
		c.setFirstDayOfWeek(Calendar.MONDAY);
	}

	/**
	 * Parses the text as a time in zone tz and moves the calendar into that zone;
	 * TimeZone.getTimeZone treats an unknown id as GMT.
	 */
	public void setCalendar(String s, String f, String tz) throws Exception {
		DateFormat df = getCacheDateFormat(f,false);
		df.setTimeZone(TimeZone.getTimeZone(tz));
		Date d=df.parse(s);
		c.setTimeZone(TimeZone.getTimeZone(tz));
		c.setTime(d);
		c.setFirstDayOfWeek(Calendar.MONDAY);
	}
	
	public final Calendar getActCalendar() {
        			return getActCalendar(stz);
	}

	public final Calendar getActCalendar(TimeZone tz) {
		return Calendar.getInstance(tz,new Locale(lc,lc.toLowerCase()));
	}
	
	public Calendar getCalendar() {
		return c;
	}
	
	public void setWeekOfYear(int wk, int year) {
		c.clear();
		c.set(Calendar.YEAR,year);
		c.set(Calendar.WEEK_OF_YEAR,wk);
		c.setFirstDayOfWeek(Calendar.MONDAY);
	}
	
	public void setWeekOfYear(int wk, int year, int day) {
		c.clear();
		c.set(Calendar.YEAR,year);
		c.set(Calendar.WEEK_OF_YEAR,wk);
		c.set(Calendar.DAY_OF_WEEK,day);
		c.setFirstDayOfWeek(Calendar.MONDAY);
	}
	
	public void setTimeZone(String tz) {
		c.setTimeZone(TimeZone.getTimeZone(tz));
	}
	
	public void setDefaultTimeZone() {
		c.setTimeZone(TimeZone.getDefault());
	}
	
	public int getWeekOfYear() {
		return getValue(Calendar.WEEK_OF_YEAR);
	}
	
	public void setLangCode(String lc) {
		this.lc=lc.toUpperCase();
		c.setFirstDayOfWeek(Calendar.MONDAY);
	}
	
	public int getValue(int name) {
		return c.get(name);
	}
	
	public void setValue(int name,int value) {
		c.set(name,value);
	}
	
	
	/**
	 * month is zero-based and only February adds a leap day: 28 in 1900, 29 in 2000 and 29 in 1500
	 * under the Julian rule. A month outside 0 to 11 throws ArrayIndexOutOfBoundsException.
	 */
	public int getMonthDays(int month, int year) {
		if(month!=1) return md[month];
		return md[month]+leapDay(year);
	}
	
	private static final int md[]={31,28,31,30,31,30,31,31,30,31,30,31};
	
	// extra leap day: Julian rule before 1582, Gregorian rule from then on
	private int leapDay(int y) {
		if(y%4!=0) return 0;
		if(y<1582) return 1;
		if(y%100!=0) return 1;
		if(y%400==0) return 1;
		return 0;
	}
	

	public Date getDate() {
		return c.getTime();
	}
	
	/**
	 * For zones that use daylight time, returns the whole UTC offset (raw plus daylight) at the
	 * start of the calendar's day in minutes, so 7200000 ms gives 120; zones without daylight time
	 * give 0.
	 */
	public int getDaylightOffsetMinutes() {
		TimeZone tz = c.getTimeZone();
		if(tz.useDaylightTime()) {
			return tz.getOffset(getValue(Calendar.ERA),getValue(Calendar.YEAR),getValue(Calendar.MONTH),getValue(Calendar.DATE),getValue(Calendar.DAY_OF_WEEK),0)/1000/60;
		} else {
			return 0;
		}
	}
	

	
	/**
	 * With cache false, a new instance is built each time and never stored, so the parsing setters
	 * can change its time zone freely.
	 */
	private SimpleDateFormat getCacheDateFormat(String format,boolean cache) {
		SimpleDateFormat sdf = null;
		
		// The cache is keyed by the language code and the pattern, so each locale keeps its own
		// instance. Cached instances are cloned, so setCalendar on a result does not change
		// the shared one.
		String key = lc + ":" + format;
		if(cache && GlobalConfig.containsKey(key)) {
			sdf = (SimpleDateFormat)GlobalConfig.getObjects(key);
			return (SimpleDateFormat)sdf.clone();
		} else {
			java.util.Locale l = new Locale(lc,lc.toLowerCase());
			sdf = new SimpleDateFormat(format, l);	
			if(cache) GlobalConfig.setObjects(key,sdf);
			return sdf;
		}
	}
	
}
