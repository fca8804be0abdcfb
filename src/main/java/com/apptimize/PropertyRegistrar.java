/*
 * Registers a single binding with the registry: a boolean ScrollView setting named by strings[1],
 * keyed by TypedValueKey.booleanSetting and passed through an identity Boolean converter. The
 * setting is reached reflectively through the ScrollView field named by strings[0], so both table
 * entries must be filled before register builds the binding.
 */
package com.apptimize;

import android.widget.ScrollView;

public class PropertyRegistrar {
    private static final String[] strings;
    /**
     * Java runs the static initializer before any call to this static method, so strings is always
     * set when it is read here.
     */
    public static void register(BindingRegistry registry) {
        // Scroll properties
        registry.register(
                BindingFactory.create(
                    strings[1],
                    TypedValueKey.booleanSetting,
                    IdentityConverter.of(Boolean.class),
                    ReflectiveAccessor.createFromField(ScrollView.class, boolean.class, strings[0])
                )
        );
    }

    static {
        // Builds the two-entry table in two stages: stage -1 fills slot 0 and moves on, and stage
        // 0 fills slot 1 and only then assigns strings. Within each stage every character is XORed
        // once with one of five keys chosen by its index modulo 5 before the result is interned. A
        // one-character input goes straight to the XOR step, while any other length first passes
        // the bounds check, which sends it back to the XOR step as long as characters remain.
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
                                key = 20;
                                break;
                            case 1:
                                key = 76;
                                break;
                            case 2:
                                key = 121;
                                break;
                            case 3:
                                key = 71;
                                break;
                            default:
                                key = 70;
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
