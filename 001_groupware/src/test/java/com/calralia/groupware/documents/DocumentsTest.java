/*
 * Seeds a three-level document folder chain, four documents, and their file, read and modify rows.
 * It registers a management that hands list and show pages to the document handlers and checks
 * their output over HTTP as different users. The last test calls DirectoryFunctions,
 * DocumentFunctions and Helper directly on a JDBC connection to check folder traversal, lock
 * bookkeeping and group-list parsing. Each method opens and closes its own connection.
 */
package com.calralia.groupware.documents;

import static com.calralia.server.GroupwareServer.get;
import static com.calralia.server.GroupwareServer.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.groupware.DocumentsList;
import com.calralia.groupware.DocumentsShow;
import com.calralia.groupware.Management;
import com.calralia.server.GroupwareServer;
import com.calralia.thread.ComfireThread;
import com.calralia.thread.ManagementContext;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.logging.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The documents a user may see (DocumentsList), the lock (DocumentsShow), and the folder tree.
 * Folder 9200 lies in the root, 9210 in 9200, 9220 in 9210. Alpha is everybody's, beta is
 * carol's and shared (staff reads, alice writes), Gamma is carol's alone.
 */
class DocumentsTest {

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        ComfireThread.registerManagement(new Pages());
        try (Connection con = connect()) {
            // beta (9203) refers through intfield06 to 9250, the id under which the read and mod
            // rows grant staff reading and alice writing. Alpha (9201) refers through intfield02
            // to file 9202, whose 2048 in intfield02 is shown as 2 KB.
            con.createStatement().execute("INSERT INTO prg_docufolders (intfield01, sid, field01, group_right, user_right) VALUES"
                    + " (9200, '0', 'Projects', 'a', 'alice'), (9210, '9200', 'Old', 'a', 'alice'), (9220, '9210', 'Older', 'a', 'alice');"
                    + "INSERT INTO prg_documents (intfield01, sid, intfield02, intfield06, field01, group_right, user_right, created_from, creating_date) VALUES"
                    + " (9201, '9200', 9202, NULL, 'Alpha', 'a', 'alice', 'Alice Adams', '2024-01-01'),"
                    + " (9203, '9200', NULL, 9250, 'beta', 'g', 'carol', 'Carol Clark', '2024-02-01'),"
                    + " (9204, '9200', NULL, NULL, 'Gamma', 's', 'carol', 'Carol Clark', '2024-03-01'),"
                    + " (9221, '9220', NULL, NULL, 'Delta', 'a', 'alice', 'Alice Adams', '2024-04-01');"
                    + "INSERT INTO prg_documents_files (intfield01, sid, intfield02, field01, field02, field05) VALUES (9202, '9201', 2048, 'Alpha', 'First', 'alpha.txt');"
                    + "INSERT INTO prg_documents_read (object_id, group_right) VALUES (9250, 'staff');"
                    + "INSERT INTO prg_documents_mod (object_id, user_right) VALUES (9250, 'alice')");
        }
    }

    static class Pages extends Management {
        public ManagementContext getInstance() {
            return new Pages();
        }

        public ManagementContext getEventHandler(nasObject no) {
            // List sites are matched by suffix and show sites by substring, so the test/ prefix in
            // the requests still reaches these handlers; any other site falls back to the
            // management itself.
            if (no.site.endsWith("documents/documents_list"))
                return new DocumentsList();
            if (no.site.indexOf("documents/document_show") != -1)
                return new DocumentsShow();
            return this;
        }
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
    }

    private static String list(String id, String more) throws Exception {
        // Every list starts at folder 9200; callers append further parameters, each beginning with
        // &.
        return get("SITE=test/documents/documents_list&searchfolder=9200&NAS_ID=" + id + more);
    }

    @Test
    void listHoldsTheDocumentsTheUserMayReadMatchingTheSearch() throws Exception {
        String alice = list(login("alice", "alice-secret"), "&sort=namedesc");
        assertTrue(alice.contains("<count>3 Documents</count>"), alice);
        // sort=namedesc must ignore case, giving Delta, beta, Alpha; Delta sits in 9220, so the
        // listing reaches nested folders.
        assertTrue(alice.indexOf(">Gamma") == -1 && alice.indexOf(">Delta") < alice.indexOf(">beta") && alice.indexOf(">beta") < alice.indexOf(">Alpha"), alice);
        assertTrue(alice.contains("2 KB") && alice.contains("First"), alice);
        // Of carol's documents only Gamma begins with g, so g* with a trailing wildcard yields
        // one.
        String carol = list(login("carol", "carol-secret"), "&searchpattern=g*");
        assertTrue(carol.contains("<count>1 Document</count>") && carol.contains(">Gamma"), carol);
        String mailadmin = list(login("mailadmin", "mailadmin-secret"), "");
        // mailadmin sees Alpha and Delta but not beta, whose read grant goes to staff.
        assertTrue(mailadmin.contains("<count>2 Documents</count>") && !mailadmin.contains(">beta"), mailadmin);
    }

    @Test
    void onlyAWriterLocksAndOnlyTheLockHolderUnlocks() throws Exception {
        String alice = login("alice", "alice-secret");
        String bob = login("bob", "bob-secret");
        String show = "SITE=test/documents/document_show&vkn=9203&NAS_ID=";
        // bob cannot write 9203, so his lock fails and Lock stays offered. After alice locks, bob
        // sees the button disabled and cannot unlock, and only alice's unlock restores Lock.
        String denied = get(show + bob + "&lock=1");
        assertTrue(denied.contains("<li>The document could not be saved.</li>") && denied.contains("<lock>lock;Lock;</lock>"), denied);
        assertTrue(get(show + alice + "&lock=1").contains("<lock>unlock;Unlock;</lock>"));
        assertTrue(get(show + bob).contains("<lock>unlock;Locked by another user;disabled</lock>"));
        assertTrue(get(show + bob + "&unlock=1").contains("<li>The document could not be saved.</li>"));
        assertTrue(get(show + alice + "&unlock=1").contains("<lock>lock;Lock;</lock>"));
    }

    @Test
    void folderTreeAndLockedDocumentsBelowAFolder() throws Exception {
        try (Connection con = connect()) {
            // getAllSubDirsRecursively includes the start folder; getAllParentFolders lists
            // ancestors nearest first and leaves out the start folder.
            assertEquals(new HashSet(Arrays.asList(9200L, 9210L, 9220L)), DirectoryFunctions.getAllSubDirsRecursively(con, 9200));
            assertEquals(List.of(9210L, 9200L), DirectoryFunctions.getAllParentFolders(con, 9220));
            DocumentFunctions df = new DocumentFunctions(con, "alice", Helper.convertGroups("'all','staff','o''neil'"), Log.DEFAULT);
            // convertGroups turns a quoted SQL-style list into a set of names, undoing doubled
            // quotes.
            assertEquals(Set.of("all", "staff", "o'neil"), Helper.convertGroups("'all','staff','o''neil'"));
            df.lock(9221);
            // A lock on 9221 in folder 9220 is found when the whole subtree is scanned but not
            // when only 9200 is, so the scan looks only inside the given folders.
            assertEquals(Set.of(9221L), df.scanForLockedDocuments(DirectoryFunctions.getAllSubDirsRecursively(con, 9200)));
            assertTrue(df.scanForLockedDocuments(Set.of(9200L)).isEmpty());
            df.unlock(9221);
            assertFalse(df.isLocked(9221));
            // getParentFolder returns the document's folder id, or -1 for an id without a document
            // row.
            assertEquals(9220, DocumentFunctions.getParentFolder(con, 9221));
            assertEquals(-1, DocumentFunctions.getParentFolder(con, 1));
        }
    }
}
