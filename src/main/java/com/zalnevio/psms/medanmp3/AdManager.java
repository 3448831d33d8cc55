package com.zalnevio.psms.medanmp3;

// Stand-in for the ad service, which is not rebuilt: it shows no ad.
public class AdManager {
    public static class Holder {
        public static final AdManager INSTANCE = new AdManager();
    }
}
