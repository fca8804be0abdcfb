/*
 * Registers two reflective property bindings for AutoCompleteTextView with a BindingRegistry. One
 * pairs a string setting key with a CharSequence field, the other pairs a numeric setting key with
 * an int member. Binding names and member names come from the strings table, which is filled in
 * when the class is initialised.
 */
package com.apptimize;

import android.widget.AutoCompleteTextView;

public class AutoCompleteBindings {

    public static void register(BindingRegistry registry) {

        // An adapter converts between String settings and the view's CharSequence, and the
        // accessor is built from a field through createFromField.
        registry.register(BindingFactory.create(
           strings[2],
           TypedValueKey.stringSetting,
           new StringCharSequenceAdapter(),
           ReflectiveAccessor.createFromField(AutoCompleteTextView.class, CharSequence.class, strings[0])
        ));

        // This accessor comes from the ReflectiveAccessor constructor rather than createFromField,
        // and IntegerConverter handles the int value.
        registry.register(BindingFactory.create(
           strings[3],
           TypedValueKey.numericSetting,
           new IntegerConverter(),
           new ReflectiveAccessor(AutoCompleteTextView.class, int.class,  strings[1])
        ));

    }

    private final static String[] strings = { decode(""), decode(""), decode(""), decode("") };

    // Strings are stored XOR-encoded and decoded when the class loads.
    private static String decode(String encoded) {
        // Each char is XORed with a key chosen by its index modulo 5, so the five keys repeat
        // every five characters and applying decode twice returns the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
