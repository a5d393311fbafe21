/*
 * Starts the test server, registers a management that picks its handler per request, and seeds
 * sys_folder with seven folders plus read and modify grants. It then drives the folder management
 * page over HTTP as bob. The first test checks which folders the tree lists, including a folder
 * that appears only as the parent of a readable child. The second posts moves and reads each
 * folder's parent back through a direct database connection. The static connection opened in start
 * is also used by sid, so start must run before either test.
 */
package com.calralia.groupware;

import static com.calralia.server.GroupwareServer.login;
import static com.calralia.server.GroupwareServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.server.GroupwareServer;
import com.calralia.thread.ComfireThread;
import com.calralia.thread.ManagementContext;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.tag.TagConvert;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The folders of the folder management (sys_folder) through FolderOverview and FolderMove (page
 * test/folder_management; with the field move FolderMove). Projects (staff read it, bob may change
 * it), Hidden (alice's, only its child Shared is read by everybody), Carol (only hers), and bob's
 * Plans inside Projects, Plans and Notes at the root.
 */
class SysFolderTest {

    /**
     * Opened once in start and reused by sid for the whole class.
     */
    private static Connection con;

    static class Pages extends Management {
        public ManagementContext getInstance() {
            return new Pages();
        }

        public ManagementContext getEventHandler(nasObject no) {
            // A request that carries a move parameter goes to FolderMove and every other request
            // goes to FolderOverview, which is why the move test adds move=1.
            return no.user.containsKey("move") ? new FolderMove() : new FolderOverview();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        ComfireThread.registerManagement(new Pages());
        con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
        // Two folders named Plans are seeded: 1004 inside 1000 and 1005 at the root. Moving 1004
        // to the root therefore clashes, while Notes has no namesake inside 1000, so moving 1006
        // there succeeds. The sid column holds the parent id as text, with '0' for the root.
        con.createStatement().execute("INSERT INTO sys_folder (intfield01, sid, field01, field02, user_right) VALUES (1000, '0', 'Projects', '', 'alice'),"
                + " (1001, '0', 'Hidden', '', 'alice'), (1002, '1001', 'Shared', '', 'alice'), (1003, '0', 'Carol', '', 'carol'),"
                + " (1004, '1000', 'Plans', 'folder', 'bob'), (1005, '0', 'Plans', 'folder', 'bob'), (1006, '0', 'Notes', 'folder', 'bob');"
                + "INSERT INTO sys_folder_read (object_id, user_right, group_right) VALUES (1000, NULL, 'staff'), (1002, NULL, NULL);"
                + "INSERT INTO sys_folder_mod (object_id, user_right, group_right) VALUES (1000, 'bob', NULL)");
    }

    @Test
    void theTreeShowsTheReadableFoldersAndTheFoldersOnTheirPath() throws Exception {
        // openallfolders=1 expands every branch, so Shared under Hidden is rendered without a
        // further request.
        String page = post("SITE=test/folder_management&openallfolders=1&NAS_ID=" + login("bob", "bob-secret"));
        assertTrue(page.contains("value=\"1000\"") && page.contains("Projects") && page.contains("Shared") && page.contains("Notes"), page);
        // Hidden must be greyed and carry no selectable value, because bob reaches it only as the
        // parent of the readable Shared.
        assertTrue(page.contains("<font color=\"#8e8e8e\">Hidden") && !page.contains("value=\"1001\""), page);
        assertFalse(page.contains("Carol"), page);
    }

    @Test
    void foldersMoveOnlyWithoutNameClashesInTheTarget() throws Exception {
        String page = post("SITE=test/folder_management&move=1&lastSite=folder/folder_management_move_source&folder_1004=1004&targetfolder=0&NAS_UPDATE=1&NAS_ID="
                + login("bob", "bob-secret"));
        // The expected text is the configured error code with its special tags removed, as it
        // appears in the page; the parent of 1004 must stay 1000.
        assertTrue(page.contains(TagConvert.removeSpecialTags(GlobalConfig.getCode("ENisloxfoldermoveerr006"))), page);
        assertEquals("1000", sid(1004));
        post("SITE=test/folder_management&move=1&lastSite=folder/folder_management_move_source&folder_1006=1006&targetfolder=1000&NAS_UPDATE=1&NAS_ID="
                + login("bob", "bob-secret"));
        assertEquals("1000", sid(1006));
    }

    private static String sid(int folder) throws Exception {
        // The folder row must exist: when next returns false, getString fails instead of returning
        // null.
        ResultSet rs = con.createStatement().executeQuery("SELECT sid FROM sys_folder WHERE intfield01 = " + folder);
        rs.next();
        return rs.getString(1);
    }
}
