/*
 * Tests the two web screens, Website729018 and Custompage861160, opened with the intent the root
 * list sends. Each check looks at how a screen reacts to what its WebView reports. Tests get the
 * WebViewClient and WebChromeClient that a screen installed from the WebView's shadow and call
 * their callbacks directly, as a WebView would on page loads, errors, links and permission
 * prompts. The shadows then show which URL was loaded last, which dialog or toast appeared, and
 * which activity was started.
 */
package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /** Taps the screen in the root list and starts the intent the root screen sent. */
    private static <T extends Activity> T open(Class<T> screen, String navigationPage) {
        Intent started = RootList.tap(screen);
        if (navigationPage != null) {
            // With this extra the screen opens that page, taken relative to its asset folder,
            // instead of index.html.
            started.putExtra("com.mivorio.dev413647.app964188.NAVIGATION_PAGE", navigationPage);
        }
        // setup() takes the screen through create, start and resume, so the layout, toolbar and
        // WebView exist before the test reads them.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity screen) {
        // This returns the client the screen set on its WebView, so tests can drive its callbacks
        // without loading a real page.
        return shadowOf(webView(screen)).getWebViewClient();
    }

    private static CharSequence toolbarTitle(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle();
    }

    // Website729018

    @Test
    public void websiteOpensWithItsTitleAndPage() {
        Website729018 site = open(Website729018.class, null);
        assertEquals(site.getString(R.string.Website729018_activity_title), toolbarTitle(site));
        assertEquals("file:///android_asset/Website729018/index.html", shadowOf(webView(site)).getLastLoadedUrl());
    }

    @Test
    public void refreshShowsLoadingWhileAPageLoadsAndReloadsTheCurrentPage() {
        Website729018 site = open(Website729018.class, null);
        // Runs what the screen posted while opening, before the test reads the toolbar menu.
        ShadowLooper.idleMainLooper();
        MenuItem refresh = ((Toolbar) site.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        client(site).onPageStarted(webView(site), "https://example.com/", null);
        // While a page loads, the refresh item shows its expanded action view. onPageFinished
        // collapses it again.
        assertTrue(refresh.isActionViewExpanded());
        client(site).onPageFinished(webView(site), "https://example.com/");
        assertFalse(refresh.isActionViewExpanded());

        // The reload goes to the page last reported as started, not to the asset index the screen
        // opened with.
        shadowOf(site).clickMenuItem(R.id.refresh);
        assertEquals("https://example.com/", shadowOf(webView(site)).getLastLoadedUrl());
    }

    @Test
    public void aFailingPageShowsTheErrorDialogWhoseRetryReloadsIt() {
        Website729018 site = open(Website729018.class, null);
        String page = "https://example.com/";
        client(site).onPageStarted(webView(site), page, null);
        client(site).onReceivedError(webView(site), WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        // On a failed load the WebView is cleared to about:blank behind the error dialog.
        assertEquals("about:blank", shadowOf(webView(site)).getLastLoadedUrl());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry's reload runs on the main looper, so the looper is idled before the last
        // loaded URL is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(page, shadowOf(webView(site)).getLastLoadedUrl());
    }

    @Test
    public void aMailtoLinkWithNoMailAppShowsTheToast() {
        Website729018 site = open(Website729018.class, null);
        // With checkActivities on, startActivity throws ActivityNotFoundException when no activity
        // resolves the intent, so the mailto link finds no mail app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client(site).shouldOverrideUrlLoading(webView(site), "mailto:info@example.com"));
        assertEquals(site.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAnswerToTheLocationPermissionRequestReachesThePage() throws Exception {
        Website729018 site = open(Website729018.class, null);
        // Both screens ship with geolocation off (every prompt denied); this turns it on.
        java.lang.reflect.Field enabled = Website729018.class.getDeclaredField("geolocationEnabled");
        enabled.setAccessible(true);
        enabled.setBoolean(site, true);
        final Boolean[] allowed = new Boolean[1];
        shadowOf(webView(site)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                allowed[0] = allow;
            }
        });
        // The prompt makes the screen ask for location permissions, and the coarse one is at index
        // 1 of the request.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(site).getLastRequestedPermission().requestedPermissions[1]);

        // Request code 1 is passed with both results 0, which is
        // PackageManager.PERMISSION_GRANTED. This grant is what lets the screen answer the pending
        // geolocation callback with allow set to true.
        site.onRequestPermissionsResult(1, shadowOf(site).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});
        assertEquals(Boolean.TRUE, allowed[0]);
    }

    // Custompage861160

    @Test
    public void customPageOpensWithItsTitleAndAssetPage() {
        Custompage861160 page = open(Custompage861160.class, null);
        assertEquals(page.getString(R.string.Custompage861160_activity_title), toolbarTitle(page));
        assertEquals("file:///android_asset/Custompage861160/index.html", shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void aNavigationPageOpensInTheAssetFolderButNotOutsideIt() {
        // "/more.html" is appended to the asset folder. "/../x.html" would climb out of it, so the
        // screen falls back to index.html.
        assertEquals("file:///android_asset/Custompage861160/more.html", shadowOf(webView(open(Custompage861160.class, "/more.html"))).getLastLoadedUrl());
        assertEquals("file:///android_asset/Custompage861160/index.html", shadowOf(webView(open(Custompage861160.class, "/../x.html"))).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheWebHistoryThenLeaves() {
        Custompage861160 page = open(Custompage861160.class, null);
        shadowOf(webView(page)).pushEntryToHistory("file:///android_asset/Custompage861160/index.html");
        shadowOf(webView(page)).pushEntryToHistory("file:///android_asset/Custompage861160/more.html");
        // The first press goes back one step in the web history and keeps the screen open. After
        // that step there is no earlier entry, so the second press finishes the screen.
        pressBack(page);
        assertEquals(1, shadowOf(webView(page)).getGoBackInvocations());
        assertFalse(page.isFinishing());
        pressBack(page);
        assertTrue(page.isFinishing());
    }

    @Test
    public void backAfterThePageRendererIsGoneLeavesTheScreen() {
        for (Activity screen : new Activity[] {open(Website729018.class, null), open(Custompage861160.class, null)}) {
            // Returning true tells the WebView that the screen handled the lost renderer itself.
            // After that, back leaves at once instead of walking the history.
            assertTrue(client(screen).onRenderProcessGone(webView(screen), null));
            pressBack(screen);
            assertTrue(screen.isFinishing());
        }
    }

    /**
     * Both a down and an up event are sent, as a real key press makes, so back handling works
     * whichever of the two it reacts to.
     */
    private static void pressBack(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aLinkToAnotherAssetPageStaysInTheWebView() {
        Custompage861160 page = open(Custompage861160.class, null);
        // false lets the WebView load another asset page itself, so no activity is started.
        assertFalse(client(page).shouldOverrideUrlLoading(webView(page), "file:///android_asset/Custompage861160/more.html"));
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void anExternalLinkStartsTheOutgoingIntent() {
        Custompage861160 page = open(Custompage861160.class, null);
        // The intent: URI names a scheme that no app here handles, so the screen opens its
        // browser_fallback_url, URL-decoded, with ACTION_VIEW.
        String link = "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.com%2F;end";
        assertTrue(client(page).shouldOverrideUrlLoading(webView(page), link));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/"), started.getData());
    }
}
