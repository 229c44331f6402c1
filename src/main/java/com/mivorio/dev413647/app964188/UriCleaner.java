package com.mivorio.dev413647.app964188;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Rewrites the URIs the web screens hand to other apps.
 */
public class UriCleaner {

    /**
     * The URI to hand to another app. What the flags the screens pass (5432, 5418, 5383) asked
     * for is not known, so the URI goes on unchanged.
     */
    public static Uri clean(Uri uri, int flags) {
        return uri;
    }

    /**
     * An intent: URI becomes its browser_fallback_url, else its data URI; any other URI stays.
     */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if (!"intent".equals(uri.getScheme())) {
            return uri;
        }
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        String fallback = intent.getStringExtra("browser_fallback_url");
        return fallback != null ? Uri.parse(fallback) : intent.getData();
    }
}
