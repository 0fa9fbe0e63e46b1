/*
 * Runs each client job through the server that QueryServer.start() returns, with Avatica's remote
 * JDBC driver over protobuf. One server on a free port and one in-memory HSQLDB are shared by the
 * whole class, and each test opens and closes its own connection. The database keeps its tables
 * between tests, so each test creates a table with its own name. The rows and column helpers read
 * a result to the end and then close it.
 */
package org.apache.calcite.avatica.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.avatica.server.HttpServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job through the server that QueryServer.start() returns, with a connection from Avatica's
 * remote driver over protobuf.
 */
public class QueryServerTest {

    private static HttpServer server;
    private Connection connection;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server choose a free port; connect reads it back with getPort.
        server = QueryServer.start("jdbc:hsqldb:mem:server", 0);
    }

    @AfterClass
    public static void stopServer() {
        // Runs once, after all tests, because every test shares this server.
        server.stop();
    }

    @Before
    public void connect() throws Exception {
        // The client must use protobuf too, since that is the only serialization the server's
        // handler is built with.
        connection = DriverManager.getConnection("jdbc:avatica:remote:url=http://localhost:"
                + server.getPort() + ";serialization=PROTOBUF");
    }

    @After
    public void disconnect() throws Exception {
        connection.close();
    }

    @Test
    public void connectionPropertiesReachTheDatabase() throws Exception {
        connection.setAutoCommit(false);
        // With read-only on, the CREATE TABLE below must fail, which shows the setting reached the
        // database connection.
        connection.setReadOnly(true);
        assertFalse(connection.getAutoCommit());
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE READ_ONLY (ID INT)");
            fail("DDL on a read-only connection");
        } catch (SQLException expected) {
        }
        // Read-only is turned off again before the metadata check, whose list of numeric functions
        // is expected to include ABS.
        connection.setReadOnly(false);
        assertTrue(connection.getMetaData().getNumericFunctions().contains("ABS"));
    }

    @Test
    public void statementCreatesInsertsAndReadsBack() throws Exception {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE PLAIN (ID INT, NAME VARCHAR(10))");
            // Two rows are inserted by one statement, so the update count is 2.
            assertEquals(2, statement.executeUpdate("INSERT INTO PLAIN VALUES (1, 'a'), (2, 'b')"));
            // rows joins the columns of each row with no separator, so (1, 'a') and (2, 'b')
            // become 1a2b.
            assertEquals("1a2b", rows(statement.executeQuery("SELECT * FROM PLAIN ORDER BY ID")));
        }
    }

    @Test
    public void preparedStatementReadsRowsOverSeveralFrames() throws Exception {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE PREPARED (ID INT)");
        }
        StringBuilder expected = new StringBuilder();
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO PREPARED VALUES (?)")) {
            // Inserts 150 rows one at a time; expected keeps only IDs 10 to 149, the 140 rows the
            // select must return in order.
            for (int i = 0; i < 150; i++) {
                insert.setInt(1, i);
                insert.executeUpdate();
                if (i >= 10) {
                    expected.append(i);
                }
            }
        }
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT ID FROM PREPARED WHERE ID >= ? ORDER BY ID")) {
            select.setInt(1, 10);
            assertEquals(expected.toString(), rows(select.executeQuery()));
        }
    }

    @Test
    public void batchesGiveTheirUpdateCounts() throws Exception {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE BATCH (ID INT)");
            statement.addBatch("INSERT INTO BATCH VALUES (1)");
            statement.addBatch("INSERT INTO BATCH VALUES (2)");
            // Each statement in the batch inserts one row, so each count is 1.
            assertArrayEquals(new int[] {1, 1}, statement.executeBatch());
        }
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO BATCH VALUES (?)")) {
            insert.setInt(1, 3);
            insert.addBatch();
            insert.setInt(1, 4);
            insert.addBatch();
            // A prepared batch sends the same statement twice with different values, and again
            // each insert counts one row.
            assertArrayEquals(new int[] {1, 1}, insert.executeBatch());
        }
        try (Statement statement = connection.createStatement()) {
            assertEquals("1234", rows(statement.executeQuery("SELECT ID FROM BATCH ORDER BY ID")));
        }
    }

    @Test
    public void rollbackDropsAndCommitKeepsAnInsert() throws Exception {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE TX (ID INT)");
            // With autocommit off, the insert of 1 is undone by rollback and only the insert of 2
            // is kept by commit, so TX ends with the single row 2.
            connection.setAutoCommit(false);
            statement.executeUpdate("INSERT INTO TX VALUES (1)");
            connection.rollback();
            statement.executeUpdate("INSERT INTO TX VALUES (2)");
            connection.commit();
            assertEquals("2", rows(statement.executeQuery("SELECT ID FROM TX")));
        }
    }

    @Test
    public void metadataFindsTheTable() throws Exception {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE META (ID INT)");
        }
        DatabaseMetaData metaData = connection.getMetaData();
        // In JDBC's metadata layout, column 3 of getTables is TABLE_NAME and column 4 of
        // getColumns is COLUMN_NAME.
        assertEquals(Collections.singletonList("META"), column(metaData.getTables(null, "PUBLIC", "META", null), 3));
        assertEquals(Collections.singletonList("ID"), column(metaData.getColumns(null, "PUBLIC", "META", null), 4));
        // Column 1 holds the schema, catalog, table-type and type names for these four calls; the
        // test expects HSQLDB to report PUBLIC as both a schema and a catalog.
        assertTrue(column(metaData.getSchemas(), 1).contains("PUBLIC"));
        assertTrue(column(metaData.getCatalogs(), 1).contains("PUBLIC"));
        assertTrue(column(metaData.getTableTypes(), 1).contains("TABLE"));
        assertTrue(column(metaData.getTypeInfo(), 1).contains("INTEGER"));
    }

    @Test
    public void sqlErrorReachesTheClientAndTheConnectionGoesOn() throws Exception {
        try (Statement statement = connection.createStatement()) {
            try {
                // The error from the database reaches the client as an SQLException.
                statement.executeQuery("SELECT * FROM MISSING");
                fail("select from a missing table");
            } catch (SQLException expected) {
            }
            // The same statement still works after the failure, so one error does not break the
            // connection or the statement.
            assertEquals("1", rows(statement.executeQuery("VALUES (1)")));
        }
    }

    /** The rows' columns, joined without separators. */
    private static String rows(ResultSet rs) throws SQLException {
        StringBuilder text = new StringBuilder();
        while (rs.next()) {
            // Column indexes are 1-based, and the count is read again for each row.
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                text.append(rs.getString(i));
            }
        }
        rs.close();
        return text.toString();
    }

    private static List<String> column(ResultSet rs, int index) throws SQLException {
        // index is 1-based, as in ResultSet.getString.
        List<String> values = new ArrayList<String>();
        while (rs.next()) {
            values.add(rs.getString(index));
        }
        rs.close();
        return values;
    }
}
