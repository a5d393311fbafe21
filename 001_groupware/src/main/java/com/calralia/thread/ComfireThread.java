/*
 * Serves one HTTP exchange of the groupware from start to finish. run opens a JDBC connection from
 * the global config. serve then builds the parameters, finds or creates the session, hands a
 * nasObject to the handler hooks and renders the page template. Sessions live in the static
 * sessions map under a random NAS_ID, so they last across requests within this process. Rendering
 * first parses the template into a tree, then walks it; result sets are opened lazily on their
 * first repeat or total, with defines, sets and rows holding state for that one request. Output
 * goes through Response, which buffers until startHtml or sendBinary picks the form of the reply.
 */
package com.calralia.thread;

import com.calralia.groupware.Management;
import com.calralia.groupware.nasObjectWrapper;
import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.server.UserLogout;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.file.TemplateParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.naming.NamingException;

/**
 * One request of the groupware: reads the parameters and the session, logs in and out, runs the
 * hooks of the handler that the registered management context picks, and renders the page
 * template of nas.site into the response, or sends what the handler wrote itself when it sets
 * loadHtml to false.
 *
 * Templates: {{name}} is a placeholder; {{rs NAME [paged] [table=T]}}SQL{{/rs}} defines a result
 * set, where {{x}} in the SQL is bound as a parameter and {{sql x}} is inserted as SQL text;
 * {{repeat NAME}}...{{/repeat}} is written once per row; {{total NAME}} writes the set's
 * totalResults; {{define NAME}}...{{/define}} is a fragment that the placeholder NAME writes.
 */
public class ComfireThread implements Runnable {

    private static final String DEFAULT_SITE = "frame";
    /**
     * Handed to handlers as maxOnSite when a result set is opened; the engine itself does not page
     * by it.
     */
    private static final int MAX_ON_SITE = 10;
    /**
     * Session keys that say who the user is and what he may do; SPO_ parameters cannot set them,
     * and lookup prefers the session's value for them over the request's.
     */
    private static final List<String> LOGIN_KEYS = List.of("NAS_ID", "NAS_USER", "user", "memberingroups", "INTRANET-RIGHTS");

    /**
     * Shared by all requests; while it is null every request falls back to a new Management.
     */
    private static ManagementContext registered;
    /**
     * All logged-in sessions by NAS_ID; a concurrent map because requests run on their own threads
     * and may add or remove entries at the same time.
     */
    private static final Map<String, Hashtable> sessions = new ConcurrentHashMap<>();

    private final HttpExchange exchange;
    private final Response response;
    private nasObject no;
    private ManagementContext handler;
    /**
     * Fragments from define blocks, filled during parse and read by resolve; a later define of the
     * same name replaces an earlier one.
     */
    private final Map<String, List<Object>> defines = new HashMap<>();
    /**
     * Result sets by name; render registers an rs block here and open runs its SQL on first use.
     */
    private final Map<String, ResultRows> sets = new HashMap<>();
    /**
     * The row being repeated for each set name, which lookup reads for names of the form
     * set.column.
     */
    private final Map<String, Hashtable> rows = new HashMap<>();
    /**
     * Parameters as the client sent them, before serve adds keys; sessionLookup compares against
     * it to tell sent values from ones set later.
     */
    private Hashtable request;

    public ComfireThread(HttpExchange exchange) {
        this.exchange = exchange;
        this.response = new Response(exchange);
    }

    public static void registerManagement(ManagementContext context) {
        registered = context;
    }

    /**
     * Package-level so Sdc can end a session; it drops the entry without running UserLogout.
     */
    static void removeSession(String id) {
        sessions.remove(id);
    }

