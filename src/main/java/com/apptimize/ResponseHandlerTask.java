/*
 * Turns a fetched experiments JSON response into an ExperimentsContainer and passes it to the
 * fetcher's response handler. With it go the URLs hash, one response header and a follow-up task.
 * An optional override sees the raw response first and can claim it, which ends the fetch. Parse
 * failures are logged and also end the fetch, so setFetching(false) runs on every path here that
 * does not reach the handler; the success path does not clear it in this method.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ResponseHandlerTask extends Task
{

    @Override
    public void run()
    {
        try
        {
            // The override is optional; without it the response goes straight to parsing.
            if (outer.responseOverride != null)
            {
                outer.responseOverride.apply(response);
                // A claimed response is not parsed, and the fetch is marked finished right away.
                if (outer.responseOverride.isHandled())
                {
                    ExperimentFetcher.setFetching(false);
                    return;
                }
            }
            // fromJson can throw JSONException or MissingKeyException, and both are caught below.
            ExperimentsContainer experimentscontainer = ExperimentsContainer.fromJson(response, outer.runtime);
            // getHeaderField returns null when the header is absent, and that null is passed on
            // unchanged.
            String s = httpURLConnection.getHeaderField(STRINGS[1]);
            // The follow-up task is built around this task, so it can reach the response and the
            // fetcher.
            outer.responseHandler.handle(experimentscontainer, urlsHash, s, new ConfigAppliedTask(this));
        }
        catch (JSONException jsonexception)
        {
            Log.info(ExperimentFetcher.TAG, STRINGS[2], jsonexception);
            ExperimentFetcher.setFetching(false);
        }
        catch (MissingKeyException missingkeyexception)
        {
            Log.info(ExperimentFetcher.TAG, STRINGS[0], missingkeyexception);
            ExperimentFetcher.setFetching(false);
        }
    }

    final JSONObject response;
    final HttpURLConnection httpURLConnection;
    final String urlsHash;
    final ExperimentFetcher outer;
    private static final String STRINGS[];

    static
    {
        // Decodes the string table
        String table[] = new String[3];
        // The first pass, with current -1, fills slot 0. The pass with current 0 fills slot 1, and
        // the pass with current 1 fills slot 2 and publishes the table.
        String target[] = table;
        int slot = 0;
        String encoded = "";
        int next = -1;
        decode:
        while (true)
        {
            int current = next;
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int mode;
            if (length == 1)
            {
                mode = 0;
            } else
            {
                mode = 1;
            }
            while (true)
            {
                if (mode == 0)
                {
                    int index = pos;
                    while (true)
                    {
                        char c = chars[index];
                        int key;
                        // The key cycles with position mod 5; position 6, for example, uses the
                        // case 1 key.
                        switch (pos % 5)
                        {
                        case 0:
                            key = 125;
                            break;
                        case 1:
                            key = 37;
                            break;
                        case 2:
                            key = 55;
                            break;
                        case 3:
                            key = 60;
                            break;
                        default:
                            key = 7;
                            break;
                        }
                        chars[index] = (char)(c ^ key);
                        pos++;
                        if (length != 0)
                        {
                            break;
                        }
                        index = length;
                    }
                    mode = 1;
                    continue;
                }
                if (length <= pos)
                {
                    String value = new String(chars).intern();
                    switch (current)
                    {
                    case 0:
                        target[slot] = value;
                        target = table;
                        slot = 2;
                        encoded = "";
                        next = 1;
                        continue decode;
                    case 1:
                        target[slot] = value;
                        STRINGS = table;
                        break decode;
                    default:
                        target[slot] = value;
                        target = table;
                        slot = 1;
                        encoded = "";
                        next = 0;
                        continue decode;
                    }
                }
                mode = 0;
            }
        }
    }

    /**
     * The last argument is kept as urlsHash and passed on to the response handler.
     */
    ResponseHandlerTask(ExperimentFetcher experimentfetcher, JSONObject jsonobject, HttpURLConnection httpurlconnection, String s)
    {
        super();
        outer = experimentfetcher;
        response = jsonobject;
        httpURLConnection = httpurlconnection;
        urlsHash = s;
    }
}
