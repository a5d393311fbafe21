package com.calralia.server;

import com.calralia.groupware.InitWorker;
import com.calralia.thread.ComfireThread;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Starts the groupware: names the configuration file (argument, default
 * conf/groupware.properties) in the system property openexchange.propfile, from which
 * ComfireConfig and GlobalConfig load it, creates the database when it is
 * missing and runs the db_init scripts on it, loads the STARTCLASSES (their static blocks
 * register the groupware's management context and logout), and serves SERVLETPATH and, from the
 * folder images, IMGDIR over HTTP on the loopback port HTTPPORT.
 */
public class ComfireServer {

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "conf/groupware.properties");
    }

    public static HttpServer start(String propfile) throws IOException, SQLException {
        System.setProperty("openexchange.propfile", propfile);
        Properties properties = ComfireConfig.properties;
        GlobalConfig.loadConf(propfile);
        nasObject.imgDir = properties.getProperty("IMGDIR");
        nasObject.soundDir = properties.getProperty("SOUNDDIR");
        new InitWorker();
        new File(properties.getProperty("SETTINGSSTOREPATH")).mkdirs();
        initDatabase();
        for (String name : properties.getProperty("STARTCLASSES").split("\\s+")) {
            try {
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                ComfireLogger.log("Start class " + name + " not found", 3);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(properties.getProperty("HTTPPORT"))), 0);
        server.createContext(properties.getProperty("SERVLETPATH"), exchange -> new ComfireThread(exchange).run());
        server.createContext(nasObject.imgDir, ComfireServer::serveImage);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        ComfireLogger.log("Groupware listening on http://localhost:" + properties.getProperty("HTTPPORT") + properties.getProperty("SERVLETPATH"), 5);
        return server;
    }

    /** Answers the file of the request's path below IMGDIR from the folder images, or 404. */
    private static void serveImage(HttpExchange exchange) throws IOException {
        Path file = Paths.get("images", exchange.getRequestURI().getPath().substring(nasObject.imgDir.length())).normalize();
        if (file.startsWith("images") && Files.isRegularFile(file)) {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "image/" + file.toString().substring(file.toString().lastIndexOf('.') + 1));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else
            exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    /** Creates the database of db_connection when it is missing and then runs the db_init scripts. */
    private static void initDatabase() throws IOException, SQLException {
        String url = GlobalConfig.getParameter("db_connection");
        URI uri = URI.create(url.substring("jdbc:".length()));
        String database = uri.getPath().substring(1);
        String admin = url.replace(uri.getRawPath(), "/postgres");
        try (Connection con = DriverManager.getConnection(admin, GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
                PreparedStatement pst = con.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
            pst.setString(1, database);
            if (pst.executeQuery().next())
                return;
            con.createStatement().execute("CREATE DATABASE \"" + database + "\"");
        }
        try (Connection con = DriverManager.getConnection(url, GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"))) {
            for (String script : GlobalConfig.getParameter("db_init").split("\\s+"))
                con.createStatement().execute(new String(Files.readAllBytes(Paths.get(script)), StandardCharsets.UTF_8));
        }
        ComfireLogger.log("Database " + database + " created", 5);
    }
}
