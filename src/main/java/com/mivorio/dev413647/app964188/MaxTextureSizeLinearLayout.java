/*
 * A LinearLayout that uses its first draw on a hardware-accelerated canvas to record the largest
 * bitmap width and height the canvas accepts in BitmapLimits.
 */
package com.mivorio.dev413647.app964188;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default. Clearing the flag lets the first draw reach it.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    // Records the hardware canvas' maximum bitmap size on the first draw, then stops drawing.
    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // getMaximumBitmapWidth and getMaximumBitmapHeight need API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                BitmapLimits.width = canvas.getMaximumBitmapWidth();
                BitmapLimits.height = canvas.getMaximumBitmapHeight();
            }
        }
        // Later draws then skip onDraw, so the limits are read at most once. A software canvas
        // records nothing and gets no second try.
        setWillNotDraw(true);
    }
}
