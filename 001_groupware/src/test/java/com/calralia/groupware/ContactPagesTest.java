/*
 * Exercises the contact pages through the server helpers. start seeds three contacts, a public
 * folder 900 and two permission rows over JDBC, and each test then drives list, edit,
 * distribution-list, picture and vCard pages and checks both the HTML and the stored rows. query
 * flattens a result set into one '|'-joined string so stored values can be compared with
 * assertEquals, and upload builds a multipart body by hand for file posts. Many requests rely on
 * state the session keeps between calls, such as the chosen folder, the contact being edited and a
 * picture picked on one card, so the order of requests within each test matters. Seeded and saved
 * rows are not removed.
 */
package com.calralia.groupware;

import static com.calralia.server.GroupwareServer.encode;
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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The contact pages as a browser uses them, with the seed's private contact folders (alice 13,
 * bob 23) and a public contact folder 900 that everybody may use; bob may read his own contacts
 * in alice's folder 13.
 */
class ContactPagesTest {

    /**
     * Session ids from login, sent as NAS_ID; carol has no permission row for any seeded folder.
     */
    private static String alice, bob, carol;

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        alice = login("alice", "alice-secret");
        bob = login("bob", "bob-secret");
        carol = login("carol", "carol-secret");
        try (Connection con = connect()) {
            // Contacts 2001 and 2002 are in alice's folder 13, but 2002 is marked as created by
            // bob; 2003 is in bob's folder 23. A contact in a private folder has fid -1 and the
            // folder in pid, as the saved rows checked later show.
            con.createStatement().execute("INSERT INTO prg_contacts (intfield01, fid, pid, field01, field03, field04, field07, field10, timestampfield01, created_from) VALUES "
                    + "(2001, -1, 13, 'Miller, Ann', 'Miller', 'Ann', '555-1234', 'ann@example.org', '1980-04-05', 'alice'), "
                    + "(2002, -1, 13, 'Smith', 'Smith', null, null, null, null, 'bob'), (2003, -1, 23, 'Jones', 'Jones', null, null, null, null, 'bob')");
            con.createStatement().execute("INSERT INTO oxfolder_tree (fuid, parent, fname, module, type, owner, creator) VALUES (900, 2, 'Team', 'contact', 'public', 'alice', 'alice')");
            // Row 3001 gives bob rights on folder 13; row 3002 gives the allgroupsandusers entity
            // rights on folder 900.
            con.createStatement().execute("INSERT INTO oxfolder_permissions (puid, pid, entity, role, fp, orp, owp, odp) VALUES "
                    + "(3001, 13, 'bob', 1024, 2, 2, 0, 0), (3002, 900, 'allgroupsandusers', 512, 8, 128, 128, 128)");
        }
    }

    /**
     * The caller must close the connection.
     */
    private static Connection connect() throws Exception {
        return DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
    }

    /**
     * Every column of every row is appended in order with '|' between values and no row separator,
     * and a null reads as 'null'; rows (Public, 900, null) and (Secret, -1, 13) give
     * 'Public|900|null|Secret|-1|13', and no rows give an empty string.
     */
    private static String query(String sql) throws Exception {
        try (Connection con = connect()) {
            ResultSet rs = con.createStatement().executeQuery(sql);
            StringBuilder sb = new StringBuilder();
            while (rs.next())
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    sb.append(sb.length() > 0 ? "|" : "").append(rs.getString(i));
            return sb.toString();
        }
    }

    /**
     * more is appended as is, so it must begin with '&' or be empty.
     */
    private static String list(String id, String more) throws Exception {
        return get("SITE=contacts/contact_list&NAS_ID=" + id + more);
    }

    /** A multipart form with the fields name=value and the file NAS_FILE. */
    static String upload(String id, String site, byte[] file, String type, String... fields) throws Exception {
        // A fixed boundary, so neither the file nor any field may contain it.
        String boundary = "----c0ntact";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The id and SITE go before the fields, and all are split at '&'. The bare id has no '='
        // and is written as the NAS_ID part; every other part is named by the text before its
        // first '='. With no fields the trailing '&' adds no part, since split drops trailing
        // empty strings.
        for (String field : (id + "&SITE=" + site + "&" + String.join("&", fields)).split("&"))
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + (field.contains("=") ? field.substring(0, field.indexOf('=')) : "NAS_ID")
                    + "\"\r\n\r\n" + field.substring(field.indexOf('=') + 1) + "\r\n").getBytes(StandardCharsets.UTF_8));
        // The file part comes last, with filename f and the given content type.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"NAS_FILE\"; filename=\"f\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The content type header names the boundary, and the response body is returned as text.
        return GroupwareServer.send(GroupwareServer.request("").header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body();
    }

    @Test
    void theListShowsTheChosenFolderByLetterSearchOrderAndPage() throws Exception {
        // The seeded Miller shows phone, mail link and birthday in MM/dd/yyyy; Jones is in another
        // folder.
        String page = list(alice, "&SPO_oxfolder_id=13");
        assertTrue(page.contains("&vkn=2001\">Miller, Ann</a>") && page.contains("<td>555-1234</td>") && page.contains("mailId=ann@example.org")
                && page.contains("<td>04/05/1980</td>") && page.contains(">Smith</a>") && !page.contains("Jones"), page);
        // Each row holds a query suffix, a text that must follow '>' and a text that must be
        // absent; together they cover start letter, quick search, search pattern, a field search
        // and a birthday range.
        String[][] searches = { { "&start-character=S", "Smith", "Miller" }, { "&show_contact=mil", "Miller", "Smith" }, { "&searchpattern=smi", "Smith", "Miller" },
                { "&SEARCH_CO=1&s-field10=ann@", "Miller", "Smith" }, { "&SEARCH_CO=1&s-von-timestampfield01=01/01/1980&s-bis-timestampfield01=12/31/1980", "Miller", "Smith" },
                { "&SEARCH_CO=1&s-field03=mi&s-von-timestampfield01=01/01/1980&s-bis-timestampfield01=12/31/1980", "Miller", "Smith" } };
        for (String[] search : searches) {
            page = list(alice, search[0]);
            assertTrue(page.contains(">" + search[1]) && !page.contains(search[2]), search[0] + page);
        }
        assertTrue(list(alice, "&search-subfolders=1").contains(">Miller, Ann</a>"), "with the subfolders");
        // The order is sent as an encoded SQL expression; the ASC request after the check sets it
        // back for the later lists.
        page = list(alice, "&SPO_contOrder=" + encode("UPPER(prg_contacts.field01) DESC"));
        assertTrue(page.indexOf(">Smith<") < page.indexOf(">Miller, Ann<"), page);
        list(alice, "&SPO_contOrder=" + encode("UPPER(prg_contacts.field01) ASC"));

        try (Connection con = connect()) {
            // Adds eleven contacts, 2101 to 2111, named 'Tester n', using PostgreSQL's
            // generate_series and string concatenation.
            con.createStatement().execute("INSERT INTO prg_contacts (intfield01, fid, pid, field01, field03, created_from) "
                    + "SELECT i, -1, 13, 'Tester ' || i, 'Tester', 'alice' FROM generate_series(2101, 2111) i");
        }
        page = list(alice, "&show_contact=tester");
        // The eleven testers fill two pages, and the page link repeats the search.
        assertTrue(page.contains("&nbsp;Entries&nbsp;1&nbsp;/&nbsp;2") && page.contains("&show_contact=tester&SITE=contacts/contact_list&NAS_ACT_rs1=2\""), page);
        page = list(alice, "&show_contact=tester&NAS_ACT_rs1=2");
        // Page 2 holds Tester 2111 but not 2101, so the list is in ascending name order here.
        assertTrue(page.contains(">Tester 2111<") && !page.contains("Miller") && !page.contains(">Tester 2101<"), page);

        // alice's private contacts are not listed for the others
        page = list(bob, "&SPO_oxfolder_id=13");
        // In folder 13 bob sees only Smith, the contact marked as created by him.
        assertTrue(page.contains(">Smith<") && !page.contains("Miller"), page);
        assertTrue(list(bob, "&SPO_oxfolder_id=23").contains(">Jones<"));
        // carol has no permission row for folder 13.
        assertTrue(list(carol, "&SPO_oxfolder_id=13").contains("No permission"));
    }

    @Test
    void contactsAreCreatedEditedWithAPictureAndKeptPrivate() throws Exception {
        // Form prefix with the first card as lastSite; appending '_priv' later turns it into
        // contacts/contact_new_priv.
        String id = "NAS_ID=" + alice + "&lastSite=contacts/contact_new";
        // Listing folder 13 makes it the folder for the new contact.
        list(alice, "&SPO_oxfolder_id=13");
        assertTrue(get("SITE=contacts/contact_new&NAS_ID=" + alice).contains("name=\"rs1.prg_contacts.field03\" value=\"\""));
        // Without field03 the save is refused, and the entered values are shown again.
        String page = post(id + "&rs1.prg_contacts.field04=Bea&NAS_INSERT=Save&SITE=contacts/contact_new");
        assertTrue(page.contains("<li>Please enter the last name.</li>") && page.contains("value=\"Bea\""), page);
        // A post without NAS_INSERT only moves to the second card, which shows the name entered so
        // far.
        page = post(id + "&rs1.prg_contacts.field03=Brown&rs1.prg_contacts.field04=Bea&rs1.prg_contacts.field07=555-0000&SITE=contacts/contact_new_alt");
        assertTrue(page.contains("<p>Brown Bea</p>") && page.contains("name=\"rs1.prg_contacts.field16\""), page);
        // Saving from the second card also stores the fields kept from the first card.
        page = post("NAS_ID=" + alice + "&lastSite=contacts/contact_new_alt&rs1.prg_contacts.field16=Leeds&NAS_INSERT=Save&SITE=contacts/contact_new_alt");
        assertTrue(page.contains("The contact was saved."), page);
        String vkn = query("SELECT intfield01 FROM prg_contacts WHERE field03 = 'Brown'");
        // field01 is built as 'last, first' from field03 and field04, e.g. Brown and Bea give
        // 'Brown, Bea'.
        assertEquals("Brown, Bea|Leeds|-1|13|alice", query("SELECT field01, field16, fid, pid, created_from FROM prg_contacts WHERE intfield01 = " + vkn));

        // edited with a picture
        assertTrue(get("SITE=contacts/contact_new&vkn=" + vkn + "&NAS_ID=" + alice).contains("value=\"Brown\""));
        // The same byte array is compared later with the image the server sends back.
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        // The edit page just opened sets the contact, so this upload saves the picture and
        // department to it.
        page = upload(alice, "contacts/contact_new_image", png, "image/png", "lastSite=contacts/contact_new_image", "rs1.prg_contacts.field06=Sales", "NAS_INSERT=Save");
        assertTrue(page.contains("The contact was saved."), page);
        assertEquals("Sales|alice|70", query("SELECT field06, changed_from, length(image01) FROM prg_contacts WHERE intfield01 = " + vkn));
        // the business card edited: an emptied last name is refused, an emptied phone cleared; the private card's city stays
        get("SITE=contacts/contact_new&vkn=" + vkn + "&NAS_ID=" + alice);
        assertTrue(post(id + "&rs1.prg_contacts.field04=Bea&NAS_INSERT=Save&SITE=contacts/contact_new").contains("<li>Please enter the last name.</li>"));
        assertTrue(post(id + "&rs1.prg_contacts.field03=Brown&rs1.prg_contacts.field04=Bea&NAS_INSERT=Save&SITE=contacts/contact_new").contains("The contact was saved."));
        // The phone was not posted and is cleared, while field16, which belongs to the other card,
        // keeps Leeds.
        assertEquals("Brown, Bea|null|Leeds", query("SELECT field01, field07, field16 FROM prg_contacts WHERE intfield01 = " + vkn));
        // sendForBytes keeps the binary body intact for the byte comparison.
        HttpResponse<byte[]> image = GroupwareServer.sendForBytes(GroupwareServer.request("SITE=contacts/contact_image&vkn=" + vkn + "&NAS_ID=" + alice));
        assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
        assertArrayEquals(png, image.body());
        assertTrue(get("SITE=contacts/contact_new&vkn=" + vkn + "&NAS_ID=" + bob).contains("No permission"));
        // For carol the image request returns an empty body.
        assertEquals(0, GroupwareServer.sendForBytes(GroupwareServer.request("SITE=contacts/contact_image&vkn=" + vkn + "&NAS_ID=" + carol)).body().length);

        // in the public folder: a contact goes there, a private contact to alice's own folder
        list(alice, "&SPO_oxfolder_id=900");
        // a picture chosen on the picture card is kept when the user goes to another card
        upload(alice, "contacts/contact_new", png, "image/png", "lastSite=contacts/contact_new_image");
        // This save has no file, yet the picture uploaded just before is stored with it.
        post(id + "&rs1.prg_contacts.field03=Public&NAS_INSERT=Save&SITE=contacts/contact_new");
        assertEquals("70", query("SELECT length(image01) FROM prg_contacts WHERE field03 = 'Public'"));
        list(alice, "");
        // The '_priv' suffix makes lastSite contacts/contact_new_priv, and the contact goes to
        // folder 13 with fid -1 instead of the public folder.
        post(id + "_priv&rs1.prg_contacts.field03=Secret&NAS_INSERT=Save&SITE=contacts/contact_new_priv");
        assertEquals("Public|900|null|Secret|-1|13", query("SELECT field01, fid, pid FROM prg_contacts WHERE field03 IN ('Public', 'Secret') ORDER BY field03"));
        page = list(bob, "&SPO_oxfolder_id=900");
        assertTrue(page.contains(">Public<") && !page.contains("Secret"), page);
    }

    @Test
    void aDistributionListCollectsContacts() throws Exception {
        list(alice, "&SPO_oxfolder_id=13");
        // Candidates are listed with a dlist_add checkbox holding the contact id.
        String page = get("SITE=contacts/dlist&NAS_ID=" + alice);
        assertTrue(page.contains("name=\"dlist_add\" value=\"2001\"></td><td>Miller</td><td>Ann</td><td>ann@example.org</td>"), page);
        String form = "NAS_ID=" + alice + "&lastSite=contacts/dlist&SITE=contacts/dlist";
        // The search on the last name accepts a trailing '*'.
        page = post(form + "&cs-field03=mil*&SEARCH_DLIST=Search");
        assertTrue(page.contains("value=\"2001\"") && !page.contains("value=\"2002\""), page);
        page = post(form + "&dlist_add=2001&dlist_add=2002&NAS_INSERT=Save");
        // Without a name the save is refused, but the chosen members stay listed.
        assertTrue(page.contains("<li>Please enter a name for the distribution list.</li>") && page.contains("<tr><td>Smith</td>"), page);
        // 2002 is removed in the same post, so only 2001 is saved as a member.
        assertTrue(post(form + "&rs1.prg_contacts.field01=Friends&dlist_remove=2002&NAS_INSERT=Save").contains("The distribution list was saved."));
        // The list is stored as a contact row with intfield02 1 and group_right s, and its members
        // are stored in prg_dlist.
        String vkn = query("SELECT intfield01 FROM prg_contacts WHERE field01 = 'Friends' AND intfield02 = 1 AND pid = 13 AND group_right = 's'");
        assertEquals("2001", query("SELECT intfield02 FROM prg_dlist WHERE intfield01 = " + vkn));
        assertTrue(list(alice, "").contains("SITE=contacts/dlist&NAS_ID=" + alice + "&vkn=" + vkn + "\">Friends</a>"));
        assertTrue(get("SITE=contacts/dlist&vkn=" + vkn + "&NAS_ID=" + alice).contains("<tr><td>Miller, Ann</td><td><input type=\"checkbox\" name=\"dlist_remove\" value=\"2001\">"));
    }

    @Test
    void aVCardExportedAndImportedAgainGivesTheSameContact() throws Exception {
        HttpResponse<String> card = GroupwareServer.send(GroupwareServer.request("SITE=contacts/contact_vcard&vkn=2001&NAS_ID=" + alice));
        assertTrue(card.headers().firstValue("Content-Type").orElse("").startsWith("text/x-vCard"), card.headers().toString());
        // Lines end with '\n' only, and N holds last name then first name.
        assertTrue(card.body().startsWith("BEGIN:VCARD\nVERSION:3.0\nN:Miller;Ann\n") && card.body().contains("\nEMAIL;TYPE=pref;TYPE=internet:ann@example.org\n")
                && card.body().contains("\nTEL;TYPE=work;TYPE=voice:555-1234\n"), card.body());
        assertTrue(get("SITE=contacts/contact_vcard&vkn=2001&NAS_ID=" + carol).contains("No permission"));

        assertTrue(get("SITE=contacts/contact_import&NAS_ID=" + alice).contains("name=\"NAS_FILE\""));
        // The exported card is imported again with the ORG line changed to carry a company and a
        // department; the reply links to the edit form with the values filled in.
        String page = upload(alice, "contacts/contact_import", card.body().replace("ORG:;", "ORG:Acme;Sales").getBytes(StandardCharsets.UTF_8), "text/x-vcard");
        assertTrue(page.contains("SITE=contacts/contact_new&NAS_ID="), page);
        page = get("SITE=contacts/contact_new&NAS_ID=" + alice);
        assertTrue(page.contains("value=\"Miller\"") && page.contains("value=\"ann@example.org\"") && page.contains("value=\"04/05/1980\""), page);
        String shown = "&rs1.prg_contacts.field03=Miller&rs1.prg_contacts.field04=Ann&rs1.prg_contacts.field06=Sales&rs1.prg_contacts.field07=555-1234&rs1.prg_contacts.field10=ann@example.org";
        assertTrue(post("NAS_ID=" + alice + "&lastSite=contacts/contact_new" + shown + "&NAS_INSERT=Save&SITE=contacts/contact_new").contains("The contact was saved."));
        // The join needs an address row linked through sid, and 2001 is excluded so that only the
        // imported contact is compared.
        assertEquals("Miller|Ann|555-1234|ann@example.org|Sales|Acme|alice", query("SELECT c.field03, c.field04, c.field07, c.field10, c.field06, a.field03, a.user_right "
                + "FROM prg_contacts c JOIN prg_addresses a ON c.sid = text(a.intfield01) WHERE c.intfield01 <> 2001"));

        page = upload(alice, "contacts/contact_import", "no card".getBytes(StandardCharsets.UTF_8), "text/plain");
        // A file that is not a vCard is refused with an error item.
        assertTrue(page.contains("<li>The file could not be read as a vCard.</li>"), page);
    }
}
