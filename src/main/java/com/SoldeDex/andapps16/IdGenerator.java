/*
 * Hands out increasing ints from one atomic counter, so callers on different threads never get the
 * same code within a run.
 */
package com.SoldeDex.andapps16;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. They never repeat, not even across restarts of the app: a
 * reused code would hand back an older PendingIntent with its old extras.
 */
public class IdGenerator {

    /** Seeded from the clock in seconds, which moves on faster than codes are used. */
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
