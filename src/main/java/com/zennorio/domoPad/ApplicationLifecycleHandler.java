package com.zennorio.domoPad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks {

	// Private variables
	private static int mResumedCount = 0;
	private static int mPausedCount = 0;
	private static int mStartedCount = 0;
	private static int mStoppedCount = 0;
	private static WeakReference<Activity> mActiveActivity = null;

	/**
	 * Coallates access to the currently active activity instance
	 *
	 * @return The currently active activity
	 */
	synchronized public static Activity getCurrentActivity() {
		return mActiveActivity == null ? null : mActiveActivity.get();
	}

	/**
	 * Indicates whether the application is visibile to the user or not
	 *
	 * @return True if the application is visible, false if not
	 */
	public static boolean isApplicationVisible() {
		return mStartedCount > mStoppedCount;
	}

	/**
	 * Indicates whether the application is in the foreground or not
	 *
	 * @return True if the application is in the foreground, false if not
	 */
	public static boolean isApplicationInForeground() {
		return mResumedCount > mPausedCount;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		mResumedCount++;
		mActiveActivity = new WeakReference<>(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		mPausedCount++;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		mStartedCount++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		mStoppedCount++;
	}
}
