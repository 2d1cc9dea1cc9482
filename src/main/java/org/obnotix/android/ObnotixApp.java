/*
 * Application subclass that builds the shared Volley request queue when the app starts and lazily
 * creates one Google Analytics tracker, named after the package, for screens to report views.
 */
package org.obnotix.android;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.obnotix.android.utils.Singleton;

public class ObnotixApp extends Application {

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        Singleton.init(this);
    }

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return mTracker;
    }
}
