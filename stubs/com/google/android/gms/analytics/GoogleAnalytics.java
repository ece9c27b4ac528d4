// Stand-in for Google Play services analytics (com.google.android.gms.analytics.GoogleAnalytics):
// no served play-services-analytics runs here. Only the members the app calls; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final Context mContext;

    private GoogleAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new GoogleAnalytics(context);
        return sInstance;
    }

    /** A tracker configured from an XML resource (the app's R.xml.global_tracker). */
    public Tracker newTracker(int configResId) {
        mContext.getResources().getXml(configResId).close();
        return new Tracker();
    }
}
