package org.apache.phoenix.call;

/**
 * Work done around a call that CallRunner runs, such as opening and closing a trace span. It is
 * kept apart from the call so that one call can carry several wrappers.
 */
public interface CallWrapper {

    /** Runs before the call. */
    void before();

    /**
     * Runs once the call is over, also when the call or an earlier before() threw, so that
     * whatever before() set up is always released.
     */
    void after();
}
