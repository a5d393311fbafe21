/*
 * Exercises folder creation and sharing over the oxfolder cards: each post names the card to show
 * (SITE) and the card the form came from (lastSite), then checks oxfolder_tree and
 * oxfolder_permissions and what other users see. Where an HTTP page does not show the result,
 * session builds request state in this JVM and runs a handler's onBeforeHtmlLoad, reading what it
 * leaves in no.user. The connection opened in start serves both the checks and those handlers.
 */
package com.calralia.groupware;

import static com.calralia.server.GroupwareServer.get;
import static com.calralia.server.GroupwareServer.login;
import static com.calralia.server.GroupwareServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.server.GroupwareServer;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The folder pages over HTTP: oxfolder_new_edit with its rights and share cards, and
 * oxfolder_properties; a folder given to another user then shows in that user's folder tree
 * (rightArea) and views: the calendar page, and what the tasks list and the contact list hand
 * their pages (TaskListOutput, CONTACTSQL).
 */
class OXFolderPagesTest {

    private static Connection con;

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
    }

    /**
     * Message texts come from configuration with the EN prefix, so the assertions follow the
     * configured wording.
     */
    private static String text(String key) {
        return GlobalConfig.getCode("EN" + key);
    }

    /**
     * First column of the first row, or null when there is no row.
     */
    private static String one(String sql) throws Exception {
        ResultSet rs = con.createStatement().executeQuery(sql);
        return rs.next() ? rs.getString(1) : null;
    }

    /** The form of a card as the page posts it: SITE (the card to show), lastSite and the action. */
    private static String form(String id, String site, String lastSite, String action) {
        // form(alice, "oxfolder_new_edit_rights", "oxfolder_new_edit", "action=insert&parent=1")
        // gives
        // "SITE=oxfolder/oxfolder_new_edit_rights&lastSite=oxfolder/oxfolder_new_edit&action=insert&parent=1&NAS_ID=<id>".
        return "SITE=oxfolder/" + site + "&lastSite=oxfolder/" + lastSite + "&" + action + "&NAS_ID=" + id;
    }

    private static String permissions(String fuid) throws Exception {
        // One "entity role fp orp" item per permission row, ordered by puid and joined by commas,
        // such as "alice 32768 128 128,bob 1024 2 4".
        return one("SELECT string_agg(entity || ' ' || role || ' ' || fp || ' ' || orp, ',' ORDER BY puid) FROM oxfolder_permissions WHERE pid = " + fuid);
    }

    /** The request state of a page of the user, in this JVM, with the folder chosen in the tree. */
    private static nasObject session(String user, String groups, String site, String folder) {
        // Fills the global keys the handlers read: user, password in the same form the tests log
        // in with, LDAP host, group list, folder and site.
        nasObject no = new nasObject();
        no.user = new Hashtable();
        no.global = new Hashtable();
        no.global.put("NAS_USER", user);
        no.global.put("NAS_PWD", user + "-secret");
        no.global.put("host", GlobalConfig.getParameter("ldap_host"));
        no.global.put("memberingroups", groups);
        no.global.put("netprocess", "/servlet/groupware");
        no.global.put("NAS_ID", "x");
        no.global.put("oxfolder_id", folder);
        no.user.put("SITE", site);
        no.site = site;
        no.con = con;
        return no;
    }

    @Test
    void aPrivateFolderIsSharedOnTheShareCardAndShowsInTheOtherUsersTreeAndCalendar() throws Exception {
        String alice = login("alice", "alice-secret");
        String insert = "action=insert&parent=1";
        assertTrue(post("SITE=oxfolder/oxfolder_new_edit&init=1&" + insert + "&NAS_ID=" + alice).contains("<option value=\"calendar\">"));
        // A save without a name is refused, and the name field is shown again.
        String page = post(form(alice, "oxfolder_new_edit", "oxfolder_new_edit", insert) + "&module=calendar&NAS_INSERT=Save");
        assertTrue(page.contains(text("oxfolder_insuperr_no_foldername")) && page.contains("name=\"fname\""), page);
        post(form(alice, "oxfolder_new_edit_rights", "oxfolder_new_edit", insert) + "&fname=Team&module=calendar");
        // Under parent 1 the rights card refuses to add a user and shows its message.
        page = post(form(alice, "oxfolder_new_edit_rights", "oxfolder_new_edit_rights", insert) + "&user=bob&adduser=Add");
        assertTrue(page.contains(text("oxfolder_insuperr_priv_folder_not_more_rights")), page);
        page = post(form(alice, "oxfolder_new_edit_share", "oxfolder_new_edit_rights", insert) + "&usersearch=bo*&usersearchsubmit=Search");
        assertTrue(page.contains("<option value=\"bob\">Baker, Bob</option>"), page);
        // Adding bob on the share card creates row 1 with role 1024 preselected.
        page = post(form(alice, "oxfolder_new_edit_share", "oxfolder_new_edit_share", insert) + "&user=bob&adduser=Add");
        assertTrue(page.contains("<select name=\"ROLE_1\" class=\"select-normal\" style=\"width: 100px\"><option value=\"1024\" selected>"), page);
        page = post(form(alice, "oxfolder_new_edit_share", "oxfolder_new_edit_share", insert) + "&ROLE_1=1024&FP_1=2&ORP_1=4&NAS_INSERT=Save");
        assertTrue(page.contains(text("oxfolder_insup_created_message")), page);
        String fuid = one("SELECT fuid FROM oxfolder_tree WHERE fname = 'Team'");
        // The creator gets her own row next to bob's without adding it on the card.
        assertEquals("alice 32768 128 128,bob 1024 2 4", permissions(fuid));

        String update = "action=update&folderid=" + fuid;
        assertTrue(post("SITE=oxfolder/oxfolder_new_edit&init=1&" + update + "&NAS_ID=" + alice).contains("name=\"fname\" value=\"Team\""));
        post(form(alice, "oxfolder_new_edit", "oxfolder_new_edit", update) + "&fname=Team+calendar&module=calendar&NAS_UPDATE=Save");
        // The rename keeps module, type "private" and owner.
        assertEquals("Team calendar calendar private alice", one("SELECT fname || ' ' || module || ' ' || type || ' ' || owner FROM oxfolder_tree WHERE fuid = " + fuid));

        // The appointment spans the current time, and its member row puts it in the new folder
        // through pfid.
        con.createStatement().execute("INSERT INTO prg_dates (intfield01, timestampfield01, timestampfield02, field01, fid, created_from, user_right, group_right)"
                + " VALUES (3001, now() - interval '1 minute', now() + interval '1 minute', 'Team meeting', -1, 'alice', 'alice', 'g');"
                + "INSERT INTO prg_dates_members (object_id, member_uid, member_name, pfid, confirm) VALUES (3001, 'alice@calralia.example', 'Alice Adams', " + fuid + ", 't')");
        String bob = login("bob", "bob-secret");
        get("SITE=rightArea&SPO_rightArea_FOLDER=ON&openoxfolder=3&NAS_ID=" + bob);
        String tree = get("SITE=rightArea&openoxfolder=share_alice&NAS_ID=" + bob);
        assertTrue(tree.contains("Alice Adams") && tree.contains("loadArea('calendar','" + fuid + "','calendar/calendar','Team calendar')"), tree);
        assertTrue(get("SITE=calendar/calendar&SPO_oxfolder_id=" + fuid + "&NAS_ID=" + bob).contains("Team meeting"));
        String carol = login("carol", "carol-secret");
        get("SITE=rightArea&SPO_rightArea_FOLDER=ON&openoxfolder=3&NAS_ID=" + carol);
        assertFalse(get("SITE=rightArea&openoxfolder=share_alice&NAS_ID=" + carol).contains("'" + fuid + "'"));
        assertFalse(get("SITE=calendar/calendar&SPO_oxfolder_id=" + fuid + "&NAS_ID=" + carol).contains("Team meeting"));
    }

    @Test
    void aPublicFolderGivesAGroupItsRightsThatOnlyTheFolderAdminChanges() throws Exception {
        String alice = login("alice", "alice-secret");
        String insert = "action=insert&parent=2";
        post("SITE=oxfolder/oxfolder_new_edit&init=1&" + insert + "&NAS_ID=" + alice);
        post(form(alice, "oxfolder_new_edit_rights", "oxfolder_new_edit", insert) + "&fname=Sales+tasks&module=task");
        String page = post(form(alice, "oxfolder_new_edit_rights", "oxfolder_new_edit_rights", insert) + "&groupsearch=sal*&groupsearchsubmit=Search");
        // The group search lists sales only, not staff.
        assertTrue(page.contains("<option value=\"sales\">sales</option>") && !page.contains("<option value=\"staff\">"), page);
        page = post(form(alice, "oxfolder_new_edit_rights", "oxfolder_new_edit_rights", insert) + "&groups=sales&addgroup=Add");
        // An added group starts with role 512.
        assertTrue(page.contains("<select name=\"ROLE_1\" class=\"select-normal\" style=\"width: 100px\"><option value=\"512\" selected>"), page);
        post(form(alice, "oxfolder_new_edit_rights", "oxfolder_new_edit_rights", insert) + "&FP_1=4&ORP_1=4&OWP_1=2&ODP_1=2&NAS_INSERT=Save");
        // Parent 2 gives the folder the type "public".
        String fuid = one("SELECT fuid FROM oxfolder_tree WHERE fname = 'Sales tasks' AND type = 'public' AND parent = 2");
        // The OWP and ODP values posted for row 1 are not part of the permissions string.
        assertEquals("alice 32768 128 128,sales 512 4 4", permissions(fuid));

        String bob = login("bob", "bob-secret");
        page = get("SITE=oxfolder/oxfolder_properties&folderid=" + fuid + "&NAS_ID=" + bob);
        // The properties page shows the group's rights as labels, here for FP, ORP, OWP and ODP in
        // that order.
        assertTrue(page.contains("<td>Sales tasks</td>") && page.contains("<td>Tasks</td>")
                && page.contains("<td>sales</td><td>Group</td><td>Create objects</td><td>Read all objects</td><td>Edit own objects</td><td>Delete own objects</td>"), page);
        assertTrue(get("SITE=rightArea&SPO_rightArea_FOLDER=ON&openoxfolder=2&NAS_ID=" + bob).contains("loadArea('tasks','" + fuid + "'"));
        con.createStatement().execute("INSERT INTO prg_tasks (intfield01, fid, tid, field01, created_from, user_right, group_right) VALUES (3002, " + fuid
                + ", '" + fuid + "', 'Quarterly report', 'alice', 'alice', 'g')");
        // The group list is written as quoted names, and the folder chosen is the new one.
        nasObject list = session("bob", "'all','sales','staff','users'", "tasks/tasks_list", fuid);
        new TasksListView(list).onBeforeHtmlLoad(list);
        // The handler leaves the rendered list in TaskListOutput, which must contain the task of
        // that folder.
        assertTrue(String.valueOf(list.user.get("TaskListOutput")).contains("Quarterly report"), list.site + " " + list.user.get("TaskListOutput"));

        page = post("SITE=oxfolder/oxfolder_new_edit&init=1&action=update&folderid=" + fuid + "&NAS_ID=" + bob);
        assertTrue(page.contains(text("oxfolder_insuperr_no_rights_edit_message")), page);
        // A direct update post from bob leaves the permissions unchanged.
        post(form(bob, "oxfolder_new_edit_rights", "oxfolder_new_edit_rights", "action=update&folderid=" + fuid) + "&FP_1=128&ROLE_1=65536&NAS_UPDATE=Save");
        assertEquals("alice 32768 128 128,sales 512 4 4", permissions(fuid));

        String carol = login("carol", "carol-secret");
        // carol is not in sales: the properties page refuses her and the tree leaves the folder
        // out.
        assertTrue(get("SITE=oxfolder/oxfolder_properties&folderid=" + fuid + "&NAS_ID=" + carol).contains("No permission"));
        assertFalse(get("SITE=rightArea&SPO_rightArea_FOLDER=ON&openoxfolder=2&NAS_ID=" + carol).contains("'" + fuid + "'"));
    }

    @Test
    void aGroupOnTheShareCardSharesTheFolderWithEachOfItsUsers() throws Exception {
        // The contact is placed in folder 13 through pid.
        con.createStatement().execute("INSERT INTO prg_contacts (intfield01, field02, field03, pid, fid, created_from, user_right) VALUES (3003, 'Cole', 'Chris', 13, -1, 'alice', 'alice')");
        String alice = login("alice", "alice-secret");
        String update = "action=update&folderid=13";
        post("SITE=oxfolder/oxfolder_new_edit&init=1&" + update + "&NAS_ID=" + alice);
        post(form(alice, "oxfolder_new_edit_share", "oxfolder_new_edit", update) + "&fname=Contacts&module=contact");
        String page = post(form(alice, "oxfolder_new_edit_share", "oxfolder_new_edit_share", update) + "&groups=staff&addgroup=Add");
        // Adding the group staff yields user rows, here only row 1 for bob.
        assertTrue(page.contains("Baker, Bob") && page.contains("name=\"ROLE_1\"") && !page.contains("name=\"ROLE_2\""), page);
        post(form(alice, "oxfolder_new_edit_share", "oxfolder_new_edit_share", update) + "&FP_1=2&ORP_1=4&NAS_UPDATE=Save");
        // bob is stored as a user entry, not as the group.
        assertEquals("alice 32768 128 128,bob 1024 2 4", permissions("13"));

        nasObject list = session("bob", "'all','sales','staff','users'", "contacts/contact_list", "13");
        new ContactManagement(list).onBeforeHtmlLoad(list);
        // The handler leaves a query in CONTACTSQL; wrapping it as a subquery must return the
        // contact.
        assertEquals("Chris", one("SELECT field03 FROM (" + list.user.get("CONTACTSQL") + ") c"));
        list = session("carol", "'all','users'", "contacts/contact_list", "13");
        new ContactManagement(list).onBeforeHtmlLoad(list);
        // Without a permission row carol's request is switched to the site nopriv.
        assertEquals("nopriv", list.site);
    }
}
