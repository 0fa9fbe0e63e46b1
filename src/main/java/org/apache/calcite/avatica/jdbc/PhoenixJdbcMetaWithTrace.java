/*
 * Forwards every ProtobufMeta call to a PhoenixJdbcMeta delegate and wraps each forwarded call in
 * a tracing span named after the method. Each method builds an anonymous callable that calls the
 * delegate with the same arguments, then hands it to CallRunner together with a new
 * TracingWrapper. The wrapper's before() opens a span only when the thread has no current span.
 * Its after() closes only a span that it opened itself, then logs any span still left current. The
 * only state shared across calls is the delegate and the static logger. Span state lives in each
 * per-call wrapper.
 */
package org.apache.calcite.avatica.jdbc;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.calcite.avatica.Meta;
import org.apache.calcite.avatica.MissingResultsException;
import org.apache.calcite.avatica.NoSuchStatementException;
import org.apache.calcite.avatica.QueryState;
import org.apache.calcite.avatica.proto.Requests;
import org.apache.calcite.avatica.remote.ProtobufMeta;
import org.apache.calcite.avatica.remote.TypedValue;
import org.apache.htrace.Trace;
import org.apache.htrace.TraceScope;
import org.apache.phoenix.call.CallRunner;
import org.apache.phoenix.call.CallRunner.CallableThrowable;
import org.apache.phoenix.call.CallRunner.CallableThrowableTwoException;
import org.apache.phoenix.call.CallWrapper;
import org.apache.phoenix.trace.util.Tracing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * wrap the PhoenixJdbcMeta and add trace info.
 */
public class PhoenixJdbcMetaWithTrace implements ProtobufMeta {

    /**
     * Shared by every TracingWrapper instance. It is used only to report spans found open around a
     * call, never to log the calls themselves.
     */
    private static final Logger LOG = LoggerFactory
            .getLogger(PhoenixJdbcMetaWithTrace.class);
    /**
     * The delegate that does all the real work. Every interface method forwards here with its
     * arguments unchanged. It is set once in the constructor and never reassigned by this class.
     */
    private PhoenixJdbcMeta phoenixJdbcMeta;
    
    /**
     * Only stores the delegate and checks nothing. A null delegate therefore surfaces as a
     * NullPointerException inside the first forwarded call, not here.
     */
    public PhoenixJdbcMetaWithTrace(PhoenixJdbcMeta phoenixJdbcMeta)
            throws SQLException {
        this.phoenixJdbcMeta = phoenixJdbcMeta;
    }
    
	/**
	 * Metadata lookups like this one declare no checked exception, so the callable is typed with
	 * RuntimeException and the method needs no throws clause.
	 */
	@Override
	public Map<DatabaseProperty, Object> getDatabaseProperties(final ConnectionHandle ch) {
		// A fresh wrapper is built for this single call. The string it is given, the interface
		// method name, becomes the span description.
		return CallRunner.run(
		    new CallableThrowable<Map<DatabaseProperty, Object>, RuntimeException>() {
				@Override
				public Map<DatabaseProperty, Object> call() throws RuntimeException {
					return phoenixJdbcMeta.getDatabaseProperties(ch);
				}
			}, new TracingWrapper("getDatabaseProperties"));
	}

