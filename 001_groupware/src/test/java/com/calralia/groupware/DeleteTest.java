/*
 * Exercises bookmark folder and forum deletion by requesting pages under test/ while a Management
 * hook routes each request to a handler: ForumDelete for forum sites and BookmarksDelete for every
 * other site. start() registers that hook, seeds fixed-id rows through JDBC and logs in alice and
 * bob, whose session ids the tests reuse. The tests then send requests with or without NAS_DELETE
 * and check the rows that remain, using the error and prompt texts looked up through
 * GlobalConfig.getCode.
 */
package com.calralia.groupware;

import static com.calralia.server.GroupwareServer.get;
import static com.calralia.server.GroupwareServer.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.server.GroupwareServer;
import com.calralia.thread.ComfireThread;
import com.calralia.thread.ManagementContext;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Deleting a bookmark folder through BookmarksDelete and a forum through ForumDelete (pages test/...). */
class DeleteTest {

    /**
     * Session ids from login(), shared by both tests and passed as NAS_ID.
     */
    private static String alice;
    private static String bob;

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        // The anonymous Management returns itself as the instance and picks the handler per
        // request from the end of the site path, so the page names decide which delete class runs.
        ComfireThread.registerManagement(new Management() {
            public ManagementContext getInstance() {
                return this;
            }

            public ManagementContext getEventHandler(nasObject no) {
                return no.site.endsWith("forum/forum_delete") ? new ForumDelete() : new BookmarksDelete();
            }
        });
        // folder 8001 holds folder 8002 with alice's bookmark 8101 and, at first, bob's 8102, which
        // alice may not change; the folder's rights set 8500 lets the group staff change it
        update("INSERT INTO prg_bookmarks_folder (intfield01, intfield02, intfield06, field01, user_right, group_right) VALUES"
                + " (8001, NULL, 8500, 'Top', 'alice', 'g'), (8002, 8001, 0, 'Sub', 'alice', 's')");
        update("INSERT INTO prg_bookmarks_folder_read VALUES (8500, NULL, 'staff')");
        update("INSERT INTO prg_bookmarks_folder_mod VALUES (8500, NULL, 'staff')");
        update("INSERT INTO prg_bookmarks (intfield01, intfield02, intfield06, field01, user_right, group_right) VALUES"
                + " (8101, 8002, 0, 'Mine', 'alice', 's'), (8102, 8002, 0, 'Bobs', 'bob', 's')");
        // Forum 8201 belongs to alice and has group_right 'a', and bob wrote its entry 8211, so
        // the forum test can check that bob's access to the forum does not let him delete it.
        update("INSERT INTO prg_forums (intfield01, intfield06, field01, user_right, group_right) VALUES (8201, 0, 'Forum', 'alice', 'a')");
        update("INSERT INTO prg_forum_entries (intfield01, intfield02, field01, user_right) VALUES (8211, 8201, 'Hello', 'bob')");
        // Logging in after the rows exist gives both sessions the seeded data.
        alice = login("alice", "alice-secret");
        bob = login("bob", "bob-secret");
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"),
                GlobalConfig.getParameter("db_pass"));
    }

    /**
     * Runs one statement on a fresh connection and closes it, so each seed or cleanup is committed
     * on its own.
     */
    private static void update(String sql) throws Exception {
        try (Connection con = connect()) {
            con.createStatement().execute(sql);
        }
    }

    /**
     * Returns the first column of the first row, which suits count(*) queries that always give one
     * row.
     */
    private static int count(String sql) throws Exception {
        try (Connection con = connect()) {
            ResultSet rs = con.createStatement().executeQuery(sql);
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void folderGoesOnlyWithAllItHolds() throws Exception {
        // The delete is refused with the ENbmerr010 text because subfolder 8002 still holds bob's
        // bookmark 8102, and both folders stay.
        String refused = get("SITE=test/bookmarks/bookmarks_delete&NAS_ID=" + alice + "&vkn=8001&NAS_DELETE=1");
        assertTrue(refused.contains(GlobalConfig.getCode("ENbmerr010")), refused);
        assertEquals(2, count("SELECT count(*) FROM prg_bookmarks_folder WHERE intfield01 IN (8001, 8002)"));

        // Removing bob's bookmark leaves only alice's 8101, so the same delete can now go through.
        update("DELETE FROM prg_bookmarks WHERE intfield01 = 8102");
        // A request without NAS_DELETE gets the ENbm028 confirmation prompt instead of deleting.
        String asked = get("SITE=test/bookmarks/bookmarks_delete&NAS_ID=" + alice + "&vkn=8001");
        assertTrue(asked.contains(GlobalConfig.getCode("ENbm028")), asked);
        get("SITE=test/bookmarks/bookmarks_delete&NAS_ID=" + alice + "&vkn=8001&NAS_DELETE=1");
        assertEquals(0, count("SELECT count(*) FROM prg_bookmarks_folder WHERE intfield01 IN (8001, 8002)"));
        assertEquals(0, count("SELECT count(*) FROM prg_bookmarks WHERE intfield01 = 8101"));
        // Besides both folders and the bookmark, the mod row of rights set 8500 must also be gone.
        assertEquals(0, count("SELECT count(*) FROM prg_bookmarks_folder_mod WHERE object_id = 8500"));
    }

    @Test
    void onlyTheOwnerDeletesAForum() throws Exception {
        // Bob is refused with "No permission", and the entry he wrote is kept.
        String denied = get("SITE=test/forum/forum_delete&NAS_ID=" + bob + "&vkn=8201&NAS_DELETE=1");
        assertTrue(denied.contains("No permission"), denied);
        assertEquals(1, count("SELECT count(*) FROM prg_forum_entries WHERE intfield02 = 8201"));

        get("SITE=test/forum/forum_delete&NAS_ID=" + alice + "&vkn=8201&NAS_DELETE=1");
        assertEquals(0, count("SELECT count(*) FROM prg_forums WHERE intfield01 = 8201"));
        assertEquals(0, count("SELECT count(*) FROM prg_forum_entries WHERE intfield02 = 8201"));
    }
}
