/*
 * Converts dp to pixels and back by display density, truncating: at density 2.625, 10 dp gives 26
 * px, which converts back to 9 dp.
 */
package com.bravivan.vision;

import android.content.res.Resources;

public class Convert {

    public static int dpToPx(Resources resources, int dp) {
        float density = resources.getDisplayMetrics().density;
        return (int)(dp * density);
    }

    public static int pxToDp(Resources resources, int px) {
        float density = resources.getDisplayMetrics().density;
        return (int)(px / density);
    }
}
