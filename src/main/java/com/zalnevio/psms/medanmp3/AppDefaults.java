package com.zalnevio.psms.medanmp3;

import android.content.Context;

// The app's display name, shared when there is no track to name.
public class AppDefaults {

    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelResId) {
        return context.getString(labelResId);
    }
}
