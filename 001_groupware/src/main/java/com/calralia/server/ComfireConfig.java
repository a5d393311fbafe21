package com.calralia.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server's configuration (HTMLPATH, CONFIGPATH, SETTINGSSTOREPATH, ...), read from the file
 * that the system property openexchange.propfile names, as the server and the command line tools
 * set it.
 */
public class ComfireConfig {

    public static Properties properties = load(System.getProperty("openexchange.propfile"));

    private static Properties load(String propfile) {
        Properties p = new Properties();
        if (propfile != null) {
            try (InputStream in = new FileInputStream(propfile)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read the configuration " + propfile, e);
            }
        }
        return p;
    }
}
