package com.calralia.tools.tag;

/**
 * Text helpers for HTML output.
 */
public class TagConvert {

    /** Escapes the characters that HTML reads as markup. */
    public static String removeSpecialTags(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Replaces every occurrence of search in text. */
    public static String replaceTag(String text, String search, String replacement) {
        if (text == null)
            return "";
        return text.replace(search, replacement);
    }

    /** Cuts text to maxLength characters and marks the cut with the image, if one is given. */
    public static String trimValueToSize(String text, String image, int maxLength) {
        if (text == null || text.length() <= maxLength)
            return text == null ? "" : text;
        return text.substring(0, maxLength) + (image != null ? "<img src=\"" + image + "\" border=\"0\">" : "...");
    }
}
