/*
 * Converts numbers between a scaled form and the unscaled JSON form using one fixed factor. The
 * factor comes either from the display density or the scaled (font) density of the given
 * Resources. Both directions truncate the input to int first and return an Integer.
 */
package com.apptimize;

import android.content.res.Resources;

public class DensityConverter implements TypeConverter<Number, Number> {

    private float scale;

    public DensityConverter(float scale) {
        this.scale = scale;
    }

    public static DensityConverter fromDensity(Resources resources) {
        return new DensityConverter(resources.getDisplayMetrics().density);
    }

    public static DensityConverter fromScaledDensity(Resources resources) {
        return new DensityConverter(resources.getDisplayMetrics().scaledDensity);
    }

    @Override
    public Number toJson(Number input) {
        // Adding 0.5 before the int cast rounds a non-negative result to the nearest whole number.
        // With scale 2, 5 gives 5/2 + 0.5 = 3.0, so 3; fromJson(3) then gives 6.5, so 6, not the
        // original 5.
        return (int) (input.intValue() / scale + 0.5f);
    }

    @Override
    public Number fromJson(Number input) {
        return (int) (input.intValue() * scale + 0.5f);
    }

    @Override
    public Class<Number> getJsonType() {
        return Number.class;
    }

    @Override
    public Class<Number> getValueType() {
        return Number.class;
    }
}
