/*
 * Registers two number bindings on View float properties. Each converts dashboard values through
 * one density converter built from the provider's resources.
 */
package com.apptimize;

import android.view.View;

/**
 * The position of a view, moved in density-independent pixels of the provider's resources.
 */
class ProviderBindings {
    static void register(BindingRegistry registry, ContextProvider contextProvider) {
        DensityConverter density = DensityConverter.fromDensity(contextProvider.getResources());
        registry.register(BindingFactory.create("", TypedValueKey.numberSetting, density,
                ViewBindings.numberAccessor(View.class, float.class)));
        registry.register(BindingFactory.create("", TypedValueKey.numberSetting, density,
                ViewBindings.numberAccessor(View.class, float.class)));
    }
}
