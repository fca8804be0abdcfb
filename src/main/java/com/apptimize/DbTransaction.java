/*
 * Handle on an open transaction whose read methods match DatabaseHelper's row methods by name but
 * take no database, since the handle supplies it.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A transaction on one of the SDK's databases: mark it successful, then end it.
 */
interface DbTransaction {
    void markSuccessful();

    void end();

    String readString(String key);

    List<JSONObject> readRows();

    int countRows();

    JSONObject readJson();
}
