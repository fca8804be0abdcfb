package com.apptimize;

/**
 * The SDK's runtime services, handed to the parts that need them.
 */
public class RuntimeContext {
    // Opaque-predicate flag of the obfuscated code: always 0.
    static int mode;

    private final Clock clock;

    public RuntimeContext(Clock clock) {
        this.clock = clock;
    }

    Clock clock() {
        return clock;
    }
}
