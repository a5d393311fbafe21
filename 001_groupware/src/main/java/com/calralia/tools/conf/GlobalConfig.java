package com.calralia.tools.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The groupware's parameters, date patterns, currency formats and language dictionary, read from
 * the configuration file, and a process-wide object cache. The dictionary files lie in
 * CONFIGPATH/dictionary, one per language, named after it (EN.properties); their keys are reached
 * as language + key.
 */
public class GlobalConfig {

    private static Properties parameters;
    private static final Properties codes = new Properties();
    private static final Hashtable objects = new Hashtable();

    /** Loads the file that the system property openexchange.propfile names, once. */
    public static synchronized void loadConf() {
        if (parameters == null)
            loadConf(System.getProperty("openexchange.propfile"));
    }

    public static synchronized void loadConf(String propfile) {
        Properties p = new Properties();
        try {
            read(p, new File(propfile));
            File[] dictionaries = new File(p.getProperty("CONFIGPATH"), "dictionary").listFiles();
            for (int i = 0; dictionaries != null && i < dictionaries.length; i++) {
                Properties d = new Properties();
                read(d, dictionaries[i]);
                String lang = dictionaries[i].getName().replaceFirst("\\..*", "");
                for (String key : d.stringPropertyNames())
                    codes.setProperty(lang + key, d.getProperty(key));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read the configuration " + propfile, e);
        }
        parameters = p;
    }

    private static void read(Properties p, File f) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            p.load(r);
        }
    }

    /** The parameter, or null when it is not set. */
    public static String getParameter(String key) {
        return parameters.getProperty(key);
    }

    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(getParameter(key));
    }

    /** The text of language + key; a missing key gives the key itself. */
    public static String getCode(String key) {
        return codes.getProperty(key, key);
    }

    /** Patterns by language code, "DATABASE" or "DEFAULT"; an unknown language gets DEFAULT. */
    public static String getDatePattern(String lang) {
        return pattern("datepattern.", lang);
    }

    public static String getDateTimePattern(String lang) {
        return pattern("datetimepattern.", lang);
    }

    public static String getTimePattern(String lang) {
        return pattern("timepattern.", lang);
    }

    private static String pattern(String kind, String lang) {
        String p = getParameter(kind + lang);
        return p != null ? p : getParameter(kind + "DEFAULT");
    }

    /** SQL that gives the next value of the sequence in its first column. */
    public static String getSequenceString(String sequence) {
        return "SELECT nextval('" + sequence + "')";
    }

    public static String getDefaultCurrencyFormat() {
        return getParameter("currency_default");
    }

    /** Each currency code mapped to itself, and "DEFAULT" to the default code. */
    public static HashMap getCurrencyFormats() {
        HashMap formats = new HashMap();
        for (String code : getParameter("currency_formats").split(","))
            formats.put(code.trim(), code.trim());
        formats.put("DEFAULT", getDefaultCurrencyFormat());
        return formats;
    }

    public static boolean containsKey(String key) {
        return objects.containsKey(key);
    }

    public static Object getObjects(String key) {
        return objects.get(key);
    }

    public static void setObjects(String key, Object value) {
        objects.put(key, value);
    }
}
