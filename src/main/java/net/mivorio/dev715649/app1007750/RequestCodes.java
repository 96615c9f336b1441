/*
 * A shared AtomicInteger starts at 1000, so the first call returns 1001 and concurrent callers
 * each get a different code.
 */
package net.mivorio.dev715649.app1007750;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on every call, so PendingIntents built for different requests stay
 * distinct.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
