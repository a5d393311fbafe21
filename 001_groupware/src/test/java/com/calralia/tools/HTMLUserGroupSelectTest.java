/*
 * Tests the rights picker first through RightsPage over HTTP and then directly with a fixed
 * UserGroupHandle. The rights map carries over between requests and between tests, so each HTTP
 * test starts by sending reset. The owner field prints what getOwner, getSelectedGroups and
 * getSelectedUsers read from the map, which lets the tests check its contents as well as the
 * rendered selects.
 */
package com.calralia.tools;

import static com.calralia.server.GroupwareServer.get;
import static com.calralia.server.GroupwareServer.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.groupware.Management;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.server.GroupwareServer;
import com.calralia.thread.ComfireThread;
import com.calralia.thread.ManagementContext;
import com.calralia.thread.nasObject;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rights picker on a read/write rights page as the pin board's handlers drive it: the rights
 * map lives in the session, each post of the page goes through updateTempData, RIGHTS is written
 * by putHTML (test/rights: searchselect_3.htm, test/rights_more: directoryselect_2.htm) for the
 * calendar's area right data_r, which carol lacks.
 */
class HTMLUserGroupSelectTest {

    private static String id;

    static class RightsPage extends Management {
        public ManagementContext getInstance() {
            return new RightsPage();
        }

        public void onBeforeHtmlLoad(nasObject no) {
            // A new handle and select object are built for every load, and the handle is closed at
            // the end of the method.
            UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
            HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "data_r");
            HashMap rights = (HashMap) no.global.get("testrights");
            // A missing map, as on a session's first request, or a reset parameter starts over
            // with a fresh map that initiateTempData fills. Otherwise updateTempData applies the
            // posted hugs fields and its error goes to the page's error list.
            if (rights == null || no.user.containsKey("reset")) {
                no.global.put("testrights", rights = new HashMap());
                hugs.initiateTempData(no, rights);
            } else {
                hugs.updateTempData(no, rights);
                addErrorMessage(no, hugs.getError());
            }
            // check adds carol, who lacks data_r, and a group named gone that the directory does
            // not list. removeAllWithNoRight must then take both out again.
            if (no.user.containsKey("check")) {
                ((HashMap) rights.get("users")).put("carol", "Clark, Carol");
                ((HashSet) rights.get("groups")).add("gone");
                hugs.removeAllWithNoRight(rights, no.getCode("all"));
            }
            // Runs on every load after any removal, so the group named by the all code is in the
            // map when RIGHTS is rendered.
            HTMLUserGroupSelect.addSpecialGroup(rights, no.getCode("all"));
            ugh.close();
        }

