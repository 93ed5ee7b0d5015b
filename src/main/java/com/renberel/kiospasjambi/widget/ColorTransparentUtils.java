package com.renberel.kiospasjambi.widget;

import java.util.Locale;

/**
 * Turns a colour and a percentage into a colour string "#AARRGGBB" that Color.parseColor reads:
 * the percentage is how much of the colour shows through (100 = the colour as it is, 10 = a light
 * tint of it, 0 = fully transparent).
 */
public class ColorTransparentUtils {

    private ColorTransparentUtils() {
    }

    /**
     * @param colorCode    the colour, e.g. from ContextCompat.getColor (its own alpha is replaced)
     * @param transCode    the percentage of the colour kept, 0 to 100
     * @return the colour as "#AARRGGBB"
     */
    public static String transparentColor(int colorCode, int transCode) {
        int percent = Math.max(0, Math.min(100, transCode));
        int alpha = Math.round(255f * percent / 100f);
        int rgb = colorCode & 0x00FFFFFF;
        return String.format(Locale.US, "#%02X%06X", alpha, rgb);
    }
}
