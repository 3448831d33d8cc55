package com.zalnevio.psms.medanmp3;

import android.app.Activity;
import android.widget.LinearLayout;

// Stand-in for the ad banner, which is not rebuilt: it shows no ad and the ad container stays empty.
public class AdBannerHelper {
    public static void initialize() {
    }

    public static void attach(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
