/*
 * Holds one experiment's variants, name and type as fixed fields, built only through fromJson and
 * turned back into JSON by toJson. The JSON keys come from a small string table decoded once when
 * the class loads. fromJson reads the variant array from entry 1, the name from entry 2 and the
 * type from entry 0.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentDefinition {
    /**
     * Decoded at class load, before any fromJson call can read the keys.
     */
    private static final String[] strings = decode(new String[]{"", "", ""});

    public final List<NamedId> variants;
    public final String experimentName;
    public final String experimentType;

    // No other way to create object
    private ExperimentDefinition(List<NamedId> variants, String experimentName, String experimentType) {
        // The list is wrapped as read-only, so it cannot be changed through this object, although
        // the wrapper still reflects the list that was passed in.
        this.variants = Collections.unmodifiableList(variants);
        this.experimentName = experimentName;
        this.experimentType = experimentType;
    }

    public static ExperimentDefinition fromJson(JSONObject jsonObject) throws JSONException {
        // Throws JSONException if any of the three keys is missing or holds the wrong type.
        return new ExperimentDefinition(
                NamedId.listFromJson(jsonObject.getJSONArray(strings[1])),
                jsonObject.getString(strings[2]),
                jsonObject.getString(strings[0])
        );
    }

    public JSONObject toJson() throws JSONException {
        // ExperimentDefinitionJson is a JSONObject built from this definition.
        return new ExperimentDefinitionJson(this);
    }

    // each string is stored XOR-ed with a repeating five-value key
    private static String[] decode(String[] arr) {
        for (int index = 0; index < arr.length; index++) {
            char[] chars = arr[index].toCharArray();
            for (int count = 0; count < chars.length; count++) {
                int key;
                // The key cycles with the character position, so position 7 (7 mod 5 = 2) uses 37.
                switch (count % 5) {
                    case 0:
                        key = 107;
                        break;
                    case 1:
                        key = 96;
                        break;
                    case 2:
                        key = 37;
                        break;
                    case 3:
                        key = 125;
                        break;
                    default:
                        key = 22;
                        break;
                }
                chars[count] = (char) (chars[count] ^ key);
            }
            // The array is rewritten in place and returned, and each result is interned.
            arr[index] = new String(chars).intern();
        }
        return arr;
    }
}
