/*
 * Turns link URIs into activity starts: web links go to a browser, app links are matched against
 * this package's declared activities, and sms-style links become SENDTO intents with an optional
 * message body. Each method works alone and keeps no state.
 */
package net.mivorio.dev715649.app1007750;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Starts the activities that the links of the web screen lead to.
 */
public final class LinkLauncher {

    private LinkLauncher() {
    }

    /**
     * Opens the URL in a browser.
     *
     * @throws android.content.ActivityNotFoundException when no browser can open it
     */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // CATEGORY_BROWSABLE limits the choice to activities that accept links from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }

    /**
     * Opens the app screen that a "mivorio://Screen/page" link names by its class name (compared
     * without case, as a WebView may lower the host); a path is passed on as the screen's
     * NAVIGATION_PAGE. Returns false when the app has no such screen.
     */
    public static boolean openSpecialLink(Activity activity, Uri uri) {
        String name = (uri.getHost() != null) ? uri.getHost() : uri.getSchemeSpecificPart();
        PackageInfo info;
        try {
            info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (name == null || info.activities == null) {
            return false;
        }
        for (ActivityInfo screen : info.activities) {
            // Compares only the simple class name; for example, "x.y.SettingsActivity" matches the
            // host "settingsactivity", and the first match is started.
            if (screen.name.substring(screen.name.lastIndexOf('.') + 1).equalsIgnoreCase(name)) {
                Intent intent = new Intent().setClassName(activity, screen.name);
                // Length over 1 skips a bare "/" path.
                if (uri.getHost() != null && uri.getPath() != null && uri.getPath().length() > 1) {
                    intent.putExtra("net.mivorio.dev715649.app1007750.NAVIGATION_PAGE", uri.getPath());
                }
                activity.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the intent that writes a message to the number of an sms or smsto link; a "body"
     * query parameter becomes the message text.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        // Splits only at the first '?', so a '?' inside the query stays in it; for example,
        // "12345?body=hi" gives "12345" and "body=hi".
        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + parts[0]));
        if (parts.length > 1) {
            // The query is parsed through Uri.Builder so that the body value comes back decoded.
            String body = new Uri.Builder().encodedQuery(parts[1]).build().getQueryParameter("body");
            if (body != null) {
                intent.putExtra("sms_body", body);
            }
        }
        return intent;
    }
}
