package com.calralia.thread;

import com.calralia.groupware.ComfireUserLdapValues;
import com.calralia.groupware.ldap.UserLdapValues;
import com.calralia.tools.conf.GlobalConfig;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.Hashtable;

/**
 * The state of one request, handed to every hook: the request parameters (user), the session
 * (global), the page (site), the placeholder being filled (name, value), the database connection,
 * the response stream, and the paging values of the result set being opened.
 */
public class nasObject {

    public static String imgDir = "";
    public static String soundDir = "";

    public Hashtable user = new Hashtable();
    public Hashtable global = new Hashtable();
    public Hashtable realValues;
    public Hashtable resultSet;
    public String site;
    public String name;
    public String value = "";
    public Connection con;
    public OutputStream out;
    public String theUser;
    public String thePassword;
    public boolean loadHtml = true;

    public String resultSetName;
    public String SQLstring;
    public String totalResults;
    public String onFirstRepeatIsNull;
    public int maxRows;
    public int maxOnSite;
    public int act;

    public nasObject() {
    }

    private String session(String key) {
        return (String) global.get(key);
    }

    public String getCode(String key) {
        return GlobalConfig.getCode(getLanguage() + key);
    }

    public String getId() {
        return session("NAS_ID");
    }

    public String getLanguage() {
        String language = session("language");
        return language != null ? language : "EN";
    }

    public String getUrl() {
        return session("netprocess");
    }

    public String getUrlWithId() {
        return getUrl() + "?NAS_ID=" + getId() + "&sessionID=" + getId();
    }

    public String getUser() {
        return session("NAS_USER");
    }

    public String getPassword() {
        return session("NAS_PWD");
    }

    public UserLdapValues getLDAP() {
        return new ComfireUserLdapValues(global);
    }

    public String getMemberInGroups() {
        return session("memberingroups");
    }

    /** The user's id in participant lists: the mail address. */
    public String getPUID() {
        return getUserEmail();
    }

    public String getFullName() {
        return session("FULLNAME");
    }

    public String getUserEmail() {
        return session("NAS_MAIL");
    }

    public String getSmtpServer() {
        return session("smtpserver");
    }

    public String getImapServer() {
        return session("imapserver");
    }

    /** True when the user's INTRANET-RIGHTS hold the right. */
    public boolean hasAreaAccess(String right) {
        String rights = session("INTRANET-RIGHTS");
        return rights != null && rights.indexOf(right) != -1;
    }
}
