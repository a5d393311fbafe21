/*
 * Drives the bookmark pages end to end over HTTP and checks both the rendered HTML and the
 * database rows behind it. start brings the server up and logs in three users. page posts a form
 * under one of their sessions. create clicks through the tree and the new-item form to save a
 * folder or bookmark, then reads its id back through query, which reads the configured database
 * directly. Each test builds its own items under distinct titles. Many requests open the tree page
 * first, as a user would, before the page under test.
 */
package com.calralia.groupware;

import static com.calralia.server.GroupwareServer.encode;
import static com.calralia.server.GroupwareServer.get;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The bookmark pages (bookmarks/...) as the directory's users use them; bookmarks_rootfolder_group
 * is staff, so alice and bob may create at the top level and carol may not.
 */
class BookmarksTest {

    /**
     * Session ids returned by login, one per user, passed as NAS_ID on every request; set once in
     * start and shared by all tests.
     */
    private static String alice, bob, carol;

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        alice = login("alice", "alice-secret");
        bob = login("bob", "bob-secret");
        carol = login("carol", "carol-secret");
    }

    private static String page(String id, String form) throws Exception {
        // The session always comes first, so form must not start with "&"; page(alice,
        // "SITE=bookmarks/bookmarks") posts NAS_ID=<session>&SITE=bookmarks/bookmarks.
        return post("NAS_ID=" + id + "&" + form);
    }

    private static String query(String sql) throws Exception {
        // A new JDBC connection per call from the configured URL, user and password;
        // try-with-resources closes it when the rows have been read.
        try (Connection con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"),
                GlobalConfig.getParameter("db_pass"))) {
            // executeQuery expects a statement that yields rows, which is why the inserts in the
            // list test end in RETURNING 1.
            ResultSet rs = con.createStatement().executeQuery(sql);
            StringBuilder sb = new StringBuilder();
            // Joins the first column of all rows with ";". Zero rows give "". A SQL NULL is
            // appended by StringBuilder as the text "null", so max() over no matching rows comes
            // back as "null".
            while (rs.next())
                sb.append(sb.length() > 0 ? ";" : "").append(rs.getString(1));
            return sb.toString();
        }
    }

    /** The tree's new button (vkn = the marked folder, "" for Root), then the form saved; the new id. */
    private static String create(String id, String marktype, String parent, String title, String groupRight) throws Exception {
        // Folders and bookmarks sit in separate tables, and the posted field names embed the table
        // name, so this choice drives both the form fields and the table searched afterwards.
        String table = marktype.equals("folder") ? "prg_bookmarks_folder" : "prg_bookmarks";
        page(id, "SITE=bookmarks/bookmarks");
        // The first request opens the form under the marked parent. The second repeats it with
        // lastSite pointing at the form itself plus NAS_INSERT, which submits it.
        page(id, "SITE=bookmarks/bookmarks_new&type=new&marktype=" + marktype + "&vkn=" + parent);
        // hdschoice is sent empty. Bookmarks also get a URL (field02) and a description (field03);
        // folders get neither.
        page(id, "SITE=bookmarks/bookmarks_new&lastSite=bookmarks/bookmarks_new&type=new&marktype=" + marktype + "&vkn=" + parent + "&rs1." + table
                + ".field01=" + encode(title) + "&rs1." + table + ".group_right=" + groupRight + "&hdschoice="
                + (table.equals("prg_bookmarks") ? "&rs1.prg_bookmarks.field02=http://example.org/&rs1.prg_bookmarks.field03=About" : "") + "&NAS_INSERT=Save");
        // The id is found by title: the highest intfield01 among rows with that title. When the
        // save was refused no row matches, so the result is "null", as for carol at the top level.
        return query("SELECT max(intfield01) FROM " + table + " WHERE field01 = '" + title + "'");
    }

    /**
     * Tree state is driven per request: openfolder expands a folder and closefolder collapses it.
     * Closed, the folder shows its vkn field and an open link but hides its bookmark. Open, it
     * shows a close link and a show link to the bookmark. After closefolder the bookmark is hidden
     * again.
     */
    @Test
    void theTreeOpensAndClosesFolders() throws Exception {
        String folder = create(alice, "folder", "", "Treefolder", "a");
        String mark = create(alice, "bookmark", folder, "Treemark", "a");
        String closed = page(alice, "SITE=bookmarks/bookmarks");
        assertTrue(closed.contains("name=\"vkn\" value=\"" + folder + "\"") && closed.contains("openfolder=" + folder) && !closed.contains("Treemark"), closed);
        String open = page(alice, "SITE=bookmarks/bookmarks&openfolder=" + folder);
        assertTrue(open.contains("closefolder=" + folder) && open.contains("SITE=bookmarks/bookmarks_show&vkn=" + mark + "\""), open);
        assertFalse(page(alice, "SITE=bookmarks/bookmarks&closefolder=" + folder).contains("Treemark"));
    }

    @Test
    void theListSearchesByPatternInAFolderSortedAndPagedAndPrints() throws Exception {
        String folder = create(alice, "folder", "", "Listfolder", "a");
        // Twelve bookmarks "Listed 1" to "Listed 12" with ids 7001 to 7012 are written straight
        // into the table. A NULL intfield02 means they have no parent folder.
        query("INSERT INTO prg_bookmarks (intfield01, intfield02, field01, group_right, user_right, creating_date) SELECT 7000 + g, NULL,"
                + " 'Listed ' || g, 'a', 'alice', now() FROM generate_series(1, 12) g RETURNING 1");
        // One more match, "Listed in", placed inside the folder through intfield02.
        query("INSERT INTO prg_bookmarks (intfield01, intfield02, field01, group_right, user_right) VALUES (7100, " + folder + ", 'Listed in', 'a', 'alice') RETURNING 1");
        // Decoded, the pattern is "listed 1?" ("+" is a space, %3F is "?"). "?" takes exactly one
        // character and case is ignored, so Listed 10 to 12 match while Listed 1 and Listed in do
        // not.
        String found = page(alice, "SITE=bookmarks/bookmarks_list&searchpattern=listed+1%3F&searchfolder=root");
        assertTrue(found.contains(">Listed 10</a>") && found.contains(">Listed 12</a>") && !found.contains(">Listed 1</a>") && !found.contains(">Listed in<"), found);
        // Sorted as text the titles run Listed 1, 10, 11, 12, 2, ... 9, in. Listed 9 therefore
        // lands on the second page, and "Entries 1 / 2" marks page one of two. searchfolder=root
        // still reaches Listed in inside the folder.
        String first = page(alice, "SITE=bookmarks/bookmarks_list&searchpattern=listed*&searchfolder=root&SPO_BOOKMARK_ORDER=field01+ASC");
        assertTrue(first.contains("Entries&nbsp;1&nbsp;/&nbsp;2") && first.indexOf(">Listed 1</a>") < first.indexOf(">Listed 10</a>") && !first.contains(">Listed 9</a>"), first);
        // Captures the query string of the link to page 2 (NAS_ACT_rs1=2). get sends it exactly as
        // the link holds it, with no NAS_ID added.
        Matcher next = Pattern.compile("href=\"/servlet/groupware\\?([^\"]*NAS_ACT_rs1=2)\"").matcher(first);
        assertTrue(next.find(), first);
        String second = get(next.group(1));
        assertTrue(second.contains(">Listed 9</a>") && second.contains(">Listed in</a>") && !second.contains(">Treemark<") && !second.contains(">Listed 10<"), second);
        // A folder id as searchfolder limits the hits to that folder, and the path column shows
        // where each hit lies.
        String inFolder = page(alice, "SITE=bookmarks/bookmarks_list&searchpattern=*&searchfolder=" + folder);
        assertTrue(inFolder.contains(">Listed in</a>") && inFolder.contains("<td>/Listfolder</td>") && !inFolder.contains(">Listed 1</a>"), inFolder);
        // The print view shows plain cells without links and holds entries from both list pages at
        // once.
        String print = page(alice, "SITE=bookmarks/bookmarks_list_print&searchpattern=listed*&searchfolder=root");
        assertTrue(print.contains("<td>Listed 1</td>") && print.contains("<td>Listed 9</td>") && print.contains("<td>Listed in</td>"), print);
        // bob's search names no folder; with nothing matching, the page shows its empty message.
        assertTrue(page(bob, "SITE=bookmarks/bookmarks_list_print&searchpattern=nothing*").contains("No bookmarks found."));
    }

    /**
     * Walks one bookmark through validation, the read and write right pages, a saved draft, the
     * final save and edits by other users, then renames a folder. The values in form ride along on
     * each step, so every page posts the whole item back.
     */
    @Test
    void bookmarksAndFoldersAreCreatedAndEditedWithRightsAndDrafts() throws Exception {
        String form = "type=new&marktype=bookmark&vkn=&rs1.prg_bookmarks.field02=http://example.org/team&rs1.prg_bookmarks.field03=Docs";
        page(alice, "SITE=bookmarks/bookmarks");
        page(alice, "SITE=bookmarks/bookmarks_new&type=new&marktype=bookmark&vkn=");
        String empty = page(alice, "SITE=bookmarks/bookmarks_new&lastSite=bookmarks/bookmarks_new&" + form + "&rs1.prg_bookmarks.field01=&rs1.prg_bookmarks.group_right=a&NAS_INSERT=Save");
        assertTrue(empty.contains("<li>Please enter a title.</li>"), empty);
        // read: the group staff; write: the user bob; saved as a draft on the way
        page(alice, "SITE=bookmarks/bookmarks_new_readright&lastSite=bookmarks/bookmarks_new&" + form + "&rs1.prg_bookmarks.field01=Team&rs1.prg_bookmarks.group_right=g");
        // Adds the group staff to the readers; the selected list then ends with it.
        String read = page(alice, "SITE=bookmarks/bookmarks_new_readright&lastSite=bookmarks/bookmarks_new_readright&" + form + "&hugsgroup=staff&hugsgroupstoselected=Add");
        assertTrue(read.contains("<p>Selected users and groups may read</p>") && read.contains("<option value=\"staff\">staff</option>\n</select>"), read);
        // hugsopendir lists the members of a directory group, and bob is picked from it as a
        // writer on the next request.
        String write = page(alice, "SITE=bookmarks/bookmarks_new_writeright_more&lastSite=bookmarks/bookmarks_new_writeright&" + form + "&hugsopendir=staff");
        assertTrue(write.contains("name=\"hugsdirusr\" value=\"bob\""), write);
        page(alice, "SITE=bookmarks/bookmarks_new_writeright_more&lastSite=bookmarks/bookmarks_new_writeright&" + form + "&hugsdirusr=bob&hugstoselected=Add");
        // Saves the state so far as a draft titled "Team draft"; the returned page has that draft
        // checked, matched by its id from usr_drafts.
        String drafts = page(alice, "SITE=bookmarks/bookmarks_new_drafts&lastSite=bookmarks/bookmarks_new_writeright&" + form + "&hugsowner=&hdsdrafttitle=Team+draft&hdssave=Save");
        String draft = query("SELECT id FROM usr_drafts WHERE login = 'alice' AND module = 'bookmarks' AND title = 'Team draft'");
        assertTrue(drafts.contains("name=\"hdsid\" value=\"" + draft + "\" checked"), drafts);
        // Returning from the drafts page restores the entered title and the g right.
        String back = page(alice, "SITE=bookmarks/bookmarks_new&lastSite=bookmarks/bookmarks_new_drafts&" + form);
        assertTrue(back.contains("check('rs1.prg_bookmarks.group_right', 'g')") && back.contains("VALUE=\"Team\""), back);
        // The final save. user_right becomes the creating user, and the reader and writer lists
        // land in prg_bookmarks_read and prg_bookmarks_mod under the bookmark's intfield06, which
        // the subquery in rights looks up.
        page(alice, "SITE=bookmarks/bookmarks_new&lastSite=bookmarks/bookmarks_new&" + form + "&rs1.prg_bookmarks.field01=Team&rs1.prg_bookmarks.group_right=g&NAS_INSERT=Save");
        String team = query("SELECT intfield01 FROM prg_bookmarks WHERE field01 = 'Team'");
        String rights = "(SELECT intfield06 FROM prg_bookmarks WHERE intfield01 = " + team + ")";
        assertEquals("g alice", query("SELECT group_right || ' ' || user_right FROM prg_bookmarks WHERE intfield01 = " + team));
        // coalesce takes whichever of user_right and group_right a row sets. query joins rows with
        // ";", so "staff" alone means a single reader row holding the group.
        assertEquals("staff", query("SELECT coalesce(user_right, group_right) FROM prg_bookmarks_read WHERE object_id = " + rights));
        assertEquals("bob", query("SELECT coalesce(user_right, group_right) FROM prg_bookmarks_mod WHERE object_id = " + rights));

        // the draft chosen on a new page and loaded on the drafts page; "no draft" means everybody
        page(alice, "SITE=bookmarks/bookmarks");
        page(alice, "SITE=bookmarks/bookmarks_new&type=new&marktype=folder&vkn=");
        // An hdschoice holding a draft id loads that draft's rights over the posted ones, so the
        // page checks g although a was sent.
        String chosen = page(alice, "SITE=bookmarks/bookmarks_new&lastSite=bookmarks/bookmarks_new&type=new&marktype=folder&rs1.prg_bookmarks_folder.field01=F&rs1.prg_bookmarks_folder.group_right=a&hdschoice=" + draft);
        assertTrue(chosen.contains("check('rs1.prg_bookmarks_folder.group_right', 'g')"), chosen);
        // hdschoice=0 chooses no draft, after which the read right page says everyone may read.
        page(alice, "SITE=bookmarks/bookmarks_new&lastSite=bookmarks/bookmarks_new&type=new&marktype=folder&rs1.prg_bookmarks_folder.field01=F&rs1.prg_bookmarks_folder.group_right=g&hdschoice=0");
        assertTrue(page(alice, "SITE=bookmarks/bookmarks_new_readright&type=new&marktype=folder").contains("<p>Everyone may read</p>"));
        // Loading the draft on the drafts page brings back its writer list, with bob as the last
        // selected entry.
        page(alice, "SITE=bookmarks/bookmarks_new_drafts&type=new&marktype=folder&hdsid=" + draft + "&hdsload=Load");
        assertTrue(page(alice, "SITE=bookmarks/bookmarks_new_writeright&type=new&marktype=folder").contains("<option value=\"bob\">Baker, Bob</option>\n</select>"));

        // bob may write the bookmark, carol may not even read it
        page(bob, "SITE=bookmarks/bookmarks");
        // marktype is left empty; the page still finds the bookmark by vkn and offers NAS_UPDATE
        // to bob, who holds the write right.
        String edit = page(bob, "SITE=bookmarks/bookmarks_new&type=edit&marktype=&vkn=" + team);
        assertTrue(edit.contains("VALUE=\"Team\"") && edit.contains("NAME=\"NAS_UPDATE\""), edit);
        // bob's save sets the title to "Team docs" and changed_from to his display name, as
        // checked further down.
        page(bob, "SITE=bookmarks/bookmarks_new&lastSite=bookmarks/bookmarks_new&type=edit&marktype=bookmark&vkn=" + team
                + "&rs1.prg_bookmarks.field01=Team+docs&rs1.prg_bookmarks.field02=http://example.org/team&rs1.prg_bookmarks.field03=Docs&rs1.prg_bookmarks.group_right=g&NAS_UPDATE=Save");
        // carol is neither owner, reader nor writer, so the edit page refuses her.
        assertTrue(page(carol, "SITE=bookmarks/bookmarks_new&type=edit&vkn=" + team).contains("<p>You have no permission to change this item.</p>"));
        // carol sends the same update twice, once with type=edit, which is refused, and once
        // without type. The check that follows shows the row kept bob's values either way.
        String mine = "SITE=bookmarks/bookmarks_new&lastSite=bookmarks/bookmarks_new&marktype=bookmark&vkn=" + team
                + "&rs1.prg_bookmarks.field01=Mine&rs1.prg_bookmarks.field02=x&rs1.prg_bookmarks.field03=x&rs1.prg_bookmarks.group_right=a&NAS_UPDATE=Save";
        assertTrue(page(carol, mine + "&type=edit").contains("<p>You have no permission to change this item.</p>"));
        page(carol, mine);
        assertEquals("Team docs Bob Baker", query("SELECT field01 || ' ' || changed_from FROM prg_bookmarks WHERE intfield01 = " + team));
        assertTrue(page(carol, "SITE=bookmarks/bookmarks_delete&vkn=" + team).contains("<p>You have no permission to change this item.</p>"));

        String folder = create(alice, "folder", "", "Editfolder", "a");
        page(alice, "SITE=bookmarks/bookmarks");
        assertTrue(page(alice, "SITE=bookmarks/bookmarks_new&type=edit&marktype=&vkn=" + folder).contains("VALUE=\"Editfolder\""));
        page(alice, "SITE=bookmarks/bookmarks_new&lastSite=bookmarks/bookmarks_new&type=edit&marktype=folder&vkn=" + folder
                + "&rs1.prg_bookmarks_folder.field01=Renamed&rs1.prg_bookmarks_folder.group_right=s&NAS_UPDATE=Save");
        assertEquals("Renamed s", query("SELECT field01 || ' ' || group_right FROM prg_bookmarks_folder WHERE intfield01 = " + folder));
    }

    /**
     * bob sees alice's bookmark with right a: its title, URL, folder path, creator's name and a
     * delete link. The linkage page with linkadd=1 lists it once.
     */
    @Test
    void aBookmarkShowsItsDataAndLinksToItsReaders() throws Exception {
        String folder = create(alice, "folder", "", "Showfolder", "a");
        String mark = create(alice, "bookmark", folder, "Showmark", "a");
        String shown = page(bob, "SITE=bookmarks/bookmarks_show&vkn=" + mark);
        assertTrue(shown.contains("<h1>Showmark</h1>") && shown.contains("<td>http://example.org/</td>") && shown.contains("<td>/Showfolder</td>")
                && shown.contains("<td>Alice Adams</td>") && shown.contains("SITE=bookmarks/bookmarks_delete"), shown);
        String links = page(bob, "SITE=bookmarks/bookmarks_show_linkage&vkn=" + mark + "&linkadd=1");
        assertTrue(links.contains("This entry is in the links (1)") && links.contains("&vkn=" + mark + "\">Showmark</a>"), links);

        // a bookmark only its owner reads: not in bob's tree or list, not shown to him
        String own = create(alice, "bookmark", "", "Ownmark", "s");
        // The owner finds her bookmark with right s by its lowercase title; bob sees it in neither
        // the tree nor the list.
        assertTrue(page(alice, "SITE=bookmarks/bookmarks_list&searchpattern=ownmark").contains(">Ownmark</a>"));
        assertFalse(page(bob, "SITE=bookmarks/bookmarks").contains("Ownmark") || page(bob, "SITE=bookmarks/bookmarks_list&searchpattern=ownmark").contains("Ownmark"));
        // Adding SPO_NAS_USER=alice to bob's request does not make him the owner; both pages still
        // refuse him.
        assertTrue(page(bob, "SITE=bookmarks/bookmarks_show&vkn=" + own + "&SPO_NAS_USER=alice").contains("<h1>No permission</h1>"));
        assertTrue(page(bob, "SITE=bookmarks/bookmarks_show_linkage&vkn=" + own + "&linkadd=1").contains("<h1>No permission</h1>"));
    }

    /**
     * Deletion first asks and acts only when NAS_DELETE is sent. Deleting a folder also removes
     * its subfolder and the bookmark inside that.
     */
    @Test
    void bookmarksAndFoldersWithWhatTheyHoldAreDeletedAfterConfirmation() throws Exception {
        String folder = create(alice, "folder", "", "Delfolder", "a");
        String inner = create(alice, "folder", folder, "Delinner", "a");
        String held = create(alice, "bookmark", inner, "Delheld", "a");
        String mark = create(alice, "bookmark", "", "Delmark", "a");
        String ask = page(alice, "SITE=bookmarks/bookmarks_delete&vkn=" + mark);
        assertTrue(ask.contains("<li>Do you really want to delete this bookmark?</li>") && ask.contains("<td>Delmark</td>"), ask);
        assertTrue(page(alice, "SITE=bookmarks/bookmarks_delete&vkn=" + mark + "&NAS_DELETE=Delete").contains("<p>The bookmark was deleted.</p>"));
        assertTrue(page(alice, "SITE=bookmarks/bookmarks_delete&vkn=" + folder).contains("<li>Do you really want to delete this folder and everything in it?</li>"));
        // Counts the three ids across both tables before the folder is deleted, so the zero
        // afterwards shows the cascade.
        assertEquals("3", query("SELECT count(*) FROM (SELECT intfield01 FROM prg_bookmarks_folder UNION SELECT intfield01 FROM prg_bookmarks) x WHERE intfield01 IN (" + folder + "," + inner + "," + held + ")"));
        page(alice, "SITE=bookmarks/bookmarks_delete&vkn=" + folder + "&NAS_DELETE=Delete");
        assertEquals("0", query("SELECT count(*) FROM (SELECT intfield01 FROM prg_bookmarks_folder UNION SELECT intfield01 FROM prg_bookmarks) x WHERE intfield01 IN (" + folder + "," + inner + "," + held + "," + mark + ")"));
    }

    /**
     * Selects a folder and a bookmark on the source page, then tries three targets. The folder
     * itself and its subfolder are refused, and a separate folder succeeds.
     */
    @Test
    void bookmarksAndFoldersMoveButNotIntoThemselves() throws Exception {
        String folder = create(alice, "folder", "", "Movefolder", "a");
        String inner = create(alice, "folder", folder, "Moveinner", "a");
        String mark = create(alice, "bookmark", "", "Movemark", "a");
        String target = create(alice, "folder", "", "Movetarget", "a");
        page(alice, "SITE=bookmarks/bookmarks");
        // openfolder expands the folder, so its subfolder's checkbox (folder_<id>) appears next to
        // top-level bookmarks (bookmark_<id>).
        String source = page(alice, "SITE=bookmarks/bookmarks_move_source&last=bookmarks/bookmarks_move_source&openfolder=" + folder);
        assertTrue(source.contains("name=\"folder_" + inner + "\"") && source.contains("name=\"bookmark_" + mark + "\""), source);
        // Empty open and close values leave the target tree unchanged, UPDATE submits, and each
        // attempt appends its target id.
        String move = "SITE=bookmarks/bookmarks_move_target&openfolder_target=&closefolder_target=&UPDATE=Move&target_vkn=";
        page(alice, "SITE=bookmarks/bookmarks_move_target&last=bookmarks/bookmarks_move_source&folder_" + folder + "=" + folder + "&bookmark_" + mark + "=" + mark);
        assertTrue(page(alice, move + folder).contains("<li>The target folder is one of the items to move.</li>"));
        assertTrue(page(alice, move + inner).contains("<li>The target folder lies inside a folder to move.</li>"));
        assertTrue(page(alice, move + target).contains("<p>The bookmarks were moved.</p>"));
        // Both moved items now have the target as parent in intfield02. UNION ALL keeps the two
        // equal values, giving "target;target".
        assertEquals(target + ";" + target, query("SELECT intfield02 FROM prg_bookmarks_folder WHERE intfield01 = " + folder
                + " UNION ALL SELECT intfield02 FROM prg_bookmarks WHERE intfield01 = " + mark));
    }

    /**
     * bob, a staff member, may create at the top level and sees root as a move target; carol may
     * do neither.
     */
    @Test
    void onlyTheRootFolderGroupCreatesAtTheTopLevel() throws Exception {
        page(carol, "SITE=bookmarks/bookmarks");
        assertTrue(page(carol, "SITE=bookmarks/bookmarks_new&type=new&marktype=folder&vkn=").contains("<p>Only members of the responsible group may create items at the top level.</p>"));
        assertFalse(page(carol, "SITE=bookmarks/bookmarks_move_target").contains("name=\"target_vkn\" value=\"root\""));
        assertTrue(page(bob, "SITE=bookmarks/bookmarks_move_target").contains("name=\"target_vkn\" value=\"root\""));
        // carol's save is refused, so no row carries her title and create returns "null".
        assertEquals("null", create(carol, "folder", "", "Carols top", "a"));
        assertFalse(create(bob, "folder", "", "Bobs top", "a").equals("null"));
    }
}
