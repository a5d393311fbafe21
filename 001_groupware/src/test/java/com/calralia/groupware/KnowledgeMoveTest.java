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

/** Moving knowledge folders through KnowledgeMove (page test/knowledge/knowledge_move_source). */
class KnowledgeMoveTest {

    private static String id;

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        ComfireThread.registerManagement(new Management() {
            public ManagementContext getInstance() {
                return this;
            }

            public ManagementContext getEventHandler(nasObject no) {
                return new KnowledgeMove();
            }
        });
        try (Connection con = connect()) {
            // alice's folders: 9001 holds 9002; 9003 beside them; 9004 is bob's, which everybody reads
            // and only he may change
            con.createStatement().execute("INSERT INTO prg_knowledge_folder (intfield01, intfield02, intfield06, field01, user_right, group_right) VALUES"
                    + " (9001, NULL, 0, 'A', 'alice', 's'), (9002, 9001, 0, 'B', 'alice', 's'), (9003, NULL, 0, 'C', 'alice', 's'), (9004, NULL, 9104, 'D', 'bob', 'g')");
            con.createStatement().execute("INSERT INTO prg_knowledge_folder_read (object_id, user_right, group_right) VALUES (9104, NULL, NULL)");
        }
        id = login("alice", "alice-secret");
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"),
                GlobalConfig.getParameter("db_pass"));
    }

    private static String page(String query) throws Exception {
        return get("SITE=test/knowledge/knowledge_move_source&NAS_ID=" + id + "&" + query);
    }

    private static String parent(long folder) throws Exception {
        try (Connection con = connect()) {
            ResultSet rs = con.createStatement().executeQuery("SELECT intfield02 FROM prg_knowledge_folder WHERE intfield01 = " + folder);
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void folderMovesOnlyOutsideItself() throws Exception {
        String tree = page("last=knowledge/knowledge_move_source&folder_9001=9001");
        assertTrue(tree.contains("name=\"folder_9001\" value=\"9001\" align=\"middle\" checked>A"), tree);
        assertTrue(tree.contains("name=\"folder_9004\" value=\"9004\" align=\"middle\" disabled>D"), tree);

        String below = page("UPDATE=1&target_vkn=9002");
        assertTrue(below.contains(GlobalConfig.getCode("ENknerr020")), below);
        String into = page("UPDATE=1&target_vkn=9001");
        assertTrue(into.contains(GlobalConfig.getCode("ENknerr019")), into);
        assertEquals(null, parent(9001));

        page("UPDATE=1&target_vkn=9003");
        assertEquals("9003", parent(9001));
        assertEquals("9001", parent(9002));
    }
}
