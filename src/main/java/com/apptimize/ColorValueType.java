/*
 * Converts between Android color ints and RGB components for the JSON color converter; colors
 * built from components are fully opaque.
 */
package com.apptimize;

import android.graphics.Color;

public class ColorValueType extends JsonColorConverter<Integer> {
    @Override
    protected Integer fromRgb(int r, int g, int b) {
        return Color.rgb(r, g, b);
    }

    @Override
    protected int[] toRgbComponents(Integer value) {
        int r = Color.red(value);
        int g = Color.green(value);
        int b = Color.blue(value);
        int a = Color.alpha(value);
        // Components come out as red, green, blue, then alpha: 0x80FF0000 gives {255, 0, 0, 128}.
        return new int[] { r, g, b, a };
    }

    @Override
    public Class<Integer> getValueType() {
        return Integer.class;
    }
}
