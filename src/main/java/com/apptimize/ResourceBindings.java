/*
 * Registers two number bindings. A TextView float property is converted through the scaled-density
 * converter, and a View float property through the density converter.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

/**
 * Sizes given in the dashboard in density-independent units: text size (scaled pixels) and elevation.
 */
class ResourceBindings {
    static void register(BindingRegistry registry, Resources resources) {
        registry.register(BindingFactory.create("", TypedValueKey.numberSetting,
                DensityConverter.fromScaledDensity(resources), ViewBindings.numberAccessor(TextView.class, float.class)));
        registry.register(BindingFactory.create("", TypedValueKey.numberSetting,
                DensityConverter.fromDensity(resources), ViewBindings.numberAccessor(View.class, float.class)));
    }
}
