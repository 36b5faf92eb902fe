/*
 * Stand-in for the APICloud engine (not served by any registry): its CSS colour parser, for
 * #rgb, #rrggbb, #rrggbbaa, rgb(r,g,b), rgba(r,g,b,a) and colour names.
 */
package com.uzmap.pkg.uzkit;

import android.graphics.Color;

public class UZUtility {

    public static int parseCssColor(String color) {
        String c = color.trim();
        if (c.startsWith("rgb")) {
            String[] parts = c.substring(c.indexOf('(') + 1, c.indexOf(')')).split(",");
            int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
            return Color.argb(alpha, Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
        }
        if (c.length() == 4 && c.startsWith("#")) {
            c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
        } else if (c.length() == 9 && c.startsWith("#")) {
            // CSS puts the alpha last, Android first.
            c = "#" + c.substring(7) + c.substring(1, 7);
        }
        return Color.parseColor(c);
    }
}
