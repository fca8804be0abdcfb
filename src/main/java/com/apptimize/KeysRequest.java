/*
 * Fetches a URL and reads its body as a JSON array of strings, returned as a HashSet so repeated
 * entries collapse into one. Malformed JSON is rethrown as IOException, so callers handle it like
 * any other read failure.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A GET whose answer is a JSON array of strings.
 */
class KeysRequest extends StreamParser<Set<String>> {
    KeysRequest(ApiRequester apiRequester, String url) {
        super(apiRequester, null);
        this.name = url;
        this.method = "";
    }

    @Override
    public Set<String> parse(InputStream inputStream) throws IOException {
        try {
            // The whole stream is read and decoded as UTF-8 before any parsing starts.
            JSONArray array = new JSONArray(new String(CryptoUtil.readAll(inputStream), StandardCharsets.UTF_8));
            Set<String> keys = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                keys.add(array.getString(i));
            }
            return keys;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
