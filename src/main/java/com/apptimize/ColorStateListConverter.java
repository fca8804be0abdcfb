/*
 * Adapts ColorStateList to the JSON color converter. Components are read from the list's default
 * color, and a single-color list is built back from red, green and blue.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorStateListConverter
        extends JsonColorConverter<ColorStateList> {

    @Override
    protected ColorStateList fromRgb(int r, int g, int b) {
        // Color.rgb sets full alpha, so a list rebuilt from JSON is opaque whatever alpha was
        // stored.
        return ColorStateList.valueOf(Color.rgb(r, g, b));
    }

    @Override
    protected int[] toRgbComponents(ColorStateList colorState) {
        int counter = FlowCounter.count;
        // Only the default color is read, so colors for other states of the list are not
        // converted.
        int color = colorState.getDefaultColor();
        // The order is red, green, blue, alpha, each 0..255, and callers read the array by
        // position.
        int[] rgba = new int[]{Color.red(color), Color.green(color), Color.blue(color),
                Color.alpha(color)};
        if (FlowToggle.flag) {
            counter++;
            FlowCounter.count = counter;
        }
        return rgba;
    }

    /**
     * Return the class object representing ColorStateLists
     */
    @Override
    public Class<ColorStateList> getValueType() {
        return ColorStateList.class;
    }

}
