/*
 * Tests draft storage in HTMLDraftsSite in two ways. One goes over HTTP on test/calendar_drafts,
 * where the Management registered in start hands requests to a new CalendarDrafts. The other calls
 * HTMLDraftsSite directly with a hand-filled Hashtable as the user map. A draft keeps a page's
 * selection under a title and belongs to one uid; the tests save, load, overwrite, refuse and
 * delete drafts, and read draft ids from the rendered list with draftId.
 */
package com.calralia.tools;

import static com.calralia.server.GroupwareServer.encode;
import static com.calralia.server.GroupwareServer.get;
import static com.calralia.server.GroupwareServer.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.groupware.CalendarDrafts;
import com.calralia.groupware.Management;
import com.calralia.server.GroupwareServer;
import com.calralia.thread.ComfireThread;
import com.calralia.thread.ManagementContext;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Drafts of the calendar-view participant picker, through CalendarDrafts (page test/calendar_drafts). */
class HTMLDraftsSiteTest {

    private static String id;

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        // getInstance returns this anchor object, while getEventHandler returns a new
        // CalendarDrafts each time it is called, so the draft logic never reuses a handler.
        ComfireThread.registerManagement(new Management() {
            public ManagementContext getInstance() {
                return this;
            }

            public ManagementContext getEventHandler(nasObject no) {
                return new CalendarDrafts();
            }
        });
        id = login("alice", "alice-secret");
    }

    private static String page(String query) throws Exception {
        return get("SITE=test/calendar_drafts&NAS_ID=" + id + "&" + query);
    }

    /**
     * Finds the radio input in the row showing the title and returns its value, the draft id, or
     * null if no row has that title. The optional checked group lets a selected draft match too.
     * The title goes into the regex unescaped, so the titles used here are plain words.
     */
    private static String draftId(String page, String title) {
        Matcher m = Pattern.compile("name=\"hdsid\" value=\"(\\d+)\"( checked)?></td><td>" + title + "<").matcher(page);
        return m.find() ? m.group(1) : null;
    }

    @Test
    void selectionSavedAsDraftIsLoadedBack() throws Exception {
        // Searching b* puts the matching user and resource into the current selection, and the
        // save below stores that selection.
        String found = page("ldap_search=" + encode("b*"));
        assertTrue(found.contains(">Baker, Bob</option>") && found.contains(">beamer</option>"), found);
        // hdssavenew creates a draft. The & in the description is sent URL-encoded and must come
        // back HTML-escaped as &amp;.
        String saved = page("hdssavenew=Save&hdsdrafttitle=Team&hdsdraftdesc=" + encode("Bob & the beamer"));
        String draft = draftId(saved, "Team");
        assertTrue(draft != null && saved.contains("<td>Bob &amp; the beamer</td>"), saved);

        // This value empties the current selection, so the load that follows must restore the
        // entries from the draft.
        String cleared = page("ldap_group_members=" + encode("-- DELETE --"));
        assertFalse(cleared.contains("Baker, Bob"), cleared);
        String loaded = page("hdsload=Load&hdsid=" + draft);
        assertTrue(loaded.contains(">Baker, Bob</option>") && loaded.contains(">beamer</option>"), loaded);
        // After the load, the draft's radio is checked, its id is in hdsvkn and its title is in
        // the title field, which are the values a later hdssave sends.
        assertTrue(loaded.contains("value=\"" + draft + "\" checked>") && loaded.contains("name=\"hdsvkn\" value=\"" + draft + "\"")
                && loaded.contains("name=\"hdsdrafttitle\" value=\"Team\""), loaded);

        // saved into the loaded draft: the selection and the title are replaced
        page("ldap_search=" + encode("carol"));
        // hdsvkn holds the id from the load. The carol search just before added to the loaded
        // selection, so the reload must show both users under the same id.
        page("hdssave=Save&hdsvkn=" + draft + "&hdsdrafttitle=Team2");
        page("ldap_group_members=" + encode("-- DELETE --"));
        String second = page("hdsload=Load&hdsid=" + draft);
        assertTrue(second.contains(">Clark, Carol</option>") && second.contains(">Baker, Bob</option>") && draftId(second, "Team2").equals(draft), second);
    }

    @Test
    void draftWithoutTitleIsNotSavedAndOnlyItsOwnerLoadsOrDeletesIt() throws Exception {
        // An empty title is refused and the page lists the ENhdserr001 text read through
        // GlobalConfig.
        String refused = page("hdssavenew=Save&hdsdrafttitle=");
        assertTrue(refused.contains("<li>" + GlobalConfig.getCode("ENhdserr001") + "</li>"), refused);
        String draft = draftId(page("hdssavenew=Save&hdsdrafttitle=Old"), "Old");
        // A second HTMLDraftsSite for the same page name acts as another uid. Loading the first
        // user's draft returns -1 and reads no members.
        HTMLDraftsSite bobs = new HTMLDraftsSite("calendar_view", "bob");
        Hashtable user = new Hashtable();
        user.put("hdsload", "Load");
        user.put("hdsid", draft);
        assertEquals(-1, bobs.hasToLoadDraft(user));
        assertTrue(bobs.getMemberFromDraft(Long.parseLong(draft)).isEmpty());
        user.put("hdsdelete", "Delete");
        // putSite renders the drafts template into a buffer that is discarded. It runs here for
        // its delete handling, and the next page shows the draft survived bob's delete.
        bobs.putSite(user, new File(GroupwareServer.dir.resolve("html/EN/drafts/site.htm").toString()), new ByteArrayOutputStream());
        assertEquals(draft, draftId(page(""), "Old"));
        // The owner's own delete removes the row, so draftId finds none.
        assertEquals(null, draftId(page("hdsdelete=Delete&hdsid=" + draft), "Old"));
    }

    @Test
    void defaultDraftAndChoiceOfANewPage() throws Exception {
        // carol saves no drafts in the other tests, so the default-draft checks start from none.
        HTMLDraftsSite hds = new HTMLDraftsSite("pin_board", "carol");
        Hashtable user = new Hashtable();
        assertEquals(-1, hds.hasUserDefaultDraft(user));
        HashMap read = new HashMap();
        read.put("groups", new HashSet(Set.of("staff")));
        user.put("hdssavenew", "Save");
        user.put("hdsdrafttitle", "Staff only");
        user.put("hdsdraftdef", "y");
        // updateData with hdssavenew saves the read map, holding the group staff, as a new draft,
        // and hdsdraftdef=y marks it as the default. It returns true and puts the new id into user
        // as hdsvkn.
        assertTrue(hds.updateData(user, new HashMap(), read, new HashMap()));
        long draft = Long.parseLong((String) user.get("hdsvkn"));
        // The default is found without any request values, and getReadFromDraft returns the read
        // map that was saved.
        assertEquals(draft, hds.hasUserDefaultDraft(new Hashtable()));
        assertEquals(read, hds.getReadFromDraft(draft));
        // The select offers value 0 with the given label first, then each draft by id and title.
        String select = hds.makeChoiceSelect(new Hashtable(), "(no draft)");
        assertTrue(select.contains("<option value=\"0\">(no draft)</option>") && select.contains("<option value=\"" + draft + "\">Staff only</option>"), select);

        Hashtable choice = new Hashtable();
        // A missing or empty hdschoice gives -1, 0 gives 0 for the no-draft entry, and a draft id
        // gives that id.
        assertEquals(-1, hds.hasUserSelectedDraft(choice));
        choice.put("hdschoice", "");
        assertEquals(-1, hds.hasUserSelectedDraft(choice));
        choice.put("hdschoice", "0");
        assertEquals(0, hds.hasUserSelectedDraft(choice));
        choice.put("hdschoice", String.valueOf(draft));
        assertEquals(draft, hds.hasUserSelectedDraft(choice));

        // After deleteDrafts for the uid, no default draft is found.
        HTMLDraftsSite.deleteDrafts("carol");
        assertEquals(-1, hds.hasUserDefaultDraft(new Hashtable()));
    }
}
