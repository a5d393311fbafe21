/*
 * Drives the address pages over HTTP through GroupwareServer, then checks the stored rows with
 * direct SQL on the configured database. The three sessions opened once in start are shared by
 * both tests. In the first test the steps must run in order: each page post relies on the address
 * the server keeps in the posting session, from the form opened before it through the rights pages
 * to the save. The id of the saved address (vkn) is read back from prg_addresses and drives every
 * later page and query.
 */
package com.calralia.groupware;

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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The address pages as a browser uses them: the new/edit form of AddressInsEdit with its read and
 * write rights pages, the list, the address page and the mail address collection.
 */
class AddressPagesTest {

    /**
     * Session ids returned by login, passed as NAS_ID on every request; each user keeps one
     * session for the whole class.
     */
    private static String alice, bob, carol;

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        alice = login("alice", "alice-secret");
        bob = login("bob", "bob-secret");
        carol = login("carol", "carol-secret");
    }

    /**
     * Joins every column of every row with "|", so two rows of one column each read "x|y". A SQL
     * NULL comes out as the text "null".
     */
    private static String query(String sql) throws Exception {
        try (Connection con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"),
                GlobalConfig.getParameter("db_pass"))) {
            ResultSet rs = con.createStatement().executeQuery(sql);
            StringBuilder sb = new StringBuilder();
            while (rs.next())
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    sb.append(sb.length() > 0 ? "|" : "").append(rs.getString(i));
            return sb.toString();
        }
    }

    /** A post of a page of the address dialog; from is the page posting (lastSide). */
    private static String page(String id, String site, String from, String fields) throws Exception {
        // Posts as if page from had been submitted and site is the next page, naming prg_addresses
        // as the result set; fields must start with "&".
        return post("NAS_ID=" + id + "&SITE=addresses/" + site + "&lastSide=addresses/" + from + "&NAS_REF_RS_NAME=prg_addresses" + fields);
    }

    @Test
    void anAddressIsCreatedWithItsRightsListedAndEdited() throws Exception {
        String form = get("SITE=addresses/address_new&NAS_ID=" + alice);
        assertTrue(form.contains("name=\"hdschoice\"") && form.contains("SITE=addresses/address_list';"), form);
        // The company name (field03) is left out on purpose: the save fails with the
        // mandatory-field message, and the page must echo the value entered in field07.
        String fields = "&rs1.prg_addresses.group_right=s&rs1.prg_addresses.field07=Leeds&rs1.prg_addresses.field12=info@acme.example";
        String page = page(alice, "address_new", "address_new", fields + "&saveAddress=Save");
        assertTrue(page.contains("<li>Please enter the company name. It is a mandatory field.</li>") && page.contains("value=\"Leeds\""), page);
        fields += "&rs1.prg_addresses.field03=Acme";
        page = page(alice, "address_new", "address_new", fields + "&rs1.prg_addresses.float01=12x&saveAddress=Save");
        assertTrue(page.contains("<li>Please enter a valid number.</li>"), page);
        assertTrue(page(alice, "address_new", "address_new", fields + "&rs1.prg_addresses.float01=2,5&saveAddress=Save").contains("The address was created."));
        // Picks the new address by its company name, so that name must occur only once in
        // prg_addresses.
        String vkn = query("SELECT intfield01 FROM prg_addresses WHERE field03 = 'Acme'");
        assertEquals("2.5|s|alice|Alice Adams", query("SELECT float01, group_right, user_right, created_from FROM prg_addresses WHERE intfield01 = " + vkn));
        page = get("SITE=addresses/address_show&vkn=" + vkn + "&NAS_ID=" + alice);
        assertTrue(page.contains("<h1>Acme  <a href=") && page.contains("SITE=addresses/address_new&upd_vkn=" + vkn) && page.contains(">info@acme.example</a>"), page);
        // The lower-case pattern "acm" still finds the entry, and the row links to the address
        // page with its vkn.
        assertTrue(get("SITE=addresses/address_list&searchpattern=acm&NAS_ID=" + alice).contains("&vkn=" + vkn + "\">Acme </a></td>\n<td>Leeds</td>"));
        assertFalse(get("SITE=addresses/address_list&searchpattern=xyz&NAS_ID=" + alice).contains("Acme"));
        assertFalse(get("SITE=addresses/address_list&NAS_ID=" + bob).contains("Acme"));
        assertTrue(get("SITE=addresses/address_show&vkn=" + vkn + "&NAS_ID=" + bob).contains("No permission"));

        // bob may read: the read rights page, then saved from the form
        get("SITE=addresses/address_new&upd_vkn=" + vkn + "&NAS_ID=" + alice);
        // Fields reused by every later save of this address; group_right changes from s to g here.
        String edit = "&upd_vkn=" + vkn + "&rs1.prg_addresses.user_right=alice&rs1.prg_addresses.field03=Acme&rs1.prg_addresses.group_right=g";
        page = page(alice, "rights_read", "address_new", edit);
        assertTrue(page.contains("<p>Acme: Selected users and groups may read</p>") && page.contains("name=\"hugssearchpattern\""), page);
        // The rights page posts to itself, adding bob to the selected readers, who are then listed
        // by display name.
        page = page(alice, "rights_read", "rights_read", "&upd_vkn=" + vkn + "&hugsuser=bob&hugsusertoselected=Add");
        assertTrue(page.contains("<option value=\"bob\">Baker, Bob</option>"), page);
        page(alice, "address_new", "rights_read", "&upd_vkn=" + vkn);
        assertTrue(page(alice, "address_new", "address_new", edit + "&saveAddress=Save").contains("The address was updated."));
        // Bob's read right sits in prg_addresses_read, joined through the address's intfield06,
        // not its intfield01.
        assertEquals("g|alice|bob", query("SELECT a.group_right, a.user_right, r.user_right FROM prg_addresses a JOIN prg_addresses_read r ON r.object_id = a.intfield06 WHERE a.intfield01 = " + vkn));
        assertTrue(get("SITE=addresses/address_list&NAS_ID=" + bob).contains(">Acme </a>"));
        page = get("SITE=addresses/address_show&vkn=" + vkn + "&NAS_ID=" + bob);
        // The heading ends right after the name, so bob, who may only read, gets no edit link.
        assertTrue(page.contains("<h1>Acme  </h1>"), page);
        assertFalse(get("SITE=addresses/address_list&NAS_ID=" + carol).contains("Acme"));

        // and write: the write rights page from the directory
        get("SITE=addresses/address_new&upd_vkn=" + vkn + "&NAS_ID=" + alice);
        assertTrue(page(alice, "rights_mod_more", "address_new", edit).contains("name=\"hugsdirgrp\" value=\"staff\""));
        page(alice, "address_new", "rights_mod_more", "&upd_vkn=" + vkn + "&hugsdirusr=bob&hugstoselected=Add");
        page(alice, "address_new", "address_new", edit + "&saveAddress=Save");
        assertTrue(get("SITE=addresses/address_show&vkn=" + vkn + "&NAS_ID=" + bob).contains("SITE=addresses/address_new&upd_vkn=" + vkn));
        get("SITE=addresses/address_new&upd_vkn=" + vkn + "&NAS_ID=" + bob);
        assertTrue(page(bob, "address_new", "address_new", edit.replace("Acme", "Acme Ltd") + "&saveAddress=Save").contains("The address was updated."));
        assertEquals("Acme Ltd|bob|Bob Baker", query("SELECT field03, user_right, changed_from FROM prg_addresses WHERE intfield01 = " + vkn));
    }

    @Test
    void theMailPopUpCollectsAddresses() throws Exception {
        get("SITE=addresses/mailpop&mailId=b@example.org&NAS_ID=" + alice);
        String page = get("SITE=addresses/mailpop&mailId=a@example.org&NAS_ID=" + alice);
        // B is collected before a, yet a is listed first. Rows alternate between the two cell
        // classes, and the mailto link and the MAIL_TO field carry both addresses in that same
        // order.
        assertTrue(page.contains(">1.</td><td colspan=\"2\" class=\"list-table-end-ws\">a@example.org</td>") && page.contains(">2.</td><td colspan=\"2\" class=\"list-table-end-bw\">b@example.org</td>")
                && page.contains("location.href='mailto: a@example.org,b@example.org'") && page.contains("name=\"MAIL_TO\" value=\"a@example.org,b@example.org\""), page);
        assertTrue(page.contains("action=\"http://" + GlobalConfig.getParameter("webmailHostname") + "/servlet/webmail\""), page);
    }
}
