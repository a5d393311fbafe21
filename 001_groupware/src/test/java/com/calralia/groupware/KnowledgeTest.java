/*
 * Drives the knowledge area over HTTP as a browser would: each test posts forms through page with
 * a session from start, then checks the returned HTML and reads rows back with value and id.
 * create chains the three requests that add an entry or folder. Rights travel through multi-card
 * flows (read right, write right, drafts) that end in NAS_INSERT or NAS_UPDATE. Every test uses
 * its own titles, because all tests share one database and id finds rows by exact title.
 */
package com.calralia.groupware;

import static com.calralia.server.GroupwareServer.encode;
import static com.calralia.server.GroupwareServer.login;
import static com.calralia.server.GroupwareServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.server.GroupwareServer;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The knowledge pages (html/EN/knowledge/*) as alice, bob (both in staff, the
 * knowledge_rootfolder_group) and carol use them: the forms are posted as the browser posts them.
 */
class KnowledgeTest {

    /**
     * Session ids returned by login, sent as NAS_ID on every request; the tests show alice and bob
     * may create at the root and carol may not.
     */
    private static String alice, bob, carol;

    @BeforeAll
    static void start() throws Exception {
        // The server must run before login, which talks to it.
        GroupwareServer.start();
        alice = login("alice", "alice-secret");
        bob = login("bob", "bob-secret");
        carol = login("carol", "carol-secret");
    }

    /**
     * Puts the session id in front of the form and posts it, returning the page body; page(alice,
     * "SITE=knowledge/knowledge") posts "NAS_ID=<alice's id>&SITE=knowledge/knowledge".
     */
    private static String page(String id, String form) throws Exception {
        return post("NAS_ID=" + id + "&" + form);
    }

    /** The tree's "New entry"/"New folder" button on parent ("" = Root), then Save on the data page. */
    private static String create(String id, String marktype, String parent, String title, String right) throws Exception {
        // Opens the tree with its cancel site set, the page the browser is on before a New button
        // is pressed.
        page(id, "SITE=knowledge/knowledge&SPO_KNOWLEDGE_CANCEL_SITE=knowledge/knowledge");
        // Entries and folders post their fields under different table prefixes; the text field03
        // is still sent under the entry prefix when a folder is made.
        String t = marktype.equals("knowledge") ? "rs1.prg_knowledge." : "rs1.prg_knowledge_folder.";
        // The same flow parameters go on both following requests; an empty parent is the root.
        String flow = "type=new&marktype=" + marktype + "&vkn=" + parent;
        // Opens the empty data page, as the button does, before the Save post.
        page(id, "SITE=knowledge/knowledge_new&" + flow);
        // lastSite names the page the form came from, an empty hdschoice picks no draft, and
        // NAS_INSERT saves; the text has two lines so the show page can be checked for its line
        // break.
        return page(id, "SITE=knowledge/knowledge_new&lastSite=knowledge/knowledge_new&" + flow + "&" + t + "field01=" + encode(title)
                + "&rs1.prg_knowledge.field03=" + encode("About " + title + "\nsecond line") + "&" + t + "group_right=" + right + "&hdschoice=&NAS_INSERT=Save");
    }

    /**
     * Opens a new connection from the configured parameters, runs one query and returns the first
     * column of the first row, or null when there is no row.
     */
    private static String value(String sql) throws Exception {
        try (Connection con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"),
                GlobalConfig.getParameter("db_pass"))) {
            ResultSet rs = con.createStatement().executeQuery(sql);
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Returns the id column for an exact title, or null when no row matches; the delete and root
     * tests use that null to show that an item is gone or was never made.
     */
    private static String id(String table, String title) throws Exception {
        return value("SELECT intfield01 FROM " + table + " WHERE field01 = '" + title + "'");
    }

    @Test
    void treeOpensAndClosesFoldersAndListsOnlyReadableEntries() throws Exception {
        // The confirmation text is the only sign on the page that the insert succeeded.
        assertTrue(create(alice, "folder", "", "Tree folder", "a").contains("The folder was created."));
        String folder = id("prg_knowledge_folder", "Tree folder");
        create(alice, "knowledge", folder, "Tree entry", "a");
        // Given right "s" and kept at the root, this entry is later shown to alice but not to
        // carol.
        create(alice, "knowledge", "", "Tree private", "s");

        // With the folder closed, only top-level items are listed, so the entry inside it is
        // absent.
        String tree = page(alice, "SITE=knowledge/knowledge");
        assertTrue(tree.contains(">Tree folder</a>") && tree.contains(">Tree private</a>") && !tree.contains("Tree entry"), tree);
        // openfolder expands one folder, and the page then offers a closefolder link for that
        // folder.
        tree = page(alice, "SITE=knowledge/knowledge&openfolder=" + folder);
        assertTrue(tree.contains(">Tree entry</a>") && tree.contains("closefolder=" + folder), tree);
        assertFalse(page(alice, "SITE=knowledge/knowledge&closefolder=" + folder).contains("Tree entry"));
        // carol still sees the folder created with right "a", but not alice's "s" entry.
        tree = page(carol, "SITE=knowledge/knowledge");
        assertTrue(tree.contains(">Tree folder</a>") && !tree.contains("Tree private"), tree);
    }

    @Test
    void listSearchesInAFolderByPatternAndLetterSortedAndPagedAndPrints() throws Exception {
        create(alice, "folder", "", "List folder", "a");
        String folder = id("prg_knowledge_folder", "List folder");
        // Eleven entries fill more than one page: the assertions show entries 01 to 10 on page 1
        // ("1 / 2") and entry 11 alone on page 2.
        for (int i = 1; i <= 11; i++)
            create(alice, "knowledge", folder, String.format("Listed %02d", i), "a");
        // These two lie outside the folder, so the folder search leaves them out and the root
        // print lists them.
        create(alice, "knowledge", "", "Listed outside", "a");
        create(alice, "knowledge", "", "Listed private", "s");

        String search = "SITE=knowledge/knowledge_list&searchfolder=" + folder + "&searchpattern=";
        // The lowercase pattern with a trailing * still matches titles that begin "Listed".
        String list = page(alice, search + "listed*&SPO_KNOWLEDGE_ORDER=" + encode("field01 ASC"));
        assertTrue(list.contains("Entries&nbsp;1&nbsp;/&nbsp;2") && list.contains("<option value=\"" + folder + "\" selected>List folder"), list);
        assertTrue(list.indexOf("Listed 01") < list.indexOf("Listed 10") && !list.contains("Listed 11") && !list.contains("outside"), list);
        // The link to page 2 carries the pattern, the folder and NAS_ACT_rs1=2, so paging keeps
        // the search.
        assertTrue(list.contains("searchpattern=listed*&searchfolder=" + folder + "&SITE=knowledge/knowledge_list&NAS_ACT_rs1=2"), list);
        list = page(alice, search + "listed*&NAS_ACT_rs1=2");
        // Results show each entry's folder path, here "/List folder".
        assertTrue(list.contains("Listed 11") && !list.contains("Listed 01") && list.contains("<td>/List folder</td>"), list);
        list = page(alice, search + "*&SPO_KNOWLEDGE_ORDER=" + encode("field01 DESC"));
        // Descending order puts 11 before 10, and the page offers a letter link that sets the
        // pattern to L*.
        assertTrue(list.indexOf("Listed 11") < list.indexOf("Listed 10") && list.contains("searchpattern.value='L*'"), list);
        assertTrue(page(alice, search + "Z*").contains("No entries found."));

        // The print page searches from the root and is not paged: the thirteen matches (11 in the
        // folder, one outside, one private) all appear and no NAS_ACT links do.
        String print = page(alice, "SITE=knowledge/knowledge_list_print&searchfolder=root&searchpattern=listed*");
        assertTrue(print.contains("Listed 01") && print.contains("Listed 11") && print.contains("Listed outside") && !print.contains("NAS_ACT"), print);
        assertTrue(print.contains("Listed private"));
        // carol's print leaves out alice's "s" entry.
        assertFalse(page(carol, "SITE=knowledge/knowledge_list_print&searchpattern=listed*").contains("Listed private"));
    }

    @Test
    void newAndEditEntriesAndFoldersWithReadAndWriteRightsAndDrafts() throws Exception {
        // An empty title is refused, and the form comes back with its Save button.
        String refused = create(alice, "knowledge", "", "", "a");
        assertTrue(refused.contains("Please enter a title.") && refused.contains("NAME=\"NAS_INSERT\""), refused);
        assertTrue(create(alice, "knowledge", "", "Rights entry", "a").contains("The entry was created."));
        String entry = id("prg_knowledge", "Rights entry");

        page(alice, "SITE=knowledge/knowledge");
        String flow = "type=edit&marktype=knowledge&vkn=" + entry;
        // The edit page comes back filled with the stored title.
        assertTrue(page(alice, "SITE=knowledge/knowledge_new&type=edit&vkn=" + entry).contains("VALUE=\"Rights entry\""));
        // Moving to the read-right card with a changed title; the later assertion shows that this
        // title is what NAS_UPDATE stores.
        page(alice, "SITE=knowledge/knowledge_new_readright&lastSite=knowledge/knowledge_new&" + flow
                + "&rs1.prg_knowledge.field01=Rights+entry+2&rs1.prg_knowledge.field03=Text&rs1.prg_knowledge.group_right=a&hdschoice=");
        // Adds the group staff to the readers on the read-right card.
        String read = page(alice, "SITE=knowledge/knowledge_new_readright&lastSite=knowledge/knowledge_new_readright&" + flow
                + "&hugsgroup=staff&hugsgroupstoselected=Add");
        assertTrue(read.contains("Selected users and groups may read"), read);
        page(alice, "SITE=knowledge/knowledge_new_writeright&lastSite=knowledge/knowledge_new_writeright&" + flow + "&hugssearchpattern=bob&hugssearch=Search");
        // A user search first, then adding bob as a writer.
        String write = page(alice, "SITE=knowledge/knowledge_new_writeright_more&lastSite=knowledge/knowledge_new_writeright&" + flow
                + "&hugsuser=bob&hugsusertoselected=Add&hugsowner=");
        assertTrue(write.contains("Selected users and groups may write") && write.contains("hugsopendir"), write);
        // Saves the current rights as a draft named "Staff reads"; the folder part of this test
        // picks it up again, so the order of steps matters.
        assertTrue(page(alice, "SITE=knowledge/knowledge_new_drafts&lastSite=knowledge/knowledge_new_writeright&" + flow
                + "&hdsdrafttitle=Staff+reads&hdssavenew=Save").contains("Staff reads"));
        assertTrue(page(alice, "SITE=knowledge/knowledge_new_drafts&lastSite=knowledge/knowledge_new_drafts&" + flow + "&NAS_UPDATE=Save")
                .contains("The entry was updated."));
        // Choosing readers turned the stored right from "a" into "g".
        assertEquals("Rights entry 2 g", value("SELECT field01 || ' ' || group_right FROM prg_knowledge WHERE intfield01 = " + entry));
        // The rights rows hang on the entry's intfield06: the read table holds staff and the write
        // table holds bob.
        assertEquals("staff bob", value("SELECT r.group_right || ' ' || m.user_right FROM prg_knowledge k JOIN prg_knowledge_read r ON r.object_id = k.intfield06"
                + " JOIN prg_knowledge_mod m ON m.object_id = k.intfield06 WHERE k.intfield01 = " + entry));
        assertTrue(page(bob, "SITE=knowledge/knowledge_show&vkn=" + entry).contains("Edit entry"));
        assertTrue(page(carol, "SITE=knowledge/knowledge_show&vkn=" + entry).contains("No permission"));

        // no write right, no edit: not even by posting the form
        page(carol, "SITE=knowledge/knowledge&SPO_KNOWLEDGE_CANCEL_SITE=knowledge/knowledge");
        // Without write right carol is refused on the edit page.
        assertTrue(page(carol, "SITE=knowledge/knowledge_new&type=edit&vkn=" + entry).contains("You have no permission to change this item."));
        // Posting the full update form directly also changes nothing, as the next line checks.
        page(carol, "SITE=knowledge/knowledge_new&lastSite=knowledge/knowledge_new&" + flow
                + "&rs1.prg_knowledge.field01=Carol&rs1.prg_knowledge.field03=x&rs1.prg_knowledge.group_right=a&NAS_UPDATE=Save");
        assertEquals("Rights entry 2", value("SELECT field01 FROM prg_knowledge WHERE intfield01 = " + entry));
        // The rights id is read before the delete, because the delete removes the entry row.
        String rights = value("SELECT intfield06 FROM prg_knowledge WHERE intfield01 = " + entry);
        page(alice, "SITE=knowledge/knowledge_delete&vkn=" + entry + "&NAS_DELETE=Delete");
        // Deleting the entry also removes its read-right rows.
        assertEquals("0", value("SELECT count(*) FROM prg_knowledge_read WHERE object_id = " + rights));

        // a folder takes the rights of the draft chosen on its data page, then is renamed
        String draft = value("SELECT id FROM usr_drafts WHERE title = 'Staff reads'");
        page(alice, "SITE=knowledge/knowledge");
        page(alice, "SITE=knowledge/knowledge_new&type=new&marktype=folder&vkn=");
        // Choosing the draft without saving shows the data page again with right "g" and the draft
        // selected.
        String data = page(alice, "SITE=knowledge/knowledge_new&lastSite=knowledge/knowledge_new&type=new&marktype=folder&vkn="
                + "&rs1.prg_knowledge_folder.field01=Staff+folder&rs1.prg_knowledge_folder.group_right=a&hdschoice=" + draft);
        assertTrue(data.contains("<option value=\"g\" selected>") && data.contains("<option value=\"" + draft + "\">Staff reads"), data);
        page(alice, "SITE=knowledge/knowledge_new&lastSite=knowledge/knowledge_new&type=new&marktype=folder&vkn="
                + "&rs1.prg_knowledge_folder.field01=Staff+folder&rs1.prg_knowledge_folder.group_right=g&hdschoice=&NAS_INSERT=Save");
        String folder = id("prg_knowledge_folder", "Staff folder");
        assertEquals("staff", value("SELECT r.group_right FROM prg_knowledge_folder f JOIN prg_knowledge_folder_read r ON r.object_id = f.intfield06 WHERE f.intfield01 = " + folder));
        page(alice, "SITE=knowledge/knowledge");
        assertTrue(page(alice, "SITE=knowledge/knowledge_new&type=edit&vkn=" + folder).contains("VALUE=\"Staff folder\""));
        // Renaming is an update post with NAS_UPDATE on the same data page.
        page(alice, "SITE=knowledge/knowledge_new&lastSite=knowledge/knowledge_new&type=edit&marktype=folder&vkn=" + folder
                + "&rs1.prg_knowledge_folder.field01=Staff+room&rs1.prg_knowledge_folder.group_right=g&hdschoice=&NAS_UPDATE=Save");
        assertEquals("Staff room", value("SELECT field01 FROM prg_knowledge_folder WHERE intfield01 = " + folder));
    }

    @Test
    void showsAnEntryWithItsDataAndLinks() throws Exception {
        create(alice, "folder", "", "Show folder", "a");
        // Angle brackets in the title check that the show page escapes it.
        create(alice, "knowledge", id("prg_knowledge_folder", "Show folder"), "Shown <entry>", "s");
        String entry = id("prg_knowledge", "Shown <entry>");
        String show = page(alice, "SITE=knowledge/knowledge_show&vkn=" + entry);
        // Expected: the escaped title, the text with its newline as <br>, the folder path, the
        // creator's name and an edit link.
        assertTrue(show.contains("<h1>Shown &lt;entry&gt;</h1>") && show.contains("About Shown &lt;entry&gt;<br>second line")
                && show.contains("/Show folder") && show.contains("Alice Adams") && show.contains("type=edit"), show);
        // linkadd=1 adds the entry to the remembered links, which are then counted as (1).
        String links = page(alice, "SITE=knowledge/knowledge_show_linkage&vkn=" + entry + "&linkadd=1");
        assertTrue(links.contains("This entry is in the links (1)") && links.contains("knowledge/knowledge_show&vkn=" + entry + "\">Shown &lt;entry&gt;"), links);
        assertTrue(page(carol, "SITE=knowledge/knowledge_show_linkage&vkn=" + entry + "&linkadd=1").contains("No permission"));
    }

    @Test
    void deletesAnEntryAndAFolderWithWhatItHoldsAfterConfirmation() throws Exception {
        create(alice, "knowledge", "", "Doomed entry", "s");
        create(alice, "folder", "", "Doomed folder", "a");
        String entry = id("prg_knowledge", "Doomed entry"), folder = id("prg_knowledge_folder", "Doomed folder");
        create(alice, "knowledge", folder, "Doomed inside", "a");

        // NAS_DELETE from a user without write right is refused.
        assertTrue(page(carol, "SITE=knowledge/knowledge_delete&vkn=" + entry + "&NAS_DELETE=Delete").contains("You have no permission to change this item."));
        // Without NAS_DELETE the page only asks, and the row is still there afterwards.
        assertTrue(page(alice, "SITE=knowledge/knowledge_delete&vkn=" + entry).contains("Do you really want to delete this entry?"));
        assertEquals(entry, id("prg_knowledge", "Doomed entry"));
        assertTrue(page(alice, "SITE=knowledge/knowledge_delete&vkn=" + entry + "&NAS_DELETE=Delete").contains("The entry was deleted."));
        // For a folder the question warns that its contents go too.
        String ask = page(alice, "SITE=knowledge/knowledge_delete&vkn=" + folder);
        assertTrue(ask.contains("delete this folder and everything in it") && ask.contains("Doomed folder"), ask);
        page(alice, "SITE=knowledge/knowledge_delete&vkn=" + folder + "&NAS_DELETE=Delete");
        // The LIKE pattern covers both the deleted root entry and the entry that was inside the
        // folder.
        assertEquals("0", value("SELECT count(*) FROM prg_knowledge WHERE field01 LIKE 'Doomed%'"));
        assertEquals(null, id("prg_knowledge_folder", "Doomed folder"));
    }

    @Test
    void movesEntriesAndFoldersButNoFolderBelowItself() throws Exception {
        create(alice, "folder", "", "Move A", "a");
        String a = id("prg_knowledge_folder", "Move A");
        // B is created inside A, so that B becomes an invalid target once A is selected.
        create(alice, "folder", a, "Move B", "a");
        create(alice, "folder", "", "Move C", "a");
        create(alice, "knowledge", "", "Move entry", "a");
        String b = id("prg_knowledge_folder", "Move B"), c = id("prg_knowledge_folder", "Move C"), entry = id("prg_knowledge", "Move entry");

        page(alice, "SITE=knowledge/knowledge");
        // The source page, with A opened and its checkbox folder_<id> ticked, shows A checked and
        // lists B beneath it.
        String source = page(alice, "SITE=knowledge/knowledge_move_source&last=knowledge/knowledge_move_source&openfolder=" + a + "&folder_" + a + "=" + a);
        assertTrue(source.contains("name=\"folder_" + a + "\" value=\"" + a + "\" align=\"middle\" checked>Move A") && source.contains(">Move B"), source);
        // Going to the target page with A selected offers C as a target.
        assertTrue(page(alice, "SITE=knowledge/knowledge_move_target&last=knowledge/knowledge_move_source&folder_" + a + "=" + a)
                .contains("name=\"target_vkn\" value=\"" + c + "\""));
        // These target posts send no selection; the move checks act on the A selected before,
        // refusing B (inside A) and A itself.
        assertTrue(page(alice, "SITE=knowledge/knowledge_move_target&target_vkn=" + b + "&UPDATE=Move").contains("The target folder lies inside a selected folder."));
        assertTrue(page(alice, "SITE=knowledge/knowledge_move_target&target_vkn=" + a + "&UPDATE=Move").contains("The target folder is itself selected."));
        assertTrue(page(alice, "SITE=knowledge/knowledge_move_target&target_vkn=" + c + "&UPDATE=Move").contains("The entries were moved."));
        // After the move, A's parent column intfield02 points at C.
        assertEquals(c, value("SELECT intfield02 FROM prg_knowledge_folder WHERE intfield01 = " + a));

        page(alice, "SITE=knowledge/knowledge");
        // An entry is selected with a knowledge_<id> field instead of folder_<id>.
        page(alice, "SITE=knowledge/knowledge_move_target&last=knowledge/knowledge_move_source&knowledge_" + entry + "=" + entry);
        page(alice, "SITE=knowledge/knowledge_move_target&target_vkn=" + b + "&UPDATE=Move");
        assertEquals(b, value("SELECT intfield02 FROM prg_knowledge WHERE intfield01 = " + entry));
    }

    @Test
    void onlyTheRootFolderGroupCreatesAtTheRoot() throws Exception {
        String refused = create(carol, "folder", "", "Carol root", "a");
        // Without membership in the root group carol is refused at the top level, and no row is
        // written.
        assertTrue(refused.contains("Only members of the responsible group may create items at the top level."), refused);
        assertEquals(null, id("prg_knowledge_folder", "Carol root"));
        // For carol the move target page does not offer root either.
        assertFalse(page(carol, "SITE=knowledge/knowledge_move_target").contains("value=\"root\""));
        create(alice, "folder", "", "Open to all", "a");
        // Inside a folder created with right "a", carol may still create entries.
        assertTrue(create(carol, "knowledge", id("prg_knowledge_folder", "Open to all"), "Carol inside", "a").contains("The entry was created."));
        assertTrue(create(bob, "folder", "", "Bob root", "a").contains("The folder was created."));
    }
}
