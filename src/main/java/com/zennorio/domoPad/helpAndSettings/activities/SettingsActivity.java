package com.zennorio.domoPad.helpAndSettings.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.Services.BonjourListener.BonjourListenerResultsListener;
import com.zennorio.domoPad.Services.BonjourListener.BonjourListenerService;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;
import com.zennorio.domoPad.helpAndSettings.fragments.SettingsFragment;
import com.zennorio.domoPad.helpAndSettings.fragments.UsernamePasswordDialog;
import com.zennorio.domoPad.uiViews.DataLoadingIndicator;

/**
 * Root settings screen. It hosts a SettingsFragment built from preferences_home, and passes server
 * list updates and new credentials on to it.
 */
public class SettingsActivity extends NavDrawerActivity implements BonjourListenerResultsListener, SettingsActivityInterface,
														 UsernamePasswordDialog.CredentialsDialogListener
{
	@SuppressWarnings("FieldCanBeLocal")
	private static final String SETTINGS_FRAGMENT_TAG = "SettingsFragment";
	@SuppressWarnings("FieldCanBeLocal")
	private static final String CREDENTIALS_FRAGMENT_TAG = "CredentialsFragment";

	@SuppressWarnings("FieldCanBeLocal")
	private static final String INTENT_EXTRA_KEY_PREFERENCESID = "PreferencesResId";

	protected boolean isDataLoadingIndicatorShowing = false;

	/**
	 * These are set in the constructor so they are already in place when the base class lifecycle
	 * methods run.
	 */
	public SettingsActivity()
	{
		mOptionsMenuId = R.menu.settings_screen;
		mBypassWelcomeMessage = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		View view = findViewById(R.id.settingScreenLoadingBackground);
		// Consumes every touch on the loading background, so taps cannot reach the settings
		// underneath while it is visible.
		view.setOnTouchListener(new View.OnTouchListener()
								{
									@Override
									public boolean onTouch(@SuppressWarnings("NullableProblems") View v, @SuppressWarnings("NullableProblems") MotionEvent event)
									{
										return true;
									}
								}
		);

		// Only on first creation, because after a restore the fragment manager re-adds the tagged
		// fragment itself, and adding it again would create a duplicate.
		if (savedInstanceState == null)
		{
			// create the settings fragment
			getSupportFragmentManager().beginTransaction()
									   .add(R.id.settingsScreenMainContent, SettingsFragment.newInstance(R.xml.preferences_home), SETTINGS_FRAGMENT_TAG)
									   .commit();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// retrieve the latest server list to be used by the settings screen
		super.requestBonjourDiscovery(IndigoDroidActivity.BONJOUR_DISCOVERY_SHORTDELAY);
	}

	// region SettingsActivityInterface interface members

	@Override
	public void showBusyIndicator()
	{
		// Finding either view sets the flag, so a later hideBusyIndicator only does work after a
		// show has changed something.
		View view = findViewById(R.id.settingScreenLoadingBackground);
		if (view != null)
		{
			view.setVisibility(View.VISIBLE);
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

			// The flag is cleared only here, so a second hide without a show in between does
			// nothing.
			isDataLoadingIndicatorShowing = false;
		}
	}

	@Override
	public void requestUpdateServerInfo(String serverName)
	{
		// The fragment is looked up by tag on each call so that it resolves to the current
		// instance after recreation; nothing happens if it has not been added yet.
		SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag(SETTINGS_FRAGMENT_TAG);

		if (settingsFragment != null)
		{
			settingsFragment.requestUpdateServerInfo(serverName);
		}
	}

	/**
	 * Request to display a different navigation screen in the settings content area
	 */
	public void requestShowPreferencesScreen(int preferenceScreenResourceId)
	{
		// Each sub-screen is its own activity. The resource id travels in an extra that
		// SettingsSubScreenActivity reads with the same key.
		Intent intent = new Intent(this, SettingsSubScreenActivity.class);
		intent.putExtra(INTENT_EXTRA_KEY_PREFERENCESID, preferenceScreenResourceId);
		startActivity(intent);

		// This has to follow startActivity to apply to that transition.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void requestShowCredentialsDialog()
	{
		// show the credentials dialog so that the user can enter their login credentials for the selected indigo
		// server, and then we'll attempt to retrieve the server info again from with the given credentials to
		// determine if they were correct
		UsernamePasswordDialog dialog = new UsernamePasswordDialog();
		// The listener is held only on this instance, so a dialog recreated later has no listener.
		dialog.setInteractionListener(this);

		dialog.show(getSupportFragmentManager(), CREDENTIALS_FRAGMENT_TAG);
	}

	// endregion

	// region UsernamePasswordDialog.CredentialsDialogListener interface members

	/**
	 * This function is fired when the username and password for indigo are
	 * entered from a dialog
	 *
	 * @param username The username
	 * @param password The password
	 */
	@Override
	public void onLoginClick(String username, String password)
	{
		// handle the new login credentials appropriately
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		// update the username and password in shared preferences
		editor.putString("prefKey_connectionCategory_username", username);
		editor.putString("prefKey_connectionCategory_password", password);
		// commit() writes synchronously, so the new values are stored before the refresh below is
		// requested.
		editor.commit();

		// post a request to attempt to pull the server info from the server again, using the new login credentials
		requestUpdateServerInfo(sharedPrefs.getString("prefKey_connectionCategory_indigoServerName", ""));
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
		Log.d(BonjourListenerService.TAG, "Bonjour servers update - updating settings fragment");

		// Nothing happens if the discovery result arrives before the fragment has been added.
		SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager().findFragmentByTag(SETTINGS_FRAGMENT_TAG);

		if (settingsFragment != null)
		{
			settingsFragment.updateIndigoServerList();
		}
	}

	// endregion
}
