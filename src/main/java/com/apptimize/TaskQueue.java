/*
 * Wraps one DatabaseHelper built from the context; getDatabase and getStorage return that same
 * instance, so transactions and opening share one helper.
 */
package com.apptimize;

import android.content.Context;

/**
 * One of the SDK's two stores, the primary one and the staged one (a preview's config), each over its own database
 * (each unnamed and in memory: the database's file name is emptied).
 */
public class TaskQueue {
    private final DatabaseHelper database;

    public TaskQueue(Context context) {
        this.database = new DatabaseHelper(context);
    }

    /** The database, for transactions. */
    DatabaseHelper getDatabase() {
        return database;
    }

    /** The same database, to open it. */
    DatabaseHelper getStorage() {
        return database;
    }
}
