/*
 * Measures an AspectRatioImageView whose parentId names a view that is not in its hierarchy, and
 * checks the height it picks under AT_MOST specs.
 */
package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void anAncestorIdMissingFromTheHierarchyLeavesTheSpecSizeAsTheLimit() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMatch, "width").addAttribute(R.attr.parentId, "@id/toolbar")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        image.setImageDrawable(drawable);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(image);
        activity.setContentView(frame);
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // The expected 200 is the 400 width limit times the 0.5 widthRatio. The toolbar id is not
        // in the frame, so no ancestor size replaces the spec as the limit.
        assertEquals(200, image.getMeasuredHeight());
    }
}
