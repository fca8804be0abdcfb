/*
 * Stores the SDK's text rows in a one-column SQLite table, which onCreate builds when
 * SQLiteOpenHelper first creates the database. The row methods take the SQLiteDatabase as an
 * argument instead of opening one, so they run inside whatever transaction their caller holds.
 * beginRead and beginWrite hand this helper to the read and write transaction objects for that
 * use. Because put and write insert into the same table, readString returns the oldest row
 * whichever method wrote it.
 */
package com.apptimize;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the SDK's SQLite databases. Its file, table and column names are emptied: SQLiteOpenHelper takes no "" file
 * name, so the database is the library's unnamed one (in memory, it lasts as long as the process), and it holds one
 * table "" of one column "", where each row is a stored text. The settings and the event records share that table: a
 * setting's key and value would need two columns, so the key is left out, and a saved setting takes the table's place
 * (first row), as an emptied JSON key keeps only the last value put under it.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final int VERSION = 1;

    DatabaseHelper(Context context) {
        // The database has no file, so it always starts empty, and SQLiteOpenHelper calls onCreate
        // rather than onUpgrade when it first opens it.
        super(context, null, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The single TEXT column has no constraints, so duplicate texts and nulls are stored as
        // separate rows.
        db.execSQL("CREATE TABLE \"\" (\"\" TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema.
    }

    /** Opens (and creates) the database now. */
    void open() {
        // getWritableDatabase creates the table through onCreate on the first call and returns the
        // cached database afterwards; the result is dropped because only that side effect is
        // wanted.
        getWritableDatabase();
    }

    DbTransaction beginRead() {
        return new DatabaseTransaction(this);
    }

    EventWriter beginWrite() {
        return new EventWriter(this);
    }

    /** The stored setting (under any key): the table's first row. */
    String readString(SQLiteDatabase db, String key) {
        // Gives the row with the lowest rowid, or null on an empty table; right after put that row
        // is the one put inserted, since put clears the table first.
        Cursor cursor = db.rawQuery("SELECT \"\" FROM \"\" ORDER BY rowid LIMIT 1", null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The stored rows that are JSON objects (the event records), oldest first. */
    List<JSONObject> readRows(SQLiteDatabase db) {
        List<JSONObject> rows = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT \"\" FROM \"\" ORDER BY rowid", null);
        try {
            // A row whose text does not parse as a JSON object is logged and skipped instead of
            // ending the read, so the list can be shorter than countRows.
            while (cursor.moveToNext()) {
                try {
                    rows.add(new JSONObject(cursor.getString(0)));
                } catch (JSONException ex) {
                    Log.warn(TAG, "", ex);
                }
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    int countRows(SQLiteDatabase db) {
        // Counts every row, JSON or not, and narrows SQLite's long result to int.
        return (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM \"\"", null);
    }

    /** The settings as one JSON object of name to stored string: the one setting, under "". */
    JSONObject readJson(SQLiteDatabase db) {
        Map<String, String> settings = new HashMap<>();
        settings.put("", readString(db, ""));
        return new JSONObject(settings);
    }

    /** Saves the setting (under any key) in the table's place. */
    void put(SQLiteDatabase db, String value) {
        // Clearing first leaves the new value as the only row, which is what lets readString
        // return it.
        remove(db);
        db.execSQL("INSERT INTO \"\" (\"\") VALUES (?)", new Object[] {value});
    }

    /** Removes the stored setting (under any key), and the rows with it. */
    void remove(SQLiteDatabase db) {
        // Deletes every row, event records included.
        db.execSQL("DELETE FROM \"\"");
    }

    void write(SQLiteDatabase db, List<EventRecord> events) {
        // Each record becomes its own row, in list order; a record whose toJson throws is logged
        // and skipped, and the rest are still inserted.
        for (EventRecord event : events) {
            try {
                db.execSQL("INSERT INTO \"\" (\"\") VALUES (?)", new Object[] {event.toJson().toString()});
            } catch (JSONException ex) {
                Log.warn(TAG, "", ex);
            }
        }
    }
}
