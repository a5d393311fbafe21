/*
 * Drives the projects pages through HTTP requests against a server started once, and checks the
 * returned HTML and, over JDBC, the project, member, rights, milestone, task and draft tables. The
 * helpers replay the browser's page sequences: create opens the new form, optionally passes
 * through the members selection page, and saves, while milestone and task post their forms
 * directly. Tests find projects by title, so each uses its own titles, and the session keeps form
 * values and sort orders between requests, which the multi-step flows rely on.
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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The projects pages as a browser uses them: the list, one project with its members, milestones,
 * comments (its notes) and tasks, the new/edit form with the members selection and its drafts,
 * milestones, notes, deleting. Only the owner and the members may open a project.
 */
class ProjectsPagesTest {

    /**
     * Session ids from login, sent as NAS_ID; owner, member and outsider differ per test.
     */
    private static String alice, bob, carol;

    /**
     * Runs once for the class: the server must be up before the logins, and every test reuses the
     * session ids.
     */
    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        alice = login("alice", "alice-secret");
        bob = login("bob", "bob-secret");
        carol = login("carol", "carol-secret");
    }

    /**
     * All columns of all rows joined by "|", "" for no rows and the text "null" for a SQL NULL, as
     * with the cleared end date checked later.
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

    /**
     * A GET with the session id appended after the given query string.
     */
    private static String page(String id, String query) throws Exception {
        return get(query + "&NAS_ID=" + id);
    }

    /** The new-project form opened from the list and saved, with members added on the selection page; the page that comes back. */
    private static String create(String id, String title, String date, String... members) throws Exception {
        // The form page is opened first, as a browser would, before anything is posted.
        page(id, "SITE=projects/projects_new");
        String fields = "NAS_ID=" + id + "&rs1.prg_projects.field01=" + encode(title) + "&rs1.prg_projects.timestampfield01=" + encode(date);
        // With members, title and date go along to the selection page, the members are added
        // there, and a post back to the new form carries them; without members the form is saved
        // at once.
        if (members.length > 0) {
            post(fields + "&lastSite=projects/projects_new&SITE=projects/projects_selection_drafts&SITE=projects/projects_new");
            StringBuilder add = new StringBuilder();
            for (String m : members)
                add.append("&PROJECTS_add=").append(m);
            post("NAS_ID=" + id + "&lastSite=projects/projects_selection_drafts" + add + "&add=Add&SITE=projects/projects_selection_drafts");
            post("NAS_ID=" + id + "&lastSite=projects/projects_selection_drafts&SITE=projects/projects_new&SITE=projects/projects_selection_drafts");
        }
        // The save repeats title and date; the members come from the selection kept since the
        // earlier steps.
        return post(fields + "&lastSite=projects/projects_new&NAS_INSERT=Save&SITE=projects/projects_new");
    }

    /**
     * The project id for a title: "" when no project has it, and ids joined by "|" if several do.
     */
    private static String id(String title) throws Exception {
        return query("SELECT intfield01 FROM prg_projects WHERE field01 = '" + title + "'");
    }

    /**
     * An empty cvkn saves a new milestone of project vkn; an existing milestone id edits that
     * milestone.
     */
    private static String milestone(String id, String project, String cvkn, String name, String date) throws Exception {
        return post("NAS_ID=" + id + "&SITE=projects/projects_new_milestone&lastSite=projects/projects_new_milestone&vkn=" + project + "&cvkn=" + cvkn
                + "&rs1.prg_projects_milestones.field01=" + encode(name) + "&rs1.prg_projects_milestones.timestampfield01=" + encode(date) + "&NAS_INSERT=Save");
    }

    /** A task of the project, saved through the form fields of tasks/tasks_new as its pages post them. */
    private static void task(String id, String project, String title, String priority, String percent, String start) throws Exception {
        // Opening tasks_new with field03 set to the project links the task saved next to that
        // project, as the field03 checks show.
        page(id, "SITE=tasks/tasks_new&field03=" + project);
        post("NAS_ID=" + id + "&SITE=tasks/tasks_new&lastSite=tasks/tasks_new&wData=1&NAS_REF_RS_NAME=rs1.prg_tasks&rs1.prg_tasks.field01=" + encode(title)
                + "&rs1.prg_tasks.field04=" + priority + "&rs1.prg_tasks.field05=" + percent + "&rs1.prg_tasks.timestampfield01=" + encode(start) + "&save=Save");
    }

    /**
     * Member-only visibility in the list and on the project page, the derived completion figure,
     * and the sort orders.
     */
    @Test
    void listAndProjectPageShowWhatMembersMaySeeSorted() throws Exception {
        // alice owns both projects; only List <one> has bob as a member.
        assertTrue(create(alice, "List <one>", "01/31/2031", "u:bob").contains("The project was created."));
        create(alice, "List two", "03/31/2031");
        String one = id("List <one>");
        task(bob, one, "Specs", "3", "40", "05/01/2030");
        task(alice, one, "Parts", "2", "100", "06/01/2030");
        // Both tasks are stored with field03 set to the project, in creation order.
        assertEquals("Specs|" + one + "|Parts|" + one, query("SELECT field01, field03 FROM prg_tasks WHERE field03 = '" + one + "' ORDER BY intfield01"));
        milestone(alice, one, "", "Early", "02/01/2030");
        milestone(bob, one, "", "Late", "09/01/2030");
        post("NAS_ID=" + bob + "&SITE=notice/notice_new&sid=" + one + "&rs1.prg_notes.field01=Kickoff&rs1.prg_notes.field02=" + encode("on <Monday>") + "&NAS_INSERT=Save");
        // alice's note is restricted (s), so bob's project page must not show it.
        post("NAS_ID=" + alice + "&SITE=notice/notice_new&sid=" + one + "&rs1.prg_notes.field01=Mine&rs1.prg_notes.group_right=s&NAS_INSERT=Save");

        // Sorting by field01 DESC puts "List two" first, since 't' sorts after '<'.
        String list = page(alice, "SITE=projects/projects_list_all&SPO_PROJECT-ORDER=" + encode("field01 DESC"));
        assertTrue(list.indexOf(">List two<") < list.indexOf(">List &lt;one&gt;<") && list.contains("SITE=projects/projects_new\""), list);
        // The completion column, 70 %, is the mean of the two tasks' 40 and 100.
        assertTrue(list.contains(">List &lt;one&gt;</a></td><td>01/31/2031</td><td>Alice Adams</td><td>70 %</td><td><img src=\"/images/icons/high.png\" border=\"0\" alt=\"high\"></td>"), list);
        assertTrue(list.contains("SITE=projects/projects_delete&vkn=" + one), list);
        // bob sees only the project he is a member of; carol sees neither.
        list = page(bob, "SITE=projects/projects_list_all");
        assertTrue(list.contains("List &lt;one&gt;") && !list.contains("List two"), list);
        assertFalse(page(carol, "SITE=projects/projects_list_all").contains("List &lt;one&gt;"));

        String show = page(bob, "SITE=projects/projects_show&vkn=" + one);
        assertTrue(show.contains("<h1>Project: List &lt;one&gt;</h1>") && show.contains("SITE=projects/projects_new&vkn=" + one + "&chparam=true"), show);
        // Default orders put bob before alice, Late before Early and Parts before Specs; the sort
        // parameters below reverse all three.
        assertTrue(show.indexOf("<td>Baker, Bob</td><td>bob</td>") < show.indexOf("<td>Alice Adams</td><td>alice</td>"), show);
        assertTrue(show.indexOf(">Late</a>") < show.indexOf(">Early</a>") && show.contains("<td>09/01/2030</td><td>Bob Baker</td>"), show);
        // The note text is escaped, and alice's restricted note is absent.
        assertTrue(show.contains("<td>Kickoff</td><td>on &lt;Monday&gt;</td><td>Bob Baker</td>") && !show.contains("Mine"), show);
        // The 100 % task shows as Completed, the 40 % one with its percentage.
        assertTrue(show.indexOf(">Parts</a>") < show.indexOf(">Specs</a>") && show.contains("Completed") && show.contains("<td>40 %</td>"), show);
        assertTrue(show.contains("SITE=tasks/tasks_new&field03=" + one), show);
        show = page(bob, "SITE=projects/projects_show&vkn=" + one + "&SPO_PROJECTS_MEMBERS_ORDER=" + encode("member_name ASC") + "&SPO_PROJECTS_MILESTONES_ORDER="
                + encode("timestampfield01 ASC") + "&SPO_PROJECTS_TASKS_ORDER=" + encode("timestampfield01 ASC"));
        assertTrue(show.indexOf("<td>Alice Adams</td><td>alice</td>") < show.indexOf("<td>Baker, Bob</td><td>bob</td>") && show.indexOf(">Early</a>") < show.indexOf(">Late</a>"), show);
        assertTrue(show.indexOf(">Specs</a>") < show.indexOf(">Parts</a>"), show);
        assertTrue(page(bob, "SITE=projects/projects_list_all").contains("List &lt;one&gt;"), "the orders stay in the session");

        // carol, neither owner nor member, is refused on each project page that takes vkn.
        for (String site : new String[] { "projects_show", "projects_show_notice", "projects_new", "projects_new_milestone", "projects_delete" })
            assertTrue(page(carol, "SITE=projects/" + site + "&vkn=" + one).contains("No permission"), site);
    }

    /**
     * Form validation, members and a group right at creation, changing members through a saved and
     * reloaded draft while editing, clearing the end date, and deleting.
     */
    @Test
    void newAndEditProjectWithMembersAndDraftsThenDeleteIt() throws Exception {
        // The refused form is shown again with the posted date kept.
        String refused = create(alice, "", "12/31/2030");
        assertTrue(refused.contains("Please enter a title.") && refused.contains("value=\"12/31/2030\""), refused);
        assertTrue(create(alice, "Form", "13/45/2030").contains("Please enter a valid date."));
        // Neither refused attempt stored a row.
        assertEquals("", id("Form"));
        assertTrue(create(alice, "Form", "12/31/2030", "u:bob", "g:staff").contains("The project was created."));
        String vkn = id("Form");
        // Members and group rights in one sorted column: the owner alice is stored as a member
        // beside bob, and staff lands in the rights table.
        assertEquals("alice|bob|staff", query("SELECT member_uid FROM prg_projects_members WHERE object_id = " + vkn
                + " UNION ALL SELECT group_right FROM prg_projects_rights WHERE object_id = " + vkn + " ORDER BY 1"));

        // bob, a member, opens the edit form filled with the stored values.
        String edit = page(bob, "SITE=projects/projects_new&vkn=" + vkn + "&chparam=true");
        assertTrue(edit.contains("value=\"Form\"") && edit.contains("value=\"12/31/2030\""), edit);
        String selection = post("NAS_ID=" + bob + "&lastSite=projects/projects_new&vkn=" + vkn + "&rs1.prg_projects.field01=Form+2"
                + "&rs1.prg_projects.timestampfield01=12/31/2030&SITE=projects/projects_selection_drafts&SITE=projects/projects_new");
        // The selection page lists the stored staff group before alice.
        assertTrue(selection.contains("<option value=\"g:staff\">staff</option>\n<option value=\"u:alice\">"), selection);
        // Removes staff, adds carol and saves the result as a new draft named Team.
        selection = post("NAS_ID=" + bob + "&lastSite=projects/projects_selection_drafts&PROJECTS_remove=g:staff&PROJECTS_add=u:carol"
                + "&hdsdrafttitle=Team&hdssavenew=Save&SITE=projects/projects_selection_drafts");
        assertTrue(selection.contains(">Team</td>") && selection.contains("<option value=\"u:carol\">Clark, Carol</option>\n</select>"), selection);
        String draft = query("SELECT id FROM usr_drafts WHERE login = 'bob' AND module = 'projects_view'");
        // Removing carol and then loading the draft brings carol back, so the draft holds the
        // selection as it was saved.
        post("NAS_ID=" + bob + "&lastSite=projects/projects_selection_drafts&PROJECTS_remove=u:carol&SITE=projects/projects_selection_drafts");
        selection = post("NAS_ID=" + bob + "&lastSite=projects/projects_selection_drafts&hdsid=" + draft + "&hdsload=Load&SITE=projects/projects_selection_drafts");
        assertTrue(selection.contains("u:carol\">Clark, Carol</option>\n</select>"), selection);
        // Back on the edit form, the title Form 2 posted before the selection pages is still
        // there.
        edit = post("NAS_ID=" + bob + "&lastSite=projects/projects_selection_drafts&vkn=" + vkn + "&SITE=projects/projects_new&SITE=projects/projects_selection_drafts");
        assertTrue(edit.contains("value=\"Form 2\""), edit);
        // an emptied title is refused, an emptied end date cleared
        String save = "NAS_ID=" + bob + "&lastSite=projects/projects_new&vkn=" + vkn + "&NAS_INSERT=Save&SITE=projects/projects_new";
        assertTrue(post(save + "&rs1.prg_projects.timestampfield01=12/31/2030").contains("Please enter a title."));
        // Without a date the save is accepted and the stored end date becomes null.
        assertTrue(post(save + "&rs1.prg_projects.field01=Form+2").contains("The project was changed."));
        // bob's edit keeps alice as user_right and records him in changed_from.
        assertEquals("Form 2|alice|Bob Baker|null", query("SELECT field01, user_right, changed_from, timestampfield01 FROM prg_projects WHERE intfield01 = " + vkn));
        // The members now come from the loaded draft, and the staff group right is gone.
        assertEquals("alice|bob|carol", query("SELECT member_uid FROM prg_projects_members WHERE object_id = " + vkn + " ORDER BY 1"));
        assertEquals("", query("SELECT group_right FROM prg_projects_rights WHERE object_id = " + vkn));
        // carol, now a member, may open the project.
        assertTrue(page(carol, "SITE=projects/projects_show&vkn=" + vkn).contains("<h1>Project: Form 2</h1>"));

        task(alice, vkn, "Kept task", "1", "0", "05/01/2030");
        // The delete page with chparam=true shows the title before confirming.
        assertTrue(page(alice, "SITE=projects/projects_delete&vkn=" + vkn + "&chparam=true").contains("<p>Form 2 ("));
        assertTrue(post("NAS_ID=" + alice + "&SITE=projects/projects_delete&vkn=" + vkn + "&NAS_DELETE=Delete").contains("The project was deleted."));
        // Deleting removes the project row, leaves one row with its id in del_projects, and keeps
        // the task with a null project field.
        assertEquals("0|1|null", query("SELECT count(*) FROM prg_projects WHERE intfield01 = " + vkn) + "|"
                + query("SELECT count(*) FROM del_projects WHERE intfield01 = " + vkn) + "|" + query("SELECT field03 FROM prg_tasks WHERE field01 = 'Kept task'"));
    }

    /**
     * Milestones: validation, escaping, editing by another member, and refusals for outsiders or
     * for a milestone id paired with another project.
     */
    @Test
    void milestonesAreAddedEditedAndDeletedByMembers() throws Exception {
        create(alice, "Miles", "12/31/2030", "u:bob");
        String vkn = id("Miles");
        assertTrue(page(bob, "SITE=projects/projects_new_milestone&vkn=" + vkn).contains("Milestone of Miles"));
        // Empty title and an invalid date give both messages in one response.
        String refused = milestone(bob, vkn, "", "", "13/45/2030");
        assertTrue(refused.contains("Please enter a title.") && refused.contains("Please enter a valid date."), refused);
        assertTrue(milestone(bob, vkn, "", "Beta <1>", "06/30/2030").contains("The milestone was saved."));
        // The milestone id, found through its project in sid.
        String cvkn = query("SELECT intfield01 FROM prg_projects_milestones WHERE sid = " + vkn);
        String shown = page(alice, "SITE=projects/projects_show_milestone&vkn=" + vkn + "&cvkn=" + cvkn);
        assertTrue(shown.contains("<td>Beta &lt;1&gt;</td>") && shown.contains("<td>Bob Baker</td>"), shown);
        assertTrue(shown.contains("SITE=projects/projects_new_milestone&vkn=" + vkn + "&chparam=true&cvkn=" + cvkn)
                && shown.contains("SITE=projects/projects_delete_milestone&vkn=" + vkn + "&chparam=true&cvkn=" + cvkn), shown);
        String edit = page(alice, "SITE=projects/projects_new_milestone&vkn=" + vkn + "&chparam=true&cvkn=" + cvkn);
        assertTrue(edit.contains("value=\"Beta &lt;1&gt;\"") && edit.contains("value=\"06/30/2030\""), edit);
        assertTrue(milestone(alice, vkn, cvkn, "Beta", "07/15/2030").contains("The milestone was saved."));
        // alice's edit changed title and date, while user_right stays bob, who created the
        // milestone.
        assertEquals("Beta|2030-07-15|bob", query("SELECT field01, date(timestampfield01), user_right FROM prg_projects_milestones WHERE sid = " + vkn));

        create(carol, "Other", "12/31/2030");
        String other = id("Other");
        // alice is not a member of Other, so even a valid milestone id is refused there.
        assertTrue(page(alice, "SITE=projects/projects_new_milestone&vkn=" + other + "&cvkn=" + cvkn).contains("No permission"));
        // carol owns Other, but the milestone belongs to Miles, so this vkn and cvkn pair is
        // refused.
        assertTrue(page(carol, "SITE=projects/projects_new_milestone&vkn=" + other + "&chparam=true&cvkn=" + cvkn).contains("No permission"));
        assertTrue(milestone(carol, other, cvkn, "Stolen", "").contains("No permission"));
        // carol cannot delete a milestone of Miles.
        assertTrue(post("NAS_ID=" + carol + "&SITE=projects/projects_delete_milestone&vkn=" + vkn + "&cvkn=" + cvkn + "&NAS_DELETE=Delete").contains("No permission"));
        assertTrue(page(alice, "SITE=projects/projects_delete_milestone&vkn=" + vkn + "&chparam=true&cvkn=" + cvkn).contains("Beta (07/15/2030)"));
        assertTrue(post("NAS_ID=" + alice + "&SITE=projects/projects_delete_milestone&vkn=" + vkn + "&cvkn=" + cvkn + "&NAS_DELETE=Delete").contains("The milestone was deleted."));
        assertEquals("0", query("SELECT count(*) FROM prg_projects_milestones WHERE sid = " + vkn));
    }

    /**
     * The notes page: its empty state with buttons, and a note saved by one member shown to
     * another.
     */
    @Test
    void notesPageListsTheProjectsNotesWithItsButtons() throws Exception {
        create(alice, "Noted", "12/31/2030", "u:bob");
        String vkn = id("Noted");
        String notes = page(bob, "SITE=projects/projects_show_notice&vkn=" + vkn);
        assertTrue(notes.contains("No notes.") && notes.contains("SITE=notice/notice_new&sid=" + vkn) && notes.contains("SITE=projects/projects_delete&vkn=" + vkn), notes);
        String saved = post("NAS_ID=" + bob + "&SITE=notice/notice_new&sid=" + vkn + "&rs1.prg_notes.field01=Status&rs1.prg_notes.field02=fine&NAS_INSERT=Save");
        // Saving a note from a project links back to that project's notes page.
        assertTrue(saved.contains("SITE=projects/projects_show_notice&vkn=" + vkn), saved);
        notes = page(alice, "SITE=projects/projects_show_notice&vkn=" + vkn);
        assertTrue(notes.contains(">Status</a></td><td>fine</td><td>Bob Baker</td>"), notes);
    }
}