    /**
     * Each request gets its own connection, closed by try-with-resources; any failure is logged
     * and the exchange is still closed.
     */
    public void run() {
        try (Connection con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"),
                GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"))) {
            serve(con);
        } catch (Exception e) {
            ComfireLogger.log("Request " + exchange.getRequestURI() + " failed: " + e, 1);
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private void serve(Connection con) throws IOException, MessagingException {
        Hashtable user = parameters();
        // Cloned before request_scheme, client_info, SITE, NAS_ID and NAS_USER are added, so
        // request holds only what the client sent.
        request = (Hashtable) user.clone();
        user.put("request_scheme", "http");
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        user.put("client_info", agent != null ? agent : "");
        if (!user.containsKey("SITE"))
            user.put("SITE", DEFAULT_SITE);
        // NAS_ID wins over sessionID when both are given; an unknown id simply yields no session.
        String id = (String) (user.containsKey("NAS_ID") ? user.get("NAS_ID") : user.get("sessionID"));
        Hashtable global = id != null ? sessions.get(id) : null;
        // Ending a session runs the registered UserLogout on its data before dropping it; the
        // request then goes on as not logged in.
        if ("TRUE".equals(user.get("NAS_END_SESSION"))) {
            if (global != null)
                UserLogout.getRegistered().logout(global);
            if (id != null)
                removeSession(id);
            global = null;
        } else if (global == null && (user.containsKey("NAS_USER") || user.containsKey("NAS_PWD"))) {
            global = login(user, con);
        }
        // Without a session the page is forced to login and any NAS_ID the client sent is dropped;
        // this fresh global is never stored in sessions.
        if (global == null) {
            global = new Hashtable();
            global.put("netprocess", ComfireConfig.properties.getProperty("SERVLETPATH"));
            user.put("SITE", "login");
            user.remove("NAS_ID");
        } else {
            // The session's identity replaces whatever the request claimed, so hooks and pages see
            // the logged-in user.
            user.put("NAS_ID", global.get("NAS_ID"));
            user.put("NAS_USER", global.get("NAS_USER"));
        }
        // SPO_ sets what the pages keep in the session, but not who the user is and what he may
        for (Object key : new ArrayList<>(user.keySet()))
            if (key.toString().startsWith("SPO_") && user.get(key) instanceof String && !LOGIN_KEYS.contains(key.toString().substring(4)))
                global.put(key.toString().substring(4), user.get(key));

        no = new nasObject();
        no.user = user;
        no.global = global;
        no.con = con;
        no.out = response;
        no.site = (String) user.get("SITE");
        no.resultSetName = "rs1";
        no.theUser = (String) global.get("NAS_USER");
        no.thePassword = (String) global.get("NAS_PWD");
        // The registered context serves only logged-in requests; all others, the login page
        // included, go to a new Management.
        ManagementContext context = registered != null && global.containsKey("NAS_ID") ? registered.getInstance() : new Management();
        handler = context.getEventHandler(no);

        // Either hook may clear loadHtml: if onBeforeHtmlLoad does, loadHtml is skipped, and the
        // flag is read again afterwards to choose a raw reply.
        call(() -> handler.onBeforeHtmlLoad(no));
        if (no.loadHtml)
            call(() -> handler.loadHtml(no));
        if (!no.loadHtml) {
            // What handlers wrote to no.out is still in Response's buffer and goes out as the
            // reply, its leading lines as headers.
            response.sendBinary();
            return;
        }
        String lang = no.getLanguage();
        // A leading slash and a leading language folder are stripped, e.g. site /DE/mail with
        // language DE reads HTMLPATH/DE/mail.htm.
        String site = no.site.startsWith("/") ? no.site.substring(1) : no.site;
        if (site.startsWith(lang + "/"))
            site = site.substring(lang.length() + 1);
        File template = new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/" + lang + "/" + site + ".htm");
        // The canonical path must lie inside the language folder, so a site with .. parts leading
        // elsewhere gets a 404.
        if (!template.isFile() || !template.getCanonicalPath().startsWith(new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/" + lang).getCanonicalPath() + File.separator)) {
            response.startHtml(404);
            // The site name comes from the request, so it is escaped before going into HTML.
            write("Page not found: " + escape(site));
            return;
        }
        // startHtml first sends whatever handlers already buffered, so that text precedes the
        // template.
        response.startHtml(200);
        // defines is filled during this parse, so fragments declared anywhere in the page are
        // known before rendering begins.
        List<Object> page = parse(new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8));
        render(page);
        response.flush();
    }

    /** Logs in the user of the request's NAS_USER and NAS_PWD; null when that fails. */
    private Hashtable login(Hashtable user, Connection con) {
        Hashtable global = new Hashtable();
        global.put("netprocess", ComfireConfig.properties.getProperty("SERVLETPATH"));
        try {
            // The password is taken out of the parameters, so no placeholder can render it; a
            // missing one is passed as empty.
            Object password = user.remove("NAS_PWD");
            // A NamingException or RuntimeException from the wrapper means the login failed;
            // otherwise global becomes the new session.
            new nasObjectWrapper(user, global, con, (String) user.getOrDefault("NAS_USER", ""), password != null ? (String) password : "");
        } catch (NamingException | RuntimeException e) {
            ComfireLogger.log("Login of " + user.get("NAS_USER") + " failed: " + e, 5);
            // The message is looked up in English because no session language exists yet.
            user.put("ERROR-MESSAGE", GlobalConfig.getCode("EN" + "login001"));
            return null;
        }
        // The session id is a random UUID without dashes, 32 hex characters.
        String id = UUID.randomUUID().toString().replace("-", "");
        global.put("NAS_ID", id);
        sessions.put(id, global);
        return global;
    }

    /**
     * Hook failures are logged and swallowed so rendering goes on; whatever the hook set in no
     * before throwing is still used.
     */
    private void call(Runnable hook) {
        try {
            hook.run();
        } catch (RuntimeException e) {
            ComfireLogger.log("Hook of " + handler.getClass().getName() + " failed on " + no.site + ": " + e, 1);
            e.printStackTrace();
        }
    }

    /* ---------------------------------------- request parameters */

    private Hashtable parameters() throws IOException, MessagingException {
        Hashtable user = new Hashtable();
        Map<String, List<String>> values = new HashMap<>();
        // Query parameters are added first, so for a name given in both query and body the query
        // value becomes X.
        addQuery(values, exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data"))
                addMultipart(user, values, new MimeMultipart(new ByteArrayDataSource(body, type)));
            else
                addQuery(values, new String(body, StandardCharsets.ISO_8859_1));
        }
        // an empty field counts as not posted; a parameter given n times: X holds the first
        // value, X0 ... Xn-1 hold all of them
        for (List<String> v : values.values())
            v.removeIf(String::isEmpty);
        // After empty values are dropped, a name left with none disappears entirely: a=&a=x gives
        // only a=x, with no a0 or a1.
        values.values().removeIf(List::isEmpty);
        for (Map.Entry<String, List<String>> e : values.entrySet()) {
            // e.g. a=1&a=2 gives a=1, a0=1 and a1=2; a single value gives only a.
            user.put(e.getKey(), e.getValue().get(0));
            for (int i = 0; e.getValue().size() > 1 && i < e.getValue().size(); i++)
                user.put(e.getKey() + i, e.getValue().get(i));
        }
        return user;
    }

    /**
     * A pair without = counts as an empty value, which parameters later drops; names and values
     * are URL-decoded as UTF-8, so + becomes a space.
     */
    private static void addQuery(Map<String, List<String>> values, String query) {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.computeIfAbsent(name, k -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Fields of a multipart form; a file F gives F (its name), F_MIME_TYPE and NAS_FILE_UPLOAD_NAME (the stored upload). */
    private static void addMultipart(Hashtable user, Map<String, List<String>> values, MimeMultipart form) throws MessagingException, IOException {
        for (int i = 0; i < form.getCount(); i++) {
            BodyPart part = form.getBodyPart(i);
            // The field name comes from the name parameter of the part's Content-Disposition
            // header.
            String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
            byte[] data;
            try (InputStream in = part.getInputStream()) {
                data = in.readAllBytes();
            }
            String filename = part.getFileName();
            // A part without a file name is an ordinary field and follows the empty and repeat
            // rules; a file input left empty has an empty file name and is skipped.
            if (filename == null) {
                values.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
            } else if (!filename.isEmpty()) {
                // Each upload goes to a temporary file deleted when the JVM exits; with several
                // files NAS_FILE_UPLOAD_NAME holds only the last.
                Path upload = Files.createTempFile("upload", null);
                upload.toFile().deleteOnExit();
                Files.write(upload, data);
                // File fields bypass values, so they get no numbered copies, and a plain field of
                // the same name overwrites them later.
                user.put(name, filename);
                user.put(name + "_MIME_TYPE", new ContentType(part.getContentType()).getBaseType());
                user.put("NAS_FILE_UPLOAD_NAME", upload.toString());
            }
        }
    }

    /* ---------------------------------------- templates */

    private static final class Placeholder {
        final String name;

        Placeholder(String name) {
            this.name = name;
        }
    }

    /**
     * An rs, repeat, define or total tag; all but total also collect the parsed content up to
     * their closing tag.
     */
    private static final class Block {
        final String kind;
        final String name;
        final String[] args;
        final List<Object> body = new ArrayList<>();

        /**
         * args keeps all words, kind and name included, for has and get.
         */
        Block(String[] words) {
            kind = words[0];
            name = words.length > 1 ? words[1] : "";
            args = words;
        }

        boolean has(String flag) {
            for (String arg : args)
                if (arg.equals(flag))
                    return true;
            return false;
        }

        /**
         * e.g. table=T gives T; an absent key gives empty, which open treats as no table.
         */
        String get(String key) {
            for (String arg : args)
                if (arg.startsWith(key + "="))
                    return arg.substring(key.length() + 1);
            return "";
        }
    }

    /** The rows and the totalResults of one opened result set. */
    private static final class ResultRows {
        /**
         * Null for a set that a repeat or total names but no rs block defined; open then gives it
         * no rows.
         */
        final Block definition;
        /**
         * Null until open runs the query, which is what marks the set as opened.
         */
        List<Hashtable> rows;
        String total = "";

        ResultRows(Block definition) {
            this.definition = definition;
        }
    }

    /** The template as a tree: Strings, Placeholders and Blocks (rs, repeat, define, total). */
    private List<Object> parse(String text) {
        List<Object> root = new ArrayList<>();
        // A block's body is pushed at its opening tag and popped at any tag starting with /; a
        // closing tag at top level is ignored.
        List<List<Object>> stack = new ArrayList<>();
        stack.add(root);
        List<String> tokens = TemplateParser.tokens(text);
        for (int i = 0; i < tokens.size(); i++) {
            List<Object> current = stack.get(stack.size() - 1);
            String token = tokens.get(i);
            // Tokens alternate, text at even positions and tag contents at odd ones.
            if (i % 2 == 0) {
                current.add(token);
                continue;
            }
            String[] words = token.split("\\s+");
            if (words[0].equals("rs") || words[0].equals("repeat") || words[0].equals("define")) {
                Block block = new Block(words);
                // A define goes into defines instead of the tree, so it writes nothing where it
                // stands.
                if (block.kind.equals("define"))
                    defines.put(block.name, block.body);
                else
                    current.add(block);
                stack.add(block.body);
            } else if (words[0].startsWith("/") && stack.size() > 1) {
                // The closing tag's name is not checked, so {{/x}} closes whatever block is
                // innermost.
                stack.remove(stack.size() - 1);
            } else if (words[0].equals("total")) {
                current.add(new Block(words));
            } else {
                // Anything else, sql x included, becomes a placeholder named by the full tag text.
                current.add(new Placeholder(token));
            }
        }
        return root;
    }

    private void render(List<Object> nodes) throws IOException {
        for (Object node : nodes) {
            if (node instanceof String) {
                write((String) node);
            } else if (node instanceof Placeholder) {
                placeholder(((Placeholder) node).name);
            } else {
                Block block = (Block) node;
                if (block.kind.equals("rs")) {
                    // Registering replaces any earlier set of that name, so its rows are fetched
                    // anew on next use.
                    sets.put(block.name, new ResultRows(block));
                } else if (block.kind.equals("total")) {
                    write(open(block.name).total);
                } else {
                    // Only repeat blocks reach here, since defines are kept out of the tree.
                    repeat(block);
                }
            }
        }
    }

    private void repeat(Block block) throws IOException {
        List<Hashtable> result = open(block.name).rows;
        // For an empty set the handler may supply text in onFirstRepeatIsNull, which is written
        // instead of the body.
        if (result.isEmpty()) {
            no.resultSetName = block.name;
            no.onFirstRepeatIsNull = "";
            call(() -> handler.onFirstRepeatIsNull(no));
            write(no.onFirstRepeatIsNull);
            return;
        }
        // The row of an enclosing repeat over the same set is put back afterwards, so the outer
        // loop sees its own row again.
        Hashtable outer = rows.get(block.name);
        for (Hashtable row : result) {
            rows.put(block.name, row);
            // The row is also put into the parameters under the set's name for hooks to see, and
            // stays there after the loop.
            if (no.user != null)
                no.user.put(block.name, row);
            render(block.body);
        }
        if (outer != null)
            rows.put(block.name, outer);
        else
            rows.remove(block.name);
    }

    private void placeholder(String name) throws IOException {
        no.name = name;
        no.value = "";
        // The hook may rename the placeholder through no.name; null keeps the original name.
        call(() -> handler.onBeforeNASGetObject(no));
        String resolved = no.name != null ? no.name : name;
        String value = resolve(resolved);
        no.name = resolved;
        no.value = value;
        // What is rendered so far reaches the client before onAfterNASGetObject runs; the hook may
        // replace no.value, which is what gets written.
        response.flush();
        call(() -> handler.onAfterNASGetObject(no));
        write(no.value);
    }

    /** The current row of the set, then the request, then the session, then a fragment, else "". */
    private String resolve(String name) throws IOException {
        String value = lookup(name);
        if (value != null)
            return value;
        List<Object> fragment = defines.get(name);
        if (fragment == null)
            return "";
        // no.out is swapped for a buffer so the fragment's text becomes the value; finally
        // restores the stream even when rendering fails.
        OutputStream out = no.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        no.out = buffer;
        try {
            render(fragment);
        } finally {
            no.out = out;
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private String lookup(String name) {
        int dot = name.indexOf('.');
        // For rs1.users.mail the part before the first dot picks the row and the full name is the
        // key, matching how open stores columns.
        Hashtable row = dot > 0 ? rows.get(name.substring(0, dot)) : null;
        if (row != null && row.get(name) != null)
            return (String) row.get(name);
        // For LOGIN_KEYS the session's value beats the request's; only Strings count, so the row
        // that repeat put into user is skipped.
        if (no.user != null && !(LOGIN_KEYS.contains(name) && no.global.get(name) != null) && no.user.get(name) instanceof String)
            return (String) no.user.get(name);
        if (no.global.get(name) instanceof String)
            return (String) no.global.get(name);
        return null;
    }

    /** As lookup, but a value the request itself brought is passed over: the current row of the set, then the session. */
    private String sessionLookup(String name) {
        // Clones share value objects, so an identical reference means the client sent it
        // unchanged; such a value is passed over for the row or the session.
        if (no.user == null || no.user.get(name) == null || no.user.get(name) != request.get(name))
            return lookup(name);
        int dot = name.indexOf('.');
        Hashtable row = dot > 0 ? rows.get(name.substring(0, dot)) : null;
        if (row != null && row.get(name) != null)
            return (String) row.get(name);
        return no.global.get(name) instanceof String ? (String) no.global.get(name) : null;
    }

    /** Runs the set's SQL once, with onGetNumberOfResults before, and keeps its rows. */
    private ResultRows open(String name) {
        // A name with no rs block gets a definition-less set that stays empty.
        ResultRows set = sets.computeIfAbsent(name, k -> new ResultRows(null));
        if (set.rows != null)
            return set;
        set.rows = new ArrayList<>();
        if (set.definition == null)
            return set;
        // Two texts are built side by side: sql with ? for the driver, and inlined with quoted
        // values for the handler's SQLstring.
        StringBuilder sql = new StringBuilder();
        StringBuilder inlined = new StringBuilder();
        List<String> params = new ArrayList<>();
        for (Object part : set.definition.body) {
            if (part instanceof String) {
                sql.append(part);
                inlined.append(part);
            } else if (part instanceof Placeholder && ((Placeholder) part).name.startsWith("sql ")) {
                // sql x is inserted as text, taken from the row or session rather than from what
                // the client sent.
                String text = sessionLookup(((Placeholder) part).name.substring(4).trim());
                sql.append(text != null ? text : "");
                inlined.append(text != null ? text : "");
            } else if (part instanceof Placeholder) {
                // A missing value is bound as null and shown as NULL; inlined doubles quotes, so
                // O'Neil becomes 'O''Neil'.
                String value = lookup(((Placeholder) part).name);
                params.add(value);
                sql.append('?');
                inlined.append(value == null ? "NULL" : "'" + value.replace("'", "''") + "'");
            }
        }
        no.resultSetName = name;
        no.SQLstring = inlined.toString();
        // maxRows falls back to 10 and act to 1 when maxRowSide or NAS_ACT_ plus the set name is
        // missing or not a number.
        no.maxRows = 10;
        try {
            no.maxRows = Integer.parseInt((String) no.global.get("maxRowSide"));
        } catch (RuntimeException e) {
        }
        no.maxOnSite = MAX_ON_SITE;
        no.act = 1;
        try {
            no.act = Integer.parseInt((String) no.user.get("NAS_ACT_" + name));
        } catch (RuntimeException e) {
        }
        no.totalResults = "";
        // The handler may change maxRows, act and totalResults here before the query runs;
        // SQLstring is only shown to it, the query uses sql.
        call(() -> handler.onGetNumberOfResults(no));
        set.total = no.totalResults != null ? no.totalResults : "";
        // e.g. maxRows 10 and act 3 give LIMIT 10 OFFSET 20; act 0 or less gives offset 0.
        if (set.definition.has("paged"))
            sql.append(" LIMIT ").append(no.maxRows).append(" OFFSET ").append(Math.max(0, no.act - 1) * no.maxRows);
        try (PreparedStatement pst = no.con.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++)
                pst.setString(i + 1, params.get(i));
            ResultSet rs = pst.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Hashtable row = new Hashtable();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String label = md.getColumnLabel(i);
                    // Column mail of table users in rs1 becomes rs1.users.mail; a label with a
                    // dot, or no table from metadata or table=, gives rs1.label.
                    String table = md.getTableName(i).isEmpty() ? set.definition.get("table") : md.getTableName(i);
                    String key = label.contains(".") || table.isEmpty() ? label : table + "." + label;
                    String value = rs.getString(i);
                    row.put(name + "." + key, value != null ? value : "");
                }
                set.rows.add(row);
            }
        } catch (SQLException e) {
            // A failing query is logged with its SQL and keeps the rows read so far, so the page
            // renders with fewer or none.
            ComfireLogger.log("Result set " + name + " of " + no.site + " failed: " + e.getMessage() + "\n" + sql, 1);
        }
        return set;
    }

    /**
     * Null writes nothing; no.out is the response or a fragment buffer.
     */
    private void write(String text) throws IOException {
        if (text != null)
            no.out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /* ---------------------------------------- response */

    /**
     * The response body. Until the engine starts the HTML page it keeps what handlers write; a
     * binary page's header lines (up to the first empty line) become the HTTP headers.
     */
    private static final class Response extends OutputStream {
        private final HttpExchange exchange;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        /**
         * Null until startHtml or sendBinary; until then all writes go to buffer.
         */
        private OutputStream body;

        Response(HttpExchange exchange) {
            this.exchange = exchange;
        }

        void startHtml(int status) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // Length 0 sends the page chunked, so it can stream at any length.
            exchange.sendResponseHeaders(status, 0);
            body = exchange.getResponseBody();
            buffer.writeTo(body);
        }

        void sendBinary() throws IOException {
            byte[] data = buffer.toByteArray();
            String text = new String(data, StandardCharsets.ISO_8859_1);
            // ISO-8859-1 maps each byte to one char, so match positions are byte offsets into
            // data; the first blank line, LF or CRLF, ends the headers.
            Matcher blank = Pattern.compile("\r?\n\r?\n").matcher(text);
            int start = 0;
            if (blank.find()) {
                for (String line : text.substring(0, blank.start()).split("\r?\n")) {
                    int colon = line.indexOf(':');
                    // Content-length is dropped because the length is set from the body below;
                    // lines without a colon are ignored.
                    if (colon > 0 && !line.substring(0, colon).trim().equalsIgnoreCase("Content-length"))
                        exchange.getResponseHeaders().add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
                start = blank.end();
            } else {
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            }
            // Length -1 tells the server there is no body.
            exchange.sendResponseHeaders(200, data.length - start == 0 ? -1 : data.length - start);
            body = exchange.getResponseBody();
            body.write(data, start, data.length - start);
            body.flush();
        }

        public void write(int b) throws IOException {
            if (body != null)
                body.write(b);
            else
                buffer.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            if (body != null)
                body.write(b, off, len);
            else
                buffer.write(b, off, len);
        }

        public void flush() throws IOException {
            if (body != null)
                body.flush();
        }

        /**
         * Closing does nothing, so a handler closing no.out cannot end the exchange early; run
         * closes it.
         */
        public void close() {
        }
    }
}
