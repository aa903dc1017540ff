package com.garvevik.wildboar;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /** A new id on each call. */
    static int next() {
        // Thread-safe. The first id is 1, and ids wrap past Integer.MAX_VALUE.
        return lastId.incrementAndGet();
    }
}
