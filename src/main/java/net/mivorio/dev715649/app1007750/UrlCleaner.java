/*
 * clean fixes a link's scheme and encoding, while encode only encodes; both end in percentEncode,
 * which rebuilds the Uri from its encoded parts.
 */
package net.mivorio.dev715649.app1007750;

import android.net.Uri;

import java.util.Locale;

/**
 * Tidies links before they are handed to other apps.
 */
public final class UrlCleaner {

    // Characters that keep their meaning in a link, and "%" of the escapes already there
    private static final String ALLOWED = ":/?&=@;,+$%";

    private UrlCleaner() {
    }

    /**
     * The link trimmed, with a lower-case scheme ("http" when it has none) and its parts
     * percent-encoded.
     */
    public static Uri clean(Uri uri) {
        String link = uri.toString().trim();
        Uri parsed = Uri.parse(link);
        if (parsed.getScheme() == null) {
            parsed = Uri.parse("http://" + link);
        }
        // Locale.US keeps the lowercasing the same whatever the device language.
        return percentEncode(parsed.buildUpon().scheme(parsed.getScheme().toLowerCase(Locale.US)).build());
    }

    /**
     * The link with its parts percent-encoded. The code is the caller's own and does not change
     * the result.
     */
    public static Uri encode(Uri uri, int code) {
        return percentEncode(uri);
    }

    private static Uri percentEncode(Uri uri) {
        String fragment = uri.getEncodedFragment();
        return Uri.parse(uri.getScheme() + ":" + Uri.encode(uri.getEncodedSchemeSpecificPart(), ALLOWED)
                + ((fragment != null) ? "#" + Uri.encode(fragment, ALLOWED) : ""));
    }
}
