package com.calralia.tools.html;

import com.calralia.tools.number.FormatNumber;

/**
 * Formatting of values for pages.
 */
public class Formatting {

    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    /** A size in bytes in the largest unit (of 1024) that keeps it at 1 or more, e.g. "1.5 KB". */
    public static String formatFileSize(long size, String language) {
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        FormatNumber fn = new FormatNumber(language.toLowerCase(), language.toUpperCase());
        fn.setPattern(unit == 0 ? "0" : "0.#");
        return fn.formatNumber(value) + " " + UNITS[unit];
    }
}
