package com.calralia.tools.number;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats numbers in the number format of a language and country, or in a DecimalFormat pattern
 * set with setPattern (digits and separators still follow the locale).
 */
public class FormatNumber {

    private final DecimalFormat format;

    public FormatNumber(String language, String country) {
        format = (DecimalFormat) NumberFormat.getNumberInstance(new Locale(language, country));
    }

    public void setPattern(String pattern) {
        format.applyPattern(pattern);
    }

    public String formatNumber(double number) {
        return format.format(number);
    }
}
