package org.apache.calcite.avatica.jdbc;

import java.sql.SQLException;
import java.util.Properties;

/**
 * The Meta that PhoenixJdbcMetaWithTrace forwards every call to. It answers them over JDBC
 * connections to the database at the given URL.
 */
public class PhoenixJdbcMeta extends JdbcMeta {

    public PhoenixJdbcMeta(String url, Properties info) throws SQLException {
        super(url, info);
    }
}
