/*
 * Wraps one SQLite transaction, opened on the helper's writable database at construction. Every
 * read passes that database to the helper, so it runs inside the transaction. Callers call
 * markSuccessful before end to commit; calling end without it rolls the transaction back.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

public class DatabaseTransaction implements DbTransaction {

    protected SQLiteDatabase database;
    final DatabaseHelper helper;

    public DatabaseTransaction(DatabaseHelper databaseHelper) {
        helper = databaseHelper;
        database = databaseHelper.getWritableDatabase();
        database.beginTransaction();
    }

    @Override
    public void markSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public void end() {
        try {
            database.endTransaction();
        }
        finally {
            // Cleared in finally, so the object drops the database reference even when
            // endTransaction throws.
            database = null;
        }
    }

    @Override
    public String readString(String key) {
        return helper.readString(database, key);
    }

    @Override
    public List<JSONObject> readRows() {
        return helper.readRows(database);
    }

    @Override
    public int countRows() {
        return helper.countRows(database);
    }

    @Override
    public JSONObject readJson() {
        return helper.readJson(database);
    }
}
