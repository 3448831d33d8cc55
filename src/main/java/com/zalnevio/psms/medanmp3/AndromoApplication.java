/*
 * Application subclass that installs multidex support before anything else runs. In onCreate it
 * publishes the application context and resources in static fields and turns off the leak watcher.
 * It then hands an AnalyticsListener and a key string to the Flurry classes, and initialises the
 * ad banner helper and the ad manager singletons.
 */
package com.zalnevio.psms.medanmp3;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
    private static Context appContext;
    private static Resources resources;

    private RefWatcher watcher;

    /**
     * Returns null until onCreate has run, because appContext is only assigned there.
     */
    public static Context getContext(){
        return appContext;
    }

    @Override
    protected void attachBaseContext (Context base){
        super.attachBaseContext(base);
        // MultiDex.install must run here, before onCreate, so that classes in secondary dex files
        // can be loaded during the rest of startup.
        MultiDex.install(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();

        watcher = RefWatcher.DISABLED;

        resources = this.getResources();
        appContext = getApplicationContext();

        AppConfig config = AppConfig.Holder.INSTANCE;
        com.flurry.android.a.a("5.0.11");
        final com.flurry.android.a.a_2 flurryConfig = new com.flurry.android.a.a_2();
        flurryConfig.b = false;
        flurryConfig.c = 2;
        com.flurry.android.a.a_2.a = new AnalyticsListener();

        com.flurry.android.a.a(com.flurry.android.a.a_2.a,
                flurryConfig.b, flurryConfig.c, flurryConfig.d, flurryConfig.e,
                flurryConfig.f, flurryConfig.g, flurryConfig.h, this,
                "YOUR_FLURRY_API_KEY");
        AdBannerHelper.initialize();
        AdManager adManager = AdManager.Holder.INSTANCE;
    }


}
