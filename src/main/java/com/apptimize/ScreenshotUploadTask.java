/*
 * When run, sends a metadata object for a screenshot and then uploads the screenshot itself. The
 * object carries a fixed value under strings[3], the view hierarchy under strings[4] and the
 * sender's page id under strings[0], and it goes out through sendJsonToServerInternal. A
 * JSONException in that step is logged at info level with strings[1] and skips the metadata, but
 * the upload still follows.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ScreenshotUploadTask extends Task {
    @Override
    public void run() {
        try {
            JSONObject metadataJson = new JSONObject();
            metadataJson.put(strings[3], strings[2]);
            metadataJson.put(strings[4], viewHierarchy);
            // pageId is read when the task runs, not when it was created, so it reflects the
            // sender's state at that moment.
            metadataJson.put(strings[0], outer.pageId);
            outer.sendJsonToServerInternal(metadataJson);
        } catch (JSONException e) {
            Log.info(DashboardSender.TAG, strings[1]);
        }
        // Outside the try, so the upload happens whether or not the metadata was sent.
        outer.uploadScreenshotInternal(activity, shotBitmap, viewHierarchy, false);
    }

    final JSONArray viewHierarchy;
    final Activity activity;
    final Bitmap shotBitmap;

    ScreenshotUploadTask(DashboardSender sender, JSONArray viewHierarchy, Activity activity, Bitmap shotBitmap) {
        this.outer = sender;
        this.viewHierarchy = viewHierarchy;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
    }

    final DashboardSender outer;
    /**
     * Five entries set once by the static initializer and used only as the metadata keys, the
     * fixed value and the log text above.
     */
    private static final String[] strings;

    static {
        // Builds the five-entry table in stages: stage -1 fills slot 0, then stages 0, 1, 2 and 3
        // fill slots 1 to 4 in order, and only stage 3 assigns strings. Each stage XORs every
        // character once with one of five keys picked by its index modulo 5 and interns the
        // result. For example, the fourth character (index 3) uses the key from case 3, and the
        // sixth character (index 5) wraps back to case 0.
        String[] table = new String[5];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        int stage = -1;
        decode: while (true) {
            int current = stage;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int ready;
            if (length == 1) {
                ready = 0;
            } else {
                ready = 1;
            }
            while (true) {
                if (ready == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 101;
                                break;
                            case 1:
                                key = 11;
                                break;
                            case 2:
                                key = 12;
                                break;
                            case 3:
                                key = 40;
                                break;
                            default:
                                key = 19;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    ready = 1;
                    continue;
                }
                if (limit <= pos) {
                    String decoded = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[slot] = decoded;
                            target = table;
                            slot = 2;
                            encoded = "";
                            stage = 1;
                            continue decode;
                        case 1:
                            target[slot] = decoded;
                            target = table;
                            slot = 3;
                            encoded = "";
                            stage = 2;
                            continue decode;
                        case 2:
                            target[slot] = decoded;
                            target = table;
                            slot = 4;
                            encoded = "";
                            stage = 3;
                            continue decode;
                        case 3:
                            target[slot] = decoded;
                            strings = table;
                            break decode;
                        default:
                            target[slot] = decoded;
                            target = table;
                            slot = 1;
                            encoded = "";
                            stage = 0;
                            continue decode;
                    }
                }
                ready = 0;
            }
        }
    }
}
