/*
 * Shows one web page in a WebView inside a toolbar activity, sends special link schemes to other
 * apps, and handles location permission for pages. onCreate sets up the WebView settings, installs
 * WebClient for navigation and ChromeClient for storage quota and geolocation prompts, then picks
 * the start URL from an intent extra, saved state or a string resource. For each link, WebClient's
 * handleUrlOverride either lets the WebView load it or launches an Intent, and keeps the last
 * handled URL in lastUrl. A geolocation prompt stores its callback in geoCallback and geoOrigin
 * until onRequestPermissionsResult answers it. Between onPageStarted and onPageFinished, the
 * refresh menu item's expanded action view acts as the loading indicator.
 */
package net.mivorio.dev710560.app826327;

import android.Manifest.permission;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website614964 extends MivorioActivity {

	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * depend on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so page callbacks that fire before the menu
	 * exists must check for null.
	 */
	MenuItem refreshMenuItem;
	/**
	 * -1 means not yet resolved; onCreate fills it once through ResourceUtils.
	 */
	int sessionId = -1;

	/**
	 * Requested together under request code 1, the code onRequestPermissionsResult matches on.
	 */
	private static String[] locationPermissions =
			{permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION};

	private int initialState = -1;
	/**
	 * When true, sms and smsto links skip their own branch, and links not caught by the scheme
	 * checks are sent out to a browser instead of loading in the WebView.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Lets onCreateOptionsMenu show the indicator again if the menu is built while a page is still
	 * loading.
	 */
	private boolean pageLoading = false;
	/**
	 * When false, every page geolocation prompt is denied at once and the WebView geolocation
	 * setting is left unset.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Holds a pending page prompt from onGeolocationPermissionsShowPrompt until the runtime
	 * permission answer arrives; both fields are cleared once it is answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	private final static ParentChecker parentChecker = new ParentChecker();

	private final class WebClient extends WebViewClient {
		/**
		 * Starts empty; every branch of handleUrlOverride updates it, and an about:blank
		 * navigation replays it.
		 */
		String lastUrl = "";

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			showLoadingIndicator();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshMenuItem != null)
				refreshMenuItem.collapseActionView();

			// Writes in-memory cookies to persistent storage after each finished page; needs the
			// instance created in onCreate.
			CookieSyncManager.getInstance().sync();
		}

		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// errors are left to the WebView's own handling
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}


		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

			return super.shouldInterceptRequest(view, url);
		}
		
		/**
		 * Records the URI before trying, so a later about:blank replays this link even when no app
		 * could take it. Returns false if startActivity throws, and a fallbackMessageId of 0 shows
		 * no toast. Callers ignore the result and always report the link as handled.
		 */
		private boolean launchIntentWithFallback(String intentName, Uri uri, int fallbackMessageId) {

            lastUrl = uri.toString();
            try {
                startActivity(new Intent(intentName, uri));
                return true;
            }
            catch (Exception e) {
                if (fallbackMessageId != 0)
					Toast.makeText(getApplicationContext(), fallbackMessageId, 0).show();
                return false;
            }
        }
		
		/**
		 * The scheme is passed as the intent name to IntentUtils.buildIntent; any failure while
		 * building or starting shows the generic no-app toast.
		 */
		private boolean openExternalIntent(Uri uri, String intentName) {

            lastUrl = uri.toString();
            
            try {
                Intent intent = IntentUtils.buildIntent(uri, intentName);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                return false;
            }
        }
		
		/**
		 * Returns true when the WebView must not load the URI itself, because it was handed to
		 * another app or replayed, and false to let the WebView load it. The checks run in a fixed
		 * order: custom schemes, then fixed schemes, then the external-handler branch, then the
		 * asset and about:blank cases.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String uriString = uri.toString();
            
            // Custom schemes are checked before everything else, so they never reach the WebView;
            // if no app starts, the user only sees a toast with the display URL.
            if (UriChecks.isCustomScheme(uri)) {
            	
                boolean canStart = IntentUtils.startIntentForUri(Website614964.this, uri);
                if (!canStart)
                	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), 0).show();
                lastUrl = uri.toString();
                return true;
            }
            
            // Only the opaque part is passed on, so for "tel:123" the builder receives "123".
            if ("tel".equals(scheme)) { // telephone link
            	launchIntentWithFallback(Intent.ACTION_DIAL, UrlUtils.buildUri(UriChecks.getOpaquePart(uri), 5432), R.string.dialer_not_available);
            	return true;
            }
            
			if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				
				 openExternalIntent(UrlUtils.buildUri(uri, 5432), scheme);
				 return true;
			}
			
            if ("mailto".equals(scheme)) {
                
            	launchIntentWithFallback(Intent.ACTION_VIEW, UrlUtils.buildUri(uri, 5418), R.string.no_email_clients_configured);
            	return true;
            }
            
			if ("geo".equals(scheme)) {
            	
                launchIntentWithFallback(Intent.ACTION_VIEW, UrlUtils.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

			if ("market".equals(scheme)) {
			
                launchIntentWithFallback(Intent.ACTION_VIEW, UrlUtils.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
			}

			if ("vnd.youtube".equals(scheme)) {
			
                launchIntentWithFallback(Intent.ACTION_VIEW, UrlUtils.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
			}

			//else fall through
			
			if (useExternalHandler) {
				
				Uri weburi = null;
				String webUriString = null;

				try {
                    if (UriChecks.isIntentScheme(uri))
                    {
                        lastUrl = uriString;
                        return false;
                    }				

					weburi = UrlUtils.toFallbackUri(uri);
					webUriString = weburi.toString();
					// A missing browser only produces a toast; lastUrl still records the fallback
					// URL and the link counts as handled.
					try {
						IntentUtils.openInBrowser(view.getContext(), webUriString);
					}
					catch (ActivityNotFoundException e1) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
					}
					
					lastUrl = webUriString;
					return true;
				}
				catch (Exception e) { // building or opening the fallback URI failed
                    if (UriChecks.isIntentScheme(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.quoteForDisplay(UriChecks.getDisplayUrl(uri))), 0).show();
                        lastUrl = uriString;
                        return true;
                    }

					if (weburi != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(weburi)), 0).show();
						lastUrl = webUriString;
						return true;
					}

					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), 0).show();
					lastUrl = uriString;
					return true;
				}
			}

			// This exact asset URL is always left for the WebView to load.
			if ("file:///android_asset/webkit/".equals(uriString))
				return false;
			
			// For example, if lastUrl is "mailto:x" when a blank page is requested, the mail
			// intent is launched again; an ordinary http lastUrl is reloaded into the WebView
			// instead.
			if ("about:blank".equalsIgnoreCase(uriString)) { // replay the last URL instead of a blank page
				Uri lastUri = Uri.parse(lastUrl);
				
				if (lastUri != null) {
					scheme = lastUri.getScheme();
					// These schemes match those routed to apps above, so replaying one re-runs
					// handleUrlOverride rather than loading it as a page.
					boolean needsIntent = "mivorio".equals(scheme) || "tel".equals(scheme) 
							|| "mailto".equals(scheme) || "geo".equals(scheme) 
							|| "market".equals(scheme) || "vnd.youtube".equals(scheme) 
							|| "sms".equals(scheme) || "smsto".equals(scheme);
					
					if (needsIntent) {
						handleUrlOverride(view, lastUri);
						return true;
					}
				}
				
				view.loadUrl(lastUrl);
				return true;
			}
			
			// Ordinary URLs are recorded and left for the WebView to load.
			lastUrl = uriString;
            return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// A null or empty URL is swallowed: nothing loads and lastUrl takes that value.
			if (url == null || url.equals(""))
				{
				lastUrl = url;
				return true;
				}
			
			return handleUrlOverride(view, Uri.parse(url));
		}

		/**
		 * From API 24 the request form is called instead and runs the same routing, so lastUrl
		 * stays consistent across versions.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlOverride(view, request.getUrl());
		}
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time the quota is exceeded, it is raised to twice the estimated size, e.g. an
			// estimate of 5 MB grants 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled){
				callback.invoke(origin, false, false);
				return;
			}
			
			// If both location permissions are already held, the prompt is granted at once; the
			// final false means the WebView does not remember the answer for this origin.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Website614964.this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&	
				android.support.v4.content.ContextCompat.checkSelfPermission(Website614964.this, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
					return;
				}
			
			// Stored so the later permission result or dialog can answer it; a newer prompt
			// replaces one that was not yet answered.
			geoCallback = callback;
			geoOrigin = origin;
			
			// With no rationale needed, the system request goes out directly. Otherwise a dialog
			// explains first: OK sends the request, while Cancel or dismissing the dialog denies
			// the page.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Website614964.this, permission.ACCESS_FINE_LOCATION) && 
				!ActivityCompat.shouldShowRequestPermissionRationale(Website614964.this, permission.ACCESS_COARSE_LOCATION)) {
				ActivityCompat.requestPermissions(Website614964.this, locationPermissions, 1);
			} else {
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Website614964.this, locationPermissions, 1);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							geoCallback.invoke(geoOrigin, false, false);
							break;
						}
					}
					
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						geoCallback.invoke(geoOrigin, false, false);		
					}
				};
				
				android.app.AlertDialog.Builder builder = 
					new android.app.AlertDialog.Builder(Website614964.this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.setOnCancelListener(cancelListener);
				
				builder.create().show();
			}
		}
	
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

		if (sessionId == -1)
			sessionId = ResourceUtils.resolveSessionId(this);
	
		setToolbarTitle(R.string.Website614964_activity_title);
		
		// Must be created before the getInstance calls in onPageFinished, onResume and onPause.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		
		// Set custom WebViewClient for more control

		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		
		webView.setWebViewClient(new WebClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Places the WebView databases under the app's own data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/"+getPackageName()+"/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// From Lollipop on, mixed content compatibility mode and third-party cookies for this
		// WebView are set here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setSupportZoom(zoomEnabled);
	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	    webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download is offered to any app that handles its URL and MIME type; if none exists, the
		// URL is opened in a browser.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				
				intent.setDataAndType(uri, mimetype);
				
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					IntentUtils.openInBrowser(webView.getContext(), url);
				}
			}
			
		});
		
		String navigationPage = "";
		
		Intent intent = getIntent();
		if (intent != null)
			navigationPage = intent.getStringExtra("net.mivorio.dev710560.app826327.NAVIGATION_PAGE");
			
		// With no extra, history is restored after recreation; on a fresh start the configured
		// start URL loads.
		if (navigationPage == null || navigationPage.equals("")) {
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Website614964_webview_content));
		} else {
			String loadUrl = "file:///android_asset/Website614964" + navigationPage;
			if (isInsideAssetFolder(loadUrl))
				webView.loadUrl(loadUrl);
			else
				webView.loadUrl(getString(R.string.Website614964_webview_content));
		}

		// Ads go into contentAdLayout; onDelayedAdLoad repeats the same call.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdFormats.AdPlacement.ACTIVITY_WEBVIEW);
	}
	
	/**
	 * Accepts only file URIs whose path starts with the asset folder prefix and has no ".."
	 * segment, so a path such as "/android_asset/Website614964/../x.html" is rejected.
	 */
	private static boolean isInsideAssetFolder(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/Website614964"))
			return false;
		for (String segment : uri.getPathSegments())
			if ("..".equals(segment))
				return false;
		return true;
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. It does nothing before
	 * webView is assigned, and lookup or invocation failures are ignored.
	 */
	private void callWebViewMethod(String name) {
		if (webView == null)
			return;

		try {
			Method method = WebView.class.getMethod(name);

			method.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Expanding the refresh item's action view serves as the loading indicator; onPageFinished
	 * collapses it.
	 */
	protected final void showLoadingIndicator() {
		if (refreshMenuItem != null)
			refreshMenuItem.expandActionView();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		
		// Covers a page that started loading before the menu existed.
		if (pageLoading)
			showLoadingIndicator();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null)
				webView.reload();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		callWebViewMethod("onResume"); // call webView.onResume();
		
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		callWebViewMethod("onPause"); // call webView.onPause();
		CookieSyncManager.getInstance().stopSync();
	}
	

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Back first steps through WebView history; only when there is none does the default back
	 * handling run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	if (webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    	}
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

	@Override	
	public void onSaveInstanceState(Bundle outState) { 
	  // Saves WebView history into the bundle, which onCreate passes to restoreState when no
	  // navigation extra is present.
	  webView.saveState(outState);
	}
	

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website614964_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdFormats.AdPlacement.ACTIVITY_WEBVIEW);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Reachability is checked by the shared static ParentChecker with the key "material".
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		// Answers only request code 1 while a prompt is pending. Location is granted only if the
		// results are non-empty and every entry is granted, e.g. fine granted and coarse denied
		// gives false, and empty results deny. The pending fields are then cleared so the prompt
		// is answered once.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			
			boolean locationEnabled = false;
			
			if (grantResults.length > 0) {
				locationEnabled = true;
				for (int value : grantResults)
					if (value != PackageManager.PERMISSION_GRANTED) {
						locationEnabled = false;
						break;
					}
			}
				
			geoCallback.invoke(geoOrigin, locationEnabled, false);
			geoCallback = null;
			geoOrigin = null;
			
			return;
		}
		
        // Other request codes, or results arriving with no pending prompt, go to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void setContentView() {
		
		// This layout must supply the webView1 and contentAdLayout views that onCreate and the ad
		// loads look up.
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

}
