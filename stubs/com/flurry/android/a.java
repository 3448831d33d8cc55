// Stand-in for Flurry analytics (FlurryAgent under its obfuscated name), which is not served: it sends and stores nothing.
package com.flurry.android;

import android.content.Context;

public class a {
    public static void a(String version) {
    }

    public static void a(Object listener, boolean logEnabled, int logLevel, long sessionTimeout, boolean crashReporting,
                         boolean pulse, boolean continueSession, int versionCode, Context context, String apiKey) {
    }

    // Flurry's config builder
    public static class a_2 {
        public static Object a;
        public boolean b;
        public int c;
        public long d;
        public boolean e;
        public boolean f;
        public boolean g;
        public int h;
    }
}
