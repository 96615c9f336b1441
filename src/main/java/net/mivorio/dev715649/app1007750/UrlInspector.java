/*
 * Static checks on a Uri's scheme, plus two helpers that turn a link into short message text and
 * can be chained as shorten(displayName(url)).
 */
package net.mivorio.dev715649.app1007750;

import android.net.Uri;

/**
 * Tells the kinds of links apart and names them for messages.
 */
public final class UrlInspector {

    // Longest name shown in a message, ellipsis included
    private static final int MAX_NAME_LENGTH = 40;

    private UrlInspector() {
    }

    /**
     * True for the app's own "mivorio:" links, which open an app screen.
     */
    public static boolean needsSpecialHandling(Uri url) {
        // equalsIgnoreCase(null) is false, so a link with no scheme is never special.
        return "mivorio".equalsIgnoreCase(url.getScheme());
    }

    /**
     * True for http and https links.
     */
    public static boolean isWebLink(Uri url) {
        return "http".equalsIgnoreCase(url.getScheme()) || "https".equalsIgnoreCase(url.getScheme());
    }

    /**
     * The "tel:" link of the number that a tel link names, without the "//" some pages put
     * before it.
     */
    public static Uri telephoneUri(Uri url) {
        String number = url.getEncodedSchemeSpecificPart();
        return Uri.parse("tel:" + (number.startsWith("//") ? number.substring(2) : number));
    }

    /**
     * A name for the link in messages: its host, else what follows its scheme, else the whole
     * link.
     */
    public static String displayName(Uri url) {
        if (url.getHost() != null && url.getHost().length() > 0) {
            return url.getHost();
        }
        if (url.getSchemeSpecificPart() != null && url.getSchemeSpecificPart().length() > 0) {
            return url.getSchemeSpecificPart();
        }
        return url.toString();
    }

    /**
     * The name cut to at most 40 characters, ending in an ellipsis when it was cut.
     */
    public static String shorten(String name) {
        if (name == null || name.length() <= MAX_NAME_LENGTH) {
            return name;
        }
        // 39 characters plus the ellipsis make 40, so a 50-character name keeps its first 39.
        return name.substring(0, MAX_NAME_LENGTH - 1) + "\u2026";
    }
}
