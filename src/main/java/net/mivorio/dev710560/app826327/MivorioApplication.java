/*
 * Enables multidex loading when the base context attaches, then on creation caches the application
 * context and resources in static fields before running the app-wide initializer.
 */
package net.mivorio.dev710560.app826327;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {
    /**
     * Null until onCreate assigns it, so getAppContext returns null if called earlier.
     */
    private static Context appContext;
    private static Resources resources;

    public static Context getAppContext() {
        return MivorioApplication.appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // enable the multidex loader
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MivorioApplication.resources = this.getResources();
        MivorioApplication.appContext = this.getApplicationContext();

        // Runs after both static fields are assigned.
        AppInitializer.initialize();
    }
}
