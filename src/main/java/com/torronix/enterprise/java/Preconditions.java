/*
 * Throws IllegalStateException when a state check fails; the message supplier is called only then.
 */
package com.torronix.enterprise.java;

import java.util.function.Supplier;

public final class Preconditions {

    private Preconditions() {
    }

    public static void checkState(boolean state, Supplier<String> message) {
        if (!state) {
            throw new IllegalStateException(message.get());
        }
    }

}
