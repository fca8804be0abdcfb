/*
 * Reads the whole stream as UTF-8 text and parses one JSON object, turning a JSON error into the
 * checked ParseException.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

class RuntimeConfig {
    // Guard flag: always false.
    static boolean flag;

    /** Reads a downloaded config document; a body that is not a JSON object is a ParseException. */
    JSONObject parse(InputStream inputStream) throws IOException, ParseException {
        try {
            // The entire body is held in memory before parsing; an I/O error passes through
            // unchanged.
            return new JSONObject(new String(CryptoUtil.readAll(inputStream), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new ParseException(e);
        }
    }
}
