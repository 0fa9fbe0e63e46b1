/*
 * Answers the JDBC metadata calls and createIterable for the Avatica Meta API from the JDBC
 * connection registered under the handle's id. Each metadata override gets that connection's
 * DatabaseMetaData, calls the JDBC method of the same name, and passes the ResultSet to
 * metaResultSet. metaResultSet stores the result in the statement cache under a fresh statement id
 * and wraps it for the client. Pattern arguments are passed on as their string field s, so a null
 * Pat throws NullPointerException before the database is reached. createIterable returns rows
 * lazily, calling this Meta's fetch with a running row offset whenever the current frame runs out.
 */
package org.apache.calcite.avatica.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.apache.calcite.avatica.AvaticaStatement;
import org.apache.calcite.avatica.MissingResultsException;
import org.apache.calcite.avatica.NoSuchStatementException;
import org.apache.calcite.avatica.QueryState;
import org.apache.calcite.avatica.remote.TypedValue;

/**
 * The Meta that PhoenixJdbcMetaWithTrace forwards every call to. It answers them over JDBC
 * connections to the database at the given URL. JdbcMeta answers some metadata calls and
 * createIterable with null; they are answered here from the connection instead.
 */
public class PhoenixJdbcMeta extends JdbcMeta {

    /**
     * Passes url and info unchanged to JdbcMeta, and any SQLException it raises reaches the
     * caller.
     */
    public PhoenixJdbcMeta(String url, Properties info) throws SQLException {
        super(url, info);
    }

    @Override
    public MetaResultSet getImportedKeys(ConnectionHandle ch, String catalog, String schema,
            String table) {
        try {
            // In JDBC terms these are the primary keys that the foreign keys of the given table
            // point at; for CHILD referencing PARENT, asking about CHILD gives the key
            // FK_CHILD_PARENT.
            return metaResultSet(ch, metaData(ch).getImportedKeys(catalog, schema, table));
        } catch (SQLException e) {
            // These Meta methods declare no checked exception, so the SQLException travels as the
            // cause of an unchecked one.
            throw new RuntimeException(e);
        }
    }

