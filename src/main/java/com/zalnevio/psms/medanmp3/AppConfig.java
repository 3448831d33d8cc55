/*
 * Gives one shared AppConfig instance, created the first time Holder is used.
 */
package com.zalnevio.psms.medanmp3;

public class AppConfig {
    public static class Holder {
        public static final AppConfig INSTANCE = new AppConfig();
    }
}
