package com.zalnevio.psms.medanmp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

// Reads the colours of the app theme and of the styles its attributes name.
public class ThemeAttributes {

    // The resource (e.g. a style) that the theme attribute attr names, or 0.
    public static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    public static Resources.Theme obtainTheme(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleId, true);
        return theme;
    }

    public static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public static int getTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, 0xDFFFFFFF);
        a.recycle();
        return color;
    }

    // The active colour dimmed by the theme's disabled alpha.
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return (activeColor & 0x00FFFFFF) | ((int) (Color.alpha(activeColor) * alpha) << 24);
    }
}
