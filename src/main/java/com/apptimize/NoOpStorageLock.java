/*
 * lock and unlock return at once, so code written against StorageLock runs with no exclusion at
 * all.
 */
package com.apptimize;

/**
 * A do-nothing implementation.
 */
public class NoOpStorageLock extends StorageLock {
    @Override
    public void unlock() {

    }

    @Override
    public void lock() {

    }
}
