/*
 * Checks the root screen's list and one screen's Up action under Robolectric. Each row shows the
 * title at its index in activity_000_titles, and tapping it starts the class named at the same
 * index in activity_000_screens. Up from Website729018 starts Activity000 and finishes the screen.
 */
package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    @Test
    public void listsTheScreensByTitleAndStartsTheOneTapped() {
        Activity000 root = Robolectric.setupActivity(Activity000.class);
        // The list is taken as the first child of the content frame, so the root screen must set
        // the ListView as its whole content.
        ListView list = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
        String[] titles = root.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = root.getResources().getStringArray(R.array.activity_000_screens);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
            list.performItemClick(null, i, i);
            // Each tap's intent is taken off the started-activity queue before the next tap, so
            // row i is matched with its own intent.
            Intent started = shadowOf(root).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
        }
    }

    @Test
    public void upFromAScreenGoesBackToTheRoot() {
        Website729018 screen = Robolectric.setupActivity(Website729018.class);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), started.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
