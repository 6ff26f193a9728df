/*
 * Application subclass whose onCreate only calls the framework's own startup.
 */
package com.garvirio.fifteenmin;

import android.app.Application;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
