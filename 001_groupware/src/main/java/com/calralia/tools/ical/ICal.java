package com.calralia.tools.ical;

/**
 * An iCalendar (RFC 5545) text, built line by line by {@link ICal2OXObject}: each content line
 * ends with CRLF and is folded after 75 characters.
 */
public class ICal {

    private final StringBuffer text = new StringBuffer();

    /** Adds the content line name:value; the value must already be in iCalendar form. */
    void addLine(String name, String value) {
        String line = name + ":" + value;
        while (line.length() > 75) {
            text.append(line, 0, 75).append("\r\n");
            line = " " + line.substring(75);
        }
        text.append(line).append("\r\n");
    }

    public String getText() {
        return text.toString();
    }
}
