/*
 * Checks the metadata calls and createIterable that PhoenixJdbcMeta adds, calling them through
 * PhoenixJdbcMetaWithTrace over an in-memory HSQLDB. setUp rebuilds a PARENT table with five rows
 * and a CHILD table whose foreign key references PARENT. It then opens a meta connection under a
 * random id, which every test uses. The key and index results are read from the first frame only.
 */
package org.apache.calcite.avatica.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.calcite.avatica.Meta.ConnectionHandle;
import org.apache.calcite.avatica.Meta.ExecuteResult;
import org.apache.calcite.avatica.Meta.MetaResultSet;
import org.apache.calcite.avatica.Meta.StatementHandle;
import org.junit.Before;
import org.junit.Test;

/**
 * The calls that PhoenixJdbcMeta answers itself, in process through PhoenixJdbcMetaWithTrace.
 */
public class PhoenixJdbcMetaTest {

    /**
     * A named in-memory HSQLDB is shared within the JVM, so the plain connection in setUp and the
     * meta's own connection see the same tables.
     */
    private static final String URL = "jdbc:hsqldb:mem:meta";

    private PhoenixJdbcMetaWithTrace meta;
    private ConnectionHandle ch;

    @Before
    public void setUp() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL);
                Statement statement = connection.createStatement()) {
            // Removes everything from earlier tests, so the CREATE TABLE statements never meet
            // existing tables.
            statement.execute("DROP SCHEMA PUBLIC CASCADE");
            statement.execute("CREATE TABLE PARENT (ID INT PRIMARY KEY)");
            statement.execute("CREATE TABLE CHILD (ID INT PRIMARY KEY, PARENT_ID INT,"
                    + " CONSTRAINT FK_CHILD_PARENT FOREIGN KEY (PARENT_ID) REFERENCES PARENT (ID))");
            statement.execute("INSERT INTO PARENT VALUES (1), (2), (3), (4), (5)");
        }
        meta = new PhoenixJdbcMetaWithTrace(new PhoenixJdbcMeta(URL, new Properties()));
        // A random id gives each test its own connection handle in the meta.
        ch = new ConnectionHandle(UUID.randomUUID().toString());
        meta.openConnection(ch, Collections.<String, String>emptyMap());
    }

    @Test
    public void keyAndIndexMetadataNameTheForeignKeyAndPrimaryKey() {
        assertEquals(Arrays.asList("FK_CHILD_PARENT"),
                column(meta.getImportedKeys(ch, null, "PUBLIC", "CHILD"), "FK_NAME"));
        assertEquals(Arrays.asList("FK_CHILD_PARENT"),
                column(meta.getExportedKeys(ch, null, "PUBLIC", "PARENT"), "FK_NAME"));
        assertEquals(Arrays.asList("FK_CHILD_PARENT"), column(meta.getCrossReference(ch,
                null, "PUBLIC", "PARENT", null, "PUBLIC", "CHILD"), "FK_NAME"));
        // Only the primary key index on PARENT.ID is unique, so it is the only row, and NON_UNIQUE
        // is false.
        MetaResultSet index = meta.getIndexInfo(ch, null, "PUBLIC", "PARENT", true, false);
        assertEquals(Arrays.asList("ID"), column(index, "COLUMN_NAME"));
        assertEquals(Arrays.asList(false), column(index, "NON_UNIQUE"));
    }

    @Test
    public void createIterableYieldsFirstFrameThenFetchedRows() throws Exception {
        StatementHandle sh = meta.createStatement(ch);
        // The limit -1 puts no cap on rows, and 2 caps the first frame, so the first frame holds
        // IDs 1 and 2 and is not done; rows 3 to 5 can only arrive through createIterable's
        // fetches.
        ExecuteResult result = meta.prepareAndExecute(sh, "SELECT ID FROM PARENT ORDER BY ID",
                -1, 2, null);
        MetaResultSet rs = result.resultSets.get(0);
        assertFalse(rs.firstFrame.done);

        List<Object> ids = new ArrayList<Object>();
        // The state and parameters are passed as null because createIterable here reads only the
        // handle and the first frame.
        for (Object row : meta.createIterable(sh, null, rs.signature, null, rs.firstFrame)) {
            ids.add(((Object[]) row)[0]);
        }
        assertEquals(Arrays.<Object>asList(1, 2, 3, 4, 5), ids);
    }

    /**
     * Finds the first column whose label is name, and throws IndexOutOfBoundsException if there is
     * none. Only the first frame is read, so a longer result would be cut short.
     */
    private static List<Object> column(MetaResultSet rs, String name) {
        int index = 0;
        while (!rs.signature.columns.get(index).label.equals(name)) {
            index++;
        }
        List<Object> values = new ArrayList<Object>();
        for (Object row : rs.firstFrame.rows) {
            values.add(((Object[]) row)[index]);
        }
        return values;
    }
}
