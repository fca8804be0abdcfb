/*
 * Static entry point with a single method; it keeps no state and needs no instance, hence the
 * private constructor.
 */
package com.apptimize;

/**
 * The evaluated config of a stored state that holds no experiments.
 */
final class EmptyStateEvaluator {
    private EmptyStateEvaluator() {
    }

    /**
     * Opens the store's database (the state is kept there) and gives the snapshot of a state without experiments:
     * none, as no user is enrolled in anything.
     */
    static ConfigSnapshot evaluate(DatabaseHelper storage, RuntimeContext context) {
        // open creates the table through SQLiteOpenHelper if needed, so later reads of the store
        // find it.
        storage.open();
        return null;
    }
}
