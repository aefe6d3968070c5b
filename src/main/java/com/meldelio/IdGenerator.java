package com.meldelio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * View ids for views that have none, on devices older than API 17 (View.generateViewId).
 */
final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    /** Returns an id that aapt never gives out: 1 to 0x00FFFFFF, wrapping round. */
    static int generateViewId() {
        for (;;) {
            int result = nextId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            if (nextId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
