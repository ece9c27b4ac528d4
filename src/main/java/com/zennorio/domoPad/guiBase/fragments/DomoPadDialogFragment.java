/*
 * Base dialog fragment that, once created, can report a screen view to the app's analytics tracker
 * and, on each resume, can resize its window to a dimension resource. Subclasses opt in by setting
 * the screen name and the width resource before onCreate and onResume run.
 */
package com.zennorio.domoPad.guiBase.fragments;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.zennorio.domoPad.ApplicationDelegate;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class DomoPadDialogFragment extends DialogFragment {
	
	protected String mGoogleAnalyticsScreenName;
	/**
	 * Defaults to the ignore value, so no resizing happens unless a subclass assigns a dimension
	 * resource.
	 */
	protected int mDialogLayoutWidthResource = DIALOG_LAYOUT_WIDTH_IGNORE;

	/**
	 * Never assigned, so it holds the int default 0; any nonzero resource ID turns resizing on.
	 */
	protected static int DIALOG_LAYOUT_WIDTH_IGNORE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only reports when a subclass set the screen name before this point, for example in its
		// constructor.
		if (!TextUtils.isEmpty(mGoogleAnalyticsScreenName)) {
        	try {
        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        		// The preference defaults to true, so tracking stays on until the user turns it
        		// off.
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
	public void onResume() {
		super.onResume();
		
		//Make sure we're resizing our dialog if necessary to present ourself better (only call this
		//when we're attached to the activity in onResume)
		if (mDialogLayoutWidthResource != DIALOG_LAYOUT_WIDTH_IGNORE) {
			Dialog ourDialog = getDialog();
			if (ourDialog != null) {
				// getDimension returns pixels as a float, and the cast truncates, so 400.7 becomes
				// 400.
				float pixelsWide = getResources().getDimension(mDialogLayoutWidthResource);
				int adjustedPixelWidth = (int)pixelsWide;
				// Only the width is fixed; the height still follows the content.
				ourDialog.getWindow().setLayout(adjustedPixelWidth, WindowManager.LayoutParams.WRAP_CONTENT);
			}
		}
	}
	
}
