/*
 * Registers two bindings. An int View property is converted through the density. A ColorStateList
 * field of TextView is set reflectively from JSON through a ColorStateListConverter.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

/**
 * Properties that take the app's resources: the minimum height of a view in density-independent pixels, and the
 * text colours of a text view.
 */
class ResourceContextBindings {
    static void register(BindingRegistry registry, Resources resources, ContextProvider contextProvider) {
        registry.register(BindingFactory.create("", TypedValueKey.numberSetting,
                DensityConverter.fromDensity(resources), ViewBindings.numberAccessor(View.class, int.class)));
        registry.register(BindingFactory.create("", TypedValueKey.jsonSetting, new ColorStateListConverter(),
                ReflectiveAccessor.createFromField(TextView.class, ColorStateList.class, "")));
    }
}