    @Override
    public MetaResultSet getExportedKeys(ConnectionHandle ch, String catalog, String schema,
            String table) {
        try {
            // The reverse of getImportedKeys: foreign keys in other tables that point at this
            // table's primary key, so asking about PARENT also gives FK_CHILD_PARENT.
            return metaResultSet(ch, metaData(ch).getExportedKeys(catalog, schema, table));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public MetaResultSet getCrossReference(ConnectionHandle ch, String parentCatalog,
            String parentSchema, String parentTable, String foreignCatalog,
            String foreignSchema, String foreignTable) {
        try {
            // Only the foreign keys of the foreign table that point at the primary key of the
            // parent table are listed.
            return metaResultSet(ch, metaData(ch).getCrossReference(parentCatalog, parentSchema,
                    parentTable, foreignCatalog, foreignSchema, foreignTable));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public MetaResultSet getIndexInfo(ConnectionHandle ch, String catalog, String schema,
            String table, boolean unique, boolean approximate) {
        try {
            // With unique true, only unique indexes are listed; with approximate true, the driver
            // may give approximate statistics.
            return metaResultSet(ch,
                    metaData(ch).getIndexInfo(catalog, schema, table, unique, approximate));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public MetaResultSet getUDTs(ConnectionHandle ch, String catalog, Pat schemaPattern,
            Pat typeNamePattern, int[] types) {
        try {
            // When types is null, the JDBC method lists every kind of user-defined type instead of
            // filtering by type code.
            return metaResultSet(ch,
                    metaData(ch).getUDTs(catalog, schemaPattern.s, typeNamePattern.s, types));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public MetaResultSet getSuperTypes(ConnectionHandle ch, String catalog, Pat schemaPattern,
            Pat typeNamePattern) {
        try {
            return metaResultSet(ch,
                    metaData(ch).getSuperTypes(catalog, schemaPattern.s, typeNamePattern.s));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public MetaResultSet getSuperTables(ConnectionHandle ch, String catalog, Pat schemaPattern,
            Pat tableNamePattern) {
        try {
            return metaResultSet(ch,
                    metaData(ch).getSuperTables(catalog, schemaPattern.s, tableNamePattern.s));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public MetaResultSet getAttributes(ConnectionHandle ch, String catalog, Pat schemaPattern,
            Pat typeNamePattern, Pat attributeNamePattern) {
        try {
            return metaResultSet(ch, metaData(ch).getAttributes(catalog, schemaPattern.s,
                    typeNamePattern.s, attributeNamePattern.s));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public MetaResultSet getClientInfoProperties(ConnectionHandle ch) {
        try {
            // Takes no filter, so the client gets every client-info property the driver reports.
            return metaResultSet(ch, metaData(ch).getClientInfoProperties());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public MetaResultSet getFunctions(ConnectionHandle ch, String catalog, Pat schemaPattern,
            Pat functionNamePattern) {
        try {
            return metaResultSet(ch,
                    metaData(ch).getFunctions(catalog, schemaPattern.s, functionNamePattern.s));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public MetaResultSet getFunctionColumns(ConnectionHandle ch, String catalog,
            Pat schemaPattern, Pat functionNamePattern, Pat columnNamePattern) {
        try {
            return metaResultSet(ch, metaData(ch).getFunctionColumns(catalog, schemaPattern.s,
                    functionNamePattern.s, columnNamePattern.s));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public MetaResultSet getPseudoColumns(ConnectionHandle ch, String catalog, Pat schemaPattern,
            Pat tableNamePattern, Pat columnNamePattern) {
        try {
            return metaResultSet(ch, metaData(ch).getPseudoColumns(catalog, schemaPattern.s,
                    tableNamePattern.s, columnNamePattern.s));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The rows of firstFrame, then those of each frame that fetch returns after it, until a frame
     * is done. Frames are fetched only as the iteration reaches them, since the caller iterates
     * the result later and may stop early.
     */
    @Override
    public Iterable<Object> createIterable(final StatementHandle handle, QueryState state,
            Signature signature, List<TypedValue> parameterValues, final Frame firstFrame) {
        return new Iterable<Object>() {
            @Override
            public Iterator<Object> iterator() {
                return new Iterator<Object>() {
                    // Fields of the iterator, so each iterator() call starts again at firstFrame
                    // and its offset instead of continuing from an earlier pass.
                    private Frame frame = firstFrame;
                    private Iterator<Object> rows = firstFrame.rows.iterator();
                    // Holds the index of the next row to be returned, so that the next fetch
                    // starts directly after the last row given out.
                    private long offset = firstFrame.offset;

                    @Override
                    public boolean hasNext() {
                        // A loop and not an if, because a fetched frame can hold no rows without
                        // being done; the loop keeps fetching until it gets a row or reaches a
                        // done frame.
                        while (!rows.hasNext()) {
                            if (frame.done) {
                                return false;
                            }
                            try {
                                // Example: the first frame has offset 0 and holds two rows, and
                                // the caller has taken both, so offset is 2 and the fetch asks for
                                // rows from 2 on.
                                frame = fetch(handle, offset, AvaticaStatement.DEFAULT_FETCH_SIZE);
                            } catch (NoSuchStatementException | MissingResultsException e) {
                                // Iterator methods cannot throw checked exceptions, so fetch
                                // failures reach the caller wrapped.
                                throw new RuntimeException(e);
                            }
                            rows = frame.rows.iterator();
                        }
                        return true;
                    }

                    @Override
                    public Object next() {
                        // hasNext is called first so that it can move to a frame that has rows;
                        // without it, next would fail at the end of each frame.
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        // Counts the row before it is returned, so offset always equals the number
                        // of rows handed out.
                        offset++;
                        return rows.next();
                    }
                };
            }
        };
    }

    private DatabaseMetaData metaData(ConnectionHandle ch) throws SQLException {
        return getConnection(ch.id).getMetaData();
    }

    /**
     * Registers the metadata result set under a new statement id, as JdbcMeta does for its own
     * metadata calls, so that the client's fetch and closeStatement find it.
     */
    private MetaResultSet metaResultSet(ConnectionHandle ch, ResultSet rs) throws SQLException {
        // Comes from the same generator as other statement ids, so a metadata result never shares
        // an id with a statement.
        final int stmtId = getStatementIdGenerator().getAndIncrement();
        // Links the result set to the statement that produced it, so both are found under one id.
        final StatementInfo statementInfo = new StatementInfo(rs.getStatement());
        statementInfo.setResultSet(rs);
        // Stored before the handle goes back, so the client's following fetch or closeStatement
        // can find it.
        getStatementCache().put(stmtId, statementInfo);
        // Builds the client-side result from rs under the new statement id, including the first
        // frame of rows.
        return JdbcResultSet.create(ch.id, stmtId, rs);
    }
}
