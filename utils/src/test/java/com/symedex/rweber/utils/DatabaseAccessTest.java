/*
 * Drives DatabaseAccess objects made by DatabaseAccessFactory against a MariaDB server and a new
 * Access .mdb file through one shared write-then-read routine, and checks that a refused login
 * makes createPrep give null. Each database test creates access_test its own way before the shared
 * routine clears and refills it.
 */
package com.symedex.rweber.utils;

import static org.junit.Assert.*;

import com.symedex.rweber.utils.database.DatabaseAccess;
import com.symedex.rweber.utils.database.DatabaseAccessFactory;

import java.io.File;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

public class DatabaseAccessTest {
    /**
     * Writes a row through the access and reads it back.
     */
    private static void writeAndRead(DatabaseAccess access) throws Exception {
        // Clearing first keeps the single-row check below true however often the test has run.
        access.executeUpdate(access.createPrep("delete from access_test"));
        PreparedStatement insert = access.createPrep("insert into access_test (id, name) values (?, ?)");
        insert.setInt(1, 7);
        insert.setString(2, "seven");
        // executeUpdate gives the affected row count, which is one for this insert.
        assertEquals(1, access.executeUpdate(insert));

        ResultSet rows = access.execute(access.createPrep("select id, name from access_test"));
        assertTrue(rows.next());
        assertEquals("seven", rows.getString("name"));
        // Exactly one row must be there: the one just inserted.
        assertFalse(rows.next());
        access.disconnect();
    }

    /**
     * Needs the MariaDB database and user that .ci/run sets up.
     */
    @Test
    public void mysqlOnMariaDB() throws Exception {
        DatabaseAccess access = DatabaseAccessFactory.createDBAccess(DatabaseAccess.DB_MY_SQL);
        // The last entry is the server host here; for the Access test it is the database file.
        access.setConnection(new String[]{"conductor", "conductor", "conductor", "localhost"});
        access.executeUpdate(access.createPrep("create table if not exists access_test (id int, name varchar(20))"));
        writeAndRead(access);
    }

    @Test
    public void refusedConnectionGivesNoStatement() {
        DatabaseAccess access = DatabaseAccessFactory.createDBAccess(DatabaseAccess.DB_MY_SQL);
        access.setConnection(new String[]{"conductor", "conductor", "wrong", "localhost"});
        // With one credential wrong the connection is refused, and createPrep gives null rather
        // than throwing.
        assertNull(access.createPrep("select 1"));
    }

    @Test
    public void msAccessOnAnMdbFile() throws Exception {
        // A unique temporary name with .mdb appended; UCanAccess creates the file itself in the
        // 2003 format when it connects.
        File mdb = new File(File.createTempFile("access", "").getPath() + ".mdb");
        DriverManager.getConnection("jdbc:ucanaccess://" + mdb + ";newDatabaseVersion=V2003").createStatement()
                .execute("create table access_test (id int, name varchar(20))");

        DatabaseAccess access = DatabaseAccessFactory.createDBAccess(DatabaseAccess.DB_ACCESS);
        // Only the file path is given, with empty credentials.
        access.setConnection(new String[]{"", "", "", mdb.toString()});
        writeAndRead(access);
    }
}
