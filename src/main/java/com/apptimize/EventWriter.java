/*
 * Wraps a DatabaseTransaction so that settings changes and event records go through the helper on
 * the transaction's database; commit only marks the transaction successful.
 */
package com.apptimize;

import java.util.List;

/**
 * A transaction that writes settings and event records.
 */
class EventWriter extends DatabaseTransaction {

    EventWriter(DatabaseHelper databaseHelper) {
        super(databaseHelper);
    }

    void put(String key, String value) {
        helper.put(database, value);
    }

    void remove(String key) {
        helper.remove(database);
    }

    void write(List<EventRecord> events) {
        helper.write(database, events);
    }

    void commit() {
        markSuccessful();
    }
}
