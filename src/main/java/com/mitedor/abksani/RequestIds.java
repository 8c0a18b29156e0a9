package com.mitedor.abksani;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestIds {

    /**
     * Starts at 0, so the first code is 1; atomic, so threads never share a code.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    /**
     * A request code no earlier call returned.
     */
    static int next() {
        return counter.incrementAndGet();
    }
}
