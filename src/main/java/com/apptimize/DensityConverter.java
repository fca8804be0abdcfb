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
    public Number toDp(Number input) {
        return (int) (input.intValue() / scale + 0.5f);
    }

    @Override
    public Number toPx(Number input) {
        return (int) (input.intValue() * scale + 0.5f);
    }

    @Override
    public Class<Number> getFromType() {
        return Number.class;
    }

    @Override
    public Class<Number> getToType() {
        return Number.class;
    }
}
