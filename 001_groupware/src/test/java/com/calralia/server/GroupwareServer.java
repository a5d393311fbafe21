/*
 * Boots the groupware once per JVM for the tests, then gives them an HTTP client for it. start
 * rewrites the configured paths, ports and database name for a temp directory and the
 * test.instance offset, drops that database, and writes the result to a file that Stubs and
 * ComfireServer load. The request helpers share one HttpClient and the url field, which start sets
 * last, so start must be called before any of them.
 */
package com.calralia.server;

import com.calralia.stubs.Stubs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Starts the stand-ins and the groupware once per test JVM, from conf/groupware.properties but
 * with a fresh database (groupware_test), its own ports and directories, and templates from
 * html/ plus src/test/resources/html; then talks HTTP to it as a browser does. The system
 * property test.instance (default 0) shifts the ports and names the database, so that several
 * checkouts can run their tests at once.
 */
public final class GroupwareServer {

    /**
     * Public so tests can write settings files and open templates under it; start assigns it
     * before it changes any property.
     */
    public static Path dir;
    private static String url;
    private static final HttpClient http = HttpClient.newHttpClient();

    /**
     * synchronized together with the url check turns every call after a successful one into a
     * no-op, so each test class can call it freely; url is set only at the end, so a start that
     * threw part way is retried in full on the next call.
     */
    public static synchronized void start() throws Exception {
        if (url != null)
            return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("conf/groupware.properties")) {
            p.load(in);
        }
        dir = Files.createTempDirectory("groupware");
        // html is copied first and the test templates go into the same tree. Files.copy without
        // options throws if the target file exists, so a test template may add files and
        // directories but must not share a path with one from html.
        copy(Paths.get("html"), dir.resolve("html"));
        copy(Paths.get("src/test/resources/html"), dir.resolve("html"));
        p.setProperty("HTMLPATH", dir.resolve("html").toString());
        p.setProperty("SETTINGSSTOREPATH", dir.resolve("settings") + "/");
        p.setProperty("filespoolpath", dir.resolve("spool").toString());
        // Each instance moves every port by 10. With test.instance=2, HTTP is 18200, LDAP 10509,
        // webmail 18201, SMTP 13145 and IMAP 13263.
        int instance = Integer.getInteger("test.instance", 0);
        p.setProperty("HTTPPORT", String.valueOf(18180 + 10 * instance));
        p.setProperty("ldap_host", "localhost:" + (10489 + 10 * instance));
        p.setProperty("webmailHostname", "localhost:" + (18181 + 10 * instance));
        p.setProperty("smtpport", String.valueOf(13125 + 10 * instance));
        p.setProperty("imapport", String.valueOf(13243 + 10 * instance));
        // Instance 0 uses groupware_test and instance 3 uses groupware_test3. The name replaces
        // the /groupware? segment of the JDBC URL, so the configured URL must contain that text
        // for the rename to take effect.
        String name = "groupware_test" + (instance == 0 ? "" : instance);
        String database = p.getProperty("db_connection").replace("/groupware?", "/" + name + "?");
        p.setProperty("db_connection", database);
        // The drop goes through a connection to the postgres database on the same server, because
        // PostgreSQL will not drop the database a session is connected to. WITH (FORCE) ends other
        // sessions still using it, and IF EXISTS lets the first run pass.
        try (Connection con = DriverManager.getConnection(database.replace("/" + name + "?", "/postgres?"), p.getProperty("db_user"), p.getProperty("db_pass"))) {
            con.createStatement().execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
        }
        // Both servers get the path of this rewritten file, so they run with the test ports,
        // directories and database rather than those in conf/groupware.properties.
        Path config = dir.resolve("groupware.properties");
        try (OutputStream out = new FileOutputStream(config.toFile())) {
            p.store(out, null);
        }
        Stubs.start(config.toString());
        ComfireServer.start(config.toString());
        // HTTPPORT is the shifted port, and SERVLETPATH is taken unchanged from the configured
        // file.
        url = "http://localhost:" + p.getProperty("HTTPPORT") + p.getProperty("SERVLETPATH");
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            // The cast makes the stream's iterator usable in a plain for loop, so the checked
            // IOException of Files.copy can propagate, which a forEach lambda would not allow.
            // Files.walk yields a directory before its contents, so each directory exists before
            // files are copied into it.
            for (Path f : (Iterable<Path>) files::iterator) {
                // The relative path is resolved as a string against the target. For example,
                // html/EN/a.htm becomes dir/html/EN/a.htm.
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f))
                    Files.createDirectories(target);
                else
                    Files.copy(f, target);
            }
        }
    }

    /** Logs in through the login form; the new session's NAS_ID, or null. */
    public static String login(String user, String password) throws Exception {
        // User and password go into the body as given, so callers pass values without & or =. The
        // id is the first 32-hex-digit NAS_ID value anywhere in the page returned for SITE=frame.
        Matcher m = Pattern.compile("NAS_ID=([0-9a-f]{32})").matcher(post("SITE=frame&NAS_USER=" + user + "&NAS_PWD=" + password));
        return m.find() ? m.group(1) : null;
    }

    public static String get(String query) throws Exception {
        // A question mark is always appended, so get("") requests the servlet URL followed by a
        // bare ?.
        return send(HttpRequest.newBuilder(URI.create(url + "?" + query))).body();
    }

    public static String post(String form) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))).body();
    }

    /**
     * Takes a builder so callers can add headers or a POST body first; request below returns one.
     */
    public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<byte[]> sendForBytes(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    public static HttpRequest.Builder request(String query) {
        // An empty query yields the bare servlet URL with no question mark.
        return HttpRequest.newBuilder(URI.create(url + (query.isEmpty() ? "" : "?" + query)));
    }

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
