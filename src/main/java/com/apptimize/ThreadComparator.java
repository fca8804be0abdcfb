/*
 * Compares by thread name first, falling back to thread id; two threads both named worker with ids
 * 7 and 9 order 7 first.
 */
package com.apptimize;

import java.util.Comparator;

/**
 * Orders threads by name, then by id, so that no two threads compare equal.
 */
class ThreadComparator implements Comparator<Thread> {
    @Override
    public int compare(Thread first, Thread second) {
        int byName = first.getName().compareTo(second.getName());
        return byName != 0 ? byName : Long.compare(first.getId(), second.getId());
    }
}
