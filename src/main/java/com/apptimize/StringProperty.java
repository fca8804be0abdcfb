/*
 * A property whose value is a plain string, used as-is for the serialized value. Name,
 * reversibility, scope and segment context go unchanged to BaseProperty. When JSON is written, the
 * base fields go in first and the string is then added under its own decoded key. The type name is
 * another decoded string.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class StringProperty extends BaseProperty {

    private final String value;
    private static final String[] strings = decode(new String[]{"", ""});

    public StringProperty(String name, String value, boolean reversable,
                          Scope scope, SegmentScope context) {
        super(name, reversable, scope, context);

        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public String getSerializedValue() {
        return this.value;
    }

    @Override
    protected void writeFields(JSONObject map) throws JSONException {
        // Base fields are written first, so if a base field used the same key, the later put would
        // replace it.
        super.writeFields(map);

        map.put(strings[0], this.value);
    }


    @Override
    public String getTypeName() {
        // The same decoded entry is returned for every instance.
        return strings[1];
    }

    // each string is stored XOR-ed with a repeating five-value key
    private static String[] decode(String[] arr) {
        for (int index = 0; index < arr.length; index++) {
            char[] chars = arr[index].toCharArray();
            for (int count = 0; count < chars.length; count++) {
                int key;
                // This file has its own five keys, and the sixth character wraps back to key 3.
                switch (count % 5) {
                    case 0:
                        key = 3;
                        break;
                    case 1:
                        key = 51;
                        break;
                    case 2:
                        key = 106;
                        break;
                    case 3:
                        key = 23;
                        break;
                    default:
                        key = 89;
                        break;
                }
                chars[count] = (char) (chars[count] ^ key);
            }
            // The passed array is filled in place, so strings holds the decoded, interned entries.
            arr[index] = new String(chars).intern();
        }
        return arr;
    }
}
