/*
 * Runs the object-rights helpers against a live database. start brings up the groupware server,
 * opens one JDBC connection and inserts a small folder tree, two rights sets and two documents,
 * and every test reads that data. The tests cover four areas: rights-set lookup and deletion in
 * Consolidation, access checks through RightsHandle and NasResultSet, folder walks in
 * DirectoryFunctions, and how UserGroupCorrect picks the group right from the selected read and
 * write rights. The rows are inserted once for the whole class. Only the extra folder 704 is
 * removed again, so the tests share this state, including rights set 950.
 */
package com.calralia.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.server.GroupwareServer;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.consolidation.Consolidation;
import com.calralia.tools.sql.NasResultSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Object rights on the document folders: 700 (root, alice's, everybody reads), 701 below it
 * (alice's, rights set 900: staff reads, bob writes), 702 below 701 (everybody reads and writes),
 * 703 (carol's, only she). Documents 800 in 701 and 801 in 702.
 */
class RightsTest {

    private static Connection con;

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
        // intfield06 names a folder's rights set: 899 has one read row with NULL user and group,
        // 900 is read by group staff and modified by user bob, and 0 means no set. Matched against
        // the class comment, the letters in group_right read as 'a' for everybody (702), 's' for
        // owner only (703) and 'g' for folders governed by their rights set. The statements are
        // sent as one semicolon-separated execute, which the JDBC driver in use must accept.
        con.createStatement().execute("INSERT INTO prg_docufolders (intfield01, sid, field01, user_right, group_right, intfield06) VALUES"
                + " (700, '0', 'Root', 'alice', 'g', 899), (701, '700', 'Plans', 'alice', 'g', 900), (702, '701', 'Open', 'alice', 'a', 0),"
                + " (703, '0', 'Carol', 'carol', 's', 0);"
                + "INSERT INTO prg_docufolders_read (object_id, user_right, group_right) VALUES (899, NULL, NULL), (900, NULL, 'staff');"
                + "INSERT INTO prg_docufolders_mod (object_id, user_right, group_right) VALUES (900, 'bob', NULL);"
                + "INSERT INTO prg_documents (intfield01, sid, field01, user_right, group_right, intfield06) VALUES (800, '701', 'a', 'alice', 's', 0),"
                + " (801, '702', 'b', 'alice', 'a', 0)");
    }

    /**
     * Builds the rights shape the helpers take: "groups" maps to a set of group names, and "users"
     * maps each user name to itself. Duplicate names collapse, and empty arrays give an empty set
     * and an empty map. For example, rights({"sales"}, {"carol"}) gives {groups=[sales],
     * users={carol=carol}}.
     */
    private static HashMap rights(String[] groups, String[] users) {
        HashMap rights = new HashMap();
        rights.put("groups", new HashSet(Arrays.asList(groups)));
        HashMap named = new HashMap();
        for (int i = 0; i < users.length; i++)
            named.put(users[i], users[i]);
        rights.put("users", named);
        return rights;
    }

    @Test
    void aRightsSetStoredTwiceGetsOneRightsIdAndItsRowsGoOnlyWithItsLastObject() throws Exception {
        Consolidation c = new Consolidation(con, "all");
        HashMap read = rights(new String[] { "all" }, new String[0]);
        HashMap write = rights(new String[] { "sales" }, new String[] { "carol" });
        // Before set 950 is stored, no rights id matches this read/write pair, so the lookup gives
        // null.
        assertNull(c.getRightsID("prg_forum", read, write));
        // Stores set 950 with read group all, no read users, write group sales and write user
        // carol. Afterwards the same two maps find 950.
        RightsHandle.updateRWGroupsAndUser(con, "g", "prg_forum_read", "prg_forum_mod", "950", new HashSet(Arrays.asList("all")), new HashSet(),
                new HashSet(Arrays.asList("sales")), new HashSet(Arrays.asList("carol")), "all");
        assertEquals("950", c.getRightsID("prg_forum", read, write));
        // Only the read side holds group all, so isAllSet is true for the read table and false for
        // the modify table.
        assertTrue(RightsHandle.isAllSet(con, "prg_forum_read", "950") && !RightsHandle.isAllSet(con, "prg_forum_mod", "950"));
        assertEquals(new HashSet(Arrays.asList("carol")), RightsHandle.getUsers(con, "prg_forum_mod", "950"));
        // A match needs both sides to be equal. Dropping carol from the write side (here), or
        // adding bob to the read side (next line), finds no id.
        assertNull(c.getRightsID("prg_forum", read, rights(new String[] { "sales" }, new String[0])));
        assertNull(c.getRightsID("prg_forum", rights(new String[] { "all" }, new String[] { "bob" }), write));

        // Folder 701 carries set 900 in its intfield06.
        assertEquals("900", c.getRightID("701", "prg_docufolders"));
        // While 701 is the only object using set 900, deleteRights reports true.
        assertTrue(c.deleteRights("701", "900", "prg_docufolders"));
        // Folder 704 becomes a second holder of set 900. Deleting for 701 is then refused, and 704
        // is removed again right after.
        con.createStatement().execute("INSERT INTO prg_docufolders (intfield01, sid, field01, user_right, group_right, intfield06) VALUES (704, '0', 'x', 'bob', 'g', 900)");
        assertFalse(c.deleteRights("701", "900", "prg_docufolders"));
        con.createStatement().execute("DELETE FROM prg_docufolders WHERE intfield01 = 704");
    }

    @Test
    void theOwnerEverybodyOrTheRightsSetGrantARight() throws Exception {
        // Group memberships are given as ready-made SQL lists of quoted names and passed on as
        // they are.
        String bob = "'all','sales','staff','users'";
        String carol = "'all','users'";
        // bob reads and modifies 701 through set 900: staff is in his groups, and he is named on
        // the modify row. carol matches neither and is not the owner, so she cannot read it.
        assertTrue(RightsHandle.hasAccess(con, "prg_docufolders", "prg_docufolders_read", "701", "bob", bob));
        assertFalse(RightsHandle.hasAccess(con, "prg_docufolders", "prg_docufolders_read", "701", "carol", carol));
        assertTrue(RightsHandle.hasAccess(con, "prg_docufolders", "prg_docufolders_mod", "701", "bob", bob));
        // 702 is 'a', so anyone may modify it, carol included.
        assertTrue(RightsHandle.hasAccess(con, "prg_docufolders", "prg_docufolders_mod", "702", "carol", carol));
        // 703 is 's' and belongs to carol, so even alice, the owner of the other folders, is
        // refused.
        assertFalse(RightsHandle.hasAccess(con, "prg_docufolders", "prg_docufolders_read", "703", "alice", "'all','staff','users'"));

        nasObject no = new nasObject();
        no.global = new Hashtable();
        no.global.put("NAS_USER", "carol");
        no.global.put("memberingroups", carol);
        no.site = "documents/folder_newedit";
        // canUserVisitSite hands back the same nasObject. When access is granted the site stays as
        // it was. When it is refused, as for carol on 701, site is set to "nopriv".
        assertTrue(new NasResultSet(con).canUserVisitSite("703", "prg_docufolders", "prg_docufolders_read", no) == no && no.site.equals("documents/folder_newedit"));
        new NasResultSet(con).canUserVisitSite("701", "prg_docufolders", "prg_docufolders_read", no);
        assertEquals("nopriv", no.site);
    }

    @Test
    void folderTreesAreReadThroughReadableFoldersOnly() throws Exception {
        String carol = "'all','users'";
        // The walk from 0 stops at folders carol cannot read. 701 is cut off, so 702 below it is
        // never reached, even though 702 is open to everybody.
        HashSet dirs = DirectoryFunctions.getAccessableDirIDs(con, 0, "prg_docufolders", "prg_docufolders_read", "carol", carol);
        assertEquals(new HashSet(Arrays.asList(0L, 700L, 703L)), dirs);
        // Documents 800 and 801 lie in 701 and 702, outside carol's set, so her count is 0.
        assertEquals(0, DirectoryFunctions.countAccessableObjects(con, dirs, "prg_documents", "prg_documents_read", "carol", carol));
        dirs = DirectoryFunctions.getAccessableDirIDs(con, 0, "prg_docufolders", "prg_docufolders_read", "bob", "'all','staff'");
        assertEquals(new HashSet(Arrays.asList(0L, 700L, 701L, 702L)), dirs);
        // bob reaches 701 and 702, but only 801 counts: 800 is 's' and belongs to alice.
        assertEquals(1, DirectoryFunctions.countAccessableObjects(con, dirs, "prg_documents", "prg_documents_read", "bob", "'all','staff'"));
        // Every folder on the way to 702 must be readable, and carol fails at 701.
        assertFalse(DirectoryFunctions.hasPathAccess(con, 702, "prg_docufolders", "prg_docufolders_read", "carol", carol));
        assertTrue(DirectoryFunctions.hasPathAccess(con, 702, "prg_docufolders", "prg_docufolders_read", "bob", "'all','staff'"));
        // The given root name comes first, followed by the folder names from the root down to
        // 801's folder 702.
        assertEquals("Documents/Root/Plans/Open", DirectoryFunctions.getPathToObject(con, 801, "prg_documents", "prg_docufolders", "Documents"));
        assertTrue(DirectoryFunctions.hasDeleteAccessToAllSubs(con, 701, "prg_documents", "prg_documents_mod", "prg_docufolders", "prg_docufolders_mod", "alice",
                "'all','staff'"));
        // bob may modify 701 but not the owner-only document 800 inside it, so delete access to
        // all of its contents is denied.
        assertFalse(DirectoryFunctions.hasDeleteAccessToAllSubs(con, 701, "prg_documents", "prg_documents_mod", "prg_docufolders", "prg_docufolders_mod", "bob",
                "'all','staff'"));
    }

    @Test
    void theGroupRightFollowsTheSelectedRights() {
        // No connection is passed. These corrections work only on the maps they are given.
        UserGroupCorrect ugc = new UserGroupCorrect(null, "all");
        HashMap read = rights(new String[] { "staff" }, new String[] { "bob" });
        HashMap write = rights(new String[0], new String[] { "bob" });
        assertEquals("a", ugc.correctUserGroupOnDataPage("g", "a", read, write));
        // The write map was built with no groups, yet now holds [all]. The data-page correction
        // with 'a' changes the maps passed to it.
        assertEquals(new HashSet(Arrays.asList("all")), HTMLUserGroupSelect.getSelectedGroups(write));
        assertEquals("a", ugc.correctUserGroupOnReadPage(read, write, "a"));

        // The form mimics a request that moves the user carol to the selected list.
        // testRemoveAllRead then leaves no group selected on either side.
        Hashtable form = new Hashtable();
        form.put("hugsusertoselected", "x");
        form.put("hugsuser", "carol");
        ugc.testRemoveAllRead(read, write, form, "all");
        assertTrue(HTMLUserGroupSelect.getSelectedGroups(read).isEmpty() && HTMLUserGroupSelect.getSelectedGroups(write).isEmpty());
        ((HashMap) read.get("users")).put("carol", "carol");
        // With user carol selected for reading and no group, the read-page correction turns 'a'
        // into 'g'.
        assertEquals("g", ugc.correctUserGroupOnReadPage(read, write, "a"));
        // On the data page 's' stays 's', and the selected read users are cleared, as the next
        // line checks.
        assertEquals("s", ugc.correctUserGroupOnDataPage("g", "s", read, write));
        assertTrue(HTMLUserGroupSelect.getSelectedUsers(read).isEmpty());
        // A draft with group all on the write side turns 's' into 'g'.
        assertEquals("g", UserGroupCorrect.correctUserGroupOnDraftPage(read, rights(new String[] { "all" }, new String[0]), "s", "all"));
    }
}
