/*
 * Static theme helpers: resolving an attribute to a resource id, wrapping a context in another
 * theme, and reading the primary text colour.
 */
package com.SoldeDex.andapps16;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes, such as the toolbar theme whose text colour tints the player controls.
 */
public class ThemeAttributes {

    /** The resource an attribute of the context's theme points at, 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points at another attribute is followed to the
        // final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        final TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            // The fallback colour is used when the theme sets no textColorPrimary.
            return array.getColor(0, 0xDFFFFFFF);
        } finally {
            // Recycling in finally returns the TypedArray even if getColor throws.
            array.recycle();
        }
    }
}
