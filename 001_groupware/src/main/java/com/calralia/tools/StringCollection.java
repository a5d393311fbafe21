package com.calralia.tools;

import java.io.ByteArrayOutputStream;

/**
 * String and byte helpers.
 */
public class StringCollection {

    /** The text for use inside an SQL string literal: each ' doubled. */
    public static String disarmSQLString(String text) {
        return text.replace("'", "''");
    }

    /** source with every occurrence of search replaced by replacement. */
    public static byte[] replaceGivenBytes(byte[] source, byte[] search, byte[] replacement) {
        if (search.length == 0)
            return source;
        ByteArrayOutputStream out = new ByteArrayOutputStream(source.length);
        int i = 0;
        while (i < source.length) {
            if (matches(source, i, search)) {
                out.write(replacement, 0, replacement.length);
                i += search.length;
            } else {
                out.write(source[i++]);
            }
        }
        return out.toByteArray();
    }

    private static boolean matches(byte[] source, int at, byte[] search) {
        if (at + search.length > source.length)
            return false;
        for (int j = 0; j < search.length; j++)
            if (source[at + j] != search[j])
                return false;
        return true;
    }
}
