package org.apache.phoenix.call;

/**
 * Runs a call between the before() and after() of its wrappers. The callable's own exception
 * types are kept, so the caller sees the same checked exceptions as if it made the call itself.
 */
public class CallRunner {

    /**
     * A call that returns a value and may throw one exception type.
     */
    public interface CallableThrowable<V, E extends Exception> {
        V call() throws E;
    }

    /**
     * A call that may throw two exception types, for methods such as Meta.fetch that declare two.
     */
    public interface CallableThrowableTwoException<V, E1 extends Exception, E2 extends Exception> {
        V call() throws E1, E2;
    }

    /**
     * Calls every wrapper's before() in the order given, then the callable, and returns its
     * result. Every wrapper's after() runs in reverse order, whether or not the call throws.
     */
    public static <V, E extends Exception> V run(CallableThrowable<V, E> callable,
            CallWrapper... wrappers) throws E {
        try {
            before(wrappers);
            return callable.call();
        } finally {
            after(wrappers);
        }
    }

    /**
     * Same as {@link #run}, for a callable that declares two exception types.
     */
    public static <V, E1 extends Exception, E2 extends Exception> V runTwoException(
            CallableThrowableTwoException<V, E1, E2> callable, CallWrapper... wrappers)
            throws E1, E2 {
        try {
            before(wrappers);
            return callable.call();
        } finally {
            after(wrappers);
        }
    }

    private static void before(CallWrapper[] wrappers) {
        for (CallWrapper wrapper : wrappers) {
            wrapper.before();
        }
    }

    private static void after(CallWrapper[] wrappers) {
        for (int i = wrappers.length - 1; i >= 0; i--) {
            wrappers[i].after();
        }
    }
}
