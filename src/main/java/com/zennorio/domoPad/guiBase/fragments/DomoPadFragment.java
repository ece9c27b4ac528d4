/*
 * Abstract base fragment that keeps one loader ID across recreation and can report a screen view
 * to analytics. The ID comes from the host activity on first creation and is round-tripped through
 * the saved state, so the same loader is found again after a rotation. It also offers a helper
 * that hides the soft keyboard.
 */
package com.zennorio.domoPad.guiBase.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.zennorio.domoPad.ApplicationDelegate;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public abstract class DomoPadFragment extends Fragment {
	
	/**
	 * Key into the activity's loader manager; subclasses use it to find their loader.
	 */
	protected int mFragmentLoaderId;
	protected String mGoogleAnalyticsScreenName;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Retrieve a constant loader ID we can use to track our loader between screen rotations
        if (savedInstanceState == null) {
        	// The host activity must be an IndigoDroidActivity, or this cast throws.
        	IndigoDroidActivity containerActivity = (IndigoDroidActivity)getActivity();
        	mFragmentLoaderId = containerActivity.createUniqueLoaderId();
        }
        else {
        	// Reads back the value written in onSaveInstanceState under the same key, so the
        	// fragment reattaches to its existing loader instead of starting a new one.
        	mFragmentLoaderId = savedInstanceState.getInt("mFragmentLoaderId");
        }
        
        //Track the activity view if we've been configured to do so
        if (!TextUtils.isEmpty(mGoogleAnalyticsScreenName)) {
        	try {
        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        		if (preferences.getBoolean("prefKey_errorReportingCategory_enableGoogleAnalytics", true)) {
        			ApplicationDelegate applicationDelegate = (ApplicationDelegate)getActivity().getApplication();
            		Tracker fragmentTracker = applicationDelegate.getDefaultTracker();
            		fragmentTracker.setScreenName(mGoogleAnalyticsScreenName);
            		fragmentTracker.send(new HitBuilders.ScreenViewBuilder().build());
        		}
        	}
        	catch (Exception ex) {
        		//Ignore
        	}
        }
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This key must match the one read in onCreate.
		outState.putInt("mFragmentLoaderId", mFragmentLoaderId);
	}
	
	/**
	 * Empty hook; subclasses override it to log diagnostic details.
	 */
	public void createDebugPayload() {
	}

	public void hideSoftKeyboard() {
		// Passing nulls makes the overload fall back to the fragment's activity and its root view.
		hideSoftKeyboard(null, null);
	}
	
	public void hideSoftKeyboard(Context context, View editText) {
		try {
			if (context == null) {
				context = getActivity();
			}
			if (context != null) {
				if (editText == null) {
					editText = getView();
				}
				if (editText != null) {
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	                // Any view in the window supplies the window token, so the root view works as
	                // well as the focused field.
	                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}
		}
		catch (Exception ex) {
			// Failures are only logged, so callers never see an exception from this helper.
			Log.d("DomoPadFragment", "Unable to hide soft keyboard: " + ex.getMessage());
		}
	}
	
}
