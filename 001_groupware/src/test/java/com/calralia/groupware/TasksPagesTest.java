/*
 * Exercises the tasks pages end to end against the started server, logging in three users once and
 * posting form fields as a browser would. Setup inserts two task folders with per-user permission
 * rows and a project. A direct database connection lets the tests read back stored task columns,
 * and a mail helper reads a user's IMAP inbox to check notifications. Many flows rely on state the
 * server keeps per session: a new-task form is opened first, and later posts with wData=1 add
 * participants, fill in details and recurrence, and finally save. The order of posts within a test
 * therefore matters.
 */
package com.calralia.groupware;

import static com.calralia.server.GroupwareServer.encode;
import static com.calralia.server.GroupwareServer.login;
import static com.calralia.server.GroupwareServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.server.GroupwareServer;
import com.calralia.tools.conf.GlobalConfig;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tasks pages (html/EN/tasks/*) as alice, bob and carol use them; forms are posted as the
 * browser posts them. Public task folder 700: alice administers it, bob may only read it; alice
 * shares her private task folder 701 with carol to read; project 900 belongs to alice.
 */
class TasksPagesTest {

    /**
     * Common prefix of every post to the new-task form: NAS_REF_RS_NAME names the record set
     * rs1.prg_tasks whose fields follow. Callers append field values and a button name such as
     * save, ptadd or ptdelete.
     */
    private static final String NEW = "SITE=tasks/tasks_new&wData=1&NAS_REF_RS_NAME=rs1.prg_tasks&lastSite=tasks/tasks_new&";
    /**
     * Session ids from login in start, shared by all tests; each user's list folder and search
     * settings persist across tests under these sessions.
     */
    private static String alice, bob, carol;
    private static Connection con;

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        alice = login("alice", "alice-secret");
        bob = login("bob", "bob-secret");
        carol = login("carol", "carol-secret");
        con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
        // Folders 700 (public) and 701 (private) are both owned by alice. Each has a permission
        // row for alice, plus a narrower row for bob on 700 and for carol on 701. Project 900,
        // Launch, is the one the details page later offers and field03 stores.
        con.createStatement().execute("INSERT INTO oxfolder_tree (fuid, parent, fname, module, type, owner, creator, changing_date) VALUES"
                + " (700, 2, 'Team tasks', 'task', 'public', 'alice', 'alice', now()), (701, 1, 'Shared tasks', 'task', 'private', 'alice', 'alice', now());"
                + "INSERT INTO oxfolder_permissions (puid, pid, entity, role, fp, orp, owp, odp) VALUES (710, 700, 'alice', 32768, 128, 128, 128, 128),"
                + " (711, 700, 'bob', 256, 2, 4, 0, 0), (712, 701, 'alice', 32768, 128, 128, 128, 128), (713, 701, 'carol', 1024, 2, 4, 0, 0);"
                + "INSERT INTO prg_projects (intfield01, field01, user_right, group_right) VALUES (900, 'Launch', 'alice', 's')");
    }

    private static String page(String id, String form) throws Exception {
        // Every request sends the session id first, followed by the caller's form string.
        return post("NAS_ID=" + id + "&" + form);
    }

    /** A new task from the list's "New task" link, the fields then saved on the task page. */
    private static String save(String id, String fields) throws Exception {
        // Opening tasks_new first starts a new form in the session, so the following save creates
        // a task even if the session earlier opened another task for editing.
        page(id, "SITE=tasks/tasks_new");
        return page(id, NEW + fields + "&save=Save");
    }

    private static String value(String sql) throws Exception {
        ResultSet rs = con.createStatement().executeQuery(sql);
        // Returns the first column of the first row, or null when there is no row.
        return rs.next() ? rs.getString(1) : null;
    }

    private static String task(String title) throws Exception {
        // Takes the highest id among tasks with exactly this title, so a title saved twice yields
        // the newest. max over no rows gives one null row, so a title without a task returns null.
        // Titles must not contain a single quote, since the title is pasted into the SQL.
        return value("SELECT max(intfield01) FROM prg_tasks WHERE field01 = '" + title + "'");
    }

    private static String list(String id, String query) throws Exception {
        // Removes everything up to the last start of the tasks form, so assertions and the [^J]*
        // patterns below see only the form's content; (?s) lets the dot match newlines.
        return page(id, "SITE=tasks/tasks_list&" + query).replaceAll("(?s).*<form name=\"tasks\"", "");
    }

    /** The raw message of the user's mail with the subject, or null. */
    private static String mail(String user, String subject) throws Exception {
        // Opens a fresh IMAP session on localhost at the configured port for each call and logs in
        // as the given user.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("localhost", Integer.parseInt(GlobalConfig.getParameter("imapport")), user, user + "-secret");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        String found = null;
        // Scans every message; the last one with an equal subject wins, so a repeated notification
        // returns the newest in inbox order.
        for (Message m : inbox.getMessages())
            if (m.getSubject().equals(subject)) {
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                // writeTo emits headers and body as a MIME stream, so callers can search for parts
                // such as text/calendar.
                m.writeTo(raw);
                found = raw.toString(StandardCharsets.UTF_8);
            }
        store.close();
        return found;
    }

    @Test
    void newTaskWithParticipantDetailsAndRecurrenceIsMailedAndEdited() throws Exception {
        // Fields every wizard step resubmits: title, start and due dates in month/day/year order,
        // field04, field12, field05, a two-line description encoded as a form value,
        // inform_members and a notification of 60.
        String base = "rs1.prg_tasks.field01=Wizard+task&rs1.prg_tasks.timestampfield01=01/04/2027&rs1.prg_tasks.timestampfield02=01/06/2027"
                + "&rs1.prg_tasks.field04=3&rs1.prg_tasks.field12=2&rs1.prg_tasks.field05=40&rs1.prg_tasks.field02=" + encode("Line 1\nLine 2")
                + "&inform_members=t&notification=60";
        String form = page(alice, "SITE=tasks/tasks_new");
        // The empty form must preset inform_members and point the date and category pickers at the
        // matching field names.
        assertTrue(form.contains("\"inform_members\"].checked = \"t\" == \"t\"") && form.contains("SITE=calendar/calendar_small&form=task&field=rs1.prg_tasks.timestampfield01&")
                && form.contains("SITE=calendar/calendar_small&form=task&field=rs1.prg_tasks.timestampfield02&") && form.contains("SITE=categories&form=task&field=rs1.prg_tasks.field10&"), form);
        // A participant search lists bob as an option keyed by login, but once added he is keyed
        // by mail address, which is how prg_tasks_members stores members.
        assertTrue(page(alice, NEW + base + "&ptsearchpattern=bob&ptsearch=Search").contains("<option value=\"bob\">Baker, Bob</option>"));
        assertTrue(page(alice, NEW + base + "&ptuser=bob&ptadd=Add").contains("<option value=\"bob@calralia.example\">Baker, Bob</option>"));
        // The details step is reached by replacing only the SITE in NEW; it must offer project 900
        // and preselect EUR.
        String details = page(alice, NEW.replace("SITE=tasks/tasks_new&", "SITE=tasks/tasks_new_details&") + base);
        assertTrue(details.contains("<option value=\"900\">Launch</option>") && details.contains("<option value=\"EUR\" selected>"), details);
        // The sequence step receives the details fields (project, two amounts, field06, currency)
        // and starts with no recurrence selected.
        String sequence = page(alice, "SITE=tasks/tasks_new_sequence&wData=1&lastSite=tasks/tasks_new_details&rs1.prg_tasks.field03=900"
                + "&rs1.prg_tasks.intfield02=100&rs1.prg_tasks.intfield03=80&rs1.prg_tasks.field06=D&rs1.prg_tasks.field09=USD");
        assertTrue(sequence.contains("name=\"dso\" value=\"no\" checked"), sequence);
        // Saving from the sequence step stores everything the session gathered across the steps: a
        // weekly recurrence every week on weekly_day_2, ending at ds_ends.
        String saved = page(alice, "SITE=tasks/tasks_new_sequence&wData=1&NAS_REF_RS_NAME=rs1.prg_tasks&lastSite=tasks/tasks_new_sequence"
                + "&dso=weekly&weekly_value=1&weekly_day_2=2&ds_ends=03/29/2027&save=Save");
        assertTrue(saved.contains("The task was saved."), saved);
        String id = task("Wizard task");
        // One concatenated row checks that the details and base fields were stored together.
        // intfield02 and intfield03 come back as 100.0 and 80.0, and group_right is expected to be
        // g while another participant is present.
        assertEquals("900|100.0|80.0|D|USD|3|40|g", value("SELECT field03||'|'||intfield02||'|'||intfield03||'|'||field06||'|'||field09||'|'||field04||'|'||field05||'|'||group_right FROM prg_tasks WHERE intfield01 = " + id));
        // field11 holds the recurrence as pipe-separated name/value pairs after ds; only the part
        // up to ds_ends is compared.
        assertTrue(value("SELECT field11 FROM prg_tasks WHERE intfield01 = " + id).startsWith("ds|weekly|weekly_value|1|weekly_day_2|2|ds_ends|"));
        // Members include the creator as well as the added participant, both stored by mail
        // address.
        assertEquals("alice@calralia.example bob@calralia.example", value("SELECT string_agg(member_uid, ' ' ORDER BY member_uid) FROM prg_tasks_members WHERE object_id = " + id));
        assertEquals("60", value("SELECT notification FROM prg_tasks_notification WHERE member_uid = 'alice@calralia.example' AND object_id = " + id));
        String mail = mail("bob", "New task: Wizard task");
        // bob's invitation must carry an iCalendar VTODO whose SUMMARY is the title.
        assertTrue(mail != null && mail.contains("text/calendar") && mail.contains("BEGIN:VTODO") && mail.contains("SUMMARY:Wizard task"), mail);
        assertTrue(list(bob, "tasksView=1&tasksType=1").contains(">Wizard task</a>"));
        assertTrue(save(bob, "rs1.prg_tasks.field01=Own+report").contains("The task was saved."));
        list(alice, "tasksView=1&tasksType=3");
        // bob saves his own task, then alice requests a list in her session. A fresh bob session's
        // right area must still list bob's open task, independent of alice's list settings.
        assertTrue(page(login("bob", "bob-secret"), "SITE=rightArea").contains(">Own report</a></td>"), "bob's open tasks, whatever alice's list shows");

        // chparam=true with vkn opens the saved task for editing, refilled with its title, start
        // date and notification.
        String edit = page(alice, "SITE=tasks/tasks_new&vkn=" + id + "&chparam=true");
        assertTrue(edit.contains("value=\"Wizard task\"") && edit.contains("value=\"01/04/2027\"") && edit.contains("[\"notification\"].value = \"60\""), edit);
        // bob is removed while the renamed title is in the form; the save that follows updates the
        // same task id.
        page(alice, NEW + base.replace("Wizard+task", "Wizard+task+2") + "&ptdeleteuser=bob@calralia.example&ptdelete=Remove");
        assertTrue(page(alice, NEW + base.replace("Wizard+task", "Wizard+task+2") + "&save=Save").contains("The task was updated."));
        // With bob gone, group_right is expected back at s, and his removal mail names the old
        // title.
        assertEquals("Wizard task 2|s", value("SELECT field01||'|'||group_right FROM prg_tasks WHERE intfield01 = " + id));
        assertNotNull(mail("bob", "Removed from task: Wizard task"));
        assertFalse(list(bob, "").contains("Wizard task"));

        // Opening the form with field03=900 ties the new task to project 900 in the session. The
        // save below therefore stores 900 without posting it and redirects to the project page.
        assertTrue(page(alice, "SITE=tasks/tasks_new&field03=900").contains("Task"));
        assertTrue(page(alice, NEW + "rs1.prg_tasks.field01=For+the+project&save=Save").contains("SITE=projects/projects_show&vkn=900"));
        assertEquals("900", value("SELECT field03 FROM prg_tasks WHERE field01 = 'For the project'"));
    }

    @Test
    void listByViewAndTypeSortedPagedSearchedPrintedAndMarkedDone() throws Exception {
        // Dates are posted as month/day/year, so the due date two days from now is formatted the
        // same way.
        DateTimeFormatter us = DateTimeFormatter.ofPattern("MM/dd/yyyy");
        // carol gets eight plain tasks, one overdue, one due soon, one with field05=100 and one
        // delegated to bob: twelve in all, the total asserted below.
        for (int i = 1; i <= 8; i++)
            save(carol, "rs1.prg_tasks.field01=Job+0" + i);
        save(carol, "rs1.prg_tasks.field01=Job+late&rs1.prg_tasks.timestampfield01=01/01/2020&rs1.prg_tasks.timestampfield02=01/05/2020");
        save(carol, "rs1.prg_tasks.field01=Job+soon&rs1.prg_tasks.timestampfield02=" + LocalDate.now().plusDays(2).format(us));
        save(carol, "rs1.prg_tasks.field01=Job+done&rs1.prg_tasks.field05=100");
        page(carol, "SITE=tasks/tasks_new");
        // Adding bob and then removing carol herself leaves bob as the only participant of Job for
        // bob.
        page(carol, NEW + "rs1.prg_tasks.field01=Job+for+bob&ptuser=bob&ptadd=Add");
        page(carol, NEW + "rs1.prg_tasks.field01=Job+for+bob&ptdeleteuser=carol@calralia.example&ptdelete=Remove");
        page(carol, NEW + "rs1.prg_tasks.field01=Job+for+bob&save=Save");

        // View, type and sort field sent here stay in the session, so later calls change one
        // parameter at a time. Sorting by subject ascending gives two pages of twelve, with Job
        // soon last and off the first page.
        String all = list(carol, "tasksView=1&tasksType=1&SPO_tasks_list_sf=subject&SPO_tasks_list_so=ASC");
        assertTrue(all.contains("1 / 2 (12)") && all.indexOf(">Job 01<") < all.indexOf(">Job 08<") && !all.contains("Job soon"), all);
        // range=10 moves past the first page, so Job soon, twelfth by subject, appears.
        assertTrue(list(carol, "range=10").contains(">Job soon<"));
        // Only the order is reversed and the sort field stays subject, so the first page starts
        // with Job soon and Job 01 falls off it.
        String desc = list(carol, "SPO_tasks_list_so=DESC");
        assertTrue(desc.indexOf(">Job soon<") < desc.indexOf(">Job for bob<") && !desc.contains(">Job 01<"), desc);
        // Each view must narrow the list to exactly one of carol's tasks: [^J]* on both sides
        // allows no other J, so no other Job title may appear.
        assertTrue(list(carol, "tasksView=4").matches("(?s)[^J]*>Job late<[^J]*"));
        assertTrue(list(carol, "tasksView=3").matches("(?s)[^J]*>Job soon<[^J]*"));
        assertTrue(list(carol, "tasksView=8").matches("(?s)[^J]*>Job done<[^J]*"));
        assertTrue(list(carol, "tasksView=6").matches("(?s)[^J]*>Job for bob<[^J]*"));
        // The active view leaves out the task with field05=100, so 11 remain.
        String active = list(carol, "tasksView=2&SPO_tasks_list_so=ASC");
        assertTrue(active.contains("(11)") && !active.contains("Job done"), active);

        String id = task("Job 01");
        // changetaskstatus flips completion: the first call sets field05 to 100 and checks the
        // box, and the second sets it back to 0. alice's call changes nothing because the task is
        // carol's.
        assertTrue(list(carol, "tasksView=1&changetaskstatus=" + id).contains("value=\"" + id + "\" onClick=\"dts(this.value,null,null);\" checked>"));
        assertEquals("100", value("SELECT field05 FROM prg_tasks WHERE intfield01 = " + id));
        list(carol, "changetaskstatus=" + id);
        assertEquals("0", value("SELECT field05 FROM prg_tasks WHERE intfield01 = " + id));
        list(alice, "changetaskstatus=" + id);
        assertEquals("0", value("SELECT field05 FROM prg_tasks WHERE intfield01 = " + id));

        String print = page(carol, "SITE=tasks/tasks_list_print&print=1");
        // The print view must be a bordered table without the ctoid controls of the normal list.
        assertTrue(print.contains("border=1") && print.contains(">Job 01<") && !print.contains("ctoid"), print);
        // searchpattern filters by text, and disable_search=1 clears the filter and restores the
        // full count of twelve.
        assertTrue(list(carol, "searchpattern=late").matches("(?s)[^J]*>Job late<[^J]*"));
        assertTrue(list(carol, "disable_search=1").contains("(12)"));
        assertTrue(page(carol, "SITE=tasks/tasks_list_search").contains("<option value=\"32\" selected>Tasks</option>"));
        // The pattern job 0* must match only the eight numbered jobs, ignoring case and treating *
        // as a wildcard, and must make the search box visible.
        String found = page(carol, "SITE=tasks/tasks_list&search-start=1&search-in=1&search-selected-folder=32&search-pattern=" + encode("job 0*"));
        assertTrue(found.contains("(8)") && found.contains("visibility:visible") && !found.contains("Job late"), found);
        page(carol, "SITE=tasks/tasks_list_search&search-in=1&SPO_expand-tasks-participants=Show");
        // Expanding the participant section and adding bob limits the next search to tasks bob
        // takes part in, leaving only Job for bob without any text pattern.
        assertTrue(page(carol, "SITE=tasks/tasks_list_search&search-in=1&ptuser=bob&ptadd=Add").contains("name=\"hide-tasks-participants\""));
        found = list(carol, "search-start=1&search-in=1&search-selected-folder=32");
        assertTrue(found.matches("(?s)[^J]*>Job for bob<[^J]*"), found);
        // disable_search=1 also drops the participant filter, bringing all twelve back.
        assertTrue(list(carol, "disable_search=1").contains("(12)"));
    }

    @Test
    void showAnswerReminderParticipantsAttachmentsLinksAndNotes() throws Exception {
        page(alice, "SITE=tasks/tasks_new");
        page(alice, NEW + "rs1.prg_tasks.field01=Shown+task&ptuser=bob&ptadd=Add");
        page(alice, NEW + "rs1.prg_tasks.field01=Shown+task&save=Save");
        String id = task("Shown task");
        assertTrue(page(bob, "SITE=tasks/tasks_show&vkn=" + id).contains("name=\"HTMLConfirmSave\""));
        // bob accepts with a comment and sets his own reminder to 60, which lands in his
        // prg_tasks_notification row.
        assertTrue(page(bob, "SITE=tasks/tasks_show&vkn=" + id + "&HTMLConfirmReason=t&HTMLConfirmComment=Will+do"
                + "&rs2.prg_tasks_notification.notification=60&HTMLConfirmSave=Save").contains("Your settings were saved."));
        String shown = page(bob, "SITE=tasks/tasks_show&vkn=" + id);
        assertTrue(shown.contains("<h1>Shown task</h1>") && shown.contains("Accepted") && shown.contains("<option value=\"60\" selected>"), shown);
        assertEquals("60", value("SELECT notification FROM prg_tasks_notification WHERE member_uid = 'bob@calralia.example' AND object_id = " + id));

        String members = page(alice, "SITE=tasks/tasks_show_participant&vkn=" + id);
        // The participant page shows bob as accepted with his comment, and alice as still open.
        assertTrue(members.contains("<tr><td>Baker, Bob</td><td><font class=\"task-status-yes\">Accepted</font></td><td>Will do</td></tr>")
                && members.contains("<tr><td>Adams, Alice</td><td>Open</td>"), members);
        // inform-open-members mails the members who have not answered, here alice herself.
        assertTrue(page(alice, "SITE=tasks/tasks_show_participant&vkn=" + id + "&inform-open-members=1").contains("The reminder was sent"));
        assertNotNull(mail("alice", "Please confirm: Shown task"));

        // The upload is a hand-built multipart/form-data body: each plain field is a part with its
        // name, and the file part adds a filename and content type. The closing boundary ends with
        // two extra dashes. The session id travels inside the body because the request is built
        // with an empty query.
        String boundary = "----t4sks";
        StringBuilder body = new StringBuilder();
        for (String[] f : new String[][] { { "NAS_ID", alice }, { "SITE", "tasks/tasks_show_attachments" }, { "vkn", id }, { "createAttachment", "1" } })
            body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n");
        body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"filename\"; filename=\"plan.txt\"\r\nContent-Type: text/plain\r\n\r\nThe plan\r\n--" + boundary + "--\r\n");
        GroupwareServer.send(GroupwareServer.request("").header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        assertTrue(page(bob, "SITE=tasks/tasks_show_attachments&vkn=" + id).contains(">plan.txt</a>"));
        // intfield07 is expected to count the task's attachments, 1 after this upload.
        assertEquals("1", value("SELECT intfield07 FROM prg_tasks WHERE intfield01 = " + id));

        save(alice, "rs1.prg_tasks.field01=Linked+task");
        // linksRemember keeps the task in alice's session; linksCreate on the shown task then
        // links it, and linksDelete with linkTarget removes the link again.
        page(alice, "SITE=tasks/tasks_show_linkage&vkn=" + task("Linked task") + "&linksRemember=1");
        String links = page(alice, "SITE=tasks/tasks_show_linkage&vkn=" + id + "&linksCreate=1");
        assertTrue(links.contains("target=\"inMain\">Linked task</a>") && links.contains("name=\"linkTarget\" value=\"" + task("Linked task") + "\""), links);
        // bob, although a participant, must not see the link to alice's other task.
        assertFalse(page(bob, "SITE=tasks/tasks_show_linkage&vkn=" + id).contains("Linked task"));
        assertFalse(page(alice, "SITE=tasks/tasks_show_linkage&vkn=" + id + "&linksDelete=1&linkTarget=" + task("Linked task")).contains("Linked task"));

        assertTrue(page(alice, "SITE=tasks/tasks_show_notice&vkn=" + id).contains("SITE=notice/notice_new&sid=" + id));
        // A note created with sid set to the task id belongs to that task and redirects back to
        // its notice page; with group_right a, bob sees it too.
        assertTrue(page(alice, "SITE=notice/notice_new&sid=" + id + "&rs1.prg_notes.field01=Hotel&rs1.prg_notes.field02=Book+early"
                + "&rs1.prg_notes.group_right=a&NAS_INSERT=Save").contains("SITE=tasks/tasks_show_notice&vkn=" + id));
        assertTrue(page(bob, "SITE=tasks/tasks_show_notice&vkn=" + id).contains(">Hotel</a></td><td>Book early"));
    }

    @Test
    void deleteAfterConfirmationTellsTheParticipants() throws Exception {
        page(alice, "SITE=tasks/tasks_new");
        page(alice, NEW + "rs1.prg_tasks.field01=Doomed+task&ptuser=bob&ptadd=Add");
        page(alice, NEW + "rs1.prg_tasks.field01=Doomed+task&save=Save");
        String id = task("Doomed task");
        // chparam=true only asks for confirmation; the DELETE button then removes the row and
        // mails bob.
        assertTrue(page(alice, "SITE=tasks/tasks_delete&vkn=" + id + "&chparam=true").contains("Do you really want to delete this task?"));
        assertTrue(page(alice, "SITE=tasks/tasks_delete&vkn=" + id + "&DELETE=Delete").contains("The task was deleted."));
        assertNull(task("Doomed task"));
        assertNotNull(mail("bob", "Task deleted: Doomed task"));
    }

    @Test
    void refusedInputsCostsAndRights() throws Exception {
        // A save without a title is refused, but the form keeps the entered date.
        String refused = save(alice, "rs1.prg_tasks.timestampfield01=01/04/2027");
        assertTrue(refused.contains("Please fill in all mandatory fields.") && refused.contains("value=\"01/04/2027\""), refused);
        // Continues the refused form in the same session, so adding the missing title is enough to
        // save.
        assertTrue(page(alice, NEW + "rs1.prg_tasks.field01=Costly&rs1.prg_tasks.timestampfield01=01/04/2027&save=Save").contains("The task was saved."));
        // A due date before the start date is refused.
        assertTrue(save(alice, "rs1.prg_tasks.field01=Late&rs1.prg_tasks.timestampfield01=01/04/2027&rs1.prg_tasks.timestampfield02=01/02/2027")
                .contains("The due date lies before the start date."));
        String id = task("Costly");
        page(alice, "SITE=tasks/tasks_new&vkn=" + id + "&chparam=true");
        // Posts field06=H, currency EUR, planned and actual time 8 and 6, and planned cost 100;
        // each call appends its own actual cost to intfield03.
        String details = "SITE=tasks/tasks_new_details&wData=1&NAS_REF_RS_NAME=rs1.prg_tasks&lastSite=tasks/tasks_new_details&save=Save"
                + "&rs1.prg_tasks.field06=H&rs1.prg_tasks.field09=EUR&rs1.prg_tasks.intfield04=8&rs1.prg_tasks.intfield05=6&rs1.prg_tasks.intfield02=100&rs1.prg_tasks.intfield03=";
        assertTrue(page(alice, details + "many").contains("Please enter a valid number."));
        // A comma decimal is accepted, and 125,5 is shown as 125.5. Against 100 that gives +25.5;
        // for time, 6 against 8 gives -2.
        assertTrue(page(alice, details + "125,5").contains("The task was updated."));
        String shown = page(alice, "SITE=tasks/tasks_show&vkn=" + id);
        assertTrue(shown.contains("planned 100, actual 125.5 (+25.5) EUR") && shown.contains("planned 8, actual 6 (-2) Hours"), shown);

        // carol has no permission on alice's private task, so show, edit, save and delete all
        // answer No permission and the title stays.
        assertTrue(page(carol, "SITE=tasks/tasks_show&vkn=" + id).contains("No permission"));
        assertTrue(page(carol, "SITE=tasks/tasks_new&vkn=" + id + "&chparam=true").contains("No permission"));
        assertTrue(page(carol, NEW + "chparam=true&vkn=" + id + "&rs1.prg_tasks.field01=Taken&save=Save").contains("No permission"));
        assertTrue(page(carol, "SITE=tasks/tasks_delete&vkn=" + id + "&DELETE=Delete").contains("No permission"));
        assertEquals("Costly", value("SELECT field01 FROM prg_tasks WHERE intfield01 = " + id));

        // Selecting folder 700 in the list makes the next new task land there, as fid confirms.
        page(alice, "SITE=tasks/tasks_list&SPO_oxfolder_id=700");
        save(alice, "rs1.prg_tasks.field01=Team+task");
        String team = task("Team task");
        assertEquals("700", value("SELECT fid FROM prg_tasks WHERE intfield01 = " + team));
        // bob may read folder 700 but not change it: his checkbox is disabled, the show page has
        // no edit or delete controls, and edit and delete are refused.
        assertTrue(list(bob, "SPO_oxfolder_id=700").contains("value=\"" + team + "\" onClick=\"dts(this.value,null,null);\" disabled>"));
        shown = page(bob, "SITE=tasks/tasks_show&vkn=" + team);
        assertTrue(shown.contains("<h1>Team task</h1>") && shown.contains("Team tasks") && !shown.contains("item_edit") && !shown.contains("item_delete"), shown);
        assertTrue(page(bob, "SITE=tasks/tasks_new&vkn=" + team + "&chparam=true").contains("No permission"));
        assertTrue(page(bob, "SITE=tasks/tasks_delete&vkn=" + team + "&DELETE=Delete").contains("No permission"));
        assertEquals("Team task", value("SELECT field01 FROM prg_tasks WHERE intfield01 = " + team));

        // Folder 701 is shared with carol for reading only: she sees the task but may neither edit
        // it nor create a task while 701 is selected.
        page(alice, "SITE=tasks/tasks_list&SPO_oxfolder_id=701");
        save(alice, "rs1.prg_tasks.field01=Shared+task");
        String shared = task("Shared task");
        assertTrue(list(carol, "SPO_oxfolder_id=701").contains(">Shared task</a>"));
        assertFalse(page(carol, "SITE=tasks/tasks_show&vkn=" + shared).contains("item_edit"));
        assertTrue(page(carol, "SITE=tasks/tasks_new&vkn=" + shared + "&chparam=true").contains("No permission"));
        assertTrue(page(carol, "SITE=tasks/tasks_new").contains("No permission"));
        // Each user's remembered list folder is set to 12, 22 and 32 respectively, so tests run
        // later do not keep working in 700 or 701.
        page(alice, "SITE=tasks/tasks_list&SPO_oxfolder_id=12");
        page(bob, "SITE=tasks/tasks_list&SPO_oxfolder_id=22");
        page(carol, "SITE=tasks/tasks_list&SPO_oxfolder_id=32");
    }
}
