/*
 * Registers three bindings for every View, each pairing a TypedValueKey setting, a converter and a
 * reflective field accessor: a number property read as float, an int property, and an int property
 * converted as a colour.
 */
package com.apptimize;

import android.view.View;

/**
 * Properties of every view: alpha, visibility and background colour.
 */
class ViewBindings {
    static void register(BindingRegistry registry) {
        registry.register(BindingFactory.create("", TypedValueKey.numberSetting, IdentityConverter.of(Number.class),
                numberAccessor(View.class, float.class)));
        registry.register(BindingFactory.create("", TypedValueKey.numericSetting, new IntegerConverter(),
                ReflectiveAccessor.createFromField(View.class, int.class, "")));
        registry.register(BindingFactory.create("", TypedValueKey.jsonSetting, new ColorValueType(),
                ReflectiveAccessor.createFromField(View.class, int.class, "")));
    }

    /** An accessor of a primitive number property, whose values the number converters take as Number. */
    @SuppressWarnings("unchecked")
    static <W> ReflectiveAccessor<Number, W> numberAccessor(Class<W> viewType, Class<?> valueType) {
        // The primitive class is only cast, not checked, to fit the Number type that the converter
        // takes.
        return ReflectiveAccessor.createFromField(viewType, (Class<Number>) valueType, "");
    }
}
