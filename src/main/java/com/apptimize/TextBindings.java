/*
 * Registers three bindings for TextView. Two are string settings converted to and from
 * CharSequence, and one is a JSON setting read as a colour int. Each is reached by reflection on a
 * TextView field.
 */
package com.apptimize;

import android.widget.TextView;

/**
 * Properties of text views: the text, the hint and the text colour.
 */
class TextBindings {
    static void register(BindingRegistry registry) {
        registry.register(BindingFactory.create("", TypedValueKey.stringSetting, new StringCharSequenceAdapter(),
                ReflectiveAccessor.createFromField(TextView.class, CharSequence.class, "")));
        registry.register(BindingFactory.create("", TypedValueKey.stringSetting, new StringCharSequenceAdapter(),
                ReflectiveAccessor.createFromField(TextView.class, CharSequence.class, "")));
        registry.register(BindingFactory.create("", TypedValueKey.jsonSetting, new ColorValueType(),
                ReflectiveAccessor.createFromField(TextView.class, int.class, "")));
    }
}
