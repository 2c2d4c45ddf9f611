/*
 * Installs ExceptionHandler as the default handler for uncaught exceptions at startup and holds
 * one shared GPSLocationListener, whose location listening is disabled in onTerminate.
 */
package com.melbelix.pro;

import android.app.Application;

public class NavigatorApplication extends Application {
    public GPSLocationListener locListener;

    public NavigatorApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Setup handler for uncaught exceptions.
        ExceptionHandler eh = new ExceptionHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(eh);
        locListener = new GPSLocationListener(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        locListener.disableLocationListening();
    }
}
