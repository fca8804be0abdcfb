/*
 * Registers two ImageView properties with the registry, each built by BindingFactory from a key, a
 * converter and a reflective accessor for an int field.
 */
package com.apptimize;

import android.widget.ImageView;

/**
 * Properties of image views: the image alpha and the colour filter.
 */
class ImageBindings {
    static void register(BindingRegistry registry) {
        registry.register(BindingFactory.create("", TypedValueKey.numericSetting, new IntegerConverter(),
                ReflectiveAccessor.createFromField(ImageView.class, int.class, "")));
        // The colour is held as an int field and converted by ColorValueType under the JSON
        // setting key.
        registry.register(BindingFactory.create("", TypedValueKey.jsonSetting, new ColorValueType(),
                ReflectiveAccessor.createFromField(ImageView.class, int.class, "")));
    }
}
