package com.calralia.stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldif.LDIFReader;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-ins for the servers outside the groupware, on the loopback ports of the groupware's
 * configuration file (argument): the LDAP directory (an in-memory UnboundID server loaded from
 * directory.ldif, without schema checks) at ldap_host, the mail server (GreenMail: SMTP at
 * smtpport, IMAP at imapport, a mailbox for each directory user: login uid, password
 * userPassword, address mail), and the webmail's session end at webmailHostname, which answers
 * /servlet/webmail and records each ended session.
 */
public class Stubs {

    /** The NAS_IDs whose webmail session was ended. */
    public static final List<String> endedWebmailSessions = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "conf/groupware.properties");
    }

    public static void start(String propfile) throws Exception {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(propfile)) {
            config.load(in);
        }
        InMemoryDirectoryServerConfig ldap = new InMemoryDirectoryServerConfig("dc=calralia,dc=example");
        ldap.setSchema(null);
        ldap.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port(config, "ldap_host"), null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(ldap);
        try (LDIFReader ldif = new LDIFReader(Stubs.class.getResourceAsStream("/directory.ldif"))) {
            directory.importFromLDIF(true, ldif);
        }
        directory.startListening();

        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        GreenMail mail = new GreenMail(new ServerSetup[] {
                new ServerSetup(port(config, "smtpport"), loopback, ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(port(config, "imapport"), loopback, ServerSetup.PROTOCOL_IMAP) });
        for (SearchResultEntry user : directory.search("dc=calralia,dc=example", SearchScope.SUB, "(objectClass=posixAccount)").getSearchEntries())
            mail.setUser(user.getAttributeValue("mail"), user.getAttributeValue("uid"), user.getAttributeValue("userPassword"));
        mail.start();

        HttpServer webmail = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port(config, "webmailHostname")), 0);
        webmail.createContext("/servlet/webmail", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            if (query != null && query.contains("NAS_END_SESSION=TRUE")) {
                String id = query.replaceAll(".*NAS_ID=([^&]*).*", "$1");
                endedWebmailSessions.add(id);
                System.err.println("webmail stand-in: session " + id + " ended");
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        webmail.start();
    }

    private static int port(Properties config, String key) {
        String hostPort = config.getProperty(key);
        return Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(':') + 1));
    }
}
