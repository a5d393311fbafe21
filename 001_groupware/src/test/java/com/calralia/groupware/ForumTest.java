/*
 * Tests the forum and pin board helpers against a started groupware server and its database,
 * sharing one JDBC connection and one nasObject that are set up once for all tests. The mail test
 * seeds subscriptions and a two-entry thread, drives ForumInform through its setters and
 * runInforming over SMTP, then counts matching messages in each user's IMAP inbox. The rights test
 * checks how PinboardDataObject keeps its write and read maps in step and which type
 * PinboardInsert derives from them. The last test checks that seen messages persist per user and
 * forum, and that bookmark folder paths come out HTML-escaped.
 */
package com.calralia.groupware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.GroupwareServer;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.sql.NasResultSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Forum mails to subscribers, the rules of the rights maps, seen messages, folder paths. */
class ForumTest {

    /**
     * The SMTP and IMAP ports move by 10 for each value of the test.instance system property, so
     * test.instance=2 gives SMTP 13145 and IMAP 13263. Integer.getInteger falls back to 0 when the
     * property is unset or not a number.
     */
    private static final int SMTP = 13125 + 10 * Integer.getInteger("test.instance", 0);
    private static final int IMAP = 13243 + 10 * Integer.getInteger("test.instance", 0);
    /**
     * con and no are filled once in start and shared by every test in the class, so rows inserted
     * by one test remain for the others.
     */
    private static Connection con;
    private static nasObject no;

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
        no = new nasObject();
        no.con = con;
        // no is filled as alice's session: language EN, her user and password, and the LDAP host
        // and base DC from the configuration. The mail test hands no.getLDAP() to the user group
        // handle.
        no.user = new Hashtable();
        no.global = new Hashtable();
        no.global.put("language", "EN");
        no.global.put("NAS_USER", "alice");
        no.global.put("NAS_PWD", "alice-secret");
        no.global.put("host", GlobalConfig.getParameter("ldap_host"));
        no.global.put("baseDC", GlobalConfig.getParameter("ldap_basedc"));
    }

    /**
     * Logs in as user with the password convention user + "-secret" and counts INBOX messages
     * whose subject equals subject and whose first X-SLOX-Notification header is "forum Plans".
     * The folder is opened read-only, so counting leaves the messages' flags unchanged.
     */
    private static int mails(String user, String subject) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("localhost", IMAP, user, user + "-secret");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        int count = 0;
        for (Message m : inbox.getMessages())
            if (m.getSubject().equals(subject) && m.getHeader("X-SLOX-Notification")[0].equals("forum Plans"))
                count++;
        store.close();
        return count;
    }

    @Test
    void replyIsMailedToSubscribersAndThreadAuthorsButNotToItsAuthor() throws Exception {
        // bob, carol and alice subscribe to forum 7001, while mailadmin subscribes only to forum
        // 7002. mailadmin can therefore be reached only as the author of reply 7102, which asked
        // for replies by mail.
        con.createStatement().executeUpdate("INSERT INTO prg_forum_abo (object_id, forum_id, user_right, email) VALUES (8001, 7001, 'bob', 'bob@calralia.example'),"
                + " (8002, 7001, 'carol', 'carol@calralia.example'), (8003, 7001, 'alice', 'alice@calralia.example'), (8004, 7002, 'mailadmin', 'mailadmin@calralia.example')");
        // the thread: carol's entry, mailadmin's reply to it, both asking for replies by mail
        con.createStatement().executeUpdate("INSERT INTO prg_forum_entries (intfield01, intfield02, intfield03, field01, user_right, field03) VALUES"
                + " (7101, 7001, NULL, 'Plans', 'carol', 'carol@calralia.example'), (7102, 7001, 7101, 'RE: Plans', 'mailadmin', 'mailadmin@calralia.example')");

        ForumInform fi = new ForumInform(con);
        fi.setMessageId("7102");
        fi.setForumId("7001");
        // Addresses are gathered from the rows above before alice is removed, because she writes
        // the new entry and must not be mailed even though she subscribes.
        fi.initAdresses();
        fi.removePrivateMail("alice");
        fi.setMailSubject(new StringBuffer("RE: RE: Plans"));
        fi.setMailText(new StringBuffer("New entry by Alice Adams"));
        fi.setMailHeader("forum Plans");
        UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
        // Sends from alice's address through the test SMTP port, with the user group handle open
        // only around this call.
        fi.runInforming(ugh, "alice@calralia.example", "localhost", SMTP, "EN");
        ugh.close();

        // bob is reached as a subscriber and mailadmin as a thread author. carol is both a
        // subscriber and the author of 7101, yet must get exactly one mail; alice gets none.
        assertEquals(1, mails("bob", "RE: RE: Plans"));
        assertEquals(1, mails("carol", "RE: RE: Plans"));
        assertEquals(1, mails("mailadmin", "RE: RE: Plans"));
        assertEquals(0, mails("alice", "RE: RE: Plans"));
    }

    @Test
    void rightsMapsKeepWritersAmongReadersAndGiveTheRightType() {
        PinboardDataObject pdo = new PinboardDataObject();
        // With empty rights maps the type is "s". Once a writer group and user have been copied to
        // the readers it becomes "g", and with group "all" among the writers it becomes "a".
        assertEquals("s", new PinboardInsert().getCorrectType(no, pdo, "all"));
        pdo.addGroupEntry(pdo.getSchreibrechte(), "staff");
        pdo.putUser(pdo.getSchreibrechte(), "bob", "Brown, Bob");
        pdo.copyRights(pdo.getSchreibrechte(), pdo.getLeserechte());
        assertEquals(Set.of("staff"), pdo.getLeserechte().get("groups"));
        assertEquals(Set.of("bob"), ((HashMap) pdo.getLeserechte().get("users")).keySet());
        assertEquals("g", new PinboardInsert().getCorrectType(no, pdo, "all"));

        // bob no longer reads: he no longer writes either; staff stays
        ((HashMap) pdo.getLeserechte().get("users")).remove("bob");
        // removeReadUsersInWrite drops a writing user who no longer reads, but leaves the groups
        // alone, so staff remains a writer.
        pdo.removeReadUsersInWrite(no, pdo.getSchreibrechte());
        assertTrue(((HashMap) pdo.getSchreibrechte().get("users")).isEmpty());
        assertEquals(Set.of("staff"), pdo.getSchreibrechte().get("groups"));

        // everyone may read: writers are kept
        pdo.addGroupEntry(pdo.getLeserechte(), "all");
        pdo.putUser(pdo.getSchreibrechte(), "carol", "Clark, Carol");
        // Once "all" is a read group, every user counts as a reader, so carol stays a writer.
        pdo.removeReadUsersInWrite(no, pdo.getSchreibrechte());
        assertEquals(Set.of("carol"), ((HashMap) pdo.getSchreibrechte().get("users")).keySet());

        pdo.removeGroup(pdo.getSchreibrechte(), "staff");
        pdo.addGroupEntry(pdo.getSchreibrechte(), "all");
        assertEquals("a", new PinboardInsert().getCorrectType(no, pdo, "all"));
        // addGroupSelect records the group in the separate "groupu" set rather than in "groups".
        pdo.addGroupSelect(pdo.getLeserechte(), "all");
        assertTrue(((HashSet) pdo.getLeserechte().get("groupu")).contains("all"));
    }

    @Test
    void seenMessagesAndFolderPaths() throws Exception {
        ForumDataObjectSeen seen = new ForumDataObjectSeen();
        seen.setForumId("7003");
        seen.setUserName("bob");
        seen.initSeenMessages(con);
        assertTrue(seen.getSeenMessages().isEmpty());
        // The same id is inserted twice. A fresh object reloaded from the database must still show
        // 7201 exactly once, and only for bob in forum 7003.
        seen.insertSeenMessage("7201", con);
        seen.insertSeenMessage("7201", con);
        ForumDataObjectSeen again = new ForumDataObjectSeen();
        again.setForumId("7003");
        again.setUserName("bob");
        again.initSeenMessages(con);
        assertEquals(Set.of("7201"), again.getSeenMessages());
        ForumDataObjectSeen other = new ForumDataObjectSeen();
        other.setForumId("7003");
        other.setUserName("carol");
        other.initSeenMessages(con);
        assertFalse(other.getSeenMessages().contains("7201"));

        // 7302 is a child of 7301, and its name holds the characters that must be escaped in HTML.
        con.createStatement().executeUpdate("INSERT INTO prg_bookmarks_folder (intfield01, intfield02, field01) VALUES (7301, NULL, 'Work'), (7302, 7301, 'Tools & <Links>')");
        NasResultSet nrs = new NasResultSet(con);
        // The path runs from the root down to the folder, with each name escaped, so & becomes
        // &amp; and < becomes &lt;. An empty id yields just "/".
        assertEquals("/Work/Tools &amp; &lt;Links&gt;", BookmarksKnowledgeFunctions.getObjectFolderPath("7302", "prg_bookmarks_folder", "", nrs));
        assertEquals("/Work", BookmarksKnowledgeFunctions.getObjectFolderPath("7301", "prg_bookmarks_folder", "", nrs));
        assertEquals("/", BookmarksKnowledgeFunctions.getObjectFolderPath("", "prg_bookmarks_folder", "", nrs));
    }
}
