package com.calralia.tools.logging;

import com.calralia.server.ComfireLogger;

/**
 * Error log of the document and attachment code, written through ComfireLogger at level 1.
 * DEFAULT is the instance handed to the classes that take a log.
 */
public class Log {

    public static final Log DEFAULT = new Log();

    public static void error(String message) {
        ComfireLogger.log("ERROR: " + message, 1);
    }

    public static void error(String message, Throwable cause) {
        ComfireLogger.log("ERROR: " + message + ": " + cause, 1);
    }
}
