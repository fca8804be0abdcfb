/*
 * Base for request descriptors that parse a response stream into T; host, method, name and url
 * start as null and are public for subclasses to set.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

abstract class StreamParser<T> {
    public String host;
    public String method;
    public String name;
    public String url;
    final ApiRequester apiRequester;

    public abstract T parse(InputStream inputStream) throws IOException;

    private StreamParser(ApiRequester apiRequester) {
        this.apiRequester = apiRequester;
        this.name = null;
        this.url = null;
        this.host = null;
        this.method = null;
    }

    /**
     * The callback is not stored or used.
     */
    StreamParser(ApiRequester apiRequester, ConnectionCallback callback) {
        this(apiRequester);
    }
}
