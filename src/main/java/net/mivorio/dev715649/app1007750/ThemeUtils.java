/*
 * Static helpers that read one attribute, either from a context's theme or from a fresh Theme
 * built by getThemeById. The color getters share getColor, which returns the caller's default when
 * the attribute is unset.
 */
package net.mivorio.dev715649.app1007750;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colors and theme references from the current theme or from a theme built by id.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme points at, or 0 when it is unset.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false a reference is not followed, so data holds the referenced
        // resource id; an attribute set to a plain value gives that value instead.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Resources.Theme getThemeById(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * -1 when the theme has no primary color.
     */
    static int getPrimaryColor(Resources.Theme theme) {
        // -1 is also 0xFFFFFFFF, opaque white, so an unset color and white give the same int.
        return getColor(theme, R.attr.colorPrimary, -1);
    }

    static int getAccentColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, R.attr.colorAccent, defaultColor);
    }

    /**
     * A color attribute of the context's theme, or -1 when it is unset.
     */
    static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, -1);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            // recycle runs in finally, so the TypedArray goes back even when getColor throws.
            values.recycle();
        }
    }
}
