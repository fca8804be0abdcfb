package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TypedValueKey pairs a key with the class of the values it accepts and builds
 * JSON objects holding the key, a variable name and a value.
 * @param <S> class of the values for this key
 */
public class TypedValueKey<S> {
    private static final String[] jsonFieldNames = { decode(""), decode(""), decode("") };

    public static final TypedValueKey<Number> numberSetting = of(decode(""), Number.class);
    public static final TypedValueKey<Number> numericSetting = of(decode(""), Number.class);
    public static final TypedValueKey<JSONObject> jsonSetting = of(decode(""), JSONObject.class);
    public static final TypedValueKey<String> stringSetting = of(decode(""), String.class);
    public static final TypedValueKey<Boolean> booleanSetting = of(decode(""), Boolean.class);
    public static final TypedValueKey<Void> voidSetting = of(decode(""), Void.class);

    public static final TypedValueKey<JSONObject> jsonSettingAlt = of(decode(""), JSONObject.class);

    public static boolean enabled;

    /**
     * Key put into the JSON objects
     */
    private final String key;

    /**
     * Class of valid values for the TypedValueKey
     */
    private final Class<S> valueClass;

    protected TypedValueKey(String key, Class<S> type){
        this.key = key;
        this.valueClass = type;
    }

    public static <S> TypedValueKey<S> of(String key, Class<S> type){
        return new TypedValueKey<S>(key, type);
    }

    public Class<S> getValueClass() {
        return valueClass;
    }

    /**
     * Builds the JSON object holding the key and the variable name.
     */
    protected JSONObject buildBaseJson(String variableName) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(jsonFieldNames[2], key);
        json.put(jsonFieldNames[1], variableName);

        return json;
    }

    public JSONObject toJson(String variableName, S value) throws JSONException {
        JSONObject json = buildBaseJson(variableName);
        json.put(jsonFieldNames[0], value);

        return json;
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 66;
                    break;
                case 2:
                    mask = 119;
                    break;
                case 3:
                    mask = 9;
                    break;
                default:
                    mask = 43;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
