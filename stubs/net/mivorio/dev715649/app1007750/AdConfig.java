package net.mivorio.dev715649.app1007750;

/**
 * Stand-in for the ad network's configuration, which is not rebuilt here: it only names the ad
 * slots that the screens ask AdHelper to fill.
 */
public final class AdConfig {

    private AdConfig() {
    }

    /**
     * The places on a screen where an ad may be shown.
     */
    public enum Slot {
        CONTENT
    }
}
