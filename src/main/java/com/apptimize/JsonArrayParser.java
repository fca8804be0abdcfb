/*
 * Parses a response string into a JSONArray; malformed text surfaces as JSONException.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonArrayParser implements StringParser<JSONArray> {
    @Override
    public JSONArray parse(String response) throws JSONException {
        return new JSONArray(response);
    }
}
