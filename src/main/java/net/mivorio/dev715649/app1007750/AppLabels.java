/*
 * Static helpers that read theme and resource values from whatever Context is passed; nothing is
 * cached, so each call looks the value up again.
 */
package net.mivorio.dev715649.app1007750;

import android.content.Context;

/**
 * App-wide labels and settings that several screens read.
 */
final class AppLabels {

    private AppLabels() {
    }

    /**
     * The theme's accent color, or -1 when the theme sets none.
     */
    static int getAccent(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name, used where a share text has no track to name. The accent is for callers
     * that style the label; plain text carries none.
     */
    static String getLabel(Context context, int accent) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Where content screens place their ad, from R.integer.ad_placement.
     */
    static int getAdPlacement(Context context) {
        // getInteger throws Resources.NotFoundException when the resource is missing, so the app
        // must define R.integer.ad_placement.
        return context.getResources().getInteger(R.integer.ad_placement);
    }
}
