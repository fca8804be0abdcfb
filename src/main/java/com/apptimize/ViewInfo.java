/*
 * Declares what a tracked view node offers: keeping its layout state applied to the view, linking
 * to its owner and children, starting and ending actions, putting back values when the view
 * leaves, and describing itself as JSON.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tracked view: applies its layout state to the view and describes it.
 */
public interface ViewInfo extends ParentNode {
    void refresh();

    void rebind(ParentNode owner, Integer index);

    void freeze();

    void update();

    JSONObject toJson() throws JSONException;

    void relinkChildren();

    void collectNodes(Set<ParentNode> nodes);

    void updateTree(boolean forced, Set<ParentNode> lookup);

    /** The app called a setter of the property on the view. */
    void onMethodHooked(BindingFactory binding, Method method);

    void applyStartActions();

    void applyEndActions();

    /** The view left the window. */
    void dispose();
}
