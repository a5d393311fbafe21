package com.calralia.server;

/**
 * Writes log messages to standard error. Levels: 0 fatal, 1 error, 3 warning, 5 warning or
 * notice, 10 debug; a message is written when its level is at most LOGLEVEL (default 5).
 */
public class ComfireLogger {

    public static void log(String message, int level) {
        if (level <= Integer.parseInt(ComfireConfig.properties.getProperty("LOGLEVEL", "5")))
            System.err.println("[" + level + "] " + message);
    }
}
