/*
 * Fills a JSON object with the view's id and, when it has one, its resource entry name.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extra details of a view for the dashboard: its id and the id's resource name.
 */
class ViewDetails extends JSONObject {
    ViewDetails(ViewTracker tracker, View view) {
        int id = view.getId();
        try {
            put("", id);
            // A View.NO_ID view has no resource to name, so only the id goes in.
            if (id != View.NO_ID) {
                put("", view.getResources().getResourceEntryName(id));
            }
        } catch (Resources.NotFoundException e) {
            // An id with no resource entry is only logged; the id put just before stays in the
            // object.
            Log.debug(ViewTracker.logTag, "", e);
        } catch (JSONException e) {
            Log.debug(ViewTracker.logTag, "", e);
        }
    }
}
