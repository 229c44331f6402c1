package com.mivorio.dev413647.app964188;

import android.content.Context;

/**
 * The application's own name, used in share texts.
 */
public class AppInfo {

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
