/*
 * Holds a visual-change property's name, reversibility flag and two targeting objects. Subclasses
 * supply the value and type name, and writeFields adds the shared fields to their JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named property of a visual change, scoped by its targeting; a reversible one can be undone.
 */
public abstract class BaseProperty {

    private final String name;
    private final boolean reversible;
    private final Scope scope;
    private final SegmentScope context;

    protected BaseProperty(String name, boolean reversible, Scope scope, SegmentScope context) {
        this.name = name;
        this.reversible = reversible;
        this.scope = scope;
        this.context = context;
    }

    public abstract String getSerializedValue();

    public abstract String getTypeName();

    /**
     * After the name and flag, scope and context each write their own fields into the same object.
     */
    protected void writeFields(JSONObject json) throws JSONException {
        json.put("", name);
        json.put("", reversible);
        scope.writeTo(json);
        context.writeTo(json);
    }
}
