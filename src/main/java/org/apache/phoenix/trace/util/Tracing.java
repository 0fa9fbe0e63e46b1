package org.apache.phoenix.trace.util;

import org.apache.htrace.Sampler;
import org.apache.htrace.Trace;
import org.apache.htrace.TraceScope;

/**
 * Starts and ends the HTrace spans that the Meta wrapper puts around each request.
 */
public class Tracing {

    /**
     * Starts a new span named description and makes it current on this thread. It samples always,
     * because every request is to get a span, not only those sampled by some rate.
     */
    public static TraceScope startNewSpan(String description) {
        return Trace.startSpan(description, Sampler.ALWAYS);
    }

    /**
     * With close true, ends the span and hands it to HTrace's span receivers. With close false,
     * only detaches the scope from this thread and leaves the span open, for someone else to end.
     */
    public static void closeScope(TraceScope scope, boolean close) {
        if (close) {
            scope.close();
        } else {
            scope.detach();
        }
    }
}
