/*
 * Hosts a WebView that shows a bundled asset page or a default URL, with JavaScript, DOM storage,
 * cookies and configurable zoom. Every navigation passes through AppWebViewClient.handleUrl, which
 * sends tel, sms, mailto, geo, market, YouTube and specially flagged links to other apps and
 * decides whether other links load in place. The client records the URL of each started load in
 * reloadUrl, so a failed load can offer a retry and the refresh menu item can reload it; the
 * loading flag drives the refresh spinner. Location prompts from pages are held in
 * locationCallback and locationOrigin until the runtime permission result arrives. Lifecycle
 * callbacks pause and resume the WebView and cookie syncing, and track resumed so dialogs appear
 * only in the foreground.
 */
package net.mivorio.dev715649.app1007750;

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
import android.view.MenuInflater;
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
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website761258
    extends MivorioActivity
{
    /**
     * Lets onRequestPermissionsResult tell its own location requests apart from those meant for
     * the superclass.
     */
    private static final int LOCATION_REQUEST_CODE = 1;

    /**
     * -1 means not yet fetched; onCreate looks the value up from AppLabels only in that case.
     */
    int adPlacement = -1;
    private int pendingRequest = -1;
    /**
     * True between onResume and onPause; showConnectionError shows its dialog only while this
     * holds.
     */
    private boolean resumed;
    /**
     * When true, web links load in this WebView and other links are cleaned and sent to a browser;
     * when false, sms links go to an external app and the remaining links fall through to the last
     * branches of handleUrl.
     */
    private boolean openInApp = false;
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether page location prompts are
     * refused at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Applied to every zoom and wide-viewport setting in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Last URL other than about:blank that a page load started with; used by the refresh item and
     * by the connection-error retry.
     */
    private String reloadUrl;
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult needs both
     * granted.
     */
    private static String[] locationPermissions = {
		    Manifest.permission.ACCESS_FINE_LOCATION,
		    Manifest.permission.ACCESS_COARSE_LOCATION
		    };
    /**
     * A pending geolocation request is stored here while the user is asked, and cleared once
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;
    WebView webView;
    MenuItem refreshItem;
	
	
    /**
     * Static, so one instance is shared by every instance of this activity.
     */
    private static MivorioActivity.Utils utils
        = new MivorioActivity.Utils();

    /*--- private methods ---*/

    private void invokeWebViewMethod(String name) {
	    // Calls the named public no-argument WebView method by reflection. It does nothing when
	    // the view has been nulled, for example after the render process died, and ignores a
	    // missing method or one that throws.
	    if (webView!=null) {
		    try {
			    WebView.class.getMethod(name).invoke(webView);
		    } catch (NoSuchMethodException ignored) {
		    } catch (IllegalAccessException ignored) {
		    } catch (InvocationTargetException ignored) {
		    }
	    }
    }

    protected final void startRefreshAnimation() {

        // Replaces the refresh item's icon with a small indeterminate progress bar, which
        // onPageFinished removes by clearing the action view. It does nothing before the options
        // menu exists, which is why onCreateOptionsMenu checks loading again.
        if (refreshItem!=null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
        }
    }

    /*--- protected methods ---*/

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website761258_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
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
        // Up navigation to the parent is reachable only under the material theme.
        return utils.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    /* public methods */

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps a placement already set before onCreate and fetches one only for the -1 default.
        if (adPlacement==-1) {
            adPlacement = AppLabels.getAdPlacement(this);
        }

        setToolbarTitle(R.string.Website761258_activity_title);

        /* Initialise the CookieSyncManager */
        CookieSyncManager.createInstance(this);

        // Every later setup step dereferences this view, so the layout must provide it.
        this.webView = findViewById(R.id.webView1);

        /* Enable alerts/prompts etc. */
        this.webView.setWebChromeClient(new AppChromeClient());
        /* Enable Geolocation API if allowed */
        if (geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new AppWebViewClient());

        this.webView.getSettings().setJavaScriptEnabled(true);
        // Pages may open windows from script without a user gesture, and the chrome client handles
        // alerts and prompts.
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        this.webView.getSettings().setLightTouchEnabled(true);
	this.webView.getSettings().setDatabaseEnabled(true);
        // Web database files go under the app's private data directory, built from the package
        // name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance exist only from Lollipop on, so
        // older devices skip them.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are hidden in every case.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that can view the URL with its MIME type. When none can,
        // the URL is opened in a browser instead.
        this.webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    LinkLauncher.openInBrowser(webView.getContext(), url);
                }
            }
        });

        /* If we were passed a URL to navigate to, display it,
           otherwise either restore previous state or start with default URL. */
        Intent intent = getIntent();
        String url = "";
        if (intent!=null) {
            url = intent.getStringExtra("net.mivorio.dev715649.app1007750.NAVIGATION_PAGE");
        }
        if (url!=null && !url.equals("")) {
            url = "file:///android_asset/Website761258" + url;
            this.webView.loadUrl(url);
        }
        /* Restore previous state if present... */
        else if (savedInstanceState!=null) {
            // Restores the history saved by onSaveInstanceState, for example after a configuration
            // change.
            webView.restoreState(savedInstanceState);
        }
        /* ...or use default URL */
        else {
            this.webView.loadUrl(getString(R.string.Website761258_webview_content));
        }

        /* Show ad */
        AdHelper.showAd(Website761258.this, findViewById(R.id.contentAdLayout), AdConfig.Slot.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can swap its action view between the spinner and the normal
        // icon.
        refreshItem = menu.findItem(R.id.refresh);

        // A page may already be loading before the menu is created, so the spinner is started here
        // as well.
        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Shows the content ad again once the superclass reports a delayed ad load.
        AdHelper.showAd(Website761258.this, findViewById(R.id.contentAdLayout), AdConfig.Slot.CONTENT);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through WebView history; the activity handles it only when
        // there is no history left or the view is gone.
        if (keyCode==KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId()==R.id.refresh) {
            if (webView!=null) {
                // Reloads the URL of the last started load when it is known. After an error blanks
                // the page, this brings back the failed page rather than about:blank.
                if (reloadUrl!=null) {
                    webView.loadUrl(reloadUrl);
                }
                else {
                    webView.reload();
                }
            }
            return true;
        }

        // Handle item selection
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        /* Call the WebView's onPause method */
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

	    switch (requestCode) {
		    case LOCATION_REQUEST_CODE: {
			    /* Pass to super if the callback has gone away */
			    if (locationCallback==null || locationOrigin==null) {
				    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				    return;
			    }
			    // If request is cancelled, the result arrays are empty.
			    boolean granted = false;
			    // A cancelled request gives empty arrays and counts as denied. Otherwise every
			    // permission must be granted: fine granted and coarse denied gives false.
			    if (grantResults.length>0) {
				    granted = true;
				    for (int grantResult : grantResults) {
					    if (grantResult != PackageManager.PERMISSION_GRANTED) {
						    granted = false;
						    break;
					    }
				    }
			    }
			    // Answers the page without asking the WebView to remember the choice. The pending
			    // request is then cleared, so a later result with this code is passed to the
			    // superclass.
			    locationCallback.invoke(locationOrigin, granted, false);
			    locationCallback = null;
			    locationOrigin = null;
			    /* Don't call super.onRequestPermissionsResult here because we
			       already know that the request code was our own */
			    break;
		    }

		    default: {
			    /* Pass suggestions to super where requestCode isn't our own */
			    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			    break;
		    }
	    }
    }

    @Override
    public void onResume() {

        super.onResume();

        /* Call the WebView's onResume method */
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        // Set after the WebView is resumed, which allows connection-error dialogs again.
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Writes the WebView history into the bundle that onCreate later passes to
            // restoreState when no navigation extra is given.
            this.webView.saveState(outState);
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

    /*--- Internal classes ---*/

    final class AppChromeClient
            extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Allow twice the estimated database size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            // Refuses at once when geolocation is off, and grants at once when both permissions
            // are already held. Otherwise it stores the request and asks the user, either directly
            // or after a rationale dialog.
            if (geolocationEnabled) {
                /* On newer devices this permission must be granted at runtime */
                if (ContextCompat.checkSelfPermission(Website761258.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(Website761258.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED) {
                    // Pre-granted so just call back immediately
                    callback.invoke(origin, true, false);
                    return;
                }

                /* Remember the callback and origin for later */
                locationCallback = callback;
                // Stored so that onRequestPermissionsResult or the dialog can answer it later; a
                // newer prompt replaces an unanswered one.
                locationOrigin = origin;

                /* Show an explanation first where the system suggests one */
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website761258.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Website761258.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    String prompt = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener =  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            // OK leads to the system permission request, whose result arrives in
                            // onRequestPermissionsResult; Cancel refuses the page straight away.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Website761258.this,
                                            locationPermissions,
                                            LOCATION_REQUEST_CODE);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    locationCallback.invoke(locationOrigin, false, false);
                                    break;
                                }
                            }
                        }
                    };

                    new AlertDialog.Builder(Website761258.this)
                        .setMessage(prompt)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                // Dismissing the dialog with back or an outside touch also refuses
                                // the page.
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        })
                        .create()
                        .show();
                }
                else {
                    /* Request permissions */
                    ActivityCompat.requestPermissions(Website761258.this,
                            locationPermissions,
                            LOCATION_REQUEST_CODE);
                }
            }
            else {
                /* Location services not allowed, fail immediately */
                callback.invoke(origin, false, false);
            }
        }

    }

    final class AppWebViewClient
            extends WebViewClient {
        /**
         * Last URL this client handled or allowed to load; handleUrl goes back to it when a
         * navigation ends at about:blank.
         */
        String lastUrl = "";

        private boolean startActivityForUrl(String action, Uri url, int messageId) {

            // Recorded before the attempt, so it holds the link even when no app opens it.
            lastUrl = url.toString();

            try {
                Intent intent = new Intent(action, url);
                startActivity(intent);
                return true;
            }
            catch (Exception ignored) {
                // Any failure returns false, and a toast appears only when a non-zero message id
                // was given.
                if (messageId!=0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean startExternalIntent(Uri url, String scheme) {

            lastUrl = url.toString();

            try {
                // LinkLauncher builds the intent for the given scheme; any failure shows a generic
                // message that no app was found.
                Intent intent = LinkLauncher.createIntent(url, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception ignored) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean handleUrl(final WebView view, final Uri url) {

            // Returns true when the WebView must not load the URL itself, and false to let it
            // load. Checks run in order: special links, tel, sms outside in-app mode, mailto, geo,
            // market, vnd.youtube, then in-app handling, the asset webkit path, recovery from
            // about:blank, and finally a normal load.
            String scheme = url.getScheme();
            String sUrl = url.toString();
            Uri sanitizedUrl = null;
            String fixedUrl = null;

            /* Do we need special handling for this URL? */
            if (UrlInspector.needsSpecialHandling(url)) {
                /* Yes */
                if (!LinkLauncher.openSpecialLink(Website761258.this, url)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlInspector.displayName(url)),
                            Toast.LENGTH_SHORT).show();
                }

                // Recorded even when opening failed, and the WebView never loads the link.
                lastUrl = url.toString();
                return true;
            }

            /* Check for tel scheme */
            if ("tel".equals(scheme)) {
                // The number is rewritten by UrlInspector.telephoneUri and encoded, then opened
                // with ACTION_DIAL, which shows the dialer without placing a call.
                startActivityForUrl(Intent.ACTION_DIAL, UrlCleaner.encode(UrlInspector.telephoneUri(url), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            /* Check for sms */
            if (!openInApp && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // In in-app mode this branch is skipped, so sms links reach the cleaning path
                // below.
                startExternalIntent(UrlCleaner.encode(url, 5432), scheme);
                return true;
            }

            /* Check for mailto */
            if ("mailto".equals(scheme)) {
                startActivityForUrl(Intent.ACTION_VIEW, UrlCleaner.encode(url, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            /* Check for geo scheme */
            if ("geo".equals(scheme)) {
                startActivityForUrl(Intent.ACTION_VIEW, UrlCleaner.encode(url, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            /* Check for Google Play/Market scheme */
            if ("market".equals(scheme)) {
                startActivityForUrl(Intent.ACTION_VIEW, UrlCleaner.encode(url, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            /* Check for Youtube scheme */
            if ("vnd.youtube".equals(scheme)) {
                startActivityForUrl(Intent.ACTION_VIEW, UrlCleaner.encode(url, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            /* Try and clean the URL up and see if we can open it */
            if (openInApp) {
                try {
                    // Web links load in this WebView; any other scheme is cleaned below and opened
                    // in an external browser.
                    if (UrlInspector.isWebLink(url)) {
                        lastUrl = sUrl;
                        return false;
                    }

                    /* Clean it up */
                    sanitizedUrl = UrlCleaner.clean(url);
                    fixedUrl = sanitizedUrl.toString();

                    try {
                        LinkLauncher.openInBrowser(view.getContext(), fixedUrl);
                    }
                    catch (ActivityNotFoundException ignored) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fixedUrl;
                    return true;
                }
                catch (Exception ignored) {
                    // Any exception from cleaning or opening ends here. The toast names the
                    // shortened web link, the cleaned URL if cleaning got that far, or else the
                    // raw URL, and the WebView still does not load it.
                    if (UrlInspector.isWebLink(url)) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(
                                        R.string.failed_to_open_url, UrlInspector.shorten(UrlInspector.displayName(url))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = sUrl;
                        return true;
                    }
                    else if (sanitizedUrl!=null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(
                                        R.string.failed_to_open_url, UrlInspector.displayName(sanitizedUrl)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = fixedUrl;
                        return true;
                    }
                    else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(
                                        R.string.failed_to_open_url, UrlInspector.displayName(url)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = sUrl;
                        return true;
                    }
                }
            }
            /* Check for loadassetfile scheme */
            else if ("file:///android_asset/webkit/".equals(sUrl)) {
                // This exact asset path is loaded inside the WebView.
                return false;
            }
            /* Check for about:blank */
            else if ("about:blank".equalsIgnoreCase(sUrl)) {
                /* See if this is in fact a bad URI */
                Uri parsedUrl = Uri.parse(lastUrl);
                // about:blank is treated as the result of a scheme link that failed. If lastUrl
                // has one of the listed schemes, it goes through handleUrl again; for example,
                // lastUrl "mailto:a@b" reopens the mail app. Any other lastUrl is reloaded in
                // place of the blank page.
                boolean badUri = false;
                if (parsedUrl!=null) {
                    scheme = parsedUrl.getScheme();
                    if ("mivorio".equals(scheme)
                        || "tel".equals(scheme)
                        || "mailto".equals(scheme)
                        || "geo".equals(scheme)
                        || "market".equals(scheme)
                        || "vnd.youtube".equals(scheme)
                        || "sms".equals(scheme)
                        || "smsto".equals(scheme)) {
                        badUri = true;
                    }
                }

                if (badUri) {
                    handleUrl(view, parsedUrl);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            else {
                // Ordinary URLs are recorded and loaded in place.
                lastUrl = sUrl;
                return false;
            }
        }

        private void showConnectionError(final WebView view, String failedUrl) {
            /* If we originally loaded url show an error */
            if (reloadUrl!=null && reloadUrl.equals(failedUrl)) {
	            /* Clear page if any content */
                view.loadUrl("about:blank");
                if (resumed && (! isFinishing())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website761258.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton(
                            "Retry",
                            new DialogInterface.OnClickListener() 
			    {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    /* Try again */
                                    if (reloadUrl!=null) {
                                        // reloadUrl still holds the failed page, because
                                        // onPageStarted skips about:blank.
                                        view.loadUrl(reloadUrl);
                                    }
                                }
                            });
                    builder.setNegativeButton(
                            "Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag so a menu created later shows no spinner, and restores the
            // refresh icon.
            loading = false;
            if (refreshItem!=null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // Writes cookies to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clears the whole back history once the blank error page is shown, so the back
                // key can't step into it or the pages before it.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            /* Remember the requested URL for a failed load later */
            if (! url.equals("about:blank")) {
                // Skipping about:blank keeps the failed URL available for retry and refresh after
                // the error handler blanks the page.
                reloadUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Older callback; it gives only the failing URL string, which is enough for the
            // reloadUrl comparison.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest webResourceRequest,
                                    WebResourceError webResourceError) {
            // Newer callback, which can also report sub-resources; showConnectionError reacts only
            // when the URL matches reloadUrl.
            showConnectionError(view, webResourceRequest.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView can't be used once its renderer has died, so it is destroyed and the
            // field nulled; this is why other methods check webView for null. Returning true tells
            // the system the app handled the loss, so the process is not killed.
            if (webView!=null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view,
                                                WebResourceRequest request) {

            // Newer overload; it passes the parsed request URI straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            // A null or empty URL is recorded and blocked; any other URL is parsed and passed to
            // handleUrl.
            if (url!=null && ! url.equals("")) {

                return handleUrl(view, Uri.parse(url));
            }
            else {
                lastUrl = url;
                return true;
            }
        }
    }
}
