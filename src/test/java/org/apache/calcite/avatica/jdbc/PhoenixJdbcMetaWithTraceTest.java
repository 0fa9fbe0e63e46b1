/*
 * Calls Meta methods through PhoenixJdbcMetaWithTrace and checks which spans HTrace receives. Each
 * test adds a POJOSpanReceiver, which keeps every finished span, and removes it afterwards.
 * spanNames sorts the span descriptions, so the assertions do not depend on the order in which
 * spans finished. A missing statement id is used to make calls fail.
 */
package org.apache.calcite.avatica.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.calcite.avatica.Meta.ConnectionHandle;
import org.apache.calcite.avatica.Meta.StatementHandle;
import org.apache.calcite.avatica.NoSuchStatementException;
import org.apache.calcite.avatica.remote.TypedValue;
import org.apache.htrace.HTraceConfiguration;
import org.apache.htrace.Sampler;
import org.apache.htrace.Span;
import org.apache.htrace.Trace;
import org.apache.htrace.TraceScope;
import org.apache.htrace.impl.POJOSpanReceiver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs Meta calls in process through PhoenixJdbcMetaWithTrace over an in-memory HSQLDB and checks
 * the spans that HTrace receives for them.
 */
public class PhoenixJdbcMetaWithTraceTest {

    private POJOSpanReceiver receiver;
    private PhoenixJdbcMetaWithTrace meta;
    private ConnectionHandle ch;

    @Before
    public void setUp() throws Exception {
        receiver = new POJOSpanReceiver(HTraceConfiguration.EMPTY);
        // Receivers are registered with HTrace as a whole and not with this meta, so tearDown must
        // remove this one. Otherwise later tests would also collect into it.
        Trace.addReceiver(receiver);
        meta = new PhoenixJdbcMetaWithTrace(
                new PhoenixJdbcMeta("jdbc:hsqldb:mem:trace", new Properties()));
        ch = new ConnectionHandle(UUID.randomUUID().toString());
    }

    @After
    public void tearDown() {
        Trace.removeReceiver(receiver);
    }

    @Test
    public void eachCallLeavesOneFinishedSpanNamedAfterIt() throws Exception {
        meta.openConnection(ch, Collections.<String, String>emptyMap());
        StatementHandle sh = meta.createStatement(ch);
        // The four-argument form, with -1 meaning no row limit and no callback.
        meta.prepareAndExecute(sh, "VALUES (1)", -1, null);
        meta.closeConnection(ch);

        // Exactly one finished span per call, named after the Meta method.
        assertEquals(Arrays.asList("closeConnection", "createStatement", "openConnection",
                "prepareAndExecute"), spanNames());
        // No scope is left current on the test thread once the calls return.
        assertFalse(Trace.isTracing());
    }

    @Test
    public void callUnderAnOpenSpanOpensNoSpanAndLeavesItCurrent() throws Exception {
        meta.openConnection(ch, Collections.<String, String>emptyMap());
        // A span is already current here, so the wrapper is expected to run getTableTypes under it
        // without starting its own.
        TraceScope outer = Trace.startSpan("outer", Sampler.ALWAYS);
        try {
            assertNotNull(meta.getTableTypes(ch));
            assertSame(outer.getSpan(), Trace.currentSpan());
        } finally {
            outer.close();
        }
        // No getTableTypes span arrives; the outer span arrives only when the test closes it.
        assertEquals(Arrays.asList("openConnection", "outer"), spanNames());
    }

    @Test
    public void failingCallThrowsItsOwnExceptionAndClosesItsSpan() throws Exception {
        meta.openConnection(ch, Collections.<String, String>emptyMap());
        // Statement id 4242 was never created on this connection, so looking it up fails.
        StatementHandle missing = new StatementHandle(ch.id, 4242, null);
        try {
            // fetch declares two checked exceptions, and the test expects NoSuchStatementException
            // itself and not a wrapper.
            meta.fetch(missing, 0, 10);
            fail("fetch on a missing statement");
        } catch (NoSuchStatementException expected) {
        }
        try {
            meta.execute(missing, Collections.<TypedValue>emptyList(), 10);
            fail("execute on a missing statement");
        } catch (NoSuchStatementException expected) {
        }
        // Failed calls still leave a finished span each.
        assertEquals(Arrays.asList("execute", "fetch", "openConnection"), spanNames());
        assertFalse(Trace.isTracing());
    }

    private List<String> spanNames() {
        List<String> names = new ArrayList<String>();
        // Holds every span received since setUp added the receiver.
        for (Span span : receiver.getSpans()) {
            names.add(span.getDescription());
        }
        Collections.sort(names);
        return names;
    }
}
