package com.calralia.server;

import java.util.Properties;

/**
 * The server's configuration (HTMLPATH, CONFIGPATH, SETTINGSSTOREPATH, ...), loaded by
 * {@link ComfireServer} from the configuration file.
 */
public class ComfireConfig {

    public static Properties properties = new Properties();
}
