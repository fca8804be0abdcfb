/*
 * A string map whose three keys, taken from the class's string table, each start out mapped to a
 * value from AttributeDefaults.getDefaultValue(). The static block fills the table before any
 * instance exists, so the constructor can index into it.
 */
package com.apptimize;

import java.util.HashMap;

final class DefaultAttributes extends HashMap<String, String> {
    private static final String[] strings;

    DefaultAttributes() {
        // getDefaultValue() is called separately for each key rather than once and shared.
        this.put(strings[2] , AttributeDefaults.getDefaultValue());
        this.put(strings[1], AttributeDefaults.getDefaultValue());
        this.put(strings[0], AttributeDefaults.getDefaultValue());
    }

    static {
        // Decodes the XOR-obfuscated string table.
        String[] encoded = { "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 15;
                        break;
                    case 1:
                        key = 113;
                        break;
                    case 2:
                        key = 110;
                        break;
                    case 3:
                        key = 5;
                        break;
                    default:
                        key = 125;
                        break;
                }
                // Each character is XORed with one of five keys, picked by its position modulo 5,
                // and each decoded entry is then interned.
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
