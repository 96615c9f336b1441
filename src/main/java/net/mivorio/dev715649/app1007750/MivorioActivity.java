/*
 * Shared base activity. In onCreate the subclass inflates its layout first; then the action bar is
 * either hidden or given an Up arrow when a parent screen is reachable and named. Choosing Up
 * relaunches that parent and closes this screen. onStart defers onDelayedAdLoad until after the
 * first frame. Subclasses override the small hook methods to change these defaults.
 */
package net.mivorio.dev715649.app1007750;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the layout, the action bar title and the Up button, which goes back
 * to the first screen of getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Theme checks shared by the screens.
     */
    public static class Utils {

        /**
         * True when the app's theme, R.string.app_theme, is the one named.
         */
        public boolean isTheme(Context context, String name) {
            // Compared without regard to case, so a name that differs only in letter case still
            // matches.
            return context.getString(R.string.app_theme).equalsIgnoreCase(name);
        }
    }

    /**
     * Inflates the screen's layout; called from onCreate before the action bar is set up.
     */
    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens Up can go to; the first one is used.
     */
    public String[] getParentClassNamesArray() {
        // Empty by default, which keeps the Up arrow hidden and lets Up fall through to the
        // default handling.
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // Null when the theme gives no action bar; then neither the Up arrow nor hiding applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Both conditions must hold: a screen that says its parent is reachable but names
                // none still gets no arrow.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Ads are loaded once the screen is drawn, so they never hold up its first frame.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after the screen has started finishing; skipping
                // then avoids loading ads for a screen that is on its way out.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called once the screen is drawn, for subclasses that load their ads then.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Palette colors of the toolbar; -1 means no color. Subclasses restyle their controls.
     */
    protected void onToolbarSwatchReady(int swatchColor, int paletteColor) {
    }

    /**
     * The screen's own items are already inflated; the flag asks for the app's common items too,
     * of which there are none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                // Only the first class name is used, as an explicit component inside this app's
                // package.
                Intent intent = new Intent().setClassName(this, parents[0]);
                // CLEAR_TOP with SINGLE_TOP returns to an existing instance of the parent and
                // closes the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // Finishing keeps this screen from staying behind the parent when the parent was
                // not already below it in the task.
                finish();
                return true;
            }
        }
        // Reached for every other item, and for Up when no parent is named.
        return super.onOptionsItemSelected(item);
    }
}
