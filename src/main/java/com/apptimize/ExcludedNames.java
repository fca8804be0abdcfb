/*
 * A HashSet of String that starts out holding two names from its strings table. Because it is a
 * set, it ends up with a single entry if both decode to the same text.
 */
package com.apptimize;

import java.util.HashSet;

final class ExcludedNames extends HashSet<String> {

    ExcludedNames() {
        add(strings[1]);
        add(strings[0]);
    }

    private final static String[] strings = { decode(""), decode("") };

    // Strings are stored XOR-encoded and decoded when the class loads.
    private static String decode(String encoded) {
        // The positional XOR here uses this class's own five keys, cycling by index modulo 5.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
