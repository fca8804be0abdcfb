/*
 * Registers three properties of View with the given registry. Each is a number setting, passes
 * through an identity Number converter, and is read and written through a float accessor.
 */
package com.apptimize;

import android.view.View;

/**
 * The transform of a view: rotation and scale.
 */
class AnimationBindings {
    static void register(BindingRegistry registry) {
        registry.register(BindingFactory.create("", TypedValueKey.numberSetting, IdentityConverter.of(Number.class),
                ViewBindings.numberAccessor(View.class, float.class)));
        registry.register(BindingFactory.create("", TypedValueKey.numberSetting, IdentityConverter.of(Number.class),
                ViewBindings.numberAccessor(View.class, float.class)));
        registry.register(BindingFactory.create("", TypedValueKey.numberSetting, IdentityConverter.of(Number.class),
                ViewBindings.numberAccessor(View.class, float.class)));
    }
}
