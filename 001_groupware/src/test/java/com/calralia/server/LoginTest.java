/*
 * Drives login and logout through the HTTP form as a browser would, then reads the session back
 * through the test/session page. The settings test writes the user's settings file before logging
 * in, because the saved order is checked straight after login. The logout test checks three
 * effects of one request: the settings file, the Stubs record and the dead session id.
 */
package com.calralia.server;

import static com.calralia.server.GroupwareServer.get;
import static com.calralia.server.GroupwareServer.login;
import static com.calralia.server.GroupwareServer.post;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.stubs.Stubs;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginTest {

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
    }

    @Test
    void startedServerShowsTheLoginPage() throws Exception {
        String page = get("");
        assertTrue(page.contains("name=\"NAS_USER\"") && page.contains("name=\"NAS_PWD\""), page);
    }

    @Test
    void loginFillsTheSessionFromDirectoryDatabaseAndSavedSettings() throws Exception {
        // createDirectories does nothing if the directory exists, and start does not create a
        // settings directory.
        Files.createDirectories(GroupwareServer.dir.resolve("settings"));
        Files.writeString(GroupwareServer.dir.resolve("settings/alice"), "# BOOKMARK\nBOOKMARK_ORDER=field01 DESC\n");
        String id = login("alice", "alice-secret");
        assertNotNull(id);
        int instance = Integer.getInteger("test.instance", 0);
        String page = get("SITE=test/session&NAS_ID=" + id);
        // The SMTP and IMAP values carry the same test.instance shift that GroupwareServer.start
        // applies, for example 13135 and 13253 for instance 1.
        for (String expected : new String[] { "user=alice;", "'all'", "'staff'", "'users'", "name=Alice Adams;", "lang=EN;", "zone=UTC;",
                "mail=alice@calralia.example;", "smtp=localhost:" + (13125 + 10 * instance) + ";", "imap=localhost:" + (13243 + 10 * instance) + ";", "order=field01 DESC;" })
            assertTrue(page.contains(expected), expected + " in " + page);
        assertTrue(page.contains("rights=data_r cont_r addr_r task_r proj_r doc_r knowl_r bookm_r forum_n pin_r webmail pin_public;"), page);
        assertFalse(page.contains("'sales'"), page);
    }

    @Test
    void wrongPasswordOrEmptyNameGetsTheLoginPageWithAMessageAndNoSession() throws Exception {
        // Wrong password, empty name, empty password and unknown user must all give the same
        // message together with the login form again.
        for (String form : new String[] { "NAS_USER=alice&NAS_PWD=wrong", "NAS_USER=&NAS_PWD=x", "NAS_USER=alice&NAS_PWD=", "NAS_USER=nobody&NAS_PWD=x" }) {
            String page = post("SITE=frame&" + form);
            assertTrue(page.contains("Wrong user name or password.") && page.contains("name=\"NAS_PWD\""), form);
            // (?s) lets .* cross line breaks, so a session id anywhere in the page fails the
            // check.
            assertFalse(page.matches("(?s).*NAS_ID=[0-9a-f]{32}.*"), form);
        }
    }

    @Test
    void logoutSavesTheSettingsEndsTheWebmailSessionAndTheSession() throws Exception {
        // The next request carries SPO_BOOKMARK_ORDER and changes the bookmark order in bob's
        // session. Logout is then expected to write the new order to bob's settings file.
        String id = login("bob", "bob-secret");
        get("SITE=test/session&NAS_ID=" + id + "&SPO_BOOKMARK_ORDER=creating_date");
        String page = get("SITE=test/session&NAS_ID=" + id + "&NAS_END_SESSION=TRUE");
        assertTrue(page.contains("name=\"NAS_PWD\""), page);
        assertTrue(Files.readString(GroupwareServer.dir.resolve("settings/bob")).contains("# BOOKMARK\nBOOKMARK_ORDER=creating_date\n"));
        // Stubs records which webmail sessions were ended, and the groupware session id is
        // expected among them.
        assertTrue(Stubs.endedWebmailSessions.contains(id));
        // The old id now gets the login page, which shows the session is gone.
        assertTrue(get("SITE=test/session&NAS_ID=" + id).contains("name=\"NAS_PWD\""));
    }
}
