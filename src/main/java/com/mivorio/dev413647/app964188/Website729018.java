/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, restored
 * WebView state, or a default URL from resources. WebViewClientImpl routes every navigation
 * through handleUrl, which lets the WebView load it or hands it to another app by intent,
 * recording the target in lastUrl so a later about:blank navigation can replay it.
 * WebChromeClientImpl answers geolocation prompts and parks the callback and origin in fields
 * until onRequestPermissionsResult or a dialog answers them. The client callbacks, the refresh
 * menu item and the error dialog share the load state in pageLoading and currentUrl, and resumed
 * limits the dialog to the foreground.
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

public class Website729018 extends MivorioActivity {
	/**
	 * -1 means the id has not been looked up yet.
	 */
	int appNameResId = -1;
	WebView webView;
	/**
	 * Last non-blank URL whose load started. Refresh and the error dialog's Retry reload it, and
	 * showErrorDialog compares failing URLs against it.
	 */
	private String currentUrl;
	MenuItem refreshMenuItem;

	/**
	 * True between onResume and onPause. showErrorDialog shows its dialog only while this is set.
	 */
	private boolean resumed;

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method, or
	 * an exception thrown inside it, is silently ignored, and nothing runs once webView has been
	 * dropped.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView == null) {
			return;
		}

		try {
			WebView.class.getMethod(name).invoke(webView);
		} catch (final NoSuchMethodException e) {
		} catch (final IllegalAccessException e) {
		} catch (final InvocationTargetException e) {
		}
	}

	@SuppressWarnings("deprecation")
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website729018_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	final class WebViewClientImpl extends WebViewClient {
		private WebViewClientImpl() {
		}

		/**
		 * Most recent URL this client routed, whether the WebView loaded it or another app
		 * received it. The about:blank branch of handleUrl replays it.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}

			// Pushes cookies to storage now instead of waiting for the periodic sync started in
			// onResume.
			CookieSyncManager.getInstance().sync();

			// about:blank is the placeholder that showErrorDialog loads over a failed page.
			// Clearing history then means Back cannot step back into the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The placeholder is skipped so that Refresh and Retry reload the real page rather
			// than about:blank.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error overloads funnel into showErrorDialog with the failing URL.
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// This overload also reports failed subresources. showErrorDialog ignores them because
			// their URL differs from currentUrl.
			showErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroying and dropping the view after its renderer dies, and returning true, tells
			// the framework the app handled the crash so the activity survives. From here on
			// webView is null, which is why the pause, resume, back, refresh and save paths check it.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void showErrorDialog(WebView view, String failingUrl) {
			// Acts only when the failure is the page being shown. That page is replaced by
			// about:blank even when no dialog can be shown.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				// Outside the foreground, or while finishing, the user sees only the blank page.
				if (resumed && !isFinishing()) {

					AlertDialog.Builder builder = new AlertDialog.Builder(Website729018.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (currentUrl != null) {
								// currentUrl still holds the failed page, because onPageStarted
								// did not overwrite it with about:blank.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});

					builder.create().show();
				}
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String rawUrl) {

			// A null or empty URL is consumed without loading, and lastUrl stores it as given.
			if (rawUrl == null || rawUrl.equals("")) {
				lastUrl = rawUrl;
				return true;
			}

			return handleUrl(view, Uri.parse(rawUrl));
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
			return super.shouldInterceptRequest(webView, url);
		}

		/**
		 * Returns true when the app consumed the URL and false to let the WebView load it. Branch
		 * order matters: mivorio URIs win over every scheme check, and the external-handling block
		 * comes before the asset and about:blank checks.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String rawUrl = uri.toString();

			// App links are always consumed. If opening one fails, a toast shows the link's
			// display form.
			if (UriUtils.isAppLink(uri)) {
				if (!LinkHandler.openAppLink(Website729018.this, uri)) {
					String message = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));

					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number so the user confirms the call
				// there. startActivityForAction records lastUrl and shows the given message if the
				// launch throws.
				startActivityForAction(Intent.ACTION_DIAL, UriCleaner.clean(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// SMS links take this path only when externalUrlHandling is off. When it is on, they
			// fall through to the external block below.
			if (!externalUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openUriWithScheme(UriCleaner.clean(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, UriCleaner.clean(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, UriCleaner.clean(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, UriCleaner.clean(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, UriCleaner.clean(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// In this mode, web URLs still load in the WebView, and any other URL that reaches
			// here is converted and sent to another app. The method returns true for every non-web
			// URL.
			if (externalUrlHandling) {
				Uri launchUri = null;
				String launchUrl = null;

				try {
					if (UriUtils.isWebUrl(uri)) {
						lastUrl = rawUrl;
						return false;
					}

					launchUri = UriCleaner.toExternalUri(uri);
					launchUrl = launchUri.toString();

					// A missing handler only produces a toast, and the URL still counts as
					// consumed.
					try {
						LinkHandler.openExternalUrl(view.getContext(), launchUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = launchUrl;
					return true;
				} catch (Exception e) {
				}

				// Reached only after something in the try threw, and launchUri shows whether the
				// conversion finished first. Example: if toExternalUri succeeds and
				// openExternalUrl then throws something other than ActivityNotFoundException, the
				// toast names launchUri and lastUrl becomes launchUrl. If the conversion itself
				// threw, the toast names the original uri.
				String message;

				if (UriUtils.isWebUrl(uri)) {
					message = getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayUrl(uri)));
				} else if (launchUri != null) {
					message = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(launchUri));
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					lastUrl = launchUrl;
					return true;
				} else {
					message = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
				}

				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				lastUrl = rawUrl;
				return true;
			}

			if ("file:///android_asset/webkit/".equals(rawUrl)) {
				// Left to the WebView's own handling
				return false;
			}

			// Loading about:blank replays lastUrl. Custom-scheme targets go back through handleUrl
			// to reach their app again, and anything else loads in the WebView. The scheme list
			// mirrors the branches above and must change along with them.
			if ("about:blank".equalsIgnoreCase(rawUrl)) {
				uri = Uri.parse(lastUrl);

				boolean custom = false;
				if (uri != null) {
					scheme = uri.getScheme();
					if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
							"sms".equals(scheme) || "smsto".equals(scheme)) {
						custom = true;
					}
				}

				if (custom) {
					handleUrl(view, uri);
				} else {
					view.loadUrl(lastUrl);
				}

				// Returning true consumes the about:blank navigation itself.
				return true;
			}

			// Every other URL loads in the WebView and becomes lastUrl.
			lastUrl = rawUrl;
			return false;
		}

		/**
		 * Records the target in lastUrl before trying, so a failed launch is still what the
		 * about:blank replay retries. Any exception becomes a toast when errorMessageId is
		 * non-zero. handleUrl ignores the boolean result.
		 */
		private boolean startActivityForAction(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		/**
		 * Follows the same pattern as startActivityForAction, but LinkHandler.createMessageIntent
		 * builds the intent from the scheme, and every failure shows the generic message.
		 */
		private boolean openUriWithScheme(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = LinkHandler.createMessageIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}
	}

	final class WebChromeClientImpl extends WebChromeClient {
		private WebChromeClientImpl() {
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size each time the quota is exceeded. For example, an
			// estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Website729018.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Website729018.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// An immediate allow needs both fine and coarse location already granted. The
					// false third argument tells the WebView not to remember the decision.
					callback.invoke(origin, true, false);
				} else {
					// Kept so that onRequestPermissionsResult or the dialog below can answer the
					// page later. Only one pending prompt is held at a time.
					geolocationCallback = callback;
					geolocationOrigin = origin;

					// With no rationale to show, the system request goes out directly. Otherwise
					// an explanation appears first: OK requests the permissions, and Cancel or
					// dismissing the dialog denies the page.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Website729018.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Website729018.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Website729018.this, LOCATION_PERMISSIONS, REQUEST_LOCATION);
					} else {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										geolocationCallback.invoke(geolocationOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website729018.this, LOCATION_PERMISSIONS, REQUEST_LOCATION);
										return;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geolocationCallback.invoke(geolocationOrigin, false, false);
							}
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(Website729018.this);
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, listener);
						builder.setNegativeButton(android.R.string.cancel, listener);
						builder.setOnCancelListener(cancelListener);
						builder.create().show();
					}
				}
			} else {
				// With geolocation disabled, every origin is refused.
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return Website729018.this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A single checker is shared by all instances of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 marks the id as not yet fetched, so it is looked up only once.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		setToolbarTitle(R.string.Website729018_activity_title);

		// The CookieSyncManager instance must exist before onPageFinished, onPause and onResume
		// call getInstance, so it is created before any client is attached or any page loads.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new WebChromeClientImpl());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebViewClientImpl());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database directory inside the app's private data folder, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets an HTTPS page load some HTTP content. This call and the
			// third-party cookie call both need Lollipop, hence the version check.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled controls pinch zoom, overview mode and the wide viewport together, while the
		// on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads go to an app that can view the URL with its MIME type. If none exists,
				// LinkHandler opens the URL externally instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					LinkHandler.openExternalUrl(webView.getContext(), url);
				}
			}
		});

		String startPage = "";

		Intent intent = getIntent();
		if (intent != null) {
			startPage = intent.getStringExtra("com.mivorio.dev413647.app964188.NAVIGATION_PAGE");
		}

		// Priority order: a non-empty extra page first, then saved WebView state after recreation,
		// then the default URL from resources.
		if (startPage != null && !startPage.equals("")) {
			startPage = "file:///android_asset/Website729018" + startPage;
			webView.loadUrl(startPage);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website729018_webview_content));
		}

		// Main content Ad
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdHelper.Slot.CONTENT);
	}

	@Override
	public void onDelayedAdLoad() {
		// Requests the same content banner slot that onCreate loads.
		super.onDelayedAdLoad();

		// Main content Ad
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdHelper.Slot.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first. The activity handles it only when there is no
		// history, or when the view was dropped after a renderer crash.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// currentUrl is used instead of reload() so that Refresh leaves the about:blank
				// placeholder for the real page after an error. reload() is the fallback before
				// any page has started.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors onResume in reverse. resumed is cleared last, so the error dialog stays
		// suppressed from here on.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The menu can be created after a load has already started, so the indicator is started
		// here if pageLoading is set.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	private static final int REQUEST_LOCATION = 1;
	private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Switches handleUrl between loading in the app and sending non-web URLs to other apps.
	 */
	private boolean externalUrlHandling = false;
	/**
	 * True from onPageStarted until onPageFinished.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled;
	private boolean zoomEnabled = true;
	/**
	 * Pending geolocation prompt, held across the permission request and cleared once it is
	 * answered.
	 */
	private GeolocationPermissions.Callback geolocationCallback;
	private String geolocationOrigin;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Answers the saved geolocation prompt. Other request codes, or a result with no pending
		// prompt, go to the base class.
		if (requestCode == REQUEST_LOCATION && geolocationCallback != null && geolocationOrigin != null) {
			boolean allow = false;
			// Allowed only when at least one result came back and every result is granted. An
			// empty array denies, and so does fine granted with coarse denied.
			if (grantResults.length > 0) {
				allow = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allow = false;
					}
				}
			}

			geolocationCallback.invoke(geolocationOrigin, allow, false);
			// Clearing these stops a later result from answering the same prompt twice.
			geolocationCallback = null;
			geolocationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves the WebView history so that onCreate can restore it when no start page extra
			// is given.
			webView.saveState(outState);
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
		// This layout supplies the webView1 and contentAdLayout ids that onCreate looks up.
		setContentView(R.layout.webview_main);
	}

}
