package com.mivorio.dev413647.app964188;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for PendingIntents, within one run of the app.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
