/*
 * Registers two tint bindings with the BindingRegistry, each made by BindingFactory from a key,
 * the JSON setting type, a ColorStateListConverter and a reflective field accessor.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

/**
 * Tints of drawables: the background tint of a view and the image tint of an image view.
 */
class DrawableBindings {
    static void register(BindingRegistry registry) {
        // The first accessor reads and writes a ColorStateList field found on View, the second one
        // found on ImageView, so each class gets its own binding.
        registry.register(BindingFactory.create("", TypedValueKey.jsonSetting, new ColorStateListConverter(),
                ReflectiveAccessor.createFromField(View.class, ColorStateList.class, "")));
        registry.register(BindingFactory.create("", TypedValueKey.jsonSetting, new ColorStateListConverter(),
                ReflectiveAccessor.createFromField(ImageView.class, ColorStateList.class, "")));
    }
}
