/*
 * Starts the server, adds one pin board row, logs in as alice and requests one site of each area
 * through MDT; each body must contain a marker that the handler named in the trailing comment
 * produces. A failing assertion prints the site and the whole body.
 */
package com.calralia.groupware;

import static com.calralia.server.GroupwareServer.get;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.server.GroupwareServer;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

/** The server dispatches every request through MDT: one site of each area reaches its handler. */
class MDTTest {

    @Test
    void eachAreaReachesTheHandlerMDTPicks() throws Exception {
        GroupwareServer.start();
        try (Connection con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"))) {
            // This row makes the portal show a pin board link, the marker expected for
            // portal/portal.
            con.createStatement().execute("INSERT INTO prg_pin_board (intfield01, field01, field02, field03, group_right, user_right) VALUES (nextval('serial_id'), 'Welcome', 'Hello', 'DisplayInFront', 'a', 'bob')");
        }
        String id = GroupwareServer.login("alice", "alice-secret");
        String[][] pages = {
                { "portal/portal", "SITE=pin_board/pin_board_show&vkn=" }, // PortalManagement
                { "calendar/calendar", "SITE=calendar/cal_edit_new&ac=n" }, // DayView
                { "tasks/tasks_list", "SITE=tasks/tasks_new" }, // TasksListView
                { "contacts/contact_list", "<td colspan=\"6\">No contacts.</td>" }, // ContactManagement
                { "documents/documents_all", "<input type=\"radio\" name=\"vkn\" value=\"0\"" }, // DocumentsList
                { "bookmarks/bookmarks", "class=\"td-bookmarks-liste\"" }, // BookmarksOverview
                { "knowledge/knowledge", "class=\"td-knowledge-liste\"" }, // KnowledgeOverview
                { "forum/forum", "SITE=forum/forum_new" }, // ForumOverview
                { "pin_board/pin_board", "SITE=pin_board/pin_board_new" }, // PinboardManagement
                { "oxfolder/oxfolder_properties&folderid=1", "<td>All groups and users</td>" }, // OXFolderProperties
        };
        for (String[] page : pages) {
            // A GET with the session id; an assertion failure message names the site first.
            String body = get("SITE=" + page[0] + "&NAS_ID=" + id);
            assertTrue(body.contains(page[1]), page[0] + ": " + body);
        }
    }
}
