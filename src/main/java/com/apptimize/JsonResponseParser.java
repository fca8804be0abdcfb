/*
 * Describes a request for the API requester and parses its response body as a JSONObject through
 * the requester's config parser. The constructor sets the inherited name, url and method. The name
 * joins the given prefix, the app key, a lookup string and a random number. A ParseException from
 * the parser is rethrown inside an IOException, so callers handle one checked type.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class JsonResponseParser extends StreamParser<JSONObject> {
    final ApiRequester apiRequester;
    private static final String[] lookupStrings;

    // Decodes the lookup strings by XOR with a five-value key.
    static {
        String[] decoded = new String[2];
        int index = 0;
        String encoded = "";
        int step = -1;
        decodeLoop:
        while (true) {
            char[] chars = encoded.toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 2;
                        break;
                    case 1:
                        key = 72;
                        break;
                    case 2:
                        key = 91;
                        break;
                    case 3:
                        key = 46;
                        break;
                    default:
                        key = 13;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[index] = new String(chars).intern();
            // There are two passes: slot 0 with step -1, then slot 1 with step 0, which exits the
            // loop.
            switch (step) {
                case 0:
                    break decodeLoop;
                default:
                    index = 1;
                    encoded = "";
                    step = 0;
                    break;
            }
        }
        lookupStrings = decoded;
    }

    public JsonResponseParser(ApiRequester apiRequester, String namePrefix, String url) {
        // The base constructor does not use the callback, so null is accepted; host is left null.
        super(apiRequester, null);
        this.apiRequester = apiRequester;
        boolean loggingWasEnabled = ApiRequester.loggingEnabled;
        // The value is widened to long before Math.abs, so -2147483648 becomes 2147483648 instead
        // of staying negative.
        this.name = namePrefix + apiRequester.appKey + lookupStrings[0] + Math.abs((long) apiRequester.random.nextInt());
        this.url = url;
        this.method = lookupStrings[1];
        // When Task.enabled is set, the requester's static logging flag is set to the opposite of
        // its value on entry.
        if (Task.enabled) {
            ApiRequester.loggingEnabled = !loggingWasEnabled;
        }
    }

    @Override
    public JSONObject parse(InputStream inputStream) throws IOException {
        try {
            return this.apiRequester.config.parse(inputStream);
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }
}
