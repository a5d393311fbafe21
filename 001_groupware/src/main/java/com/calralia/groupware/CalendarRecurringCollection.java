package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.sql.NasResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class is a collection of tools to calculate a recurring calendar appointment.
 *
 */
public final class CalendarRecurringCollection {

    /**
     * The instance of the class.
     */
    private static CalendarRecurringCollection INSTANCE = null;

    /**
     * Message for methods that are not supported.
     */
    private static final String NOT_SUPPORTED = "This method is not supported";

    /**
     * Use this String as the delimeter.
     */
    public static final String DELIMETER_PIPE = "|";

    /**
     * One day in milliseconds
     */
    public static final long MILLI_DAY = 86400000;

    /**
     * One week in milliseconds
     */
    public static final long MILLI_WEEK = 604800000;

    /**
     * Use this String as the delimeter.
     */
    public static final String DELIMETER_COMMA = ",";

    /**
     * Upper limit for the number of dates calculated in one call, because calculating all possible
     * starts in a daily/weekly interval would take a very long time.
     */
    private static int MAXTC = 999;

    /**
     * If a recurring appointment has no end we set the end for MAX_END_YEARS years from the start.
     */
    private static int NO_END_YEARS = 4;

    /**
     * Default constructor.
     */
    private CalendarRecurringCollection() {
    }