	/**
	 * The final parameters are captured by the anonymous callable. The delegate receives exactly
	 * what the caller passed, including a null catalog or a null type list.
	 */
	@Override
	public MetaResultSet getTables(final ConnectionHandle ch, final String catalog,
			final Pat schemaPattern, final Pat tableNamePattern,
			final List<String> typeList) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getTables(ch, catalog, schemaPattern, tableNamePattern,
							typeList);
				}
			}, new TracingWrapper("getTables"));
	}

	/**
	 * Same shape as getTables. The only difference is that the fifth argument is a column pattern
	 * rather than a type list.
	 */
	@Override
	public MetaResultSet getColumns(final ConnectionHandle ch, final String catalog,
			final Pat schemaPattern, final Pat tableNamePattern,
			final Pat columnNamePattern) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getColumns(ch, catalog, schemaPattern, tableNamePattern,
							columnNamePattern);
				}
			}, new TracingWrapper("getColumns"));
	}

	/**
	 * The schema pattern is passed through untouched. Any matching or escaping of the Pat value is
	 * left entirely to the delegate.
	 */
	@Override
	public MetaResultSet getSchemas(final ConnectionHandle ch, final String catalog,
			final Pat schemaPattern) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getSchemas(ch, catalog, schemaPattern);
				}
			}, new TracingWrapper("getSchemas"));
	}

	@Override
	public MetaResultSet getCatalogs(final ConnectionHandle ch) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getCatalogs(ch);
				}
			}, new TracingWrapper("getCatalogs"));
	}

	@Override
	public MetaResultSet getTableTypes(final ConnectionHandle ch) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getTableTypes(ch);
				}
			}, new TracingWrapper("getTableTypes"));
	}

	@Override
	public MetaResultSet getProcedures(final ConnectionHandle ch, final String catalog,
			final Pat schemaPattern, final Pat procedureNamePattern) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getProcedures(ch, catalog, schemaPattern,
							procedureNamePattern);
				}
			}, new TracingWrapper("getProcedures"));
	}

	@Override
	public MetaResultSet getProcedureColumns(final ConnectionHandle ch, final String catalog,
			final Pat schemaPattern, final Pat procedureNamePattern,
			final Pat columnNamePattern) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getProcedureColumns(ch, catalog, schemaPattern,
							procedureNamePattern, columnNamePattern);
				}
			}, new TracingWrapper("getProcedureColumns"));
	}

	@Override
	public MetaResultSet getColumnPrivileges(final ConnectionHandle ch, final String catalog,
			final String schema, final String table, final Pat columnNamePattern) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getColumnPrivileges(ch, catalog, schema, table,
							columnNamePattern);
				}
			}, new TracingWrapper("getColumnPrivileges"));
	}

	@Override
	public MetaResultSet getTablePrivileges(final ConnectionHandle ch, final String catalog,
			final Pat schemaPattern, final Pat tableNamePattern) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getTablePrivileges(ch, catalog, schemaPattern,
							tableNamePattern);
				}
			}, new TracingWrapper("getTablePrivileges"));
	}

	/**
	 * The primitive scope and nullable values are captured by value. The wrapper adds no range
	 * check, so any int scope reaches the delegate as given.
	 */
	@Override
	public MetaResultSet getBestRowIdentifier(final ConnectionHandle ch, final String catalog,
			final String schema, final String table, final int scope, final boolean nullable) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getBestRowIdentifier(ch, catalog, schema, table, scope,
							nullable);
				}
			}, new TracingWrapper("getBestRowIdentifier"));
	}

	@Override
	public MetaResultSet getVersionColumns(final ConnectionHandle ch, final String catalog,
			final String schema, final String table) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getVersionColumns(ch, catalog, schema, table);
				}
			}, new TracingWrapper("getVersionColumns"));
	}

	@Override
	public MetaResultSet getPrimaryKeys(final ConnectionHandle ch, final String catalog,
			final String schema, final String table) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getPrimaryKeys(ch, catalog, schema, table);
				}
			}, new TracingWrapper("getPrimaryKeys"));
	}

	@Override
	public MetaResultSet getImportedKeys(final ConnectionHandle ch, final String catalog,
			final String schema, final String table) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getImportedKeys(ch, catalog, schema, table);
				}
			}, new TracingWrapper("getImportedKeys"));
	}

	@Override
	public MetaResultSet getExportedKeys(final ConnectionHandle ch, final String catalog,
			final String schema, final String table) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getExportedKeys(ch, catalog, schema, table);
				}
			}, new TracingWrapper("getExportedKeys"));
	}

	/**
	 * All six parent and foreign identifiers are forwarded in their declared order. Swapping any
	 * two here would silently change which keys the delegate looks up.
	 */
	@Override
	public MetaResultSet getCrossReference(final ConnectionHandle ch, final String parentCatalog,
			final String parentSchema, final String parentTable, final String foreignCatalog,
			final String foreignSchema, final String foreignTable) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getCrossReference(ch, parentCatalog, parentSchema,
							parentTable, foreignCatalog, foreignSchema, foreignTable);
				}
			}, new TracingWrapper("getCrossReference"));
	}

	@Override
	public MetaResultSet getTypeInfo(final ConnectionHandle ch) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getTypeInfo(ch);
				}
			}, new TracingWrapper("getTypeInfo"));
	}

	@Override
	public MetaResultSet getIndexInfo(final ConnectionHandle ch, final String catalog,
			final String schema, final String table, final boolean unique,
			final boolean approximate) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getIndexInfo(ch, catalog, schema, table, unique,
							approximate);
				}
			}, new TracingWrapper("getIndexInfo"));
	}

	/**
	 * The types array is captured by reference, so the delegate sees the caller's own array, or
	 * null if the caller passed null.
	 */
	@Override
	public MetaResultSet getUDTs(final ConnectionHandle ch, final String catalog,
			final Pat schemaPattern, final Pat typeNamePattern, final int[] types) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getUDTs(ch, catalog, schemaPattern, typeNamePattern,
							types);
				}
			}, new TracingWrapper("getUDTs"));
	}

	@Override
	public MetaResultSet getSuperTypes(final ConnectionHandle ch, final String catalog,
			final Pat schemaPattern, final Pat typeNamePattern) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getSuperTypes(ch, catalog, schemaPattern,
							typeNamePattern);
				}
			}, new TracingWrapper("getSuperTypes"));
	}

	@Override
	public MetaResultSet getSuperTables(final ConnectionHandle ch, final String catalog,
			final Pat schemaPattern, final Pat tableNamePattern) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getSuperTables(ch, catalog, schemaPattern,
							tableNamePattern);
				}
			}, new TracingWrapper("getSuperTables"));
	}

	@Override
	public MetaResultSet getAttributes(final ConnectionHandle ch, final String catalog,
			final Pat schemaPattern, final Pat typeNamePattern, final Pat attributeNamePattern) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getAttributes(ch, catalog, schemaPattern, typeNamePattern,
							attributeNamePattern);
				}
			}, new TracingWrapper("getAttributes"));
	}

	@Override
	public MetaResultSet getClientInfoProperties(final ConnectionHandle ch) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getClientInfoProperties(ch);
				}
			}, new TracingWrapper("getClientInfoProperties"));
	}

	@Override
	public MetaResultSet getFunctions(final ConnectionHandle ch, final String catalog,
			final Pat schemaPattern, final Pat functionNamePattern) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getFunctions(ch, catalog, schemaPattern,
							functionNamePattern);
				}
			}, new TracingWrapper("getFunctions"));
	}

	@Override
	public MetaResultSet getFunctionColumns(final ConnectionHandle ch, final String catalog,
			final Pat schemaPattern, final Pat functionNamePattern,
			final Pat columnNamePattern) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getFunctionColumns(ch, catalog, schemaPattern,
							functionNamePattern, columnNamePattern);
				}
			}, new TracingWrapper("getFunctionColumns"));
	}

	@Override
	public MetaResultSet getPseudoColumns(final ConnectionHandle ch, final String catalog,
			final Pat schemaPattern, final Pat tableNamePattern,
			final Pat columnNamePattern) {
		return CallRunner.run(
			new CallableThrowable<MetaResultSet, RuntimeException>() {
				@Override
				public MetaResultSet call() throws RuntimeException {
					return phoenixJdbcMeta.getPseudoColumns(ch, catalog, schemaPattern,
							tableNamePattern, columnNamePattern);
				}
			}, new TracingWrapper("getPseudoColumns"));
	}

	/**
	 * Statement-level work starts here. The statement handle, query state, signature, parameters
	 * and first frame are passed together to the delegate in one traced call.
	 */
	@Override
	public Iterable<Object> createIterable(final StatementHandle stmt, final QueryState state,
			final Signature signature, final List<TypedValue> parameters,
			final Frame firstFrame) {
		return CallRunner.run(
			new CallableThrowable<Iterable<Object>, RuntimeException>() {
				@Override
				public Iterable<Object> call() throws RuntimeException {
					return phoenixJdbcMeta.createIterable(stmt, state, signature, parameters, firstFrame);
				}
			}, new TracingWrapper("createIterable"));
	}

	/**
	 * Preparing a statement is traced under the label prepare. The returned handle is whatever the
	 * delegate creates.
	 */
	@Override
	public StatementHandle prepare(final ConnectionHandle ch, final String sql, final long maxRowCount) {
		return CallRunner.run(
			new CallableThrowable<StatementHandle, RuntimeException>() {
				@Override
				public StatementHandle call() throws RuntimeException {
					return phoenixJdbcMeta.prepare(ch, sql, maxRowCount);
				}
			}, new TracingWrapper("prepare"));
	}

	/**
	 * Statement calls declare NoSuchStatementException, so the callable carries that checked type.
	 * The same type then appears in this method's throws clause.
	 */
	@Override
	public ExecuteResult prepareAndExecute(final StatementHandle h, final String sql,
			final long maxRowCount, final PrepareCallback callback) throws NoSuchStatementException {
		return CallRunner.run(
			new CallableThrowable<ExecuteResult, NoSuchStatementException>() {
				@Override
				public ExecuteResult call() throws NoSuchStatementException {
					return phoenixJdbcMeta.prepareAndExecute(h, sql, maxRowCount, callback);
				}
			}, new TracingWrapper("prepareAndExecute"));
	}

	/**
	 * This overload also passes maxRowsInFirstFrame through. It shares the label prepareAndExecute
	 * with the overload above, so spans alone cannot tell the two apart.
	 */
	@Override
	public ExecuteResult prepareAndExecute(final StatementHandle h, final String sql,
			final long maxRowCount, final int maxRowsInFirstFrame, final PrepareCallback callback)
			throws NoSuchStatementException {
		return CallRunner.run(
			new CallableThrowable<ExecuteResult, NoSuchStatementException>() {
				@Override
				public ExecuteResult call() throws NoSuchStatementException {
					return phoenixJdbcMeta.prepareAndExecute(h, sql, maxRowCount, maxRowsInFirstFrame, callback);
				}
			}, new TracingWrapper("prepareAndExecute"));
	}

	/**
	 * The whole list of SQL commands goes to the delegate in one call, so the entire batch falls
	 * under a single span rather than one span per command.
	 */
	@Override
	public ExecuteBatchResult prepareAndExecuteBatch(final StatementHandle h,
			final List<String> sqlCommands) throws NoSuchStatementException {
		return CallRunner.run(
			new CallableThrowable<ExecuteBatchResult, NoSuchStatementException>() {
				@Override
				public ExecuteBatchResult call() throws NoSuchStatementException {
					return phoenixJdbcMeta.prepareAndExecuteBatch(h, sqlCommands);
				}
			}, new TracingWrapper("prepareAndExecuteBatch"));
	}

	/**
	 * Each inner list holds the parameter values for one execution of the statement. All of them
	 * are forwarded in one call under one span.
	 */
	@Override
	public ExecuteBatchResult executeBatch(final StatementHandle h, final List<List<TypedValue>> parameterValues)
			throws NoSuchStatementException {
		return CallRunner.run(
			new CallableThrowable<ExecuteBatchResult, NoSuchStatementException>() {
				@Override
				public ExecuteBatchResult call() throws NoSuchStatementException {
					return phoenixJdbcMeta.executeBatch(h, parameterValues);
				}
			}, new TracingWrapper("executeBatch"));
	}

	/**
	 * fetch is the only method here that can throw two checked exceptions. It therefore uses
	 * runTwoException with a callable typed for both NoSuchStatementException and
	 * MissingResultsException.
	 */
	@Override
	public Frame fetch(final StatementHandle h, final long offset, final int fetchMaxRowCount)
			throws NoSuchStatementException, MissingResultsException {
		return CallRunner.runTwoException(
			new CallableThrowableTwoException<Frame, NoSuchStatementException, MissingResultsException>() {
				@Override
				public Frame call() throws NoSuchStatementException, MissingResultsException {
					return phoenixJdbcMeta.fetch(h, offset, fetchMaxRowCount);
				}
			}, new TracingWrapper("fetch"));
	}

	/**
	 * This overload takes a long maxRowCount. For example, a call like execute(h, values, 100L)
	 * resolves here.
	 */
	@Override
	public ExecuteResult execute(final StatementHandle h, final List<TypedValue> parameterValues,
			final long maxRowCount) throws NoSuchStatementException {
		return CallRunner.run(
			new CallableThrowable<ExecuteResult, NoSuchStatementException>() {
				@Override
				public ExecuteResult call() throws NoSuchStatementException {
					return phoenixJdbcMeta.execute(h, parameterValues, maxRowCount);
				}
			}, new TracingWrapper("execute"));
	}

	/**
	 * Java overload rules send an int third argument to this method, because the int match is more
	 * specific than widening to long. For example, execute(h, values, 100) lands here, while 100L
	 * lands above. Both overloads use the span label execute.
	 */
	@Override
	public ExecuteResult execute(final StatementHandle h, final List<TypedValue> parameterValues,
			final int maxRowsInFirstFrame) throws NoSuchStatementException {
		return CallRunner.run(
			new CallableThrowable<ExecuteResult, NoSuchStatementException>() {
				@Override
				public ExecuteResult call() throws NoSuchStatementException {
					return phoenixJdbcMeta.execute(h, parameterValues, maxRowsInFirstFrame);
				}
			}, new TracingWrapper("execute"));
	}

	/**
	 * The returned handle comes straight from the delegate. The wrapper keeps no record of the
	 * statements it creates.
	 */
	@Override
	public StatementHandle createStatement(final ConnectionHandle ch) {
		return CallRunner.run(
			new CallableThrowable<StatementHandle, RuntimeException>() {
				@Override
				public StatementHandle call() throws RuntimeException {
					return phoenixJdbcMeta.createStatement(ch);
				}
			}, new TracingWrapper("createStatement"));
	}

	/**
	 * The delegate call returns nothing, but the callable interface must return a value. The
	 * callable is therefore typed Object and returns a null that is discarded.
	 */
	@Override
	public void closeStatement(final StatementHandle h) {
		CallRunner.run(
			new CallableThrowable<Object, RuntimeException>() {
				@Override
				public Object call() throws RuntimeException {
					phoenixJdbcMeta.closeStatement(h);
					return null;
				}
			}, new TracingWrapper("closeStatement"));
	}

	/**
	 * The info map is forwarded as received. Opening a connection is traced like any other call.
	 */
	@Override
	public void openConnection(final ConnectionHandle ch, final Map<String, String> info) {
		CallRunner.run(
			new CallableThrowable<Object, RuntimeException>() {
				@Override
				public Object call() throws RuntimeException {
					phoenixJdbcMeta.openConnection(ch, info);
					return null;
				}
			}, new TracingWrapper("openConnection"));
	}

	/**
	 * Closing is traced under its own label, following the same null-returning pattern as
	 * closeStatement.
	 */
	@Override
	public void closeConnection(final ConnectionHandle ch) {
		CallRunner.run(
			new CallableThrowable<Object, RuntimeException>() {
				@Override
				public Object call() throws RuntimeException {
					phoenixJdbcMeta.closeConnection(ch);
					return null;
				}
			}, new TracingWrapper("closeConnection"));
	}

	/**
	 * The callable is typed Boolean because generic type arguments cannot be primitives. The
	 * result is unboxed when this method returns its boolean.
	 */
	@Override
	public boolean syncResults(final StatementHandle sh, final QueryState state,
			final long offset) throws NoSuchStatementException {
		return CallRunner.run(
			new CallableThrowable<Boolean, NoSuchStatementException>() {
				@Override
				public Boolean call() throws NoSuchStatementException {
					return phoenixJdbcMeta.syncResults(sh, state, offset);
				}
			}, new TracingWrapper("syncResults"));
	}

	/**
	 * A void call with no checked exception. The caller learns of success only through normal
	 * completion.
	 */
	@Override
	public void commit(final ConnectionHandle ch) {
		CallRunner.run(
			new CallableThrowable<Object, RuntimeException>() {
				@Override
				public Object call() throws RuntimeException {
					phoenixJdbcMeta.commit(ch);
					return null;
				}
			}, new TracingWrapper("commit"));
		
		
	}

	/**
	 * Mirrors commit, with the label rollback.
	 */
	@Override
	public void rollback(final ConnectionHandle ch) {
		CallRunner.run(
			new CallableThrowable<Object, RuntimeException>() {
				@Override
				public Object call() throws RuntimeException {
					phoenixJdbcMeta.rollback(ch);
					return null;
				}
			}, new TracingWrapper("rollback"));
	}

	/**
	 * Returns whatever properties object the delegate returns. The wrapper itself neither merges
	 * nor copies connProps.
	 */
	@Override
	public ConnectionProperties connectionSync(final ConnectionHandle ch,
			final ConnectionProperties connProps) {
		return CallRunner.run(
			new CallableThrowable<ConnectionProperties, RuntimeException>() {
				@Override
				public ConnectionProperties call() throws RuntimeException {
					return phoenixJdbcMeta.connectionSync(ch, connProps);
				}
			}, new TracingWrapper("connectionSync"));
	}

	/**
	 * Entry point specific to ProtobufMeta. All update batches go to the delegate in one call,
	 * under one span.
	 */
	@Override
	public ExecuteBatchResult executeBatchProtobuf(final StatementHandle h,
			final List<Requests.UpdateBatch> updateBatches) throws NoSuchStatementException {
		return CallRunner.run(
			new CallableThrowable<ExecuteBatchResult, NoSuchStatementException>() {
				@Override
				public ExecuteBatchResult call() throws NoSuchStatementException {
					return phoenixJdbcMeta.executeBatchProtobuf(h, updateBatches);
				}
			}, new TracingWrapper("executeBatchProtobuf"));
	}
	
    /**
     * Per-call adapter that wraps each delegated call in its own span, labelled with the name
     * passed in. Every method above builds a fresh instance, so the mutable traceScope field is
     * never shared between calls or threads.
     */
    private static class TracingWrapper implements CallWrapper {

        /**
         * Serves as both the span description and the label in log messages. It is set only by the
         * constructor.
         */
        private String description;

        TracingWrapper(String description) {
            this.description = description;
        }

        /**
         * Stays null until before() opens a span. It remains null when before() finds a span
         * already current, and after() relies on that null to skip closing anything.
         */
        TraceScope traceScope;

        @Override
        public void before() {
            // If the thread already has a current span, no nested span is opened for this call.
            // The existing span is logged at error level and left as it is.
            if (Trace.isTracing()) {
                LOG.error("found not finished trace when start rpc:" +
                        description + ", currentSpan:" + Trace.currentSpan());
                // Returning here leaves traceScope null. That null is what makes after() do
                // nothing for this call.
                return;
            }
            // For example, closeStatement on a thread with no current span starts a new span named
            // closeStatement. Its scope is kept for after() to close.
            traceScope = Tracing.startNewSpan(description);
        }

        @Override
        public void after() {
            // Guards the case where before() skipped opening a span, so this wrapper never closes
            // a scope it did not open.
            if (traceScope == null) {
                return;
            }
            // Closes the scope opened in before(), using the traceScope field that only this
            // instance holds.
            Tracing.closeScope(traceScope, true);
            // Once the scope is closed, the thread should have no current span. A span still
            // present means some other scope was left open. It is only reported here, not closed.
            if (Trace.currentSpan() != null) {
                LOG.error("found unfinished span:" +
                        Trace.currentSpan());
            }
        }
    }


}
