package org.apache.calcite.avatica.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import org.apache.calcite.avatica.remote.Driver;
import org.apache.calcite.avatica.remote.LocalService;
import org.apache.calcite.avatica.server.HttpServer;
import org.apache.htrace.HTraceConfiguration;
import org.apache.htrace.Trace;
import org.apache.htrace.impl.StandardOutSpanReceiver;

/**
 * Serves PhoenixJdbcMetaWithTrace to remote JDBC clients over Avatica's HTTP server. Protobuf
 * serialization is used because the wrapper is a ProtobufMeta, and only protobuf batches reach
 * its executeBatchProtobuf.
 */
public class QueryServer {

    /**
     * args[0] is the JDBC URL of the database, args[1] the port to listen on.
     */
    public static void main(String[] args) throws Exception {
        start(args[0], Integer.parseInt(args[1])).join();
    }

    /**
     * Starts the server and returns it; with port 0 it listens on a free port, read by getPort().
     * Every finished span is printed on standard output.
     */
    public static HttpServer start(String url, int port) throws SQLException {
        Trace.addReceiver(new StandardOutSpanReceiver(HTraceConfiguration.EMPTY));
        PhoenixJdbcMetaWithTrace meta =
                new PhoenixJdbcMetaWithTrace(new PhoenixJdbcMeta(url, new Properties()));
        HttpServer server = new HttpServer.Builder<Object>()
                .withHandler(new LocalService(meta), Driver.Serialization.PROTOBUF)
                .withPort(port)
                .build();
        server.start();
        return server;
    }
}
