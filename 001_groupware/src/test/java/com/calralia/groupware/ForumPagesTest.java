/*
 * Drives the forum pages over HTTP as three users whose sessions are opened once and shared by all
 * tests. Each check looks at the returned HTML, at rows read through one JDBC connection, or at
 * the users' IMAP inboxes. Two tests seed their own forums and entries with fixed ids, and the
 * first creates forums through the pages. Forms are posted after the same GET sequence a user
 * walks through in that session, because several steps carry values from page to page. Rows and
 * mails are never cleaned up, so every assertion relies on names and subjects that are unique
 * across the class.
 */
package com.calralia.groupware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.server.GroupwareServer;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The forum pages as the directory's users use them (forum_creating_group = staff: alice, bob). */
class ForumPagesTest {

    /**
     * Hidden fields every forum form post carries: the page it came from, the meta-info file and
     * the record set that rs1.prg_forums.* field names refer to.
     */
    private static final String FORUM = "&lastSite=forum/forum_new&META_INFO=forum_ins.md&NAS_REF_RS_NAME=rs1.prg_forums";
    /**
     * Same for message posts; the creation date is passed as NOW.
     */
    private static final String ENTRY = "&META_INFO=forum_entries_ins.md&NAS_REF_RS_NAME=rs1.prg_forum_entries&rs1.prg_forum_entries.creating_date=NOW";
    /**
     * Session ids from login, passed as NAS_ID on every request.
     */
    private static String alice, bob, carol;
    private static Connection con;

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
        alice = GroupwareServer.login("alice", "alice-secret");
        bob = GroupwareServer.login("bob", "bob-secret");
        carol = GroupwareServer.login("carol", "carol-secret");
    }

    /**
     * Prepends the session id to the query string.
     */
    private static String get(String id, String query) throws Exception {
        return GroupwareServer.get("NAS_ID=" + id + "&" + query);
    }

    private static String post(String id, String form) throws Exception {
        return GroupwareServer.post("NAS_ID=" + id + "&" + form);
    }

    private static String value(String sql) throws Exception {
        ResultSet rs = con.createStatement().executeQuery(sql);
        return rs.next() ? rs.getString(1) : null;
    }

    /**
     * Counts messages in the user's INBOX whose subject matches exactly, over IMAP on localhost
     * with the user + "-secret" password. The store is closed again after each count.
     */
    private static int mails(String user, String subject) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("localhost", Integer.parseInt(GlobalConfig.getParameter("imapport")), user, user + "-secret");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        int count = 0;
        for (Message m : inbox.getMessages())
            if (m.getSubject().equals(subject))
                count++;
        store.close();
        return count;
    }

    /** The thread view with all threads open: "title=read" or "title=unread" per message. */
    private static String marks(String id, String forum) throws Exception {
        get(id, "SITE=forum/forum");
        // Each link match appends its text and a read mark, in page order. Two matches give, for
        // example, "Lunch=read RE:Lunch=unread".
        Matcher m = Pattern.compile("class=\"forum-read-(yes|no)\">([^<]*)</a>").matcher(get(id, "SITE=forum/forum_show&vkn=" + forum + "&openallfolders=1"));
        StringBuilder marks = new StringBuilder();
        while (m.find())
            marks.append(m.group(2)).append(m.group(1).equals("no") ? "=read " : "=unread ");
        return marks.toString().trim();
    }

    @Test
    void creatingEditingArchivingAndListingForums() throws Exception {
        // only the forum_creating_group creates forums, even with a posted NAS_INSERT
        assertFalse(get(carol, "SITE=forum/forum").contains("SITE=forum/forum_new"));
        assertTrue(get(carol, "SITE=forum/forum_new").contains("You have no permission to create a forum."));
        // Even a hand-made post with NAS_INSERT stores no forum for carol.
        post(carol, "SITE=forum/forum_new" + FORUM + "&rs1.prg_forums.user_right=carol&rs1.prg_forums.field01=Carols&rs1.prg_forums.group_right=a&NAS_INSERT=Save");
        assertEquals("0", value("SELECT count(*) FROM prg_forums WHERE field01 = 'Carols'"));

        // a forum for everyone
        get(alice, "SITE=forum/forum");
        get(alice, "SITE=forum/forum_new");
        assertTrue(post(alice, "SITE=forum/forum_new" + FORUM + "&rs1.prg_forums.user_right=alice&rs1.prg_forums.field01=Lobby"
                + "&rs1.prg_forums.group_right=a&NAS_INSERT=Save").contains("The forum was created."));
        assertEquals("a", value("SELECT group_right FROM prg_forums WHERE field01 = 'Lobby'"));

        // everyone reads, the staff writes: chosen on the write rights page
        get(alice, "SITE=forum/forum");
        get(alice, "SITE=forum/forum_new");
        // First step of the write-rights flow: name and group_right=a reach the rights page, which
        // reports open writing.
        assertTrue(post(alice, "SITE=forum/forum_new_writeright" + FORUM + "&rs1.prg_forums.field01=News&rs1.prg_forums.group_right=a").contains("Everyone may write"));
        // Switching to g and adding staff to the selected list changes the page to selective
        // writing.
        String rights = post(alice, "SITE=forum/forum_new_writeright&lastSite=forum/forum_new_writeright&rs1.prg_forums.group_right=g&hugsgroup=staff&hugsgroupstoselected=Add");
        assertTrue(rights.contains("Selected users and groups may write") && rights.contains("<option value=\"staff\">staff</option>"), rights);
        // Returning to the form keeps the name entered before the detour.
        assertTrue(post(alice, "SITE=forum/forum_new&lastSite=forum/forum_new_writeright&rs1.prg_forums.group_right=g").contains("value=\"News\""));
        assertTrue(post(alice, "SITE=forum/forum_new" + FORUM + "&rs1.prg_forums.user_right=alice&rs1.prg_forums.field01=News&rs1.prg_forums.group_right=g&NAS_INSERT=Save")
                .contains("The forum was created."));
        // intfield06 is the id that the read and moderator rows below refer to.
        String news = value("SELECT intfield06 FROM prg_forums WHERE field01 = 'News' AND group_right = 'g'");
        // A read row with neither user nor group stands for reading by everyone.
        assertEquals("1", value("SELECT count(*) FROM prg_forum_read WHERE object_id = " + news + " AND user_right IS NULL AND group_right IS NULL"));
        // The selected write group is stored as a moderator row.
        assertEquals("staff", value("SELECT string_agg(coalesce(group_right, user_right), ',') FROM prg_forum_mod WHERE object_id = " + news));
        // Carol, outside staff, still sees News in the list.
        assertTrue(get(carol, "SITE=forum/forum").contains(">News</a></td><td>(0/0)</td>"));

        // the owner edits the forum: renamed and archived
        String lobby = value("SELECT intfield01 FROM prg_forums WHERE field01 = 'Lobby'");
        // Only the owner gets the edit link; bob sees the forum without it.
        assertFalse(get(bob, "SITE=forum/forum_show&vkn=" + lobby).contains("SITE=forum/forum_new&"));
        assertTrue(get(alice, "SITE=forum/forum_show&vkn=" + lobby).contains("SITE=forum/forum_new&sessionID=" + alice + "&vkn=" + lobby));
        String edit = get(alice, "SITE=forum/forum_new&vkn=" + lobby);
        assertTrue(edit.contains("<input type=\"hidden\" name=\"vkn\" value=\"" + lobby + "\">") && edit.contains("NAS_UPDATE") && edit.contains("Archive?"), edit);
        // Setting archiv moves the forum from the main list and print page to the archive list and
        // archive print page.
        assertTrue(post(alice, "SITE=forum/forum_new" + FORUM + "&vkn=" + lobby + "&rs1.prg_forums.field01=Old+lobby&rs1.prg_forums.group_right=a"
                + "&rs1.prg_forums.archiv=true&NAS_UPDATE=Save").contains("The forum was updated."));
        assertFalse(get(carol, "SITE=forum/forum").contains("Old lobby"));
        assertTrue(get(carol, "SITE=forum/forum_archiv").contains(">Old lobby</a>"));
        assertTrue(get(carol, "SITE=forum/forum_print").contains("<td>News</td>"));
        assertTrue(get(carol, "SITE=forum/forum_archiv_print").contains("<td>Old lobby</td>"));
    }

    @Test
    void messagesRepliesSubscriptionMailsAndReadMarks() throws Exception {
        // Plans is open to all. Board mirrors what the page wrote for News: group right g, an open
        // read row and staff as moderator.
        con.createStatement().executeUpdate("INSERT INTO prg_forums (intfield01, intfield06, field01, group_right, user_right) VALUES"
                + " (5001, 0, 'Plans', 'a', 'alice'), (5002, 5002, 'Board', 'g', 'alice')");
        con.createStatement().executeUpdate("INSERT INTO prg_forum_read (object_id) VALUES (5002)");
        con.createStatement().executeUpdate("INSERT INTO prg_forum_mod (object_id, group_right) VALUES (5002, 'staff')");

        // bob subscribes and gets the confirmation
        assertTrue(post(bob, "SITE=forum/forum_show_abo&vkn=5001&ABO_INSERT=Subscribe").contains("You have subscribed to this forum."));
        assertEquals(1, mails("bob", "Forum subscription"));
        assertTrue(get(bob, "SITE=forum/forum_abo").contains(">Plans</a></td><td>bob@calralia.example</td>"));

        // alice opens a thread with BB code: the form's buttons insert exactly the parser's codes
        String form = get(alice, "SITE=forum/forum_message_new&forumid=5001&initForumMessage=true");
        // Each fragment is a button handler or a code template that the form's script must
        // contain.
        for (String code : new String[] { "makeTextFormat(this.form, 'B')", "addSmilie('20')", "'[smilie=' + n + ']'", "'[url=' + url + ']'",
                "'[url]' + url + '[/url]'", "'[email]' + a + '[/email]'", "'[img]' + url + '[/img]'", "'[' + t + ']'" })
            assertTrue(form.contains(code), code);
        // The text is URL-encoded so its brackets survive the form post. information=y asks for
        // reply mails.
        assertTrue(post(alice, "SITE=forum/forum_message_new&forumid=5001" + ENTRY + "&rs1.prg_forum_entries.intfield02=5001&rs1.prg_forum_entries.field01=Lunch"
                + "&rs1.prg_forum_entries.field02=" + GroupwareServer.encode("[b]Noon[/b] [smilie=01]") + "&information=y&NAS_INSERT=Save").contains("The message was saved."));
        // Bob is subscribed and gets the new thread by mail, while alice, the author, does not.
        assertEquals(1, mails("bob", "Lunch"));
        assertEquals(0, mails("alice", "Lunch"));
        String lunch = value("SELECT intfield01 FROM prg_forum_entries WHERE field01 = 'Lunch'");

        // bob reads it and replies with a quote; alice asked for replies by mail
        String show = get(bob, "SITE=forum/forum_message_show&forumid=5001&vkn=" + lunch);
        // BB codes render as HTML: [b] becomes bold and [smilie=01] an image. The page also offers
        // a reply link carrying the message id.
        assertTrue(show.contains("<b>Noon</b> <img src=\"/images//smilies/01.gif\"") && show.contains("&submessage=" + lunch + "&initForumMessage=true"), show);
        String reply = get(bob, "SITE=forum/forum_message_new&forumid=5001&submessage=" + lunch + "&initForumMessage=true");
        // The reply form prefixes the title with RE:, quotes the text with the slash escaped for
        // the script string, and offers a quote field.
        assertTrue(reply.contains("value=\"RE:Lunch\"") && reply.contains("\">[b]Noon[\\/b] [smilie=01]\"") && reply.contains("name=\"zitat\""), reply);
        post(bob, "SITE=forum/forum_message_new&forumid=5001&submessage=" + lunch + ENTRY + "&rs1.prg_forum_entries.intfield02=5001&rs1.prg_forum_entries.field01=RE:Lunch"
                + "&rs1.prg_forum_entries.field02=Yes&information=n&NAS_INSERT=Save");
        // Alice asked for replies, so bob's reply sends her exactly one mail.
        assertEquals(1, mails("alice", "RE:Lunch"));
        // Replies point to their parent through intfield03.
        String re = value("SELECT intfield01 FROM prg_forum_entries WHERE intfield03 = " + lunch);

        // read marks are per user; an edit makes the message unread for the others again
        assertTrue(get(alice, "SITE=forum/forum").contains(">Plans</a></td><td>(2/1)</td>"));
        // Alice wrote Lunch, so only bob's reply is unread for her.
        assertEquals("Lunch=read RE:Lunch=unread", marks(alice, "5001"));
        get(alice, "SITE=forum/forum_message_show&forumid=5001&vkn=" + re);
        // Opening the reply marks it read for alice only.
        assertEquals("Lunch=read RE:Lunch=read", marks(alice, "5001"));
        assertEquals("Lunch=read RE:Lunch=read", marks(bob, "5001"));
        assertTrue(get(bob, "SITE=forum/forum_message_edit&forumid=5001&vkn=" + re + "&initForumMessage=true").contains(">Yes</textarea>"));
        // An edit resets the read mark of everyone but the editor. Carol opened nothing, so both
        // messages stay unread for her.
        assertTrue(post(bob, "SITE=forum/forum_message_edit&forumid=5001&vkn=" + re + "&META_INFO=forum_entries_upd.md&NAS_REF_RS_NAME=rs1.prg_forum_entries"
                + "&rs1.prg_forum_entries.field01=RE:Lunch&rs1.prg_forum_entries.field02=Yes+at+noon&information=n&NAS_UPDATE=Save").contains("The message was updated."));
        assertEquals("Lunch=read RE:Lunch=unread", marks(alice, "5001"));
        assertEquals("Lunch=read RE:Lunch=read", marks(bob, "5001"));
        assertEquals("Lunch=unread RE:Lunch=unread", marks(carol, "5001"));

        // refused: a message without title or text, and from a user without the write right
        String count = value("SELECT count(*) FROM prg_forum_entries");
        // An empty title or an empty text is refused with the same message.
        assertTrue(post(alice, "SITE=forum/forum_message_new&forumid=5001" + ENTRY + "&rs1.prg_forum_entries.intfield02=5001&rs1.prg_forum_entries.field01=&rs1.prg_forum_entries.field02=x&NAS_INSERT=Save")
                .contains("Please fill in all mandatory fields."));
        assertTrue(post(alice, "SITE=forum/forum_message_new&forumid=5001" + ENTRY + "&rs1.prg_forum_entries.intfield02=5001&rs1.prg_forum_entries.field01=x&rs1.prg_forum_entries.field02=&NAS_INSERT=Save")
                .contains("Please fill in all mandatory fields."));
        // Carol sees Board but gets no new-message link, while bob, in staff, does.
        assertTrue(get(carol, "SITE=forum/forum").contains(">Board</a>"));
        assertFalse(get(carol, "SITE=forum/forum_show&vkn=5002").contains("forum_message_new"));
        assertTrue(get(bob, "SITE=forum/forum_show&vkn=5002").contains("forum_message_new"));
        // A forged post from carol is refused, and the entry count stays unchanged.
        assertTrue(post(carol, "SITE=forum/forum_message_new&forumid=5002" + ENTRY + "&rs1.prg_forum_entries.intfield02=5002&rs1.prg_forum_entries.field01=Hi"
                + "&rs1.prg_forum_entries.field02=x&NAS_INSERT=Save").contains("No permission"));
        assertEquals(count, value("SELECT count(*) FROM prg_forum_entries"));
    }

    @Test
    void unsubscribingLinkingAndDeleting() throws Exception {
        con.createStatement().executeUpdate("INSERT INTO prg_forums (intfield01, intfield06, field01, group_right, user_right) VALUES (6001, 0, 'Trips', 'a', 'alice')");
        // One thread chained by parent ids (Rome, then RE:Rome, then RE:RE:Rome) and a separate
        // thread Oslo. Bob has seen 6012 and 6014.
        con.createStatement().executeUpdate("INSERT INTO prg_forum_entries (intfield01, intfield02, intfield03, field01, user_right) VALUES"
                + " (6011, 6001, NULL, 'Rome', 'bob'), (6012, 6001, 6011, 'RE:Rome', 'alice'), (6013, 6001, 6012, 'RE:RE:Rome', 'bob'), (6014, 6001, NULL, 'Oslo', 'bob')");
        con.createStatement().executeUpdate("INSERT INTO prg_forum_seen (forum_id, object_id, username) VALUES (6001, 6012, 'bob'), (6001, 6014, 'bob')");
        con.createStatement().executeUpdate("INSERT INTO prg_forum_abo (object_id, forum_id, user_right, email) VALUES (6021, 6001, 'carol', 'carol@calralia.example')");

        // The subscription page offers carol's subscription 6021 for removal.
        String abo = get(carol, "SITE=forum/forum_show_abo&vkn=6001");
        assertTrue(abo.contains("NAME=\"aboid\" VALUE=\"6021\"") && abo.contains("<td>carol@calralia.example</td>"), abo);
        // Unsubscribing sends one mail and leaves the list empty.
        post(carol, "SITE=forum/forum_show_abo&vkn=6001&aboid=6021&ABO_DELETE=Unsubscribe");
        assertEquals(1, mails("carol", "Forum subscription ended"));
        assertTrue(get(carol, "SITE=forum/forum_show_abo&vkn=6001").contains("No subscriptions."));

        String links = get(carol, "SITE=forum/forum_show_linkage&vkn=6001&linkadd=1");
        assertTrue(links.contains("SITE=forum/forum_show&vkn=6001\">Trips</a>"), links);

        // the forum's owner deletes a message with all its replies, then the forum
        assertFalse(get(bob, "SITE=forum/forum_message_show&forumid=6001&vkn=6012").contains("forum_message_delete"));
        // Alice owns the forum and gets the delete link on bob's view of the same message she does
        // not.
        assertTrue(get(alice, "SITE=forum/forum_message_show&forumid=6001&vkn=6012").contains("SITE=forum/forum_message_delete"));
        // The confirmation page lists the replies that would go too.
        assertTrue(get(alice, "SITE=forum/forum_message_delete&forumid=6001&vkn=6012").contains("<b>RE:RE:Rome</b>"));
        // Deleting 6012 also removes its reply 6013 and bob's seen row for 6012. The root 6011 and
        // Oslo stay.
        assertTrue(post(alice, "SITE=forum/forum_message_delete&forumid=6001&vkn=6012&NAS_DELETE=Delete").contains("The message was deleted."));
        assertEquals("6011,6014", value("SELECT string_agg(intfield01::text, ',' ORDER BY intfield01) FROM prg_forum_entries WHERE intfield02 = 6001"));
        assertEquals("6014", value("SELECT string_agg(object_id::text, ',') FROM prg_forum_seen WHERE forum_id = 6001 AND username = 'bob'"));

        // Bob's delete request is refused even when it carries NAS_DELETE.
        assertTrue(get(bob, "SITE=forum/forum_delete&vkn=6001&NAS_DELETE=Delete").contains("No permission"));
        assertTrue(get(alice, "SITE=forum/forum_delete&vkn=6001").contains("Do you really want to delete this forum"));
        // Deleting the forum removes all its entries and drops it from the list.
        assertTrue(post(alice, "SITE=forum/forum_delete&vkn=6001&NAS_DELETE=Delete").contains("The forum was deleted."));
        assertEquals("0", value("SELECT count(*) FROM prg_forum_entries WHERE intfield02 = 6001"));
        assertFalse(get(carol, "SITE=forum/forum").contains("Trips"));
    }
}
