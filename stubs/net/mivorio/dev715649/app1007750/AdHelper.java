package net.mivorio.dev715649.app1007750;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it shows no ad and leaves every ad
 * layout empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Shows no ad in the slot: the layout is emptied and stays so.
     */
    public static void showAd(Activity activity, LinearLayout adLayout, AdConfig.Slot slot) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /**
     * Loads the content slot into the layout, which with this stand-in leaves it empty.
     */
    public static void loadInto(Activity activity, LinearLayout adLayout) {
        showAd(activity, adLayout, AdConfig.Slot.CONTENT);
    }

    /**
     * Refreshes the shown ads; with no ad shown there is nothing to refresh.
     */
    public static void refresh() {
    }
}
