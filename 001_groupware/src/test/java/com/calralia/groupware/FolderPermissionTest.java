/*
 * Tests folder permissions against a started server and a shared JDBC connection that all tests
 * use. The one-time setup seeds folders, permission rows and two appointments directly in the
 * database. The tests then check those rights in three ways: CalendarSecurity built from a
 * hand-made nasObject, HTTP posts to the folder pages with a session from login, and OXFolderView
 * rendered into a byte buffer. Nothing here removes or restores rows, so changes made by one test
 * stay for the rest of the run.
 */
package com.calralia.groupware;

import static com.calralia.server.GroupwareServer.login;
import static com.calralia.server.GroupwareServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.server.GroupwareServer;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Folder permissions as their callers use them: CalendarSecurity for the
 * appointments of a folder, OXFolderNewEdit (pages oxfolder/..., driven over HTTP) for creating
 * and changing folders, OXFolderView for the folder tree and moving folders. Public calendar
 * folders: 500 (alice admin, bob reads all), 501 (alice admin, group staff reads and writes all and
 * creates subfolders), 502 below 500 (alice admin), 503 (alice admin, bob reads all); alice shares
 * her calendar 11 with bob.
 */
class FolderPermissionTest {

    /**
     * Group lists are SQL-quoted and comma-separated, as stored under memberingroups. Alice and
     * bob are in staff, carol is not, so the staff grant on 501 reaches only alice and bob.
     */
    private static final String ALICE = "'all','staff','users'";
    private static final String BOB = "'all','sales','staff','users'";
    private static final String CAROL = "'all','users'";
    /**
     * Opened once and used both for seeding and as the connection inside each nasObject built by
     * nas().
     */
    private static Connection con;

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
        // One execute runs three semicolon-separated inserts. 502 has 500 as parent, which the
        // move test relies on. Grant 515 is on folder 11, which is not inserted here. Appointment
        // 600 lies in folder 500 and 601 in 501.
        con.createStatement().execute("INSERT INTO oxfolder_tree (fuid, parent, fname, module, type, owner, creator, changing_date) VALUES"
                + " (500, 2, 'Team', 'calendar', 'public', 'alice', 'alice', now()), (501, 2, 'Staff', 'calendar', 'public', 'alice', 'alice', now()),"
                + " (502, 500, 'Below', 'calendar', 'public', 'alice', 'alice', now()), (503, 2, 'Admins', 'calendar', 'public', 'alice', 'alice', now());"
                + "INSERT INTO oxfolder_permissions (puid, pid, entity, role, fp, orp, owp, odp) VALUES (510, 500, 'alice', 32768, 128, 128, 128, 128),"
                + " (511, 500, 'bob', 256, 2, 4, 0, 0), (512, 501, 'alice', 32768, 128, 128, 128, 128), (513, 501, 'staff', 512, 8, 4, 4, 0),"
                + " (514, 502, 'alice', 32768, 128, 128, 128, 128), (515, 11, 'bob', 1024, 2, 4, 0, 0), (516, 503, 'alice', 32768, 128, 128, 128, 128),"
                + " (517, 503, 'bob', 256, 2, 4, 0, 0);"
                + "INSERT INTO prg_dates (intfield01, fid, created_from, user_right, group_right) VALUES (600, 500, 'alice', 'alice', 'g'), (601, 501, 'alice', 'alice', 'g')");
    }

    /**
     * Builds a session by hand instead of logging in. The user map carries request parameters such
     * as action and folderid, and the global map carries identity and groups. The password follows
     * the same user + "-secret" pattern that login uses.
     */
    private static nasObject nas(String user, String groups) {
        nasObject no = new nasObject();
        no.user = new Hashtable();
        no.global = new Hashtable();
        no.global.put("NAS_USER", user);
        no.global.put("NAS_PWD", user + "-secret");
        no.global.put("host", GlobalConfig.getParameter("ldap_host"));
        no.global.put("memberingroups", groups);
        no.global.put("netprocess", "/servlet/groupware");
        no.global.put("NAS_ID", "x");
        no.con = con;
        return no;
    }

    /**
     * Order is access, write, delete, so callers can compare the result with Arrays.equals against
     * a literal.
     */
    private static boolean[] rights(String user, String groups, String appointment) {
        CalendarSecurity cs = new CalendarSecurity(nas(user, groups), appointment);
        return new boolean[] { cs.secureAccess(), cs.secureWrite(), cs.secureDelete() };
    }

    /**
     * Prefixing "EN" picks the English message, so pages are searched for the exact English text.
     */
    private static String text(String key) {
        return GlobalConfig.getCode("EN" + key);
    }

    /**
     * Returns the first column of the first row, or null when the query finds no rows.
     */
    private static String one(String sql) throws Exception {
        ResultSet rs = con.createStatement().executeQuery(sql);
        return rs.next() ? rs.getString(1) : null;
    }

    @Test
    void readRightWithoutWriteRightReadsButDoesNotChangeTheAdminDoesAllAndGroupsCountForTheirMembers() {
        // On 600 (folder 500), bob has only his personal read grant, alice is the admin, and carol
        // has no grant at all.
        assertTrue(Arrays.equals(new boolean[] { true, false, false }, rights("bob", BOB, "600")));
        assertTrue(Arrays.equals(new boolean[] { true, true, true }, rights("alice", ALICE, "600")));
        assertTrue(Arrays.equals(new boolean[] { false, false, false }, rights("carol", CAROL, "600")));
        // On 601, bob's rights come only from the staff grant (513), which gives write but not
        // delete.
        assertTrue(Arrays.equals(new boolean[] { true, true, false }, rights("bob", BOB, "601")));
        assertTrue(Arrays.equals(new boolean[] { false, false, false }, rights("carol", CAROL, "601")));
    }

    @Test
    void onlyTheFolderAdminChangesAFolderAndAGroupMayCreateSubfoldersForItsMembers() throws Exception {
        // Bob only reads 500, so the edit page shows the no-rights message instead of the form.
        String page = post("SITE=oxfolder/oxfolder_new_edit&init=1&action=update&folderid=500&NAS_ID=" + login("bob", "bob-secret"));
        assertTrue(page.contains(text("oxfolder_insuperr_no_rights_edit_message")), page);
        post("SITE=oxfolder/oxfolder_new_edit&init=1&action=update&folderid=501&lastSite=oxfolder/oxfolder_new_edit&fname=Renamed&module=calendar&NAS_UPDATE=1&NAS_ID="
                + login("alice", "alice-secret"));
        assertEquals("Renamed", one("SELECT fname FROM oxfolder_tree WHERE fuid = 501"));

        page = post("SITE=oxfolder/oxfolder_new_edit&init=1&action=insert&parent=501&lastSite=oxfolder/oxfolder_new_edit&fname=Sub&module=calendar&NAS_INSERT=1&NAS_ID="
                + login("carol", "carol-secret"));
        assertTrue(page.contains(text("oxfolder_insuperr_no_rights_insert_message")), page);
        // Bob may create here through staff. The new folder is public and owned by bob, and bob
        // gets the same role value as the seeded admins.
        post("SITE=oxfolder/oxfolder_new_edit&init=1&action=insert&parent=501&lastSite=oxfolder/oxfolder_new_edit&fname=Sub&module=calendar&NAS_INSERT=1&NAS_ID="
                + login("bob", "bob-secret"));
        assertEquals("public bob", one("SELECT type || ' ' || owner FROM oxfolder_tree WHERE parent = 501 AND fname = 'Sub'"));
        assertEquals("bob 32768 128", one("SELECT entity || ' ' || role || ' ' || fp FROM oxfolder_permissions WHERE pid = (SELECT fuid FROM oxfolder_tree WHERE fname = 'Sub')"));
        // A count of one shows that carol's refused attempt inserted nothing.
        assertEquals("1", one("SELECT count(*) FROM oxfolder_tree WHERE fname = 'Sub'"));
    }

    @Test
    void theLastAdminOfAFolderIsNeitherRemovedNorDemoted() throws Exception {
        // Shared form prefix with alice's session; each post appends the change it tries.
        String form = "SITE=oxfolder/oxfolder_new_edit_rights&action=update&folderid=503&lastSite=oxfolder/oxfolder_new_edit_rights&NAS_ID="
                + login("alice", "alice-secret");
        // delobject=0 targets the first permission row, alice, the only admin. The page shows the
        // error and still lists bob's row.
        String page = post(form + "&init=1&delobject=0&NAS_UPDATE=1");
        assertTrue(page.contains(text("oxfolder_insuperr_del_last_admin")) && page.contains("name=\"ROLE_1\""), page);
        // Demoting alice to bob's role would also leave no admin.
        page = post(form + "&ROLE_0=256&NAS_UPDATE=1");
        assertTrue(page.contains(text("oxfolder_insuperr_last_admin")), page);
        assertEquals("alice 32768,bob 256", one("SELECT string_agg(entity || ' ' || role, ',' ORDER BY puid) FROM oxfolder_permissions WHERE pid = 503"));

        // Promoting bob and removing alice in one post passes, because an admin remains.
        post(form + "&ROLE_1=32768&delobject=0&NAS_UPDATE=1");
        assertEquals("bob 32768", one("SELECT string_agg(entity || ' ' || role, ',' ORDER BY puid) FROM oxfolder_permissions WHERE pid = 503"));
    }

    @Test
    void theFolderTreeShowsTheStandardAndSharedFoldersAndMovesOnlyWhatTheTreeAllows() throws Exception {
        nasObject bob = nas("bob", BOB);
        // Names the tree nodes that render expanded.
        bob.global.put("openedoxfolders", new HashSet(Arrays.asList("1", "3", "share_alice")));
        String tree = tree(bob);
        assertTrue(tree.contains("loadArea('calendar','21'") && tree.contains("loadArea('tasks','22'") && tree.contains("loadArea('addresses','23'"), tree);
        // Alice's calendar 11 appears under her name because of grant 515.
        assertTrue(tree.contains("Alice Adams") && tree.contains("loadArea('calendar','11'") && !tree.contains("'31'"), tree);

        // Move requests come through the user map. Bob holds no grant on 502, so he may not move
        // it.
        bob.user.put("action", "move");
        bob.user.put("sourcefolder", "502");
        bob.user.put("folderid", "501");
        assertTrue(tree(bob).contains("var error='" + text("oxfolder_move_no_permission") + "'"));
        nasObject alice = nas("alice", ALICE);
        alice.user.put("action", "move");
        // 500 is the parent of 502, so moving it into 502 is refused.
        alice.user.put("sourcefolder", "500");
        alice.user.put("folderid", "502");
        assertTrue(tree(alice).contains("var error='" + text("oxfolder_move_not_allowed") + "'"));
        alice.user.put("sourcefolder", "11");
        alice.user.put("folderid", "501");
        assertTrue(tree(alice).contains("var error='" + text("oxfolder_move_not_allowed") + "'"));
        // This move succeeds and re-parents 502 for the remaining run.
        alice.user.put("sourcefolder", "502");
        assertTrue(tree(alice).contains("var error='" + text("oxfolder_move_ok") + "'"));
        assertEquals("501", one("SELECT parent FROM oxfolder_tree WHERE fuid = 502"));
    }

    /**
     * writeFolderStructure writes to no.out, which is replaced by a buffer so the HTML can be
     * searched as a string.
     */
    private static String tree(nasObject no) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        no.out = out;
        new OXFolderView().writeFolderStructure(no);
        return out.toString();
    }
}
