/*
 * Runs the deleteUserGroups administration command as a separate Java process against data created
 * through the groupware pages, then checks the database and the settings directory. run() builds
 * the command line from the current JVM, classpath and the server's groupware.properties and
 * returns the exit code and merged output. objects() creates an appointment, a task, a contact and
 * an uploaded document for a user by replaying page requests, and query() reads results back as a
 * comma-joined string. The tests cover deleting a user, deleting a group and the exit codes for
 * wrong arguments.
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

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The administration command deleteUserGroups, run as its own program on data the pages made. */
class DeleteUserGroupsTest {

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
    }

    /** Runs the command with the server's configuration; its exit code and output. */
    private static String[] run(String... args) throws Exception {
        // The command is the running JVM's java binary, the openexchange.propfile property
        // pointing at the server's groupware.properties, the same classpath and the main class, so
        // the caller's arguments start at index 5.
        String[] command = new String[args.length + 5];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-Dopenexchange.propfile=" + GroupwareServer.dir.resolve("groupware.properties");
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = "com.calralia.groupware.deleteUserGroups";
        System.arraycopy(args, 0, command, 5, args.length);
        // redirectErrorStream merges stderr into stdout. All output is read before waitFor so that
        // the child cannot block on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Element 0 is the exit code as text, for example "0" on success, and element 1 is the
        // output, which the tests use as the assertion message.
        return new String[] { String.valueOf(p.waitFor()), output };
    }

    private static String query(String sql) throws Exception {
        try (Connection con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
                ResultSet rs = con.createStatement().executeQuery(sql)) {
            // Joins the first column of every row with commas: two rows "sales" give
            // "sales,sales", and no rows give the empty string.
            StringBuilder sb = new StringBuilder();
            while (rs.next())
                sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1));
            return sb.toString();
        }
    }

    /** A private appointment, task and contact and a document of the given right, made through their pages. */
    private static void objects(String id, String name, String documentRight) throws Exception {
        get("SITE=calendar/cal_edit_new&ac=n&NAS_ID=" + id);
        // Each form is first opened with get and then posted, in the order a user moves through
        // the pages. The appointment runs from 10:00 to 11:00 on 03/03/2031.
        post("NAS_ID=" + id + "&SITE=calendar/cal_edit_action&lastSite=calendar/cal_edit_new&rs1.prg_dates.field01=" + name
                + "&date_start=03/03/2031&date_start_time=10:00&date_end=03/03/2031&date_end_time=11:00&rs1.prg_dates.field03=date1&mailtomembers=yes");
        get("SITE=tasks/tasks_new&NAS_ID=" + id);
        post("NAS_ID=" + id + "&SITE=tasks/tasks_new&lastSite=tasks/tasks_new&wData=1&NAS_REF_RS_NAME=rs1.prg_tasks&rs1.prg_tasks.field01=" + name
                + "&rs1.prg_tasks.field04=2&rs1.prg_tasks.field05=0&rs1.prg_tasks.timestampfield01=" + encode("05/01/2031") + "&save=Save");
        get("SITE=contacts/contact_list&NAS_ID=" + id);
        post("NAS_ID=" + id + "&lastSite=contacts/contact_new_priv&rs1.prg_contacts.field03=" + name + "&NAS_INSERT=Save&SITE=contacts/contact_new_priv");
        get("SITE=documents/document_newedit&vkn=0&NAS_ID=" + id);
        // The multipart body is built by hand: one part per plain field, then an NAS_FILE part
        // named after the object whose text is the name itself, closed by the boundary followed by
        // "--".
        String boundary = "----b0undary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] field : new String[][] { { "NAS_ID", id }, { "SITE", "documents/document_newedit_file" }, { "from", "documents/document_newedit_file" }, { "upload", "1" } })
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"NAS_FILE\"; filename=\"" + name + ".txt\"\r\nContent-Type: text/plain\r\n\r\n" + name + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The request carries no query string because NAS_ID and SITE travel inside the multipart
        // body.
        GroupwareServer.send(GroupwareServer.request("").header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
        // Saving the document sets its group_right to documentRight, which is "s" for the private
        // set and "a" for the shared set in the test below.
        post("NAS_ID=" + id + "&SITE=documents/document_newedit&from=documents/document_newedit&rs1.prg_documents_files.field01=" + name
                + "&rs1.prg_documents.group_right=" + documentRight + "&save=1");
    }

    /**
     * The tables filled by objects(). Each one stores the given name in field01, except
     * prg_contacts, which uses field03.
     */
    private static final String[] OBJECTS = { "prg_dates", "prg_tasks", "prg_contacts", "prg_documents" };

    @Test
    void deleteUserRemovesPrivateObjectsAndHandsSharedOnesToMailadmin() throws Exception {
        String bob = login("bob", "bob-secret");
        objects(bob, "Private", "s");
        objects(bob, "Shared", "a");
        get("SITE=portal/portal&NAS_ID=" + bob + "&NAS_END_SESSION=TRUE");
        // Ending the session leaves a settings directory for bob, which deleteUser is expected to
        // remove.
        assertTrue(Files.exists(GroupwareServer.dir.resolve("settings/bob")));
        // The private set has group_right "s" in every table before the command runs.
        for (String table : OBJECTS)
            assertEquals("s", query("SELECT group_right FROM " + table + " WHERE " + (table.equals("prg_contacts") ? "field03" : "field01") + " = 'Private'"), table);

        // Exit code 0 is required, and the output becomes the failure message if it is not.
        String[] result = run("deleteUser", "bob");
        assertEquals("0", result[0], result[1]);
        // No row in any of the four tables keeps user_right bob. The shared document survives only
        // under user_right mailadmin.
        for (String table : OBJECTS)
            assertEquals("", query("SELECT intfield01 FROM " + table + " WHERE user_right = 'bob'"), table);
        assertEquals("Shared", query("SELECT field01 FROM prg_documents WHERE user_right = 'mailadmin'"));
        assertFalse(Files.exists(GroupwareServer.dir.resolve("settings/bob")));
        // Only bob's row leaves usr_general_rights, and alice's stays.
        assertEquals("", query("SELECT login FROM usr_general_rights WHERE login = 'bob'"));
        assertEquals("alice", query("SELECT login FROM usr_general_rights WHERE login = 'alice'"));
    }

    @Test
    void deleteGroupRemovesEveryRightOfTheGroup() throws Exception {
        String alice = login("alice", "alice-secret");
        String folder = "NAS_ID=" + alice + "&SITE=documents/folder_newedit";
        // Builds folder Sales with group_right g and adds the group sales first to the readers and
        // then to the writers, one dialog page after another.
        post(folder + "&vkn=0");
        post(folder + "_read&from=documents/folder_newedit&rs1.prg_docufolders.field01=Sales&rs1.prg_docufolders.group_right=g");
        post(folder + "_read&from=documents/folder_newedit_read&hugsgroup=sales&hugsgroupstoselected=1");
        post(folder + "_write&from=documents/folder_newedit_write&hugsgroup=sales&hugsgroupstoselected=1");
        assertTrue(post(folder + "_write&from=documents/folder_newedit_write&save=1").contains("The folder was saved."));
        // One read row and one mod row for sales must exist before the command runs.
        assertEquals("sales,sales", query("SELECT group_right FROM prg_docufolders_read UNION ALL SELECT group_right FROM prg_docufolders_mod"));

        String[] result = run("deleteGroup", "sales");
        assertEquals("0", result[0], result[1]);
        // Builds, from information_schema, one UNION ALL query over every table with a group_right
        // column whose name ends in _read, _mod or _rights and does not start with del. It uses
        // PostgreSQL's string_agg and the ~ regex operator.
        String rightsTables = query("SELECT string_agg('SELECT group_right FROM ' || table_name || ' WHERE group_right = ''sales''', ' UNION ALL ')"
                + " FROM information_schema.columns WHERE column_name = 'group_right' AND table_name ~ '(_read|_mod|_rights)$' AND table_name NOT LIKE 'del%'");
        // Running the built query must find no sales rows anywhere, while the folder itself stays.
        assertEquals("", query(rightsTables));
        assertEquals("Sales", query("SELECT field01 FROM prg_docufolders"));
    }

    @Test
    void wrongUsePrintsTheUsageAndEndsWithItsCode() throws Exception {
        // With no arguments the command prints its usage and exits with 2. An unknown command also
        // prints the usage but exits with 3.
        String[] none = run();
        assertEquals("2", none[0]);
        assertTrue(none[1].contains("Usage: deleteUserGroups deleteUser [user]"), none[1]);
        String[] unknown = run("deleteEverything", "bob");
        assertEquals("3", unknown[0]);
        assertTrue(unknown[1].contains("Usage: deleteUserGroups deleteGroup"), unknown[1]);
    }
}
