/*
 * Drives the documents pages through GroupwareServer the way a browser fills their forms, then
 * checks the stored rows, the spool directory and the returned HTML or bytes. Three sessions are
 * opened once: alice, bob and carol. Helpers post a page's form with its from page, upload a
 * multipart file, download a file version and run SQL directly. The first tests build folders and
 * documents through the dialogs. The lock, move and list tests seed fixed-id rows through sql()
 * and then check what each user may see, change, move or delete.
 */
package com.calralia.groupware;

import static com.calralia.server.GroupwareServer.get;
import static com.calralia.server.GroupwareServer.login;
import static com.calralia.server.GroupwareServer.post;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.server.GroupwareServer;
import com.calralia.tools.conf.GlobalConfig;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The documents pages (html/EN/documents/*) through MDT, as a user fills their forms: folders and
 * documents with rights, upload and versions, download, lock, delete and move.
 */
class DocumentsPagesTest {

    /**
     * Session ids from login(), shared by every test.
     */
    private static String alice, bob, carol;

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        alice = login("alice", "alice-secret");
        bob = login("bob", "bob-secret");
        carol = login("carol", "carol-secret");
    }

    private static String sql(String query) throws Exception {
        try (Connection con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"),
                GlobalConfig.getParameter("db_pass"))) {
            // A statement not starting with SELECT is executed and returns null. documents()
            // passes several statements joined by semicolons in one call.
            if (!query.startsWith("SELECT")) {
                con.createStatement().execute(query);
                return null;
            }
            ResultSet rs = con.createStatement().executeQuery(query);
            // A SELECT returns the first column of the first row as a string, or null when there
            // is no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Posts a form of a documents page: site, the posting page (from) and the fields. */
    private static String form(String id, String site, String from, String fields) throws Exception {
        // from is left out when null. fields must start with "&" because it is appended as it
        // stands.
        return post("NAS_ID=" + id + "&SITE=documents/" + site + (from == null ? "" : "&from=documents/" + from) + fields);
    }

    /** The file page of the document dialog, posted with a file (or none when name is null). */
    private static String upload(String id, String name, byte[] content, String button) throws Exception {
        String boundary = "----d0cs";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // button names the submit field, such as "upload", and is sent with the value 1.
        String[][] fields = { { "NAS_ID", id }, { "SITE", "documents/document_newedit_file" }, { "from", "documents/document_newedit_file" }, { button, "1" } };
        for (String[] field : fields)
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        // A null name becomes an empty filename, which the page refuses. The content type
        // application/x-test is later expected back as the stored type and the download header.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"NAS_FILE\"; filename=\"" + (name == null ? "" : name)
                + "\"\r\nContent-Type: application/x-test\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The content is written as raw bytes, so binary data reaches the server unchanged.
        body.write(content);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return GroupwareServer.send(GroupwareServer.request("").header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body();
    }

    private static HttpResponse<byte[]> download(String id, String document, String file, String more) throws Exception {
        // vkn is the document id and vkn2 the file version id. more adds extra parameters such as
        // "&show=1", and sendForBytes keeps the body as bytes.
        return GroupwareServer.sendForBytes(GroupwareServer.request("SITE=documents/download&vkn=" + document + "&vkn2=" + file + more + "&NAS_ID=" + id));
    }

    private static int spoolFiles() throws Exception {
        // Counts the entries in the server's spool directory, where uploaded file contents are
        // expected to land.
        return Files.list(GroupwareServer.dir.resolve("spool")).toArray().length;
    }

    @Test
    void folderWithRightsIsCreatedShownAndEdited() throws Exception {
        // vkn=0 opens the dialog for a new folder. The pages that follow set the name and
        // group_right g, add group staff to the readers, search for bob and add him to the
        // writers.
        form(alice, "folder_newedit", null, "&vkn=0");
        form(alice, "folder_newedit_read", "folder_newedit", "&rs1.prg_docufolders.field01=Team&rs1.prg_docufolders.group_right=g&hdschoice=");
        form(alice, "folder_newedit_read", "folder_newedit_read", "&hugsgroup=staff&hugsgroupstoselected=1");
        form(alice, "folder_newedit_write", "folder_newedit_write", "&hugssearchpattern=bob&hugssearch=1");
        String write = form(alice, "folder_newedit_write", "folder_newedit_write", "&hugsuser=bob&hugsusertoselected=1");
        assertTrue(write.contains("Selected users and groups may write") && write.contains("<option value=\"bob\">Baker, Bob</option>"), write);
        assertTrue(form(alice, "folder_newedit_write", "folder_newedit_write", "&save=1").contains("The folder was saved."));
        String id = sql("SELECT intfield01 FROM prg_docufolders WHERE field01 = 'Team'");
        // The folder row holds g, and its intfield06 links to a read row for staff and a mod row
        // for bob through object_id.
        assertEquals("g staff bob", sql("SELECT f.group_right || ' ' || r.group_right || ' ' || m.user_right FROM prg_docufolders f, prg_docufolders_read r,"
                + " prg_docufolders_mod m WHERE f.intfield01 = " + id + " AND r.object_id = f.intfield06 AND m.object_id = f.intfield06"));
        // Bob, as a writer, sees the folder in the overview, but carol is expected not to.
        assertTrue(get("SITE=documents/documents_all&NAS_ID=" + bob).contains(">Team</a>"));
        assertFalse(get("SITE=documents/documents_all&NAS_ID=" + carol).contains(">Team</a>"));

        // renaming; carol may not edit
        assertTrue(form(carol, "folder_newedit", null, "&docuaction=edit&vkn=" + id).contains("You have no permission to open this folder."));
        assertTrue(form(bob, "folder_newedit", null, "&docuaction=edit&vkn=" + id).contains("value=\"Team\""));
        // "Team+A" is the form-encoded "Team A", which the rename must store.
        assertTrue(form(bob, "folder_newedit", "folder_newedit", "&rs1.prg_docufolders.field01=Team+A&hdschoice=&save=1").contains("The folder was updated."));
        assertEquals("Team A", sql("SELECT field01 FROM prg_docufolders WHERE intfield01 = " + id));
    }

    @Test
    void documentIsUploadedDownloadedAndGetsNewVersions() throws Exception {
        // Each byte is i * 13 cut to 8 bits, so i = 20 gives 260, which becomes 4. The download is
        // then compared byte for byte with this non-text data.
        byte[] content = new byte[2000];
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) (i * 13);
        get("SITE=documents/documents_all&NAS_ID=" + alice);
        assertTrue(get("SITE=documents/document_newedit&vkn=0&NAS_ID=" + alice).contains("name=\"hdschoice\""));
        // no file: refused
        assertTrue(upload(alice, null, new byte[0], "upload").contains("The original file name is missing."));
        // The file page lists the uploaded name. The next posts set the title and description,
        // save a draft named Mine and save the document.
        assertTrue(upload(alice, "plan.bin", content, "upload").contains("<td>plan.bin</td>"));
        form(alice, "document_newedit_drafts", "document_newedit", "&rs1.prg_documents_files.field01=Plan&rs1.prg_documents_files.field02=First&hdschoice=");
        assertTrue(form(alice, "document_newedit_drafts", "document_newedit_drafts", "&hdsdrafttitle=Mine&hdssave=1").contains(">Mine</td>"));
        assertTrue(form(alice, "document_newedit", "document_newedit_drafts", "&save=1").contains("The document was saved."));
        String doc = sql("SELECT intfield01 FROM prg_documents WHERE field01 = 'Plan'");
        String file = sql("SELECT intfield02 FROM prg_documents WHERE intfield01 = " + doc);
        // The first version's file row stores the name in field05, the type in field03, the size
        // 2000 in intfield02 and the version 1 in intfield03.
        assertEquals("plan.bin application/x-test 2000 1", sql("SELECT field05 || ' ' || field03 || ' ' || intfield02 || ' ' || intfield03 FROM prg_documents_files WHERE intfield01 = " + file));
        assertEquals(1, spoolFiles());

        // With show=1 the Content-Disposition has no "attachment", and without it the same file
        // comes back as an attachment.
        HttpResponse<byte[]> shown = download(carol, doc, file, "&show=1");
        assertArrayEquals(content, shown.body());
        assertEquals("application/x-test", shown.headers().firstValue("Content-type").orElse(""));
        assertEquals("filename=\"plan.bin\"", shown.headers().firstValue("Content-Disposition").orElse(""));
        assertEquals("attachment; filename=\"plan.bin\"", download(carol, doc, file, "").headers().firstValue("Content-Disposition").orElse(""));

        // a new version through the edit dialog
        assertTrue(get("SITE=documents/document_newedit&docuaction=edit&vkn=" + doc + "&NAS_ID=" + bob).contains("value=\"Plan\""));
        upload(bob, "plan2.bin", "second".getBytes(StandardCharsets.UTF_8), "upload");
        assertTrue(form(bob, "document_newedit", "document_newedit", "&rs1.prg_documents_files.field01=Plan+2&rs1.prg_documents_files.field02=Second&hdschoice=&save=1").contains("The document was updated."));
        // The document's intfield02 now points at the new file version, whose id is kept as
        // second.
        String second = sql("SELECT intfield02 FROM prg_documents WHERE intfield01 = " + doc);
        // edited again: an emptied title is refused, an emptied description cleared
        get("SITE=documents/document_newedit&docuaction=edit&vkn=" + doc + "&NAS_ID=" + bob);
        // Leaving out field01 is refused, while leaving out field02 on the next post stores the
        // description as null.
        assertTrue(form(bob, "document_newedit", "document_newedit", "&rs1.prg_documents_files.field02=Third&hdschoice=&save=1").contains("Please enter a title."));
        assertTrue(form(bob, "document_newedit", "document_newedit", "&rs1.prg_documents_files.field01=Plan+2&hdschoice=&save=1").contains("The document was updated."));
        assertEquals("Plan 2|null", sql("SELECT field01 || '|' || coalesce(field02, 'null') FROM prg_documents_files WHERE intfield01 = " + second));
        assertEquals("second", new String(download(alice, doc, second, "").body(), StandardCharsets.UTF_8));
        String versions = get("SITE=documents/document_show_versionen&vkn=" + doc + "&NAS_ID=" + alice);
        // The current version's delete box is disabled. Version 2 is listed, and its size is 6 B,
        // because "second" has six bytes.
        assertTrue(versions.contains("name=\"del\" value=\"" + second + "\" disabled") && versions.contains("<td>2</td>") && versions.contains("<td>6 B</td>"), versions);

        // the first version becomes current again, the second is deleted with its file
        form(alice, "document_show_versionen", null, "&vkn=" + doc + "&act=" + file + "&newact=1");
        assertTrue(get("SITE=documents/document_show&vkn=" + doc + "&NAS_ID=" + alice).contains("<td>plan.bin</td>"));
        form(alice, "document_show_versionen", null, "&vkn=" + doc + "&del=" + second + "&delete=1");
        assertEquals("1", sql("SELECT count(*) FROM prg_documents_files WHERE sid = '" + doc + "'"));
        assertEquals(1, spoolFiles());
        // The history lists both alice, who created the document, and bob, who edited it.
        String history = get("SITE=documents/document_show_historie&vkn=" + doc + "&NAS_ID=" + alice);
        assertTrue(history.contains("<td>Alice Adams</td>") && history.contains("<td>Bob Baker</td>"), history);
    }

    /** 7100 with 7101 below it; in 7101 documents 7110 (everybody's), 7111 (alice's alone), 7112 (staff reads, alice writes). */
    private static void documents() throws Exception {
        // 7102 is the move target. intfield06 0 means no rights set, while 7150 links 7112 to its
        // staff read row and alice mod row. The file sizes are 10, 20 and 30.
        sql("INSERT INTO prg_docufolders (intfield01, sid, field01, group_right, user_right, intfield06) VALUES"
                + " (7100, '0', 'Archive', 'a', 'alice', 0), (7101, '7100', 'Old', 'a', 'alice', 0), (7102, '0', 'Other', 'a', 'alice', 0);"
                + "INSERT INTO prg_documents (intfield01, sid, intfield02, field01, group_right, user_right, intfield06) VALUES (7110, '7101', 7110, 'Minutes', 'a', 'alice', 0),"
                + " (7111, '7101', 7111, 'Salaries', 's', 'alice', 0), (7112, '7101', 7112, 'Plans', 'g', 'alice', 7150);"
                + "INSERT INTO prg_documents_read (object_id, group_right) VALUES (7150, 'staff'); INSERT INTO prg_documents_mod (object_id, user_right) VALUES (7150, 'alice');"
                + "INSERT INTO prg_documents_files (intfield01, sid, intfield02, intfield03, field01, field03, field04, field05) VALUES"
                + " (7110, '7110', 10, 1, 'Minutes', 'text/plain', 'none', 'minutes.txt'), (7111, '7111', 20, 1, 'Salaries', 'text/plain', 'none', 'pay.txt'),"
                + " (7112, '7112', 30, 1, 'Plans', 'text/plain', 'none', 'plans.txt')");
    }

    @Test
    void lockRightsDeleteAndMove() throws Exception {
        documents();
        String show = "SITE=documents/document_show&vkn=7110&NAS_ID=";
        // Once bob locks 7110, the page offers him Unlock, while alice and carol see it as locked
        // by another user and get no edit link.
        assertTrue(form(bob, "document_show", null, "&vkn=7110&lock=1").contains("name=\"unlock\" value=\"1\" >Unlock"));
        String locked = get(show + alice);
        assertTrue(locked.contains("disabled>Locked by another user") && !locked.contains("document_newedit&docuaction=edit"), locked);
        assertTrue(get(show + carol).contains("Locked by another user"));
        // 7111 is private to alice, so bob gets no page for it, and the download answers with HTML
        // instead of the file.
        assertTrue(get("SITE=documents/document_show&vkn=7111&NAS_ID=" + bob).contains("No permission"));
        assertTrue(download(bob, "7111", "7111", "").headers().firstValue("Content-Type").orElse("").startsWith("text/html"));

        // a folder holding a locked document stays, also when the delete is posted
        assertTrue(form(alice, "folder_delete", null, "&vkn=7100&delete=1").contains("The folder holds locked documents"));
        // After bob unlocks, alice gets the edit link back. Bob still can't delete 7100, whose
        // subtree holds 7111 and 7112, which only alice may change.
        form(bob, "document_show", null, "&vkn=7110&unlock=1");
        assertTrue(get(show + alice).contains("document_newedit&docuaction=edit"));
        get("SITE=documents/document_newedit&vkn=7101&NAS_ID=" + alice);
        assertTrue(get("SITE=documents/document_newedit&docuaction=edit&vkn=7110&NAS_ID=" + alice).contains("value=\"Minutes\""));
        assertTrue(form(bob, "folder_delete", null, "&vkn=7100&delete=1").contains("You have no permission to delete everything in this folder."));

        // no write right: no edit, no delete, no move
        assertTrue(get("SITE=documents/document_newedit&docuaction=edit&vkn=7112&NAS_ID=" + bob).contains("The document was not found"));
        assertTrue(form(bob, "document_delete", null, "&vkn=7112&delete=1").contains("No permission"));
        form(bob, "move_source", null, "&opendir=7100");
        // In the move source list, bob's box for 7112 is disabled, so the later save finds nothing
        // chosen and asks for a selection.
        assertTrue(form(bob, "move_source", "move_source", "&opendir=7101").contains("name=\"movef\" value=\"7112\" align=\"middle\" disabled"));
        form(bob, "move_dest", "move_source", "&movef=7112");
        assertTrue(form(bob, "move_dest", "move_dest", "&vkn=7102&save=1").contains("Please choose the documents or folders to move."));

        // a folder can't be moved below itself; a document and a folder are moved
        form(alice, "move_dest", "move_source", "&moveo=7100");
        String below = form(alice, "move_dest", "move_dest", "&vkn=7101&save=1");
        assertTrue(below.contains("The target folder lies inside a folder to move.") && sql("SELECT sid FROM prg_docufolders WHERE intfield01 = 7100").equals("0"), below);
        form(alice, "move_dest", "move_source", "&movef=7111&moveo=7101");
        assertTrue(form(alice, "move_dest", "move_dest", "&vkn=7102&save=1").contains("The documents were moved."));
        // Both the document 7111 and the folder 7101 now have sid 7102.
        assertEquals("7102 7102", sql("SELECT d.sid || ' ' || f.sid FROM prg_documents d, prg_docufolders f WHERE d.intfield01 = 7111 AND f.intfield01 = 7101"));

        // delete after confirmation
        String confirm = get("SITE=documents/document_delete&vkn=7110&NAS_ID=" + carol);
        assertTrue(confirm.contains("Do you really want to delete this document?") && confirm.contains("<td>Minutes</td>"), confirm);
        // Carol may delete 7110, whose group_right is "a". Deleting 7102 then removes the moved
        // folder 7101 and the documents under it.
        assertTrue(form(carol, "document_delete", null, "&vkn=7110&delete=1").contains("The document was deleted."));
        assertTrue(get("SITE=documents/folder_delete&vkn=7102&NAS_ID=" + alice).contains("Do you really want to delete this folder"));
        assertTrue(form(alice, "folder_delete", null, "&vkn=7102&delete=1").contains("The folder was deleted."));
        assertEquals("0 0", sql("SELECT (SELECT count(*) FROM prg_documents WHERE intfield01 IN (7110, 7111, 7112)) || ' ' || count(*) FROM prg_docufolders WHERE intfield01 IN (7101, 7102)"));
    }

    @Test
    void listSearchesSortsPagesAndPrints() throws Exception {
        // 7204 is private to carol, so bob never sees Review. The sizes 1, 3000 and 2 for Q1, Q2
        // and Budget fix the order of the size sort.
        sql("INSERT INTO prg_docufolders (intfield01, sid, field01, group_right, user_right, intfield06) VALUES (7200, '0', 'Reports', 'a', 'carol', 0);"
                + "INSERT INTO prg_documents (intfield01, sid, intfield02, field01, group_right, user_right, created_from, creating_date) VALUES"
                + " (7201, '7200', 7201, 'Report Q1', 'a', 'carol', 'Carol Clark', '2024-01-01'), (7202, '7200', 7202, 'Report Q2', 'a', 'carol', 'Carol Clark', '2024-04-01'),"
                + " (7203, '7200', 7203, 'Budget', 'a', 'carol', 'Carol Clark', '2024-02-01'), (7204, '7200', 7204, 'Review', 's', 'carol', 'Carol Clark', '2024-03-01');"
                + "INSERT INTO prg_documents_files (intfield01, sid, intfield02, field01, field02) VALUES (7201, '7201', 1, 'Report Q1', 'first quarter'),"
                + " (7202, '7202', 3000, 'Report Q2', ''), (7203, '7203', 2, 'Budget', ''), (7204, '7204', 4, 'Review', '')");
        String list = "&searchfolder=7200&searchpattern=";
        // Sorting by size in descending order gives Report Q2 (3000), then Budget (2), then Report
        // Q1 (1), and Q1's description is shown.
        String all = form(bob, "documents_list", null, list + "&sort=sizedesc");
        assertTrue(all.contains("3 Documents") && all.indexOf(">Report Q2") < all.indexOf(">Budget") && all.indexOf(">Budget") < all.indexOf(">Report Q1")
                && !all.contains("Review") && all.contains("first quarter"), all);
        // rep* with maxRowSide=1 and a descending name sort shows one match per page: Report Q2 on
        // the first page and Report Q1 on the second.
        String search = "&searchfolder=7200&searchpattern=rep*&sort=namedesc&maxRowSide=1&skipentries=";
        // The regex takes the skipentries offset from the link labelled 2, which is then posted to
        // reach the second page.
        Matcher link = Pattern.compile("skipentries\\.value='(\\d+)';document\\.documents\\.submit\\(\\);\">2</a>").matcher(form(bob, "documents_list", null, search + "0"));
        // The page must contain exactly one skipentries control, which means that splitting on it
        // gives two pieces.
        assertTrue(link.find() && get("SITE=documents/documents_list&NAS_ID=" + bob).split("name=\"skipentries\"").length == 2, "one skipentries control");
        String report = form(bob, "documents_list", null, search + link.group(1));
        assertTrue(report.contains("2 Documents") && report.contains(">Report Q1") && !report.contains(">Report Q2") && report.contains("Page 2 of 2"), report);
        // Sorting by creation date in ascending order gives Q1 (January), then Budget (February),
        // then Q2 (April).
        String print = form(bob, "documents_printlist", null, list + "&sort=createdasc");
        assertTrue(print.indexOf("<td>Report Q1") < print.indexOf("<td>Budget") && print.indexOf("<td>Budget") < print.indexOf("<td>Report Q2"), print);
        // Carol, the owner, sees her private Review in the opened tree together with the jump
        // anchor for 7200.
        String tree = form(carol, "documents_all", null, "&opendir=7200");
        assertTrue(tree.contains(">Review</a>") && tree.contains("name=\"jump7200\""), tree);
        String notes = get("SITE=documents/document_show_notice&vkn=7201&NAS_ID=" + bob);
        String links = get("SITE=documents/document_show_links&vkn=7201&NAS_ID=" + bob);
        // The notice page links to a new notice for 7201, and the links page offers linksRemember
        // under the document's title.
        assertTrue(notes.contains("SITE=notice/notice_new&sid=7201") && links.contains("name=\"linksRemember\"") && links.contains("<b>Report Q1</b>"), notes + links);
    }
}
