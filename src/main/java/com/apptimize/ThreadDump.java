/*
 * Immutable holder of two preformatted thread texts with their counts; toString puts each count
 * before its text, deadlocked part first.
 */
package com.apptimize;

/**
 * A dump of the app's threads: first the deadlocked threads and the watchdog's, then the others, with their counts.
 */
final class ThreadDump {
    final String deadlocked;
    final int deadlockedCount;
    final String others;
    final int otherCount;

    ThreadDump(String deadlocked, int deadlockedCount, String others, int otherCount) {
        this.deadlocked = deadlocked;
        this.deadlockedCount = deadlockedCount;
        this.others = others;
        this.otherCount = otherCount;
    }

    @Override
    public String toString() {
        // Plain string concatenation, so a null text prints as null.
        return "" + deadlockedCount + deadlocked + "" + otherCount + others;
    }
}
