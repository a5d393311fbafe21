package com.calralia.groupware;

import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.oxfolder.OXFolderPool;

import java.io.File;

/**
 * The groupware's server-wide state, set up once after the configuration is loaded: the
 * document file spool and the pool of folder objects. Also the error log with the user's id.
 */
public class InitWorker {

    public static String filespoolpath;
    public static OXFolderPool oxfolderpool;

    public InitWorker() {
        filespoolpath = GlobalConfig.getParameter("filespoolpath");
        oxfolderpool = new OXFolderPool();
    }

    /** True when the file spool is a writable directory; it is created if missing. */
    public static boolean checkSpool() {
        File spool = new File(filespoolpath);
        return (spool.isDirectory() || spool.mkdirs()) && spool.canWrite();
    }

    public static void log(String user, String message, Exception e) {
        System.err.println("ERROR (user " + user + "): " + message);
        if (e != null)
            e.printStackTrace();
    }
}
