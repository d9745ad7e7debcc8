/*
 * Shows the float_test layout in a half-transparent window that dims what lies behind it and
 * covers part of the screen, sized from the display's shape.
 */
package com.bravivan.vision;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class FloatTest extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // dimAmount below only takes effect while FLAG_DIM_BEHIND is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.5f;
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);

        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        // Portrait 1080x1920 gives 972x1344; landscape 1920x1080 gives 1344x864.
        if (height > width) {
            getWindow().setLayout((int) (width * 0.9), (int) (height * 0.7));
        } else {
            getWindow().setLayout((int) (width * 0.7), (int) (height * 0.8));
        }

        setContentView(R.layout.float_test);

    }
}
