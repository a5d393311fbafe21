/*
 * Checks the schema on the database that GroupwareServer.start prepared. One test runs
 * db/schema.sql a second time on it. The other matches each field named in the conf/METADB files
 * against information_schema. Both connect with the db settings read through GlobalConfig.
 */
package com.calralia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.tools.conf.GlobalConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SchemaTest {

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"),
                GlobalConfig.getParameter("db_pass"));
    }

    @Test
    void schemaLoadsAgainOnTheDatabaseTheStartLoadedIt() throws Exception {
        try (Connection con = connect()) {
            // The whole script is sent as one statement string and must succeed on a database that
            // already holds its objects.
            con.createStatement().execute(Files.readString(Paths.get("db/schema.sql")));
            // nextval only proves that the serial_id sequence exists. The row count is read after
            // the second run, so a run that added rows to usr_general_rights again would fail
            // here.
            ResultSet rs = con.createStatement().executeQuery("SELECT nextval('serial_id'), count(*) FROM usr_general_rights");
            assertTrue(rs.next());
            assertEquals(4, rs.getInt(2));
        }
    }

    @Test
    void everyMetadbFieldIsAColumnOfItsTable() throws Exception {
        try (Connection con = connect();
                PreparedStatement pst = con.prepareStatement("SELECT 1 FROM information_schema.columns WHERE table_name = ? AND column_name = ?")) {
            // listFiles returns null when conf/METADB is missing, and the loop then ends the test
            // with a NullPointerException.
            for (File f : new File("conf/METADB").listFiles()) {
                List<String> lines = Files.readAllLines(f.toPath());
                assertTrue(lines.size() > 0, f.getName());
                for (String line : lines) {
                    // Only the first token of a line counts, up to a comma or space. Its second
                    // and third dot-separated parts are the table and column, so x.contact.name
                    // checks column name in table contact. A blank line or a token with fewer than
                    // two dots throws instead of failing an assertion.
                    String[] name = line.split("[, ]+")[0].split("\\.");
                    pst.setString(1, name[1]);
                    pst.setString(2, name[2]);
                    assertTrue(pst.executeQuery().next(), f.getName() + ": " + line);
                }
            }
        }
    }
}
