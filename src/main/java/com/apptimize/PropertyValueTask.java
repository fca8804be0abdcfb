/*
 * When run, reads the property's current value from the view and stores it in the ViewTracker's
 * overrides under that property. If reading fails with a JSONException or a BindingException, a
 * warning is logged with the property name appended to a message from strings, and overrides is
 * left as it was, so any earlier value for the property stays.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

class PropertyValueTask extends Task {

    @Override
    public void run() {
        try {
            // getValue is evaluated before put, so a failure in it means put never runs.
            outer.overrides.put(property, property.getValue(view));
        } catch (JSONException e) {
            // JSON failures use strings[1], binding failures use strings[0]; both pass the
            // exception along with the message.
            Log.warn(ViewTracker.logTag, strings[1] + property.getName(), e);
        } catch (BindingException e) {
            Log.warn(ViewTracker.logTag, strings[0] + property.getName(), e);
        }
    }

    final BindingFactory property;
    final View view;

    PropertyValueTask(ViewTracker viewTracker, BindingFactory property, View view) {
        this.outer = viewTracker;
        this.property = property;
        this.view = view;
    }

    final ViewTracker outer;
    private static final String[] strings;

    static {
        // Builds the two-entry table in two stages: stage -1 fills slot 0, then stage 0 fills slot
        // 1 and only then assigns strings, so the field is never seen half-built. In each stage
        // every character is XORed once with one of five keys chosen by its index modulo 5, and
        // the result is interned. A one-character input enters the XOR step directly; other
        // lengths start at the bounds check, which returns to the XOR step while characters
        // remain.
        String[] table = new String[2];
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
                                key = 79;
                                break;
                            case 1:
                                key = 106;
                                break;
                            case 2:
                                key = 67;
                                break;
                            case 3:
                                key = 42;
                                break;
                            default:
                                key = 113;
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
