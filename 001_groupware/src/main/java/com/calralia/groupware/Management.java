package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.thread.ManagementContext;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

/**
 * The base of the groupware's page handlers: every hook does nothing, error messages are
 * collected per request and shown at the placeholder NAS_ERRORS, and onCheckUserAuth logs a user
 * in.
 */
public class Management implements ManagementContext {

    private static final String ERRORS = "ManagementErrorTempSaving";

    public Management() {
    }

    public ManagementContext getInstance() {
        return new Management();
    }

    public ManagementContext getEventHandler(nasObject no) {
        return this;
    }

    public void onBeforeHtmlLoad(nasObject no) {
    }

    public void loadHtml(nasObject no) {
    }

    public void onBeforeNASGetObject(nasObject no) {
    }

    public void onAfterNASGetObject(nasObject no) {
        if (no.name.equals("NAS_ERRORS") && doErrorMessagesExist(no)) {
            StringBuffer sb = new StringBuffer("<ul class=\"errors\">");
            for (Iterator it = getErrorMessagesForPage(no).iterator(); it.hasNext();)
                sb.append("<li>").append(it.next()).append("</li>");
            no.value = sb.append("</ul>").toString();
        }
    }

    public void onGetNumberOfResults(nasObject no) {
    }

    public void onFirstRepeatIsNull(nasObject no) {
    }

    /** Adds a message for this request's page; null or empty messages are ignored. */
    public void addErrorMessage(nasObject no, String message) {
        if (message == null || message.length() == 0 || no.user == null)
            return;
        Vector errors = (Vector) no.user.get(ERRORS);
        if (errors == null)
            no.user.put(ERRORS, errors = new Vector());
        errors.add(message);
    }

    public boolean doErrorMessagesExist(nasObject no) {
        return no.user != null && no.user.get(ERRORS) != null;
    }

    public Vector getErrorMessagesForPage(nasObject no) {
        Vector errors = no.user != null ? (Vector) no.user.get(ERRORS) : null;
        return errors != null ? new Vector(errors) : new Vector();
    }

    /**
     * Logs in the user of the session's NAS_USER and NAS_PWD: binds to the directory as that user,
     * then puts the user's groups, names, language, time zone, mail servers and area rights into
     * the session and reads back the settings saved at the last logout. A wrong or empty user or
     * password is an AuthenticationException.
     */
    public void onCheckUserAuth(nasObject no) throws NamingException {
        String uid = no.getUser();
        String password = no.getPassword();
        if (uid.trim().length() == 0 || password.length() == 0)
            throw new AuthenticationException("empty user or password");
        no.global.put("host", GlobalConfig.getParameter("ldap_host"));
        no.global.put("baseDC", GlobalConfig.getParameter("ldap_basedc"));
        UserGroupHandle ugh;
        try {
            ugh = Factory.newUserGroupHandle(no.getLDAP());
        } catch (IllegalStateException e) {
            throw (NamingException) e.getCause();
        }
        try {
            no.global.put("user", uid);
            no.global.put("language", ugh.getPreferedLanguage(uid));
            no.global.put("TimeZone", ugh.getTimeZone(uid));
            String[] names = ugh.getForeSureName(uid);
            no.global.put("FULLNAME", (names[0] + " " + names[1]).trim());
            no.global.put("NAS_MAIL", ugh.getMail(uid));
            String domain = ugh.getQualifiedMailDomain();
            if (domain != null)
                no.global.put("QUALIFIEDMAILDOMAIN", domain);
            String[] servers = ugh.getMailServer();
            no.global.put("imapserver", servers[0]);
            no.global.put("smtpserver", servers[1]);
            no.global.put("imapport", GlobalConfig.getParameter("imapport"));
            no.global.put("smtpport", GlobalConfig.getParameter("smtpport"));
            StringBuffer groups = new StringBuffer(quote(no.getCode("all")));
            for (Iterator it = ugh.getGroupsForUser(uid).iterator(); it.hasNext();)
                groups.append(",").append(quote((String) it.next()));
            no.global.put("memberingroups", groups.toString());
        } finally {
            ugh.close();
        }
        no.global.put("INTRANET-RIGHTS", readRights(no, uid));
        readAreas(no, uid);
        readExternalLinks(no.global, no.getLanguage());
        // the bookmark pages go back here; the top menu's link sets it again
        no.global.put("BOOKMARKS_CANCEL_SITE", "bookmarks/bookmarks");
        readSettings(no.global, uid);
    }

