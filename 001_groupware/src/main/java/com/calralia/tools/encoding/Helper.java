package com.calralia.tools.encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.mail.internet.MimeUtility;

/**
 * Encodings for HTTP headers.
 */
public class Helper {

    /**
     * A file name as US-ASCII text for the quoted filename of a Content-Disposition header: for
     * Internet Explorer URL-encoded in the charset (spaces as %20), for other browsers an RFC 2047
     * encoded word when it is not plain ASCII. A double quote becomes a single one, so it cannot
     * end the quoted value.
     */
    public static String encodeFilename(String name, String charset, boolean internetExplorer) {
        name = name.replace('"', '\'');
        try {
            if (internetExplorer)
                return URLEncoder.encode(name, charset).replace("+", "%20");
            return MimeUtility.encodeText(name, charset, "B");
        } catch (UnsupportedEncodingException e) {
            return name.replaceAll("[^\\x20-\\x7e]", "_");
        }
    }
}
