package com.mivorio.dev413647.app964188;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad, and leaves
 * the ad layout empty so the screens run without it.
 */
public class AdHelper {

    public enum Slot { CONTENT }

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void loadBanner(Activity activity, LinearLayout container, Slot slot) {
    }

    public static void refresh() {
    }
}
