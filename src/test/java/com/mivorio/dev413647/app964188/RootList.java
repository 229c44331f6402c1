package com.mivorio.dev413647.app964188;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;

import java.util.Arrays;

/** The root list, as the user opens a screen from it. */
final class RootList {

    private RootList() {
    }

    /** Taps the screen's entry in the root list and gives the intent the root screen sent. */
    static Intent tap(Class<? extends Activity> screen) {
        Activity000 root = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(root.getResources().getStringArray(R.array.activity_000_screens))
                .indexOf(screen.getName());
        list.performItemClick(null, position, position);
        return shadowOf(root).getNextStartedActivity();
    }
}
