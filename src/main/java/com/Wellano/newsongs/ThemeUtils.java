/*
 * Each method reads from a single theme: resolveThemeResId and resolveColor use the context's own
 * theme. The colour getters use a theme passed in, which loadTheme can build from a style
 * resource.
 */
package com.Wellano.newsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads themes and the colours they set.
 */
final class ThemeUtils
{
    /**
     * The theme resource an attribute of the context's theme points at, or 0.
     */
    static int resolveThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true)? value.resourceId: 0;
    }

    static Resources.Theme loadTheme(Context context, int resId)
    {
        // A theme fresh from newTheme holds only what this style sets, not the context's theme,
        // and force true lets the style override.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(resId, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme)
    {
        // 0 when the theme sets no primary colour.
        return getColor(theme, R.attr.colorPrimary, 0);
    }

    /**
     * The theme's accent colour, or fallback when it sets none.
     */
    static int getSecondaryColor(Resources.Theme theme, int fallback)
    {
        return getColor(theme, R.attr.colorAccent, fallback);
    }

    static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // A colour literal in the theme is returned as is; anything else is taken as a reference
        // to a colour resource.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        return ContextCompat.getColor(context, value.resourceId);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback)
    {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        // recycle hands the TypedArray back to the platform once its one value has been read.
        values.recycle();
        return color;
    }
}
