/*
 * A StoredSetting for an optional JSON object that belongs to an AttributeReader. fetchValue
 * always supplies null, so a value only arrives through applyValue, which converts a non-null
 * object into a map and stores it in the reader's result field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ResponseTask extends StoredSetting<JSONObject>
{
    /**
     * The reader whose result field applyValue overwrites.
     */
    final AttributeReader this$0;

    private static final String[] labels;

    // Decodes the XOR-masked string table.
    static {
        String[] display = new String[2];
        String[] encoded = { "", "" };
        for (int dataIndex = 0; dataIndex < encoded.length; dataIndex++) {
            char[] characters = encoded[dataIndex].toCharArray();
            for (int index = 0; index < characters.length; index++) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 99;
                        break;
                    case 1:
                        key = 22;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 92;
                        break;
                    default:
                        key = 21;
                        break;
                }
                characters[index] = (char) (characters[index] ^ key);
            }
            display[dataIndex] = new String(characters).intern();
        }
        labels = display;
    }

    ResponseTask(AttributeReader this$02) {
        this.this$0 = this$02;
    }

    @Override
    public String getName() {
        return labels[0];
    }

    @Override
    public JSONObject fetchValue() {
        return null;
    }

    @Override
    public boolean isOptional() {
        return true;
    }

    /**
     * Null input leaves result untouched; if conversion throws JSONException, the warning is
     * logged and the previous result stays in place.
     */
    @Override
    public void applyValue(JSONObject json) {
        if (json != null) {
            Log.info(AttributeReader.TAG, labels[1]);
            try {
                this.this$0.result = JsonMaps.toMap(json);
            } catch (JSONException e) {
                Log.warn(AttributeReader.TAG, "", e);
            }
        }
    }
}
