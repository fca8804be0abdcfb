/*
 * A request that sends the given HTTP verb to a URL and ignores the response body.
 */
package com.apptimize;

import java.io.InputStream;

/**
 * A request whose answer body is not read: only the connection is wanted.
 */
class ConnectionRequest extends StreamParser<Object> {
    ConnectionRequest(ApiRequester apiRequester, String verb, String url) {
        super(apiRequester, null);
        this.name = url;
        this.method = verb;
    }

    @Override
    public Object parse(InputStream inputStream) {
        // Returns null without reading the stream, so the parsed result is always null.
        return null;
    }
}
