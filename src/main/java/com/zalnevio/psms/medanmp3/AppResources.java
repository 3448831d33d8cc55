package com.zalnevio.psms.medanmp3;

// Attribute sets of the app's custom views (res/values/attrs_screens.xml).
public final class AppResources {
    public static final class styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
