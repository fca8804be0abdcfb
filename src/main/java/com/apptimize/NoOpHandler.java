package com.apptimize;

/**
 * A do-nothing implementation.
 */
public class NoOpHandler extends StorageLock {
    @Override
    public void unlock() {

    }

    @Override
    public void lock() {

    }
}
