package com.mivorio.dev413647.app964188;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and display forms of the URIs the web screens meet in their pages.
 */
public class UriUtils {

    private static final int DISPLAY_LENGTH = 40;

    /**
     * True for the app's own links, mivorio://Screen/page.
     */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * True for what the WebView shows itself, the asset pages (file:) among them.
     */
    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
    }

    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Cuts a long address to its start and an ellipsis.
     */
    public static String shortenForDisplay(String url) {
        return url.length() <= DISPLAY_LENGTH ? url : url.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
    }

    /**
     * The tel: URI with the separators taken out of the number, as the dialer takes it.
     */
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
