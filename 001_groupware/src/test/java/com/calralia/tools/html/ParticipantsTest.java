/*
 * Drives the appointment participant picker through the running server. A small Management page
 * registered at start handles test/participants and keeps the members map in the session's global
 * table, so selections last across requests until a reset parameter replaces the map. For an
 * object named PARTICIPANTS it renders the picker template. For one named info it writes the
 * selected users, groups and resources and the results of lookups by uid, mail address and group.
 * One response carries both, as the assertions show.
 */
package com.calralia.tools.html;

import static com.calralia.server.GroupwareServer.encode;
import static com.calralia.server.GroupwareServer.get;
import static com.calralia.server.GroupwareServer.login;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.groupware.Management;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.ResourcesHandle;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.server.GroupwareServer;
import com.calralia.thread.ComfireThread;
import com.calralia.thread.ManagementContext;
import com.calralia.thread.nasObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The participant picker of an appointment (test/participants keeps the members map in the
 * session, as the calendar's data object does) and the name and address lookups of the mails.
 */
class ParticipantsTest {

    /**
     * The session id from login. It is sent with every request as NAS_ID.
     */
    private static String id;

    static class ParticipantsPage extends Management {
        /**
         * Each call returns a new page object rather than this one.
         */
        public ManagementContext getInstance() {
            return new ParticipantsPage();
        }

        public void onAfterNASGetObject(nasObject no) {
            super.onAfterNASGetObject(no);
            // The first request of a session, or any request carrying reset, starts with an empty
            // members map, so each test begins with no participants.
            if (!no.global.containsKey("testmembers") || no.user.containsKey("reset"))
                no.global.put("testmembers", new HashMap());
            HashMap members = (HashMap) no.global.get("testmembers");
            // Both directory handles come from the request's LDAP connection and are closed at the
            // end of the hook.
            UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
            ResourcesHandle rh = Factory.newResourcesHandle(no.getLDAP());
            Participants p = new Participants(members, no, ugh, rh);
            if (no.name.equals("PARTICIPANTS")) {
                p.getHTML(ComfireConfig.properties.getProperty("HTMLPATH") + "/EN/usergroupselect/participants.htm");
            } else if (no.name.equals("info")) {
                HashMap mails = new HashMap();
                // Fills mails with carol's address and full name, which the second test checks.
                p.getOrFillMailAndFullName("carol", mails);
                // Lookups may give a mail address or a uid. getParticipantWithUID returns [mail,
                // full name], and the group members are sorted through TreeMap so the output is
                // stable.
                no.value = "users=" + p.getUserS() + " groups=" + p.getGroupS() + " ress=" + p.getResourceS()
                        + " puid=" + p.getPUIDWithUID("bob") + " byuid=" + Arrays.asList(p.getParticipantWithUID("alice"))
                        + " bymail=" + Arrays.asList(p.getParticipantWithUID("carol@calralia.example"))
                        + " staff=" + new TreeMap(p.getMailAndFullNameforGroup("staff")) + " mails=" + mails;
            }
            ugh.close();
            rh.close();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        // Registered before login, so the page exists when the first request arrives.
        ComfireThread.registerManagement(new ParticipantsPage());
        id = login("alice", "alice-secret");
    }

    private static String page(String query) throws Exception {
        return get("SITE=test/participants&NAS_ID=" + id + "&" + query);
    }

    @Test
    void searchAddAndRemoveParticipants() throws Exception {
        // The pattern is URL-encoded. It matches user bob and resource beamer, and it is written
        // back into the search field.
        String found = page("reset=1&ptsearchpattern=" + encode("b*"));
        assertTrue(found.contains("<select name=\"ptuser\" multiple size=\"5\" class=\"select-normal\">\n<option value=\"bob\">Baker, Bob</option>\n</select>")
                && found.contains("<option value=\"beamer\">beamer</option>") && found.contains("value=\"b*\""), found);
        String added = page("ptadd=Add&ptuser=bob&ptresource=beamer&ptgroup=sales");
        // Once added, users are keyed by their mail address rather than their uid, and shown as
        // "Last, First".
        assertTrue(added.contains("<select name=\"ptdeleteuser\" multiple size=\"5\" class=\"select-normal\">\n<option value=\"bob@calralia.example\">Baker, Bob</option>\n</select>"), added);
        assertTrue(added.contains("users={bob@calralia.example=Baker, Bob} groups=[sales] ress=[beamer]"), added);
        // Users are removed by mail address and resources by name. No group is removed, so sales
        // stays.
        String removed = page("ptdelete=Remove&ptdeleteuser=bob@calralia.example&ptdeleteresource=beamer");
        assertTrue(removed.contains("users={} groups=[sales] ress=[]"), removed);
    }

    @Test
    void namesAndMailAddressesComeFromTheDirectory() throws Exception {
        String info = page("reset=1");
        // Expected lookups: uid bob gives his mail address, uid alice and carol's mail address
        // each give [mail, full name], and group staff expands to its two members.
        assertTrue(info.contains("puid=bob@calralia.example byuid=[alice@calralia.example, Adams, Alice] bymail=[carol@calralia.example, Clark, Carol]"
                + " staff={alice@calralia.example=Adams, Alice, bob@calralia.example=Baker, Bob} mails={carol@calralia.example=Clark, Carol}"), info);
    }
}
