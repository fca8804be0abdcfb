/*
 * Holds one change read from a layout: the path of comparisons that locates the view, the property
 * name, the value, and the JSON it came from, kept as the event. ViewState splits changes along
 * the path, and ViewBinding applies the property and value.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A property value a layout sets on the view at the end of a path. Once applied, its event goes to the
 * dashboard.
 */
public class ViewChange {
    private final List<Comparison> path;
    private final String property;
    private final Object value;
    private final JSONObject event;

    public ViewChange(List<Comparison> path, String property, Object value, JSONObject event) {
        this.path = path;
        this.property = property;
        this.value = value;
        this.event = event;
    }

    /**
     * optString and opt do not throw on a missing entry: the property falls back to the library
     * default and the value to null.
     */
    static ViewChange fromJson(List<Comparison> path, JSONObject json) {
        return new ViewChange(path, json.optString(""), json.opt(""), json);
    }

    public List<Comparison> getPath() {
        return path;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public JSONObject getEvent() {
        return event;
    }

    @Override
    public String toString() {
        // Joins the path's list text and the property name with no separator.
        return path + property;
    }
}
