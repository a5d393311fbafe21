package com.calralia.groupware;

import static com.calralia.server.GroupwareServer.get;
import static com.calralia.server.GroupwareServer.login;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.server.GroupwareServer;
import com.calralia.thread.ComfireThread;
import com.calralia.thread.ManagementContext;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The contact list of ContactManagement (template test/contacts/contact_list) with the seed's
 * folders: alice's private contact folder 13, bob's 23.
 */
class ContactPagesTest {

    static class Pages extends Management {
        public ManagementContext getInstance() {
            return new Pages();
        }

        public ManagementContext getEventHandler(nasObject no) {
            return new ContactManagement(no);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        ComfireThread.registerManagement(new Pages());
        try (Connection con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"),
                GlobalConfig.getParameter("db_pass"))) {
            con.createStatement().execute("INSERT INTO prg_contacts (intfield01, fid, pid, field01, field03, created_from) VALUES "
                    + "(2001, -1, 13, 'Miller', 'Miller', 'alice'), (2002, -1, 13, 'Smith', 'Smith', 'bob'), (2003, -1, 23, 'Jones', 'Jones', 'bob')");
            // bob may see alice's folder and read his own contacts in it
            con.createStatement().execute("INSERT INTO oxfolder_permissions (puid, pid, entity, role, fp, orp, owp, odp) VALUES (3001, 13, 'bob', 1024, 2, 2, 0, 0)");
        }
    }

    @Test
    void theListShowsTheContactsOfTheFolderThatTheUserMayRead() throws Exception {
        String alice = login("alice", "alice-secret");
        String own = get("SITE=test/contacts/contact_list&NAS_ID=" + alice);
        assertTrue(own.contains("<li>Miller</li><li>Smith</li>") && !own.contains("Jones"), own);

        String bob = login("bob", "bob-secret");
        String shared = get("SITE=test/contacts/contact_list&NAS_ID=" + bob + "&SPO_oxfolder_id=13");
        assertTrue(shared.contains("<li>Smith</li>") && !shared.contains("Miller"), shared);
        String standard = get("SITE=test/contacts/contact_list&NAS_ID=" + bob + "&SPO_oxfolder_id=11");
        assertTrue(standard.contains("<li>Jones</li>"), standard);

        String carol = login("carol", "carol-secret");
        assertFalse(get("SITE=test/contacts/contact_list&NAS_ID=" + carol + "&SPO_oxfolder_id=13").contains("<li>"));
    }
}
