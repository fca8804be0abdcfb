/*
 * Registers one binding for WebView: a String field read by a reflective accessor, set under the
 * string setting key with an IdentityConverter for String.
 */
package com.apptimize;

import android.webkit.WebView;

/**
 * Properties of web views: the address shown.
 */
class WebBindings {
    static void register(BindingRegistry registry) {
        registry.register(BindingFactory.create("", TypedValueKey.stringSetting, IdentityConverter.of(String.class),
                ReflectiveAccessor.createFromField(WebView.class, String.class, "")));
    }
}
