/*
 * Drives the folder and pinboard delete pages through GroupwareServer over HTTP, seeding rows by
 * direct JDBC and checking the tables afterwards. Each test inserts rows with fixed ids, logs in,
 * sends page requests in a set order and then counts rows. A request without NAS_DELETE only
 * renders the confirmation page, so rows go only on a later request that carries it. The server is
 * started once for the class before any test.
 */
package com.calralia.groupware;

import static com.calralia.server.GroupwareServer.get;
import static com.calralia.server.GroupwareServer.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.server.GroupwareServer;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The delete pages: OXFolderDelete (oxfolder/oxfolder_delete) on folders below
 * alice's private system folder, PinboardDelete on a notice of alice's.
 */
class DeletePagesTest {

    /**
     * Opens a JDBC connection to the server's database with the db_connection, db_user and db_pass
     * parameters from GlobalConfig.
     */
    private static Connection connect() throws Exception {
        return DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
    }

    /**
     * Returns the first column of the first row, so the query must yield at least one row, as a
     * count(*) does.
     */
    private static int count(Connection con, String sql) throws Exception {
        ResultSet rs = con.createStatement().executeQuery(sql);
        rs.next();
        return rs.getInt(1);
    }

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
    }

    /** 2010 with subfolder 2011 and a task in it, both alice's; 2012 whose subfolder 2013 is bob's, alice only seeing it. */
    @Test
    void aFolderGoesWithItsSubfoldersAndTheirObjectsOnlyWithAdminRightsOnAll() throws Exception {
        try (Connection con = connect()) {
            // 2010 and its child 2011 belong to alice, while 2012 is alice's but has child 2013
            // owned by bob, which makes 2012 the case that must survive.
            con.createStatement().execute("INSERT INTO oxfolder_tree (fuid, parent, fname, module, type, owner, creator) VALUES "
                    + "(2010, 1, 'Projects', 'task', 'private', 'alice', 'alice'), (2011, 2010, 'Old', 'task', 'private', 'alice', 'alice'), "
                    + "(2012, 1, 'Team', 'calendar', 'private', 'alice', 'alice'), (2013, 2012, 'Bob', 'calendar', 'private', 'bob', 'bob')");
            // Alice holds 128 in fp, orp, owp and odp with role 32768 on her own folders, but on
            // bob's 2013 her row has only 2, 4, 0 and 0 with role 256.
            con.createStatement().execute("INSERT INTO oxfolder_permissions (puid, pid, entity, role, fp, orp, owp, odp) VALUES "
                    + "(3010, 2010, 'alice', 32768, 128, 128, 128, 128), (3011, 2011, 'alice', 32768, 128, 128, 128, 128), "
                    + "(3012, 2012, 'alice', 32768, 128, 128, 128, 128), (3013, 2013, 'bob', 32768, 128, 128, 128, 128), "
                    + "(3014, 2013, 'alice', 256, 2, 4, 0, 0)");
            // A task inside subfolder 2011 checks that deleting 2010 also removes objects held in
            // its subfolders.
            con.createStatement().execute("INSERT INTO prg_tasks (intfield01, fid, field01, created_from) VALUES (2020, 2011, 'Task', 'alice')");
        }
        String alice = login("alice", "alice-secret");
        String site = "SITE=oxfolder/oxfolder_delete&NAS_ID=" + alice;

        // Without NAS_DELETE the page shows only a confirmation naming the folder and its module.
        // The three delete requests that follow target 2012, which holds bob's 2013, then folder
        // 1, then 2010.
        assertTrue(get(site + "&folderid=2010").contains("<p><b>Projects</b> (Tasks)</p>"));
        get(site + "&folderid=2012&NAS_DELETE=Delete");
        get(site + "&folderid=1&NAS_DELETE=Delete");
        get(site + "&folderid=2010&NAS_DELETE=Delete");
        // The expected result is that 1, 2012 and 2013 are kept while 2010 and 2011 go together
        // with their permission rows and the task. Two rows for them appear in del_oxfolder_tree.
        try (Connection con = connect()) {
            assertEquals(3, count(con, "SELECT count(*) FROM oxfolder_tree WHERE fuid IN (1, 2012, 2013)"));
            assertEquals(0, count(con, "SELECT count(*) FROM oxfolder_tree WHERE fuid IN (2010, 2011)"));
            assertEquals(0, count(con, "SELECT count(*) FROM oxfolder_permissions WHERE pid IN (2010, 2011)"));
            assertEquals(0, count(con, "SELECT count(*) FROM prg_tasks WHERE intfield01 = 2020"));
            assertEquals(2, count(con, "SELECT count(*) FROM del_oxfolder_tree WHERE fuid IN (2010, 2011)"));
        }
    }

    @Test
    void aNoticeIsDeletedAfterTheConfirmationByWhoMayModifyIt() throws Exception {
        try (Connection con = connect()) {
            con.createStatement().execute("INSERT INTO prg_pin_board (intfield01, field01, group_right, user_right, intfield06) VALUES (2030, 'Notice', 's', 'alice', 0)");
        }
        // Bob's delete request, even with NAS_DELETE, must leave the notice, whose user_right is
        // alice.
        String bob = login("bob", "bob-secret");
        get("SITE=pin_board/pin_board_delete&vkn=2030&NAS_DELETE=Delete&NAS_ID=" + bob);
        String alice = login("alice", "alice-secret");
        get("SITE=pin_board/pin_board_delete&vkn=2030&NAS_ID=" + alice);
        try (Connection con = connect()) {
            // Alice's first request carried no NAS_DELETE, so the notice is still there, as
            // checked here. Only her next request, which adds NAS_DELETE, removes it.
            assertEquals(1, count(con, "SELECT count(*) FROM prg_pin_board WHERE intfield01 = 2030"));
        }
        get("SITE=pin_board/pin_board_delete&vkn=2030&NAS_DELETE=Delete&NAS_ID=" + alice);
        try (Connection con = connect()) {
            assertEquals(0, count(con, "SELECT count(*) FROM prg_pin_board WHERE intfield01 = 2030"));
        }
    }
}
