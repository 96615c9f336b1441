/*
 * Drives the Website761258 screen under Robolectric, acting as its WebView by calling the
 * WebViewClient and WebChromeClient callbacks directly. Each test then reads what the shadow
 * WebView loaded and which activity was started. open() builds the activity and must run before
 * the other helpers, which read the fields it sets; a test that calls it again gets a new
 * activity, WebView and client.
 */
package net.mivorio.dev715649.app1007750;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The page the screen loads when its intent names no other.
     */
    private static final String HOME = "file:///android_asset/Website761258/index.html";

    private Website761258 activity;
    private WebView webView;
    private WebViewClient client;

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(Website761258.class, intent).setup().get();
        // Idling runs work the activity posted while starting, so the first load has happened
        // before any assert.
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call consumes one; it
     * returns null when none is left.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensAssetPageAndRefreshReloadsTheLastPageStarted() throws Exception {
        open(null);
        assertEquals(HOME, loaded());
        // Opening the asset throws if the page is not packaged; the stream is closed at once.
        activity.getAssets().open("Website761258/index.html").close();

        client.onPageStarted(webView, HOME, null);
        // While a page is loading, the refresh item shows a progress bar; when the page finishes,
        // the item has no action view.
        assertTrue(activity.refreshItem.getActionView() instanceof ProgressBar);
        client.onPageFinished(webView, HOME);
        assertNull(activity.refreshItem.getActionView());

        // This page is loaded directly, not through onPageStarted, so refresh still reloads HOME,
        // the last page whose start was reported.
        webView.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(HOME, loaded());
    }

    @Test
    public void mivorioLinkOpensTheNamedScreenWithItsPage() {
        open(null);
        // true means the WebView does not load the URL itself; the host names the screen to start.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Audio567658"));
        assertEquals(Audio567658.class.getName(), started().getComponent().getClassName());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://nowhere"));
        // Nothing is started for an unknown host, and a toast names it.
        assertNull(started());
        assertEquals("Failed to open nowhere", ShadowToast.getTextOfLatestToast());

        // A WebView may lower the host; the page after it becomes NAVIGATION_PAGE.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://website761258/other.html"));
        Intent intent = started();
        assertEquals(Website761258.class.getName(), intent.getComponent().getClassName());
        // Opening the started intent shows that website761258 is matched to Website761258 and that
        // the path other.html is loaded from its asset folder.
        open(intent);
        assertEquals("file:///android_asset/Website761258/other.html", loaded());
    }

    @Test
    public void externalSchemesStartTheirAppsAndHttpStaysInTheView() {
        open(null);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 555 0100"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL opens the dialer rather than calling; the spaces in the number are encoded
        // as %20.
        assertEquals("tel:+1%20555%200100", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:+15555550100?body=Hello%20there%26more"));
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The query is taken off the data, and its body parameter, decoded with %26 turned into a
        // plain &, goes to sms_body.
        assertEquals("sms:+15555550100", sms.getDataString());
        assertEquals("Hello there&more", sms.getStringExtra("sms_body"));

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com?subject=Hi"));
        // mailto is passed on whole, query included.
        assertEquals("mailto:info@example.com?subject=Hi", started().getDataString());

        // false hands http back to the WebView, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://www.example.com/"));
        assertNull(started());

        // No app can take it: a toast says so.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=Main+Street"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedMainPageShowsRetryDialogAndSubresourceFailureDoesNot() {
        open(null);
        String page = "http://127.0.0.1:9/page.html";
        client.onPageStarted(webView, page, null);
        // A failure on a URL other than the page whose start was reported, such as a stylesheet,
        // shows no dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1:9/style.css");
        assertNull(ShadowDialog.getLatestDialog());

        // A failure on the page itself blanks the view and shows the retry dialog; Retry loads the
        // failed page again.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", page);
        assertEquals("about:blank", loaded());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, loaded());
    }

    @Test
    public void geolocationPromptIsRefusedAtOnceBySetting() {
        open(null);
        List<Boolean> answers = new ArrayList<>();
        // The prompt is answered with allow false within this same call, and no runtime permission
        // is requested.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://origin",
                (origin, allow, retain) -> answers.add(allow));
        assertEquals(List.of(false), answers);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void backGoesBackInHistoryBeforeLeaving() {
        open(null);
        // Two history entries, so the first Back has somewhere to go.
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory("http://www.example.com/");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(HOME, webView.getUrl());
        assertFalse(activity.isFinishing());
        // At HOME there is nothing left to go back to, so the second key down does not call
        // goBack; the up event flagged as tracking then finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK,
                0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
        assertTrue(activity.isFinishing());

        // With the page's renderer gone, Back leaves the screen at once.
        open(null);
        client.onRenderProcessGone(webView, null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK,
                0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
        assertTrue(activity.isFinishing());
    }
}
