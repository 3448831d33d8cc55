package com.zalnevio.psms.medanmp3;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
    private static Context appContext;
    private static Resources resources;

    private RefWatcher watcher;

    public static Context getContext(){
        return appContext;
    }

    @Override
    protected void attachBaseContext (Context base){
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();

        watcher = RefWatcher.DISABLED;

        resources = this.getResources();
        appContext = getApplicationContext();

        AppConfig config = AppConfig.Holder.INSTANCE;
        config = AppConfig.Holder.INSTANCE;
        config = AppConfig.Holder.INSTANCE;
        config = AppConfig.Holder.INSTANCE;
        com.flurry.android.a.a("5.0.11");
        final com.flurry.android.a.a_2 localFlurryConfig = new com.flurry.android.a.a_2();
        localFlurryConfig.b = false;
        localFlurryConfig.c = 2;
        com.flurry.android.a.a_2.a = new RClosure();

        com.flurry.android.a.a(com.flurry.android.a.a_2.a,
                localFlurryConfig.b, localFlurryConfig.c, localFlurryConfig.d, localFlurryConfig.e,
                (localFlurryConfig.f), localFlurryConfig.g, localFlurryConfig.h, this,
                "YOUR_FLURRY_API_KEY");
        AdBannerHelper.initialize();
        AdManager adManager = AdManager.Holder.INSTANCE;
        adManager = AdManager.Holder.INSTANCE;
    }


}