        public void onAfterNASGetObject(nasObject no) {
            super.onAfterNASGetObject(no);
            HashMap rights = (HashMap) no.global.get("testrights");
            if (no.name.equals("RIGHTS")) {
                UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
                // A site ending in _more gets the directory view, and any other site gets the
                // search view.
                String template = no.site.endsWith("_more") ? "directoryselect_2.htm" : "searchselect_3.htm";
                new HTMLUserGroupSelect(ugh, no.con, "data_r").putHTML(no, rights,
                        new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/EN/usergroupselect/" + template));
                ugh.close();
            } else if (no.name.equals("owner")) {
                // The sets print in Java collection form, for example groups=[sales], and a
                // missing owner prints as null.
                no.value = HTMLUserGroupSelect.getOwner(rights) + " groups=" + HTMLUserGroupSelect.getSelectedGroups(rights)
                        + " users=" + HTMLUserGroupSelect.getSelectedUsers(rights);
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        ComfireThread.registerManagement(new RightsPage());
        id = login("alice", "alice-secret");
    }

    private static String page(String site, String query) throws Exception {
        return get("SITE=test/" + site + "&NAS_ID=" + id + "&" + query);
    }

    @Test
    void searchAddRemoveAndOwner() throws Exception {
        // After a reset the group select lists all, staff and users, in that order.
        String first = page("rights", "reset=1");
        assertTrue(first.contains("<select name=\"hugsgroup\" multiple size=\"8\" class=\"select-normal\">\n<option value=\"all\">all</option>\n"
                + "<option value=\"staff\">staff</option>\n<option value=\"users\">users</option>\n</select>"), first);

        // Searching * lists the users with data_r sorted by display name (Adams, Admin, Baker) and
        // leaves out carol. The pattern stays in its field, and the group list now also offers
        // sales.
        String found = page("rights", "hugssearch=Search&hugssearchpattern=*");
        assertTrue(found.contains("<option value=\"alice\">Adams, Alice</option>\n<option value=\"mailadmin\">Admin</option>\n"
                + "<option value=\"bob\">Baker, Bob</option>\n</select>"), found);
        assertFalse(found.contains("Clark, Carol"), found);
        assertTrue(found.contains("value=\"*\"") && found.contains("<option value=\"sales\">sales</option>"), found);

        // Two Add buttons in one post. The selected-users select is sorted by display name, while
        // getSelectedUsers keeps the posted order, bob then alice.
        String added = page("rights", "hugsusertoselected=Add&hugsuser=bob&hugsuser=alice&hugsgroupstoselected=Add&hugsgroup=sales");
        assertTrue(added.contains("<select name=\"hugsdeleteuser\" multiple size=\"4\" class=\"select-normal\">\n<option value=\"alice\">Adams, Alice</option>\n"
                + "<option value=\"bob\">Baker, Bob</option>\n</select>"), added);
        assertTrue(added.contains("owner=null groups=[sales] users=[bob, alice]"), added);

        // Removing alice and naming bob as owner happen in one post. The owner select then marks
        // bob, and the value - clears the owner again.
        String owned = page("rights", "hugsdelete=Remove&hugsdeleteuser=alice&hugsowner=bob");
        assertTrue(owned.contains("owner=bob groups=[sales] users=[bob]"), owned);
        assertTrue(owned.contains("<select name=\"hugsowner\" class=\"select-normal\">\n<option value=\"-\"></option>\n<option value=\"bob\" selected>Baker, Bob</option>\n"), owned);
        assertTrue(page("rights", "hugsowner=-").contains("owner=null"));

        // The selection is unchanged after check, so both additions were removed.
        String checked = page("rights", "check=1");
        assertTrue(checked.contains("owner=null groups=[sales] users=[bob]"), checked);
    }

    @Test
    void directoryViewOpensGroupsAndAddsMarkedEntries() throws Exception {
        // Starts from a fresh map. The directory view shows groups as checkboxes, a + button to
        // open staff, and no user rows.
        page("rights", "reset=1");
        String closed = page("rights_more", "");
        assertTrue(closed.contains("<tr><td><input type=\"checkbox\" name=\"hugsgroup\" value=\"all\"> all</td></tr>"), closed);
        assertTrue(closed.contains("<button type=\"submit\" name=\"hugsopendir\" value=\"staff\">+</button>") && !closed.contains("hugsdirusr"), closed);
        // Opening staff turns its button into - and lists the group's members, indented, under it.
        String open = page("rights_more", "hugsopendir=staff");
        assertTrue(open.contains("<button type=\"submit\" name=\"hugsclosedir\" value=\"staff\">-</button> <input type=\"checkbox\" name=\"hugsdirgrp\" value=\"staff\"> staff</td></tr>\n"
                + "<tr><td>&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"checkbox\" name=\"hugsdirusr\" value=\"alice\"> Adams, Alice</td></tr>\n"
                + "<tr><td>&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"checkbox\" name=\"hugsdirusr\" value=\"bob\"> Baker, Bob</td></tr>\n"), open);
        // One Add takes the marked directory user, the marked directory group and the marked plain
        // group together.
        String added = page("rights_more", "hugstoselected=Add&hugsdirusr=bob&hugsdirgrp=sales&hugsgroup=all");
        assertTrue(added.contains("<option value=\"all\">all</option>\n<option value=\"sales\">sales</option>\n</select>"), added);
        // The search view reads the same session map, so it shows what the directory view added.
        assertTrue(page("rights", "").contains("groups=[all, sales] users=[bob]"));
        // Closing staff hides its member rows again.
        assertFalse(page("rights_more", "hugsclosedir=staff").contains("hugsdirusr"));
    }

    @Test
    void searchOverTheDirectorysSizeLimitGivesAnError() {
        // The handle answers every search with one group and one user and always reports the size
        // limit, so the tests can see at which step the error appears.
        UserGroupHandle full = new UserGroupHandle() {
            public Set getGroupsForUser(String uid) { return new HashSet(); }
            public Set getGroups() { return new HashSet(); }
            public Set searchGroups(String pattern) { return new HashSet(Set.of("staff")); }
            public Map searchFSUidUsers(String pattern) { return new HashMap(Map.of("bob", "Baker, Bob")); }
            public Map getFSUsersInGroup(String group) { return new HashMap(); }
            public String[] getForeSureName(String uid) { return new String[] { "", "" }; }
            public String getMail(String uid) { return null; }
            public String getQualifiedMailDomain() { return null; }
            public String[] getMailServer() { return null; }
            public String getTimeZone(String uid) { return null; }
            public String getPreferedLanguage(String uid) { return null; }
            public boolean isSizeLimit() { return true; }
            public void close() { }
        };
        // A bare nasObject with empty global and user tables is all the one-argument
        // HTMLUserGroupSelect needs here.
        nasObject no = new nasObject();
        no.global = new Hashtable();
        no.user = new Hashtable();
        HashMap rights = new HashMap();
        HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(full);
        hugs.initiateTempData(no, rights);
        // An update without a search leaves the error null even though the handle reports the size
        // limit.
        hugs.updateTempData(no, rights);
        assertEquals(null, hugs.getError());
        no.user.put("hugssearch", "Search");
        no.user.put("hugssearchpattern", "b*");
        hugs.updateTempData(no, rights);
        // The expected text is read through getCode, so the check does not depend on its wording.
        assertEquals(no.getCode("hugs001"), hugs.getError());
        // The search result is still stored under useru alongside the error.
        assertEquals(Map.of("bob", "Baker, Bob"), rights.get("useru"));
    }
}
