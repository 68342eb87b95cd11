/*
 * Declares one flush operation that takes no arguments and returns nothing.
 */
package com.welredor.android.event;

public interface EventFlusher {
    void flush();
}
