/*
 * Binds a ViewHolder on its own or together with an Android View.
 */
package com.apptimize;

import android.view.View;

public interface ViewBinder {
    void bind(ViewHolder vh);
    void bindView(ViewHolder vh, View view);
}
