/*
 * Converts between a CharSequence property and a JSON string, with null passing through both ways.
 */
package com.apptimize;

/**
 * A CharSequence property (a view's text) as a JSON string.
 */
public class StringCharSequenceAdapter implements TypeConverter<String, CharSequence> {
    @Override
    public String toJson(CharSequence value) {
        // toString keeps only the characters; the styling spans of a Spanned text are lost.
        return value == null ? null : value.toString();
    }

    @Override
    public CharSequence fromJson(String json) {
        // A String already is a CharSequence, so no conversion is needed.
        return json;
    }

    @Override
    public Class<String> getJsonType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getValueType() {
        return CharSequence.class;
    }
}
