package com.apptimize;

import android.content.ContentValues;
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
 * One of the SDK's SQLite databases: a key/value table of settings and a table of event records, each kept as JSON.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final int VERSION = 1;

    /**
     * The names of the database files, of the tables and of their columns. The string table that held them is
     * emptied and SQLite takes no empty name, so each is the name of one of these constants.
     */
    enum Schema {
        PRIMARY, STAGED,
        SETTINGS, SETTING, CONTENT,
        EVENTS, EVENT
    }

    DatabaseHelper(Context context, boolean staged) {
        super(context, (staged ? Schema.STAGED : Schema.PRIMARY).name(), null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Schema.SETTINGS + " (" + Schema.SETTING + " TEXT PRIMARY KEY, "
                + Schema.CONTENT + " TEXT)");
        db.execSQL("CREATE TABLE " + Schema.EVENTS + " (" + Schema.EVENT + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema.
    }

    /** Opens (and creates) the database now. */
    void open() {
        getWritableDatabase();
    }

    DbTransaction beginRead() {
        return new DatabaseTransaction(this);
    }

    EventWriter beginWrite() {
        return new EventWriter(this);
    }

    String readString(SQLiteDatabase db, String key) {
        Cursor cursor = db.query(Schema.SETTINGS.name(), new String[] {Schema.CONTENT.name()},
                Schema.SETTING + " = ?", new String[] {key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The stored events, oldest first. */
    List<JSONObject> readRows(SQLiteDatabase db) {
        List<JSONObject> rows = new ArrayList<>();
        Cursor cursor = db.query(Schema.EVENTS.name(), new String[] {Schema.EVENT.name()},
                null, null, null, null, "rowid");
        try {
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
        return (int) DatabaseUtils.queryNumEntries(db, Schema.EVENTS.name());
    }

    /** All the settings, as one JSON object of name to stored string. */
    JSONObject readJson(SQLiteDatabase db) {
        Map<String, String> settings = new HashMap<>();
        Cursor cursor = db.query(Schema.SETTINGS.name(), new String[] {Schema.SETTING.name(), Schema.CONTENT.name()},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                settings.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return new JSONObject(settings);
    }

    void put(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(Schema.SETTING.name(), key);
        values.put(Schema.CONTENT.name(), value);
        db.insertWithOnConflict(Schema.SETTINGS.name(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void remove(SQLiteDatabase db, String key) {
        db.delete(Schema.SETTINGS.name(), Schema.SETTING + " = ?", new String[] {key});
    }

    void write(SQLiteDatabase db, List<Event2> events) {
        for (Event2 event : events) {
            try {
                ContentValues values = new ContentValues();
                values.put(Schema.EVENT.name(), event.toJson().toString());
                db.insert(Schema.EVENTS.name(), null, values);
            } catch (JSONException ex) {
                Log.warn(TAG, "", ex);
            }
        }
    }
}
