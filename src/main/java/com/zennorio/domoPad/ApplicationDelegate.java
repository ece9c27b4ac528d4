/*
 * Sets up process-wide services when the app starts. MultiDex is installed as soon as the base
 * context attaches. onCreate then refreshes crash-report data, initializes the image downloader,
 * registers lifecycle tracking, enables vector drawables, asks the status updater to begin
 * periodic updates and creates notification channels. The analytics tracker is built lazily and
 * reused.
 */
package com.zennorio.domoPad;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.zennorio.domoPad.Services.StatusUpdater.StatusUpdaterReceiver;
import com.zennorio.domoPad.helpAndSettings.utilities.NotificationHelper;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.indigoControlPages.utilities.CPImageDownloader;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class ApplicationDelegate extends Application {

	// Analytics tracker instance
	private Tracker mAnalyticsTracker;

	// Analytics tracker access
	synchronized public Tracker getDefaultTracker() {
		// Synchronized so that concurrent first calls create only one tracker; later calls return
		// the cached instance.
		if (mAnalyticsTracker == null) {
			GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
			mAnalyticsTracker = googleAnalytics.newTracker(R.xml.global_tracker);
		}
		return mAnalyticsTracker;
	}

	@Override
	public void attachBaseContext(Context ApplicationContext) {
		super.attachBaseContext(ApplicationContext);
		// Must follow super.attachBaseContext and precede onCreate so that classes in secondary
		// dex files can load.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {

		// Call base class instance
        super.onCreate();

        // Update Crashlytics labels
		SettingsHelper.updateCrashlyticsCustomData(this.getApplicationContext());

		// Set up our image loader
		CPImageDownloader.getInstance().initializeDownloader(this.getApplicationContext());

		// The handler keeps static counters, so registering before any activity starts keeps its
		// visibility checks accurate from the first activity.
		registerActivityLifecycleCallbacks(new ApplicationLifecycleHandler());

        // Enable vector drawables loaded from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		// Do an initial kick-off of the status updater
		Intent initialStatusUpdaterServiceIntent = new Intent(this, StatusUpdaterReceiver.class);
		initialStatusUpdaterServiceIntent.setAction(StatusUpdaterReceiver.BEGINPERIODICUPDATES_INTENT);
		this.sendBroadcast(initialStatusUpdaterServiceIntent);

        // Set up notification channels
        NotificationHelper.createNotificationChannels(this);
	}
}
