/*
 * Hosts a WebView screen that shows either a page from the app's bundled asset folder, named by an
 * intent extra, or a default URL from resources, and keeps it in step with the activity lifecycle.
 * onCreate configures the WebView and installs two inner clients. CustomWebViewClient sends each
 * navigation either back into the WebView or out to another app according to its URI scheme, and
 * tracks page progress and load errors. CustomWebChromeClient answers storage-quota and
 * geolocation prompts. The clients share the fields currentUrl, loading, resumed and the pending
 * geolocation callback and origin with the activity, and the refresh item, Back key and
 * permission-result handlers read them.
 */
package com.mivorio.dev413647.app964188;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage861160 extends MivorioActivity {

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Both location permissions are requested together with request code 1, and
     * onRequestPermissionsResult lets the page use location only if every entry in this array
     * comes back granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    int appNameResId = -1;
    WebView webView;
    /**
     * Address of the last page that started loading other than about:blank; the refresh item, the
     * error-dialog check and its Retry button all use it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the connection-error dialog is shown only while this
     * holds.
     */
    private boolean resumed;
    private int navigationCode = -1;
    /**
     * When true, non-web links are handed to other apps through the external branch of
     * handleUrlOverride; when false, sms links get their own intent and unmatched links load in
     * the WebView.
     */
    private boolean externalAppLinks = true;
    MenuItem refreshItem;
    /**
     * Set when a page starts and cleared when it finishes, so a menu created mid-load can still
     * start the refresh animation.
     */
    private boolean loading = false;
    /**
     * Read in onCreate to switch on WebView geolocation, and in the chrome client, where false
     * makes every location request from a page denied.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * A page's geolocation request kept while the system permission dialog or the rationale dialog
     * is open; onRequestPermissionsResult answers it and clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Returns true if the given page path stays inside this page's asset folder.
    private static boolean isAssetSubPath(String path) {
        // Builds the same asset URL that onCreate would load and checks each path segment.
        // Example: a path of /a/../b gives the segments a, .., b and is rejected.
        for (String segment : Uri.parse("file:///android_asset/Custompage861160".concat(path)).getPathSegments()) {
            // Backslashes are also treated as separators, so a segment such as x\..\y is rejected
            // as well.
            for (String part : segment.split("\\\\")) {
                if (part.equals("..")) {
                    return false;
                }
            }
        }
        return true;
    }

    // Invokes a no-argument WebView method by reflection, ignoring failures.
    private void callWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // getMethod finds only public methods with no parameters; if the lookup or the
                // call throws one of the three caught exceptions, the WebView is left untouched.
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Expands the refresh item's action view as a loading indicator, and onPageFinished collapses
     * it again. It does nothing until onCreateOptionsMenu has set refreshItem.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage861160_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 means not yet set, so the app name id is fetched only once.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        setToolbarTitle(R.string.Custompage861160_activity_title);
        // The sync manager is created here because onResume, onPause and onPageFinished later call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new CustomWebChromeClient());
        // geolocationEnabled is read only here, before any page loads, so changing it afterwards
        // does not switch WebView geolocation on.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new CustomWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's private databases directory, built from the
        // package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All four zoom and viewport settings follow zoomEnabled, while the on-screen zoom buttons
        // stay hidden even when pinch zoom is on.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is offered to any app that can view the URL with the given MIME type; if none
        // exists, the URL is opened externally instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Custompage861160.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LinkHandler.openExternalUrl(Custompage861160.this.webView.getContext(), url);
                }
            }
        });
        // Stays empty when there is no intent; getStringExtra may also return null, and the check
        // below covers both.
        String startPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            startPage = intent.getStringExtra("com.mivorio.dev413647.app964188.NAVIGATION_PAGE");
        }
        if (startPage == null || startPage.equals("") || !isAssetSubPath(startPage)) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Custompage861160_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Custompage861160".concat(startPage));
        }
        // The banner goes into contentAdLayout, and onDelayedAdLoad loads it again into the same
        // layout.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdHelper.Slot.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // The menu can be created after a page has already started, so the loading flag restarts
        // the animation that onPageStarted could not show without a menu item.
        if (this.loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdHelper.Slot.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The Back key steps back through WebView history first and leaves the activity only when
        // there is none or the WebView is gone.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        // currentUrl is preferred to reload because after a connection error the WebView is
        // showing about:blank, which reload would just load again, and currentUrl never holds
        // about:blank.
        if (this.webView != null) {
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView before cookie syncing stops; resumed goes false so error dialogs are
        // no longer shown.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one the geolocation prompt uses; other codes, or a result with no
        // pending request, go to the superclass.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Granted only if there is at least one result and every result is granted.
        boolean granted = false;
        if (grantResults.length > 0) {
            int length = grantResults.length;
            granted = true;
            int index = 0;
            while (true) {
                if (index >= length) {
                    break;
                } else if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                } else {
                    index++;
                }
            }
        }
        // The final false means the answer is not retained, so the page is asked again next time.
        // Clearing the fields keeps a later result from answering the same request twice.
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // Stores the WebView back-forward list, which onCreate restores when no usable start
            // page is given.
            this.webView.saveState(bundle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    final class CustomWebViewClient extends WebViewClient {
        /**
         * Last URL the client handled or let through, including ones sent to other apps, so that a
         * later about:blank navigation can replay it. Starts empty.
         */
        String lastUrl = "";

        CustomWebViewClient() {
        }

        private void showConnectionErrorDialog(final WebView webView, String failingUrl) {
            // Only a failure of the main page, whose URL equals currentUrl, is handled; failures
            // of images or other resources with different URLs are ignored.
            if (Custompage861160.this.currentUrl != null && Custompage861160.this.currentUrl.equals(failingUrl)) {
                // Replaces the error page with a blank one, and onPageFinished then clears history
                // so Back cannot return to it.
                webView.loadUrl("about:blank");
                // The dialog is skipped when the activity is paused or finishing, so none appears
                // over a screen that is not in the foreground.
                if (Custompage861160.this.resumed && !Custompage861160.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage861160.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            if (Custompage861160.this.currentUrl != null) {
                                webView.loadUrl(Custompage861160.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        private boolean launchUriIntent(Uri uri, String scheme) {
            // lastUrl is set before the attempt, so an about:blank replay can try the same link
            // again even when no app was found.
            this.lastUrl = uri.toString();
            try {
                Custompage861160.this.startActivity(LinkHandler.createMessageIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage861160.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Decides whether the WebView loads the URL itself (false) or the app handles it (true).
        private boolean handleUrlOverride(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            boolean isAppScheme = false;
            // Checks run in a fixed order: app links first, then tel, then sms only when
            // externalAppLinks is off, then mailto, geo, market and the vnd. scheme, then the
            // external-links branch, and last the WebView's own handling. Example: a tel link
            // always opens the dialer, whatever externalAppLinks holds.
            if (UriUtils.isAppLink(uri)) {
                if (!LinkHandler.openAppLink(Custompage861160.this, uri)) {
                    Toast.makeText(Custompage861160.this.getApplicationContext(), Custompage861160.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_DIAL, UriCleaner.clean(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                if (!Custompage861160.this.externalAppLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    launchUriIntent(UriCleaner.clean(uri, 5432), scheme);
                    return true;
                } else if ("mailto".equals(scheme)) {
                    launchIntentWithFallback(Intent.ACTION_VIEW, UriCleaner.clean(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    launchIntentWithFallback(Intent.ACTION_VIEW, UriCleaner.clean(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    launchIntentWithFallback(Intent.ACTION_VIEW, UriCleaner.clean(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    launchIntentWithFallback(Intent.ACTION_VIEW, UriCleaner.clean(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else if (Custompage861160.this.externalAppLinks) {
                    // Stays null if the conversion below is never reached or throws, which selects
                    // the matching toast further down.
                    Uri externalUri = null;
                    try {
                        // Web URLs are recorded and left for the WebView to load itself.
                        if (UriUtils.isWebUrl(uri)) {
                            this.lastUrl = url;
                            return false;
                        } else {
                            externalUri = UriCleaner.toExternalUri(uri);
                            String externalUrl = externalUri.toString();
                            try {
                                LinkHandler.openExternalUrl(webView.getContext(), externalUrl);
                                this.lastUrl = externalUrl;
                                return true;
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Custompage861160.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                                this.lastUrl = externalUrl;
                                return true;
                            } catch (Exception e) {
                                // Any failure other than a missing activity keeps the converted
                                // address for lastUrl and falls through to the failure toasts.
                                url = externalUrl;
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Each path from here shows a failed-to-open toast and returns true, so the
                    // WebView never loads a link that reaches this point.
                    if (UriUtils.isWebUrl(uri)) {
                        Toast.makeText(Custompage861160.this.getApplicationContext(), Custompage861160.this.getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(Custompage861160.this.getApplicationContext(), Custompage861160.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    } else {
                        Toast.makeText(Custompage861160.this.getApplicationContext(), Custompage861160.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = url;
                    return true;
                } else if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else {
                    // A blank navigation replays lastUrl: links with one of the listed schemes go
                    // back through handleUrlOverride, anything else is loaded in the WebView.
                    // Example: after a mailto link sets lastUrl, about:blank re-sends that mailto
                    // link to the mail app rather than loading it.
                    if ("about:blank".equalsIgnoreCase(url)) {
                        Uri lastUri = Uri.parse(this.lastUrl);
                        if (lastUri != null) {
                            String lastScheme = lastUri.getScheme();
                            if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                                isAppScheme = true;
                            }
                        }
                        if (isAppScheme) {
                            handleUrlOverride(webView, lastUri);
                        } else {
                            webView.loadUrl(this.lastUrl);
                        }
                        return true;
                    }
                    // Any other URL is recorded and loaded by the WebView.
                    this.lastUrl = url;
                    return false;
                }
            }
        }

        private boolean launchIntentWithFallback(String action, Uri uri, int messageRes) {
            this.lastUrl = uri.toString();
            try {
                Custompage861160.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                // A zero message id shows no toast; each call in this class passes a string
                // resource.
                if (messageRes != 0) {
                    Toast.makeText(Custompage861160.this.getApplicationContext(), messageRes, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clearing loading and collapsing the action view ends the refresh animation started
            // in onPageStarted.
            Custompage861160.this.loading = false;
            if (Custompage861160.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Custompage861160.this.refreshItem);
            }
            // Flushes cookies set by the finished page to storage.
            CookieSyncManager.getInstance().sync();
            // The blank page that hides a connection error is dropped from history, so the Back
            // key leaves the activity instead of stepping back to it.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and Retry go back to the real page that
            // failed.
            if (!url.equals("about:blank")) {
                Custompage861160.this.currentUrl = url;
            }
            Custompage861160.this.loading = true;
            Custompage861160.this.startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            showConnectionErrorDialog(webView, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            // The request-based variant applies the same main-page check, comparing the request
            // URL with currentUrl.
            showConnectionErrorDialog(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
            // Returning true tells the system the app handled the renderer's loss, so the app
            // process is not killed with it. onKeyDown, refresh, the lifecycle calls and saveState
            // all check webView for null afterwards.
            if (Custompage861160.this.webView != null) {
                Custompage861160.this.webView.destroy();
                Custompage861160.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // Request-based variant, passing the request's URI to the same routing as the string
            // variant.
            return handleUrlOverride(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is recorded and not loaded.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrlOverride(webView, Uri.parse(url));
        }
    }

    final class CustomWebChromeClient extends WebChromeClient {
        CustomWebChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. Example: an estimate of 1,000,000 bytes sets the
            // quota to 2,000,000.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Custompage861160.this.geolocationEnabled) {
                // If both permissions are already granted, the page is answered at once and
                // nothing is stored.
                if (ContextCompat.checkSelfPermission(Custompage861160.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage861160.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // The request is stored so that onRequestPermissionsResult, or the dialog buttons
                // below, can answer it later.
                Custompage861160.this.geoCallback = callback;
                Custompage861160.this.geoOrigin = origin;
                // When neither permission needs a rationale, the system dialog is shown directly
                // with request code 1.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage861160.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage861160.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Custompage861160.this, Custompage861160.locationPermissions, 1);
                    return;
                }
                String message = Custompage861160.this.getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // The negative button denies the page; the positive button asks the
                            // system for permission.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Custompage861160.this.geoCallback.invoke(Custompage861160.this.geoOrigin, false, false);
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage861160.this, Custompage861160.locationPermissions, 1);
                                return;
                            default:
                                return;
                        }
                    }
                };
                // The rationale dialog shares one listener for both buttons, and cancelling it
                // denies the page just as the negative button does.
                new AlertDialog.Builder(Custompage861160.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Custompage861160.this.geoCallback.invoke(Custompage861160.this.geoOrigin, false, false);
                    }
                }).create().show();
                return;
            }
            // With geolocation off, every request is denied and the answer is not retained.
            callback.invoke(origin, false, false);
        }
    }
}