    /**
     * @return an instance of this class.
     */
    private static final CalendarRecurringCollection getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CalendarRecurringCollection();
        }
        return INSTANCE;
    }


    /**
     * This method returns the number of years after the start date a recurring calculation ends,
     * if you don't have a end in the recurring pattern.
     */
    public final static int getMAX_END_YEARS() {
        return NO_END_YEARS;
    }

    /**
     * Searches the given String in an Array of Strings.
     */
    public static final boolean containsInArray(final String search, final String[] container) {
        if (container == null) {
            return false;
        }
        for (int a = 0;a < container.length; a++) {
            if (search.equals(container[a])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches the next token in the string.
     * @param ds the string to search.
     * @param start the start position for the search.
     * @param delimeter the delimeter.
     * @return the position of the next token.
     */
    private static final int searchNextToken(final String ds, final int start, final String delimeter) {
        return ds.indexOf(delimeter, start);
    }

    /**
     * To return a Map with converted Dataset-String.
     * @param ds The Dataset as String.
     * @return a Map with the informations.
     */
    public final static HashMap convertDSString(final String ds) {
        HashMap converted = new HashMap();
        if (ds != null) {
            int start = 0;
            int end = 0;
            while ((end = searchNextToken(ds, start, CalendarRecurringCollection.DELIMETER_PIPE)) != -1) {
                String name = ds.substring(start, end);
                start = end + 1;
                end = searchNextToken(ds, start, CalendarRecurringCollection.DELIMETER_PIPE);
                if (end == -1) {
                    String value = ds.substring(start, ds.length());
                    converted.put(name, value);
                    break;
                }
                String value = ds.substring(start, end);
                converted.put(name, value);
                start = end + 1;
            }
        }
        return converted;
    }

    /**
     * Returns the end date of a recurring calendar object.
     * @param ds The Dataset of the recurring calendar object.
     * @return the end date of a recurring calendar object.
     */
    public final static Date getUntil(final HashMap ds) throws NullPointerException, NumberFormatException {
        return getRecurringDateFromLong(ds, "ds_ends");
    }

    /**
     * Returns the start date of a recurring calendar object.
     * @param ds The Dataset of the recurring calendar object.
     * @return the start date of a recurring calendar object.
     */
    public final static Date getStart(final HashMap ds) throws NullPointerException, NumberFormatException {
        return getRecurringDateFromLong(ds, "ds_start");
    }

    /**
     * Internal method to get the date for a recurring object.
     */
    private final static Date getRecurringDateFromLong(final HashMap ds, final String what) throws NullPointerException, NumberFormatException {
        Date date = new Date();
        date.setTime(new Long(ds.get(what).toString()).longValue());
        return date;
    }

    /**
     * Returns the type of recurring calendar object.
     * It can be a daily, weekly, monthly, monthly2, yearly or yearly2 type.
     * @param ds The Dataset of the recurring calendar object.
     * @return the type of recurring calendar object.
     */
    public final static String getType(final HashMap ds) {
        return (String)ds.get("ds");
    }

    /**
     * Returns the interval of a recurring calendar object.
     * @param ds The Dataset of the recurring calendar object.
     * @return the interval of a recurring calendar object.
     */
    public final static int getInterval(final HashMap ds) throws NullPointerException, NumberFormatException {
        String type = ds.get("ds").toString();
        if (type.equals("daily")) {
            return (new Integer(ds.get("daily_value").toString())).intValue();
        } else if (type.equals("weekly")) {
            return (new Integer(ds.get("weekly_value").toString())).intValue();
        } else if (type.equals("monthly")) {
            return (new Integer(ds.get("monthly_value_month").toString())).intValue();
        } else if (type.equals("monthly2")) {
            return (new Integer(ds.get("monthly2_value_month").toString())).intValue();
        } else if (type.equals("yearly")) {
            return 1;
        } else if (type.equals("yearly2")) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Returns the days of week in a recurring calendar object in a weekly, monthly2 or yearly2 pattern.
     * If you have a other recurring pattern, this method will return null.
     * @param ds The Dataset of the recurring calendar object.
     * @return the value.
     */
    public final static String getByDay(final HashMap ds) throws NullPointerException {
        String type = ds.get("ds").toString();
        if (type.equals("weekly")) {
            StringBuffer sb = new StringBuffer();
            for (int a = 1; a < 8; a++) {
                String temp = (String)ds.get(new StringBuffer("weekly_day_").append(a).toString());
                if (temp != null) {
                    if (sb.length() == 0) {
                        sb.append(days[(a - 1)]);
                    } else {
                        sb.append(new StringBuffer(DELIMETER_COMMA).append(days[(a - 1)]).toString());
                    }
                }
            }
            return sb.toString();
        } else if (type.equals("monthly2")) {
            int md = (new Integer(ds.get("monthly2_day").toString())).intValue();
            if (md > 0 && md < 8) {
                return days[(md - 1)];
            } else if (md == -1) {
                return "FIRST_DAY";
            } else if (md == -2) {
                return "WEEK_DAY";
            } else if (md == -3) {
                return "WEEKEND_DAY";
            }
            return null;
        } else if (type.equals("yearly2")) {
            int md = (new Integer(ds.get("yearly2_day").toString())).intValue();
            if (md > 0 && md < 8) {
                return days[(md - 1)];
            } else if (md == -1) {
                return "FIRST_DAY";
            } else if (md == -2) {
                return "WEEK_DAY";
            } else if (md == -3) {
                return "WEEKEND_DAY";
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns the day of month in a recurring calendar object in a monthly or yearly pattern.
     * If you have a other recurring pattern, this method will return -1.
     * @param ds The Dataset of the recurring calendar object.
     * @return the value.
     */
    public final static int getByMonthDay(final HashMap ds) throws NullPointerException, NumberFormatException {
        String type = ds.get("ds").toString();
        if (type.equals("monthly")) {
            return (new Integer(ds.get("monthly_value_day").toString())).intValue();
        } else if (type.equals("yearly")) {
            return (new Integer(ds.get("yearly_value_day").toString())).intValue();
        } else {
            return -1;
        }
    }

    /**
     * Returns the month in a recurring calendar object in a yearly or yearly2 pattern.
     * If you have a other recurring pattern, this method will return -1.
     * @param ds The Dataset of the recurring calendar object.
     * @return the value.
     */
    public final static int getByMonth(final HashMap ds) throws NullPointerException, NumberFormatException {
        String type = ds.get("ds").toString();
        if (type.equals("yearly")) {
            return (new Integer(ds.get("yearly_month").toString())).intValue() + 1;
        } else if (type.equals("yearly2")) {
            return (new Integer(ds.get("yearly2_month").toString())).intValue() + 1;
        } else {
            return -1;
        }
    }

    /**
     * Creates a DataSet-String for the use in the DataBase.
     * @param map The Map with the HTML-Form elements
     * @return the DataSet-String
     */
    public static final String createDSString(final Map map, final String language, final boolean action) throws Exception {
        StringBuffer sb = new StringBuffer();
        String ds = map.get("ds").toString();
        if (ds.equals("no")) {
            sb.append(sequenceEntry("ds", map));
        } else if (ds.equals("daily")) {
            sb.append(sequenceEntry("ds", map));
            sb.append(sequenceEntry("daily_value", map));
        } else if (ds.equals("weekly")) {
            sb.append(sequenceEntry("ds", map));
            sb.append(sequenceEntry("weekly_value", map));
            for (int a = 1; a < 8; a++) {
                sb.append(sequenceEntry(new StringBuffer("weekly_day_").append(a).toString(), map));
            }
        } else if (ds.equals("monthly")) {
            sb.append(sequenceEntry("ds", map));
            sb.append(sequenceEntry("monthly_value_day", map));
            sb.append(sequenceEntry("monthly_value_month", map));
        } else if (ds.equals("monthly2")) {
            sb.append(sequenceEntry("ds", map));
            sb.append(sequenceEntry("monthly2_reccurency", map));
            sb.append(sequenceEntry("monthly2_day", map));
            sb.append(sequenceEntry("monthly2_value_month", map));
        } else if (ds.equals("yearly")) {
            sb.append(sequenceEntry("ds", map));
            sb.append(sequenceEntry("yearly_value_day", map));
            sb.append(sequenceEntry("yearly_month", map));
        } else if (ds.equals("yearly2")) {
            sb.append(sequenceEntry("ds", map));
            sb.append(sequenceEntry("yearly2_reccurency", map));
            sb.append(sequenceEntry("yearly2_day", map));
            sb.append(sequenceEntry("yearly2_month", map));
        }
        CalendarBase dsendscb = new CalendarBase();
        dsendscb.setLangCode(language);
        String ds_ends = map.get("ds_ends").toString();
        dsendscb.setCalendar(ds_ends);
        sb.append(new StringBuffer("ds_ends").append(DELIMETER_PIPE).append(getZeroDate(dsendscb)).toString());
        if (action) {
            CalendarBase save_s = new CalendarBase();
            save_s.setLangCode(language);
            int raw = 0;
            int dst = 0;
            try {
                raw = save_s.getRawTimeZoneOffset();
                dst = save_s.getDstTimeZoneOffset();
            } catch (NullPointerException npeOff) {
            }
            int off = raw + dst;
            off = (off / 1000/ 60);
            save_s.setCalendar(map.get("date_start").toString());
            save_s.setTimeZone("GMT");
            save_s.addValue(java.util.Calendar.MINUTE, off);
            sb.append(new StringBuffer(DELIMETER_PIPE).append("ds_start").append(DELIMETER_PIPE).append(save_s.getDate().getTime()).toString());
        } else {
            try {
                sb.append(new StringBuffer(DELIMETER_PIPE).append("ds_start").append(DELIMETER_PIPE).append(map.get("ds_start").toString()).toString());
            } catch (NullPointerException npe) {
            }
        }
        if (ds.equals("no")) {
            return "ds|no|";
        } else {
            return sb.toString();
        }
    }

    /**
     * Internal method to verify elements in the Map.
     */
    private static final String sequenceEntry(final String key, final Map map) {
        try {
            return new StringBuffer().append(key).append(DELIMETER_PIPE).append(map.get(key).toString()).append(DELIMETER_PIPE).toString();
        } catch (NullPointerException npe) {
        }
        return "";
    }

    /**
     * This method converts a string in an array of Strings.
     * This method is usefull, if you save arrays in a String to the DataBase.
     *
     * If you have a array with the types "sun", "thu" and "fry", then the string to save
     * in the database should be "sun,thu,fry", this is a String, splitted with a ",".
     * This method will convert a String with this structure in the original type "String[] {"sun", "thu", "fry"}"
     * @param convert The String to be converted.
     * @param delimeter The delimeter.
     * @return a Array of Strings with the elements of the given String.
     */
    public static final String[]  getStringArrayFromCSS(final String convert, final String delimeter) {
        if (convert != null) {
            StringTokenizer st = new StringTokenizer(convert, delimeter);
            int tokens = st.countTokens();
            if (tokens > 0) {
                String[] result = new String[tokens];
                int c = 0;
                while (st.hasMoreTokens()) {
                    result[(c++)] = st.nextToken();
                }
                return result;
            }
            return null;
        }
        return null;
    }

    /**
     * This method converts a string in a String that can be used for a IN statement.
     * @param convert The String to be converted.
     * @return a String of the array usable for a IN statement (e.g. ('1','2','3','4'))
     */
    public static final String getSQLInString(final String convert) {
        StringBuffer sb = new StringBuffer();
        int length = 0;
        if (convert != null) {
            length = convert.length();
        }
        if (length > 0) {
            int start = 0;
            int end = 0;
            int count = 0;
            sb.append("(");
            while ((end = searchNextToken(convert, start, DELIMETER_COMMA)) != -1) {
                if (count == 0) {
                    sb.append(new StringBuffer().append("'").append(escapeSQLLiteral(convert.substring(start, end))).append("'").toString());
                } else {
                    sb.append(new StringBuffer().append(",'").append(escapeSQLLiteral(convert.substring(start, end))).append("'").toString());
                }
                start = end + 1;
                count ++;
            }
            if (count > 0) {
                if (start < length) {
                    sb.append(new StringBuffer().append(",'").append(escapeSQLLiteral(convert.substring(start, length))).append("'").toString());
                }
            } else {
                sb.append(new StringBuffer().append("'").append(escapeSQLLiteral(convert.substring(start, length))).append("'").toString());
            }
            sb.append(")");
        } else {
            sb.append("('-9')");
        }
        return sb.toString();
    }

    /**
     * Escapes quotes and backslashes of a value that is placed inside a quoted SQL literal.
     */
    private static final String escapeSQLLiteral(final String value) {
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\'') {
                sb.append("''");
            } else if (c == '\\') {
                sb.append("\\\\");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * This method returns all occurring exceptions of a recurring object, that are changed.
     * The return is a String in the same format as saved in the database (splitted with a comma).
     * @param field08 All positions from a recurring calender object in one String.
     * @param no The nasObect to get the database connection.
     * @return The String with the changed exceptions.
     */
    public static final String getChangedExceptions(final String field08, final nasObject no) throws SQLException {
        String temp = getSQLInString(field08);
        NasResultSet nrs = new NasResultSet(no.con);
        ResultSet rsce = nrs.getResultSet(new StringBuffer("SELECT intfield05 from prg_dates where intfield01 IN ").append(temp).toString());
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        while (rsce.next()) {
            if (first) {
                sb.append(rsce.getString(1));
                first = false;
            } else {
                sb.append(new StringBuffer(DELIMETER_COMMA).append(rsce.getString(1)).toString());
            }
        }
        rsce.close();
        return sb.toString();
    }

    /**
     * This method will return all necessary informations out of the database to calculate his recurring object.
     * It is only neccessary if you only have the recurringID of a recurring object, this is the verry common thing.
     * @param intfield01 the intfield01 of the recurring object.
     * @param no The nasObect to get the database connection.
     * @return A HashMap with the keys "rs1.prg_dates.intfield01", "rs1.prg_dates.intfield02",
     * "rs1.prg_dates.timestampfield01", "rs1.prg_dates.timestampfield02", "rs1.prg_dates.field06",
     * "rs1.prg_dates.field07", "rs1.prg_dates.field08" and "changed_exceptions".
     */
    public final static HashMap getRecurringInfo(final String intfield01, final nasObject no) throws SQLException {
        HashMap result = new HashMap();
        if (intfield01 == null) {
            return result;
        }
        long id;
        try {
            id = Long.parseLong(intfield01.trim());
        } catch (NumberFormatException nfe) {
            throw new SQLException(new StringBuffer("Invalid intfield01: ").append(intfield01).toString());
        }
        NasResultSet nrs = new NasResultSet(no.con);
        ResultSet rs = nrs.getResultSet(new StringBuffer("select intfield01, intfield02, timestampfield01, timestampfield02, field06, field07, field08 FROM prg_dates WHERE intfield01 = ").append(id).toString());
        if (rs.next()) {
            result.put("rs1.prg_dates.intfield01", rs.getString(1));
            result.put("rs1.prg_dates.intfield02", rs.getString(2));
            result.put("rs1.prg_dates.timestampfield01", rs.getString(3));
            result.put("rs1.prg_dates.timestampfield02", rs.getString(4));
            result.put("rs1.prg_dates.field06", rs.getString(5));
            result.put("rs1.prg_dates.field07", rs.getString(6));
            String temp = rs.getString(7);
            result.put("rs1.prg_dates.field08", temp);
            result.put("changed_exceptions", getChangedExceptions(temp, no));
        }
        rs.close();
        return result;
    }

    /**
     * This method verifies if the position of the recurring date is a "normal" date for this reccurring object
     * or if this date is a special date.
     * @return true if this date is a changed or deleted exception, false if the date is a "normal" date.
     */
    private final static boolean isException(String position, final String change_exceptions, final String delete_exceptions) {
        position = new StringBuffer().append(",").append(position).append(",").toString();
        if ((change_exceptions.indexOf(position) == -1) && (delete_exceptions.indexOf(position) == -1)) {
            return false;
        }
        return true;
    }

    /**
     * This method calculates all dates(Strings) with a given recurring_information-Map.
     * @param recurring_info A Map with Informations for the calculation.
     * @param language The language for the calculation.
     */
    public final static HashMap calculateRecurring(Map recurring_info, final String language, final String recurrenceKey, final String deleteKey, final String pattern) throws Exception {
        return calculateRecurring(recurring_info, language, recurrenceKey, deleteKey, pattern, null, null, 0, true, true);
    }

     /**
     * This method calculates all dates(Strings) with a given recurring_information-Map, the startstring and which position(s) the calculation is for.
     * @param recurring_info A Map with Informations for the calculation.
     * @param language The language for the calculation.
     * @param sd The start date of the range to return.
     * @param ed The end date of the range to return.
     * @param pos The position which calculation is to return.
     * @param fill_date Wheter the map should be filled with the key as the date and the value as the position or not.
     * @param fill_pos Wheter the map should be filled with the key as the position and the value as the date or not.
     */
    public final static HashMap calculateRecurring(Map recurring_info, final String language, final String recurrenceKey, final String deleteKey, final String pattern, final String sd, final String ed, final int pos, final boolean fill_date, final boolean fill_pos) throws Exception {
        HashMap values = new HashMap();
        int tc = 0;
        String temp = (String)recurring_info.get(recurrenceKey);
        HashMap recurring_mode = convertDSString(temp);
        temp = recurring_mode.get("ds_start").toString();
        CalendarBase start = new CalendarBase();
        start.setCalendar(new Date(new Long(temp).longValue()));
        if (recurring_mode.containsKey("ds_ends")) {
            temp = recurring_mode.get("ds_ends").toString();
        } else {
            CalendarBase no_end = new CalendarBase();
            no_end.setCalendar(new Date(new Long(temp).longValue()));
            no_end.addValue(java.util.GregorianCalendar.YEAR, NO_END_YEARS);
            temp = new StringBuffer("").append(no_end.getDate().getTime()).toString();
        }
        CalendarBase end = new CalendarBase();
        Date ds_e = new Date();
        ds_e.setTime(new Long(temp).longValue());
        end.setTimeZone("GMT");
        end.setCalendar(ds_e);
        end.setDefaultTimeZone();
        String delete_exceptions = new StringBuffer().append(",").append((String)recurring_info.get(deleteKey)).append(",").toString();
        String change_exceptions = new StringBuffer().append(",").append((String)recurring_info.get("changed_exceptions")).append(",").toString();
        if (fill_date && fill_pos) {
            // When both maps are filled, exceptions are not filtered out.
            delete_exceptions = "";
            change_exceptions = "";
        }
        temp = recurring_mode.get("ds").toString();
        long bsdl = 0L;
        long esdl = 0L;
        if (sd != null) {
            CalendarBase bsd = new CalendarBase();
            bsd.setLangCode(language);
            bsd.setCalendar(sd);
            bsdl = bsd.getDate().getTime();
        }
        if (ed != null) {
            CalendarBase esd = new CalendarBase();
            esd.setLangCode(language);
            esd.setCalendar(ed);
            esd.addValue(Calendar.DATE, 1);
            esdl = esd.getDate().getTime();
        }
        long cur = start.getDate().getTime();
        long rangeStart = cur;
        long rangeEnd = end.getDate().getTime();
        int ds_count = 1;
        if (temp.equals("daily")) {
            CalendarBase calc = new CalendarBase();
            String das = "";
            int daily = (new Integer(recurring_mode.get("daily_value").toString())).intValue();
            for (; cur <= rangeEnd; cur += (MILLI_DAY * daily)) {
                calc.setCalendar(new Date(cur));
                long range = calc.getDate().getTime();
                if (range >= rangeStart && range <= rangeEnd) {
                    if (((esdl == 0) && (bsdl == 0) && pos == 0) || (range >= bsdl && range <= esdl) || pos == ds_count) {
                        das = calc.getFormatedValue(pattern);
                        if (!isException(new StringBuffer("").append(ds_count).toString(), change_exceptions, delete_exceptions)) {
                            if (fill_date) {
                                values.put(das, new StringBuffer("").append(ds_count).toString());
                            }
                            if (fill_pos) {
                                values.put(new StringBuffer("").append(ds_count).toString(), das);
                            }
                            tc ++;
                            if (tc > MAXTC) {
                                return values;
                            }
                        }
                    }
                    ds_count++;
                }
            }
            return values;
        } else if (temp.equals("weekly")) {
            int days[] = new int[7];
            int dc = 0;
            for (int a = 1; a < 8; a++) {
                if (recurring_mode.containsKey(new StringBuffer("weekly_day_").append(a).toString())) {
                    days[dc] = (new Integer(recurring_mode.get(new StringBuffer("weekly_day_").append(a).toString()).toString())).intValue();
                    dc ++;
                }
            }
            int weekly = (new Integer(recurring_mode.get("weekly_value").toString())).intValue();
            CalendarBase calc = new CalendarBase();
            String das = "";
            for (; cur <= rangeEnd; cur += (MILLI_WEEK * weekly)) {
                for (int j = 0; j < dc; j++) {
                    calc.setCalendar(new Date(cur));
                    calc.setValue(Calendar.DAY_OF_WEEK, days[j]);
                    long range = calc.getDate().getTime();
                    if (range >= rangeStart && range <= rangeEnd) {
                        if (((esdl == 0) && (bsdl == 0) && pos == 0) || (range >= bsdl && range <= esdl) || pos == ds_count) {
                            das = calc.getFormatedValue(pattern);
                            if (!isException(new StringBuffer("").append(ds_count).toString(), change_exceptions, delete_exceptions)) {
                                if (fill_date) {
                                    values.put(das, new StringBuffer("").append(ds_count).toString());
                                }
                                if (fill_pos) {
                                    values.put(new StringBuffer("").append(ds_count).toString(), das);
                                }
                                tc ++;
                                if (tc > MAXTC) {
                                    return values;
                                }
                            }
                        }
                        ds_count++;
                    }
                }
            }
            return values;
        } else if (temp.equals("monthly")) {
            int monthly = (new Integer(recurring_mode.get("monthly_value_month").toString())).intValue();
            int monthly_day = (new Integer(recurring_mode.get("monthly_value_day").toString())).intValue();
            CalendarBase calc = new CalendarBase();
            CalendarBase helper = new CalendarBase();
            String das = "";
            for (; cur <= rangeEnd; cur = helper.getDate().getTime()) {
                calc.setCalendar(new Date(cur));
                helper.setCalendar(new Date(cur));
                int month = helper.getValue(Calendar.MONTH);
                int year = helper.getValue(Calendar.YEAR);
                calc.setCalendar(monthly_day, month, year);
                long range = calc.getDate().getTime();
                if (range >= rangeStart && range <= rangeEnd) {
                    if (((esdl == 0) && (bsdl == 0) && pos == 0) || (range >= bsdl && range <= esdl) || pos == ds_count) {
                        das = calc.getFormatedValue(pattern);
                        if (!isException(new StringBuffer("").append(ds_count).toString(), change_exceptions, delete_exceptions)) {
                            if (fill_date) {
                                values.put(das, new StringBuffer("").append(ds_count).toString());
                            }
                            if (fill_pos) {
                                values.put(new StringBuffer("").append(ds_count).toString(), das);
                            }
                            tc ++;
                            if (tc > MAXTC) {
                                return values;
                            }
                        }
                    }
                    ds_count++;
                }
                helper.addValue(Calendar.MONTH, monthly);
            }
            return values;
        } else if (temp.equals("monthly2")) {
            int monthly2_reccurency = (new Integer(recurring_mode.get("monthly2_reccurency").toString())).intValue();
            int monthly2_day = (new Integer(recurring_mode.get("monthly2_day").toString())).intValue();
            if (monthly2_day < -3) {
                monthly2_day = GregorianCalendar.SUNDAY;
            } else if (monthly2_day > 7) {
                monthly2_day = GregorianCalendar.SUNDAY;
            }
            int monthly2_value_month = (new Integer(recurring_mode.get("monthly2_value_month").toString())).intValue();
            CalendarBase calc = new CalendarBase();
            CalendarBase helper = new CalendarBase();
            String das = "";
            for (; cur <= rangeEnd; cur = helper.getDate().getTime()) {
                calc.setCalendar(new Date(cur));
                helper.setCalendar(new Date(cur));
                if (monthly2_day >= 0 && monthly2_reccurency >= 0) {
                    calc.setCalendar(1, helper.getValue(Calendar.MONTH), helper.getValue(Calendar.YEAR));
                    int ic = 0;
                    while (true) {
                        if ((calc.getValue(Calendar.DAY_OF_WEEK) == monthly2_day)) {
                            ic ++;
                            if (ic == monthly2_reccurency) {
                                break;
                            }
                        }
                        calc.addValue(Calendar.DATE, 1);
                    }
                } else if (monthly2_day >= 0 && monthly2_reccurency == -1) {
                    calc.setCalendar(1, helper.getValue(Calendar.MONTH), helper.getValue(Calendar.YEAR));
                    calc.addValue(Calendar.MONTH, 1);
                    calc.addValue(Calendar.DATE, -1);
                    while (true) {
                        if (calc.getValue(Calendar.DAY_OF_WEEK) == monthly2_day) {
                            break;
                        } else {
                            calc.addValue(Calendar.DATE, -1);
                        }
                    }
                } else if (monthly2_day < 0 && monthly2_reccurency >= 0) {
                    if (monthly2_day == -1) {
                        calc.setCalendar(monthly2_reccurency, helper.getValue(Calendar.MONTH), helper.getValue(Calendar.YEAR));
                    } else if (monthly2_day == -2) {
                        calc.setCalendar(1, helper.getValue(Calendar.MONTH), helper.getValue(Calendar.YEAR));
                        int ic = 0;
                        while (true) {
                            if (((calc.getValue(Calendar.DAY_OF_WEEK) != GregorianCalendar.SUNDAY) && (calc.getValue(Calendar.DAY_OF_WEEK) != GregorianCalendar.SATURDAY))) {
                                ic ++;
                                if (ic == monthly2_reccurency) {
                                    break;
                                }
                            }
                            calc.addValue(Calendar.DATE, 1);
                        }
                    } else if (monthly2_day == -3) {
                        calc.setCalendar(1, helper.getValue(Calendar.MONTH), helper.getValue(Calendar.YEAR));
                        int ic = 0;
                        while (true) {
                            if (((calc.getValue(Calendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY) || (calc.getValue(Calendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY))) {
                                ic ++;
                                if (ic == monthly2_reccurency) {
                                    break;
                                }
                            }
                            calc.addValue(Calendar.DATE, 1);
                        }
                    }
                } else if (monthly2_day < 0 && monthly2_reccurency < 0) {
                    if (monthly2_day == -1) {
                        calc.setCalendar(1, helper.getValue(Calendar.MONTH), helper.getValue(Calendar.YEAR));
                        calc.addValue(Calendar.MONTH, 1);
                        calc.addValue(Calendar.DATE, monthly2_reccurency);
                    } else if (monthly2_day == -2) {
                        calc.setCalendar(1, helper.getValue(Calendar.MONTH), helper.getValue(Calendar.YEAR));
                        calc.addValue(Calendar.MONTH, 1);
                        calc.addValue(Calendar.DATE, -1);
                        int ic = 0;
                        while (true) {
                            if (((calc.getValue(Calendar.DAY_OF_WEEK) != GregorianCalendar.SUNDAY) && (calc.getValue(Calendar.DAY_OF_WEEK) != GregorianCalendar.SATURDAY))) {
                                ic ++;
                                if (ic == 1) {
                                    break;
                                }
                            }
                            calc.addValue(Calendar.DATE, -1);
                        }
                    } else if (monthly2_day == -3) {
                        calc.setCalendar(1, helper.getValue(Calendar.MONTH), helper.getValue(Calendar.YEAR));
                        calc.addValue(Calendar.MONTH, 1);
                        calc.addValue(Calendar.DATE, -1);
                        int ic = 0;
                        while (true) {
                            if (((calc.getValue(Calendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY) || (calc.getValue(Calendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY))) {
                                ic ++;
                                if (ic == 1) {
                                    break;
                                }
                            }
                            calc.addValue(Calendar.DATE, -1);
                        }
                    }
                }
                long range = calc.getDate().getTime();
                if (range >= rangeStart && range <= rangeEnd) {
                    if (((esdl == 0) && (bsdl == 0) && pos == 0) || (range >= bsdl && range <= esdl) || pos == ds_count) {
                        das = calc.getFormatedValue(pattern);
                        if (!isException(new StringBuffer("").append(ds_count).toString(), change_exceptions, delete_exceptions)) {
                            if (fill_date) {
                                values.put(das, new StringBuffer("").append(ds_count).toString());
                            }
                            if (fill_pos) {
                                values.put(new StringBuffer("").append(ds_count).toString(), das);
                            }
                            tc ++;
                            if (tc > MAXTC) {
                                return values;
                            }
                        }
                    }
                    ds_count++;
                }
                helper.addValue(Calendar.MONTH, monthly2_value_month);
            }
            return values;
        } else if (temp.equals("yearly")) {
            int yearly_value_day = (new Integer(recurring_mode.get("yearly_value_day").toString())).intValue();
            int yearly_month = (new Integer(recurring_mode.get("yearly_month").toString())).intValue();
            CalendarBase calc = new CalendarBase();
            CalendarBase helper = new CalendarBase();
            String das = "";
            rangeStart -= MILLI_DAY;
            for (; cur <= rangeEnd; cur = helper.getDate().getTime()) {
                calc.setCalendar(new Date(cur));
                helper.setCalendar(new Date(cur));
                int year = helper.getValue(Calendar.YEAR);
                calc.setCalendar(yearly_value_day, yearly_month, year);
                long range = calc.getDate().getTime();
                if (range >= rangeStart && range <= rangeEnd) {
                    if (((esdl == 0) && (bsdl == 0) && pos == 0) || (range >= bsdl && range <= esdl) || pos == ds_count) {
                        das = calc.getFormatedValue(pattern);
                        if (!isException(new StringBuffer("").append(ds_count).toString(), change_exceptions, delete_exceptions)) {
                            if (fill_date) {
                                values.put(das, new StringBuffer("").append(ds_count).toString());
                            }
                            if (fill_pos) {
                                values.put(new StringBuffer("").append(ds_count).toString(), das);
                            }
                            tc ++;
                            if (tc > MAXTC) {
                                return values;
                            }
                        }
                    }
                    ds_count++;
                }
                helper.addValue(Calendar.YEAR, 1);
            }
            return values;
        } else if (temp.equals("yearly2")) {
            int yearly2_reccurency = (new Integer(recurring_mode.get("yearly2_reccurency").toString())).intValue();
            int yearly2_day = (new Integer(recurring_mode.get("yearly2_day").toString())).intValue();
            if (yearly2_day < -3) {
                yearly2_day = GregorianCalendar.SUNDAY;
            } else if (yearly2_day > 7) {
                yearly2_day = GregorianCalendar.SUNDAY;
            }
            int yearly2_month = (new Integer(recurring_mode.get("yearly2_month").toString())).intValue();
            CalendarBase calc = new CalendarBase();
            CalendarBase helper = new CalendarBase();
            String das = "";
            for (; cur <= rangeEnd; cur = helper.getDate().getTime()) {
                calc.setCalendar(new Date(cur));
                helper.setCalendar(new Date(cur));
                if (yearly2_reccurency > 0 && yearly2_day > 0) {
                    calc.setCalendar(1, yearly2_month, helper.getValue(Calendar.YEAR));
                    int ic = 0;
                    while (true) {
                        if ((calc.getValue(Calendar.DAY_OF_WEEK) == yearly2_day)) {
                            ic ++;
                            if (ic == yearly2_reccurency) {
                                break;
                            }
                        }
                        calc.addValue(Calendar.DATE, 1);
                    }
                } else if (yearly2_day > 0 && yearly2_reccurency == -1) {
                    calc.setCalendar(1, yearly2_month, helper.getValue(Calendar.YEAR));
                    calc.addValue(Calendar.MONTH, 1);
                    calc.addValue(Calendar.DATE, - 1);
                    while (true) {
                        if ((calc.getValue(Calendar.DAY_OF_WEEK) == yearly2_day)) {
                            break;
                        } else {
                            calc.addValue(Calendar.DATE, -1);
                        }
                    }
                } else if (yearly2_day < 0 && yearly2_reccurency >= 0) {
                    if (yearly2_day == -1) {
                        calc.setCalendar(yearly2_reccurency, yearly2_month, helper.getValue(Calendar.YEAR));
                    } else if (yearly2_day == -2) {
                        calc.setCalendar(1, yearly2_month, helper.getValue(Calendar.YEAR));
                        int ic = 0;
                        while (true) {
                            if (((calc.getValue(Calendar.DAY_OF_WEEK) != GregorianCalendar.SUNDAY) && (calc.getValue(Calendar.DAY_OF_WEEK) != GregorianCalendar.SATURDAY))) {
                                ic ++;
                                if (ic == yearly2_reccurency) {
                                    break;
                                }
                            }
                            calc.addValue(Calendar.DATE, 1);
                        }
                    } else if (yearly2_day == -3) {
                        calc.setCalendar(1, yearly2_month, helper.getValue(Calendar.YEAR));
                        int ic = 0;
                        while (true) {
                            if (((calc.getValue(Calendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY) || (calc.getValue(Calendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY))) {
                                ic ++;
                                if (ic == yearly2_reccurency) {
                                    break;
                                }
                            }
                            calc.addValue(Calendar.DATE, 1);
                        }
                    }
                } else if (yearly2_day < 0 && yearly2_reccurency < 0) {
                    if (yearly2_day == -1) {
                        calc.setCalendar(1, yearly2_month, helper.getValue(Calendar.YEAR));
                        calc.addValue(Calendar.MONTH, 1);
                        calc.addValue(Calendar.DATE, yearly2_reccurency);
                    } else if (yearly2_day == -2) {
                        calc.setCalendar(1, yearly2_month, helper.getValue(Calendar.YEAR));
                        calc.addValue(Calendar.MONTH, 1);
                        calc.addValue(Calendar.DATE, -1);
                        int ic = 0;
                        while (true) {
                            if (((calc.getValue(Calendar.DAY_OF_WEEK) != GregorianCalendar.SUNDAY) && (calc.getValue(Calendar.DAY_OF_WEEK) != GregorianCalendar.SATURDAY))) {
                                ic ++;
                                if (ic == 1) {
                                    break;
                                }
                            }
                            calc.addValue(Calendar.DATE, -1);
                        }
                    } else if (yearly2_day == -3) {
                        calc.setCalendar(1, yearly2_month, helper.getValue(Calendar.YEAR));
                        calc.addValue(Calendar.MONTH, 1);
                        calc.addValue(Calendar.DATE, -1);
                        int ic = 0;
                        while (true) {
                            if (((calc.getValue(Calendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY) || (calc.getValue(Calendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY))) {
                                ic ++;
                                if (ic == 1) {
                                    break;
                                }
                            }
                            calc.addValue(Calendar.DATE, -1);
                        }
                    }
                }
                long range = calc.getDate().getTime();
                if (range >= rangeStart && range <= rangeEnd) {
                    if (((esdl == 0) && (bsdl == 0) && pos == 0) || (range >= bsdl && range <= esdl) || pos == ds_count) {
                        das = calc.getFormatedValue(pattern);
                        if (!isException(new StringBuffer("").append(ds_count).toString(), change_exceptions, delete_exceptions)) {
                            if (fill_date) {
                                values.put(das, new StringBuffer("").append(ds_count).toString());
                            }
                            if (fill_pos) {
                                values.put(new StringBuffer("").append(ds_count).toString(), das);
                            }
                            tc ++;
                            if (tc > MAXTC) {
                                return values;
                            }
                        }
                    }
                    ds_count++;
                }
                helper.addValue(Calendar.YEAR, 1);
            }
            return values;
        } else {
            throw new Exception(new StringBuffer("The recurring mode (").append(temp).append(") is not supported!").toString());
        }
    }

    /**
     * This method calculates the recurring dates of a recurring calender object that touch the wanted day.
     * @param field06 the recurrence pattern of the recurring calender object.
     * @param field07 the positions of the deleted dates in one string split with ",".
     * @param field08 the positions of the changed/moved dates in one string splitted with ",".
     * @param wanted the calendar base with the date that is wanted.
     * @param start The start date of the range to calculate.
     * @param end The end date of the range to calculate.
     * @param dayOffset the number of days the end of a single date lies after its start.
     * @return a Map with the start of each matching date as key and a Map with the end and the position as value.
     */
    public static final HashMap getCalculatedRecurringDay(final nasObject no, final String timestampfield01, final String timestampfield02, final String recurrenceKey, final String field06, final String deleteKey, final String field07, final String field08, final CalendarBase wanted, final CalendarBase start, final CalendarBase end, final int dayOffset) throws Exception {
        HashMap result = new HashMap();
        String lang = no.getLanguage();
        if (lang == null) {
            lang = "DE";
        }
        String tz = null;
        if (no.global != null) {
            tz = (String)no.global.get("TimeZone");
        }
        CalendarBase sst = new CalendarBase();
        sst.setLangCode(lang);
        sst.setCalendar(timestampfield01, GlobalConfig.getDateTimePattern("DATABASE"));
        if (tz != null) {
            sst.setTimeZone(tz);
        }
        String save_start_time = sst.getFormatedValue("HH:mm");
        CalendarBase set = new CalendarBase();
        set.setLangCode(lang);
        set.setCalendar(timestampfield02, GlobalConfig.getDateTimePattern("DATABASE"));
        if (tz != null) {
            set.setTimeZone(tz);
        }
        String save_end_time = set.getFormatedValue("HH:mm");
        HashMap recurring = new HashMap();
        recurring.put("changed_exceptions", getChangedExceptions(field08, no));
        recurring.put(recurrenceKey, field06);
        recurring.put(deleteKey, field07);
        HashMap calulated_recurring = calculateRecurring(recurring, lang, recurrenceKey, deleteKey, GlobalConfig.getDatePattern("DATABASE"), start.getUserPrefredDateFormat(), end.getUserPrefredDateFormat(), 0, true, false);
        Iterator it = calulated_recurring.keySet().iterator();
        while (it.hasNext()) {
            String temp = it.next().toString();
            String position = (String)calulated_recurring.get(temp);
            String temp2;
            if (dayOffset < 1) {
                int off = getMinutesDiff(sst.getDate().getTime(), set.getDate().getTime(), dayOffset);
                if (off != 0) {
                    CalendarBase tcb = new CalendarBase();
                    tcb.setCalendar(new StringBuffer().append(temp).append(" ").append(save_end_time).toString(), GlobalConfig.getDateTimePattern("DATABASE"));
                    tcb.addValue(java.util.GregorianCalendar.MINUTE, off);
                    temp2 = tcb.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
                } else {
                    temp2 = temp;
                }
            } else {
                set.setCalendar(new StringBuffer().append(temp).append(" ").append(save_end_time).toString(), GlobalConfig.getDateTimePattern("DATABASE"));
                set.addValue(java.util.GregorianCalendar.DATE, dayOffset);
                temp2 = set.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
            }
            CalendarBase sd1 = new CalendarBase();
            sd1.setLangCode(lang);
            sd1.setCalendar(new StringBuffer().append(temp).append(" ").append(save_start_time).toString(), GlobalConfig.getDateTimePattern("DATABASE"));
            if (tz != null) {
                sd1.setTimeZone(tz);
            }
            CalendarBase sd2 = new CalendarBase();
            sd2.setLangCode(lang);
            sd2.setCalendar(new StringBuffer().append(temp2).append(" ").append(save_end_time).toString(), GlobalConfig.getDateTimePattern("DATABASE"));
            if (tz != null) {
                sd2.setTimeZone(tz);
            }
            String check = wanted.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
            if (sd1.getDate().getTime() == sd2.getDate().getTime()) {
                String check1 = sd1.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
                String check2 = sd2.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
                if ((check.equals(check1)) || (check.equals(check2))) {
                    HashMap entry = new HashMap();
                    entry.put(new StringBuffer().append(check1).append(" ").append(save_start_time).toString(),new StringBuffer().append(check2).append(" ").append(save_end_time).toString());
                    entry.put("pos", position);
                    result.put(new StringBuffer().append(check1).append(" ").append(save_start_time).toString(), entry);
                }
            } else {
                while (sd1.getCalendar().before(sd2.getCalendar())) {
                    String check1 = sd1.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
                    String check2 = sd2.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
                    if ((check.equals(check1)) || (check.equals(check2))) {
                        HashMap entry = new HashMap();
                        entry.put(new StringBuffer().append(check1).append(" ").append(save_start_time).toString(),new StringBuffer().append(check2).append(" ").append(save_end_time).toString());
                        entry.put("pos", position);
                        result.put(new StringBuffer().append(check1).append(" ").append(save_start_time).toString(), entry);
                        break;
                    } else {
                        sd1.addValue(java.util.GregorianCalendar.DATE, 1);
                    }
                }
            }
        }
        return result;
    }

    /**
     * This method normalizes the start and end of a recurring calender object in GMT:
     * the end gets the date of the start with the time of the end, moved by dayOffset days if dayOffset is positive.
     * @param timestampfield01 the startdate of the recurring calender object in the database.
     * @param timestampfield02 the enddate of the reccurence calender object in the database.
     * @param dayOffset the number of days the end lies after the start.
     * @return the two dates normalized in the long values.
     */
    public static final long[] getCorrectRecurringZeroDate(final long timestampfield01, final long timestampfield02, final int dayOffset) throws Exception {
        long[] result = new long[2];
        CalendarBase sst = new CalendarBase();
        sst.setTimeZone("GMT");
        sst.setCalendar(new Date(timestampfield01));
        String save_start_date = sst.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
        String save_start_time = sst.getFormatedValue("HH:mm");
        CalendarBase set = new CalendarBase();
        set.setTimeZone("GMT");
        set.setCalendar(new Date(timestampfield02));
        String save_end_date = save_start_time;
        String save_end_time = set.getFormatedValue("HH:mm");
        if (dayOffset < 1) {
            set.setCalendar(new StringBuffer().append(save_start_date).append(" ").append(save_end_time).toString(), GlobalConfig.getDateTimePattern("DATABASE"), "GMT");
        } else {
            set.setCalendar(new StringBuffer().append(save_start_date).append(" ").append(save_end_time).toString(), GlobalConfig.getDateTimePattern("DATABASE"), "GMT");
            set.addValue(java.util.GregorianCalendar.DATE, dayOffset);
        }
        result[0] = sst.getDate().getTime();
        result[1] = set.getDate().getTime();
        return result;
    }

    /**
     * This method switches the calendarbase to the GMT time zone, shifts it by its former
     * time zone offset (raw and DST) and returns the resulting date (long).
     * @param cb The calendarbase with the date.
     */
    public static final long getZeroDate(final CalendarBase cb) throws Exception {
        int off = cb.getRawTimeZoneOffset() + cb.getDstTimeZoneOffset();
        off = (off / 1000/ 60);
        cb.setTimeZone("GMT");
        cb.addValue(java.util.Calendar.MINUTE, off);
        return cb.getDate().getTime();
    }

    /**
     * To calculate the minutes a date must be shifted, if the zero date is set with an offset of days.
     * @param ts the timestamp/long for the startzero date.
     * @param te the timestamp/long for the endzero date.
     * @param dayOffset the offset it should be counted with.
     * @return the minutes to shift, or 0 if start and shifted end fall on the same date.
     */
    public static final int getMinutesDiff(final long ts, long te, final int dayOffset) {
        long daydiff = dayOffset * MILLI_DAY;
        long dbse = (te - ts) / 1000 / 60 / 60 / 24;
        te -= (dbse * MILLI_DAY);
        te += daydiff;
        Date calcdate = new Date();
        calcdate.setTime(ts);
        CalendarBase calc = new CalendarBase();
        calc.setCalendar(calcdate);
        String temp = calc.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
        calcdate.setTime(te);
        calc.setCalendar(calcdate);
        String temp2 = calc.getFormatedValue(GlobalConfig.getDatePattern("DATABASE"));
        if (temp.equals(temp2)) {
            return 0;
        }
        return (int)((te-ts)/1000/60);
    }

    /**
     * Abbreviations of the week days, starting with sunday.
     */
    private static final String days[] = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

}
