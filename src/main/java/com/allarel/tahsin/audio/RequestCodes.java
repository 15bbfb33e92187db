/*
 * Keeps one counter for the whole process; next is synchronized so two threads never get the same
 * code.
 */
package com.allarel.tahsin.audio;

/** Hands out distinct request codes for PendingIntents, above the screens' own codes. */
public final class RequestCodes {
    /**
     * The first code handed out is 1001, and the count starts again in each new process.
     */
    private static int last = 1000;

    private RequestCodes() {
    }

    public static synchronized int next() {
        return ++last;
    }
}
