/*
 * Shows one preference screen, chosen by a resource id passed in the starting intent, inside a
 * SettingsFragment added under a fixed tag, and acts as that fragment's host for busy-overlay and
 * server-info requests. The resource id is read from the intent on first creation, defaulting to
 * the home screen, and from the saved state after recreation, when the fragment manager restores
 * the fragment itself. On every start it asks for a short-delay Bonjour discovery, and when the
 * server list arrives it tells the fragment found by tag to update its server list. Leaving
 * through the up button or back plays the reverse slide animation.
 */
package com.zennorio.domoPad.helpAndSettings.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.Services.BonjourListener.BonjourListenerResultsListener;
import com.zennorio.domoPad.Services.BonjourListener.BonjourListenerService;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.helpAndSettings.fragments.SettingsFragment;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.uiViews.DataLoadingIndicator;

public class SettingsSubScreenActivity extends IndigoDroidActivity implements BonjourListenerResultsListener, SettingsActivityInterface
{
	@SuppressWarnings("FieldCanBeLocal")
	private static final String SETTINGS_FRAGMENT_TAG = "SettingsFragment";

	@SuppressWarnings("FieldCanBeLocal")
	private static final String INTENT_EXTRA_KEY_PREFERENCESID = "PreferencesResId";

	/**
	 * Id of the preference XML being shown; it is saved in onSaveInstanceState so a recreated
	 * activity reads the same screen back instead of the intent.
	 */
	protected int mPreferencesResourceId;

	/**
	 * Set when either part of the overlay is shown; hideBusyIndicator does nothing while it is
	 * false, so repeated hide calls have no effect.
	 */
	protected boolean isDataLoadingIndicatorShowing = false;

	public SettingsSubScreenActivity()
	{
		// Set in the constructor so these inherited fields already hold their values before the
		// base class's onCreate runs.
		mOptionsMenuId = R.menu.settings_screen;
		mSetupActionBarBackNavigation = true;
		mBypassWelcomeMessage = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		View view = findViewById(R.id.settingScreenLoadingBackground);
		// Consumes every touch on the loading background, so taps on it while it is visible do not
		// pass through to the views below.
		view.setOnTouchListener(new View.OnTouchListener()
								{
									@Override
									public boolean onTouch(@SuppressWarnings("NullableProblems") View v, @SuppressWarnings("NullableProblems") MotionEvent event)
									{
										return true;
									}
								}
		);

		if (savedInstanceState == null)
		{
			// First launch: take the screen id from the intent, falling back to the home
			// preferences when the extra is missing, then add the fragment. On recreation the
			// fragment manager restores the added fragment, so adding it again would create a
			// duplicate.
			mPreferencesResourceId = getIntent().getIntExtra(INTENT_EXTRA_KEY_PREFERENCESID, R.xml.preferences_home);

			// create the settings fragment
			getSupportFragmentManager().beginTransaction()
									   .add(R.id.settingsScreenMainContent, SettingsFragment.newInstance(mPreferencesResourceId), SETTINGS_FRAGMENT_TAG)
									   .commit();
		}
		else
		{
			// Reads the key written in onSaveInstanceState; getInt gives 0 if that key is absent.
			mPreferencesResourceId = savedInstanceState.getInt("mPreferencesResourceId");
		}

		// Determine if we want to show the advanced required label or not
		if ((mPreferencesResourceId != R.xml.preferences_home) && (mPreferencesResourceId != R.xml.preferences_connection))
		{
			// We aren't showing the root screen of settings or the connections screen
			// If the version isn't at least advanced, show the label
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Any screen other than home or connection shows the advanced-required label when
			// SettingsHelper.checkAppVersionLevel returns false for Advanced. The label is only
			// made visible here and is never hidden.
			if (!SettingsHelper.checkAppVersionLevel(sharedPreferences, SettingsHelper.AppVersionLevel.Advanced))
			{
				findViewById(R.id.advancedVersionRequiredLabel).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onStart()
	{
		// Runs on each start, including a return from another screen, so the server list is
		// requested again each time this screen becomes visible.
		super.onStart();

		// retrieve the latest server list to be used by the settings screen
		super.requestBonjourDiscovery(IndigoDroidActivity.BONJOUR_DISCOVERY_SHORTDELAY);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("mPreferencesResourceId", mPreferencesResourceId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The action bar up button closes this screen the same way back does and plays the
			// reverse slide. Other items go to the base class.
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// The transition override comes after super.onBackPressed, which finishes the activity, so
		// it applies to this exit.
		super.onBackPressed();

		// animate the transition when navigating backwards
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	// region SettingsActivityInterface interface members

	@Override
	public void showBusyIndicator()
	{
		View view = findViewById(R.id.settingScreenLoadingBackground);
		if (view != null)
		{
			view.setVisibility(View.VISIBLE);
			// The flag is set if either view is found, so a later hide still runs when only one of
			// the two exists.
			isDataLoadingIndicatorShowing = true;
		}

		// show the loading indicator
		final DataLoadingIndicator indicator = (DataLoadingIndicator)findViewById(R.id.settingsScreenLoadingIndicator);

		if (indicator != null)
		{
			indicator.show();
			isDataLoadingIndicatorShowing = true;
		}
	}

	@Override
	public void hideBusyIndicator()
	{
		// Determine if the data loading indicator is currently showing
		if (isDataLoadingIndicatorShowing)
		{
			View view = findViewById(R.id.settingScreenLoadingBackground);
			if (view != null)
			{
				view.setVisibility(View.GONE);
			}

			DataLoadingIndicator indicator = (DataLoadingIndicator)findViewById(R.id.settingsScreenLoadingIndicator);

			if (indicator != null)
			{
				indicator.hide();
			}

			isDataLoadingIndicatorShowing = false;
		}
	}

	@Override
	public void requestUpdateServerInfo(String serverName)
	{
		// Looks the fragment up by tag at call time, since after recreation it is a restored
		// instance. If none is found, the request is dropped.
		SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag(SETTINGS_FRAGMENT_TAG);

		if (settingsFragment != null)
		{
			settingsFragment.requestUpdateServerInfo(serverName);
		}
	}

	// endregion

	// region BonjourListenerResultsListener interface members

	/**
	 * This is the callback function which is fired when we've finished retrieving the list of
	 * indigo servers.
	 */
	@Override
	public void bonjourServerListRetrieved()
	{
		// Discovery callback; it does nothing beyond logging when no fragment is found under the
		// tag.
		Log.d(BonjourListenerService.TAG, "Bonjour servers update - updating settings fragment");

		SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag(SETTINGS_FRAGMENT_TAG);

		if (settingsFragment != null)
		{
			settingsFragment.updateIndigoServerList();
		}
	}

	// endregion
}
