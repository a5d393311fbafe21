package com.calralia.tools.date;

import com.calralia.tools.conf.GlobalConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts dates between the user's format (the date and date-time patterns of the language) and
 * the database's (the "DATABASE" patterns). withTime says whether the date carries a time of day:
 * without it only the date part is read (a trailing time is ignored) and written. A date for the
 * database is always written with a time, midnight when only a date was read, so it can be bound
 * to a timestamp column and read back with a "yyyy-MM-dd HH:mm" pattern (TasksNewEdit). User input
 * is parsed strictly: a day or month out of range does not parse.
 */
public class FormatDate {

    private final Locale locale;
    private final String lang;

    /** language in lower case, country in upper case, e.g. ("en", "EN"); lang codes are upper. */
    public FormatDate(String language, String country) {
        this.locale = new Locale(language, country);
        this.lang = language.toUpperCase();
    }

    /** A user date (or date and time) as the database writes it. */
    public String formatDateForPostgres(String userDate, boolean withTime) throws ParseException {
        Date d = parse(userDate, withTime ? GlobalConfig.getDateTimePattern(lang) : GlobalConfig.getDatePattern(lang));
        return format(d, GlobalConfig.getDateTimePattern("DATABASE"));
    }

    /** A date of the database (its text form) in the user's format. */
    public String formatDateFromPostgres(String dbDate, boolean withTime) throws ParseException {
        Date d = parse(dbDate, withTime ? GlobalConfig.getDateTimePattern("DATABASE") : GlobalConfig.getDatePattern("DATABASE"));
        return formatDateFromPostgres(d, withTime);
    }

    /** A date read from the database in the user's format. */
    public String formatDateFromPostgres(Date date, boolean withTime) {
        return format(date, withTime ? GlobalConfig.getDateTimePattern(lang) : GlobalConfig.getDatePattern(lang));
    }

    /** Now in the user's format. */
    public String getActDate(boolean withTime) throws ParseException {
        return formatDateFromPostgres(new Date(), withTime);
    }

    /** True if the user date date lies on a day before the user date reference. */
    public boolean isDateBefore(String reference, String date) throws ParseException {
        String pattern = GlobalConfig.getDatePattern(lang);
        return parse(date, pattern).before(parse(reference, pattern));
    }

    private Date parse(String s, String pattern) throws ParseException {
        if (s == null)
            throw new ParseException("no date", 0);
        SimpleDateFormat f = new SimpleDateFormat(pattern, locale);
        f.setLenient(false);
        return f.parse(s.trim());
    }

    private String format(Date d, String pattern) {
        return new SimpleDateFormat(pattern, locale).format(d);
    }
}
