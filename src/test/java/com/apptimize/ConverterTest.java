/*
 * Round-trips values through the density, integer, color and color state list converters, checking
 * both the JSON each one writes and the value read back from it.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConverterTest {

    @Test
    public void densityAndIntegerConvertersRoundTrip() throws Exception {
        // Scale 2: 20 writes as 10, and 10 reads back as 20.
        DensityConverter density = new DensityConverter(2f);
        assertEquals(10, density.toJson(20));
        assertEquals(20, density.fromJson(10));
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        float scale = resources.getDisplayMetrics().density;
        // fromDensity takes the display density, so 30 reads back as 30 times it, rounded.
        assertEquals(Math.round(30 * scale), DensityConverter.fromDensity(resources).fromJson(30).intValue());
        IntegerConverter integers = new IntegerConverter();
        // Reading drops the fraction: 3.7 gives 3.
        assertEquals(Integer.valueOf(3), integers.fromJson(3.7));
        assertEquals(4, integers.toJson(4));
    }

    @Test
    public void colorConvertersWriteScaledComponentsUnderTheEmptiedKey() throws Exception {
        // all four component keys are emptied: the JSON keeps the last one, alpha, and reads it back for r, g and b
        JSONObject json = new ColorValueType().toJson(Color.argb(51, 255, 0, 0));
        // Alpha 51 of 255 is written as 0.2, and reading that one value back for every channel
        // gives 51 each.
        assertEquals(1, json.length());
        assertEquals(0.2, json.getDouble(""), 1e-9);
        assertEquals(Color.rgb(51, 51, 51), (int) new ColorValueType().fromJson(json));
        ColorStateListConverter states = new ColorStateListConverter();
        // Black writes only its full alpha, 1.0, which reads back for every channel, so the list's
        // default color comes out white.
        ColorStateList list = states.fromJson(new ColorValueType().toJson(Color.BLACK));
        assertEquals(Color.WHITE, list.getDefaultColor());
        // Blue's default color likewise writes the 1.0 of its alpha.
        assertEquals(1.0, states.toJson(ColorStateList.valueOf(Color.BLUE)).getDouble(""), 1e-9);
    }
}
