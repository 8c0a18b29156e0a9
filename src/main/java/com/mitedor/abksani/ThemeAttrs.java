package com.mitedor.abksani;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resources from theme attributes.
 */
final class ThemeAttrs {

    /**
     * The attribute's colour, either given inline or through a colour resource.
     */
    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references, so value holds the final colour or resource.
        context.getTheme().resolveAttribute(attr, value, true);
        // Inline colours come as colour int types with the colour in data; anything else is read
        // as a colour resource.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // This overload of getColor needs API 23.
        return context.getResources().getColor(value.resourceId, context.getTheme());
    }

    /**
     * The resource the attribute points to, or 0 when the theme has none.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // false when the theme does not define the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the style applied over it, as a theme overlay is meant to be used.
     */
    static Resources.Theme obtainTheme(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first leaves the context's own theme unchanged by applyStyle.
        theme.setTo(context.getTheme());
        // force true makes the style's values replace those already in the theme.
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    static int getForegroundColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // The state list's default colour, the one used when no state matches.
        int color = a.getColorStateList(0).getDefaultColor();
        a.recycle();
        return color;
    }

    /**
     * The active colour with its alpha multiplied by the theme's disabled alpha.
     */
    static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // 0.5 when the theme gives no disabledAlpha.
        float disabledAlpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Example: 0xFF202020 with disabledAlpha 0.5 gives alpha round(255 * 0.5) = 128, so
        // 0x80202020.
        int alpha = Math.round(Color.alpha(activeColor) * disabledAlpha);
        return (alpha << 24) | (activeColor & 0x00ffffff);
    }
}
