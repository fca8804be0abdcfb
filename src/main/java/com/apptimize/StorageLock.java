/*
 * Abstract lock and unlock around stored state; either may fail with an IOException.
 */
package com.apptimize;

import java.io.IOException;

/**
 * A lock held around work on the SDK's stored state.
 */
public abstract class StorageLock {
    public abstract void lock() throws IOException;

    public abstract void unlock() throws IOException;
}
