package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts colors to and from JSON objects holding their red, green, blue and alpha
 * components scaled to the range 0..1.
 */
public abstract class JsonColorConverter<T>
        implements TypeConverter<JSONObject, T> {

    protected abstract int[] toRgbComponents(T color);

    protected abstract T fromRgb(int r, int g, int b);

    /**
     * Convert the given color to a JSON object of its scaled components
     */
    @Override
    public JSONObject toJson(T color) throws JSONException {
        int counter = FlowCounter.count;
        int[] rgba = toRgbComponents(color);
        JSONObject json = new JSONObject();
        final double components = 255.0d;
        json.put("", rgba[0] / components);
        json.put("", rgba[1] / components);
        json.put("", rgba[2] / components);
        json.put("", rgba[3] / components);
        if (counter != 0) {
            FlowToggle.flag = !FlowToggle.flag;
        }
        return json;
    }

    @Override
    public T fromJson(JSONObject json) throws JSONException {
        return fromRgb(
                (int) (json.getDouble("") * 255.0 + 0.01),
                (int) (json.getDouble("") * 255.0 + 0.01),
                (int) (json.getDouble("") * 255.0 + 0.01));
    }

    /**
     * Return the class object representing JSONObjects
     */
    @Override
    public Class<JSONObject> getJsonType() {
        return JSONObject.class;
    }

}
