/*
 * Stores the URL and the JSON body in inherited fields and reads the answer stream through the
 * requester's JSON parser.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * A POST of a JSON body (gzipped by ApiRequester) whose answer is a JSON object.
 */
class PostJsonRequest extends StreamParser<JSONObject> {
    PostJsonRequest(ApiRequester apiRequester, String url, String json) {
        super(apiRequester, null);
        this.name = url;
        this.host = json;
        this.method = "";
    }

    @Override
    public JSONObject parse(InputStream inputStream) throws IOException {
        return apiRequester.parseJson(inputStream);
    }
}
