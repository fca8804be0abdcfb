/*
 * Registers one boolean property of CompoundButton, read and written by reflection on a field,
 * with values passed through unconverted.
 */
package com.apptimize;

import android.widget.CompoundButton;

/**
 * Properties of buttons that hold a state: checked or not.
 */
class ButtonBindings {
    static void register(BindingRegistry registry) {
        registry.register(BindingFactory.create("", TypedValueKey.booleanSetting, IdentityConverter.of(Boolean.class),
                ReflectiveAccessor.createFromField(CompoundButton.class, boolean.class, "")));
    }
}
