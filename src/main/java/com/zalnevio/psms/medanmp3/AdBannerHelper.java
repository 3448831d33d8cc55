package com.zalnevio.psms.medanmp3;

// Stand-in for the ad banner, which is not rebuilt: it shows no ad and the ad container stays empty.
public class AdBannerHelper {
    public static void initialize() {
    }
}