    /**
     * The right area's external elements of the configuration (RightAreaManagement): their number
     * externalLinks.count and, for each n, externalN.content_src (the template file), externalN.LANG
     * (the title) and externalN.open (shown open at first).
     */
    private static void readExternalLinks(java.util.Hashtable global, String language) {
        String count = GlobalConfig.getParameter("externalLinks.count");
        if (count == null)
            return;
        HashMap links = new HashMap();
        links.put("count", count);
        String[] keys = { "content_src", language, "open" };
        for (int i = 1; i <= Integer.parseInt(count); i++) {
            HashMap link = new HashMap();
            for (int k = 0; k < keys.length; k++)
                if (GlobalConfig.getParameter("external" + i + "." + keys[k]) != null)
                    link.put(keys[k], GlobalConfig.getParameter("external" + i + "." + keys[k]));
            links.put("external" + i, link);
        }
        global.put("externalLinks", links);
    }

    /** The right area's blocks in usr_settings.areaN (as RightAreaManagement stores them). */
    private static final String[][] AREAS = { { "area1", "rightArea_CALENDAR" }, { "area2", "rightArea_TASKS" },
            { "area4", "rightArea_SEARCH" }, { "area5", "rightArea_NEWENTRY" }, { "area6", "rightArea_FOLDER" } };

    /** Each block of the right area that the user left open ('t') is ON, else OFF. */
    private static void readAreas(nasObject no, String uid) {
        try (PreparedStatement pst = no.con.prepareStatement("SELECT * FROM usr_settings WHERE username = ?")) {
            pst.setString(1, uid);
            ResultSet rs = pst.executeQuery();
            if (rs.next())
                for (int i = 0; i < AREAS.length; i++)
                    no.global.put(AREAS[i][1], "t".equals(rs.getString(AREAS[i][0])) ? "ON" : "OFF");
        } catch (SQLException e) {
            InitWorker.log(uid, "Unable to read the right area settings of the user", e);
        }
    }

    private static String quote(String group) {
        return "'" + group.replace("'", "''") + "'";
    }

    /** The names of the columns of usr_general_rights that hold 'y' for the user. */
    private static String readRights(nasObject no, String uid) {
        StringBuffer rights = new StringBuffer();
        try (PreparedStatement pst = no.con.prepareStatement("SELECT * FROM usr_general_rights WHERE login = ?")) {
            pst.setString(1, uid);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++)
                    if ("y".equals(rs.getString(i)))
                        rights.append(md.getColumnName(i)).append(" ");
            }
        } catch (SQLException e) {
            InitWorker.log(uid, "Unable to read the rights of the user", e);
        }
        return rights.toString().trim();
    }

    /** Reads the settings file that UserLogout writes: key=value lines, # starts a comment. */
    private static void readSettings(java.util.Hashtable global, String uid) {
        File settings = new File(ComfireConfig.properties.getProperty("SETTINGSSTOREPATH") + "/" + uid);
        if (!settings.isFile())
            return;
        try (BufferedReader in = new BufferedReader(new FileReader(settings))) {
            String line;
            while ((line = in.readLine()) != null) {
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq == -1)
                    continue;
                String key = line.substring(0, eq);
                String value = line.substring(eq + 1);
                if (key.equals("openedoxfolders"))
                    global.put(key, new HashSet(Arrays.asList(value.split(","))));
                else
                    global.put(key, value);
            }
        } catch (IOException e) {
            InitWorker.log(uid, "Unable to read the user settings", e);
        }
    }
}
