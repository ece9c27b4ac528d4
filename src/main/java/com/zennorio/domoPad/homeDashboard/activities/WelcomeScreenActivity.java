package com.zennorio.domoPad.homeDashboard.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.Services.BonjourListener.BonjourListenerResultsListener;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;
import com.zennorio.domoPad.helpAndSettings.fragments.UsernamePasswordDialog;
import com.zennorio.domoPad.homeDashboard.fragments.SetupWizardConnectionConfig;
import com.zennorio.domoPad.homeDashboard.fragments.SetupWizardRoleSelect;
import com.zennorio.domoPad.homeDashboard.fragments.WelcomeScreenMessage;
import com.zennorio.domoPad.homeDashboard.fragments.WelcomeScreenSetupComplete;

/**
 * WelcomeScreenActivity is used for activating welcome message and setup wizard steps to
 * configure the phone application for the first time.
 */
public class WelcomeScreenActivity extends NavDrawerActivity implements BonjourListenerResultsListener,
        UsernamePasswordDialog.CredentialsDialogListener {
    private static final String TAG = "WelcomeScreen";
    private static final String FRAGMENT_WELCOME_TAG = "WelcomeStepFragment";
    private static final String FRAGMENT_COMPLETED_TAG = "SetupCompleteFragment";
    private static final String FRAGMENT_WIZARD_ROLE_TAG = "SetupWizRole";
    private static final String FRAGMENT_WIZARD_CONN_TAG = "SetupWizConnection";
    private static final String FRAGMENT_CREDENTIALSDIALOG_TAG = "CredentialsFragment";

    public WelcomeScreenActivity() {
        super();
        // This screen is the welcome path, so it allows the message that HomeDashboard suppresses.
        mAllowShowWelcomeMessage = true;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcomescreen);

        // Set the version number to be last viewed
        // Since welcome screen is the path used for first installation and
        // Upgrades it is safe to say the person has also seen the update message
        // So set the version we last shown to the current version.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Any failure, such as the package lookup throwing, leaves the preference unchanged and
        // does not stop onCreate.
        try {
            // versionCode is stored as a decimal string, for example 57 becomes "57", so readers
            // of this key get a String, not an int.
            String versNum = String.format("%d", this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pref_help_updateMessage_lastVersionShown",versNum);
            editor.apply();
            Log.d(TAG, String.format("Marked application version as last seen: %s" , versNum));
        } catch (Exception e) {
            // Don't bother updating the preference, not that serious
        }

        // Create the initial welcome message fragment
        if (savedInstanceState == null) {
            // On recreation the current wizard step is restored by the fragment manager, so the
            // welcome fragment is added only on the first creation.
            Log.d(TAG, "onCreate: savedInstanceState is null, initializing welcome fragment");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.welcomeMainContent, new WelcomeScreenMessage(), FRAGMENT_WELCOME_TAG)
                    .commit();
        }
	}

    @Override
    public void onStart() {
        super.onStart();

        // Run Bonjour server discovery so the wizard can offer discovered servers
        super.requestBonjourDiscovery(IndigoDroidActivity.BONJOUR_DISCOVERY_SHORTDELAY);
    }

	/**
	 * Each wizard step uses replace with addToBackStack, so Back or GoToPreviousWizardStep returns
	 * to the step shown before. FRAGMENT_WELCOME_TAG here is a back-stack entry name, not the tag
	 * of the fragment being added.
	 */
	public void ShowSetupCompleteFragment() {
        Log.d(TAG, "Showing setup complete fragment");
        // And show the final step - Setup Complete
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(FRAGMENT_WELCOME_TAG)
                .replace(R.id.welcomeMainContent, new WelcomeScreenSetupComplete(), FRAGMENT_COMPLETED_TAG)
                .commit();
	}
	
	public void LaunchSettingsWizard() {
        Log.d(TAG, "Launching Settings Wizard");
        // Show the wizard to configure Indigo connection details
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(FRAGMENT_WELCOME_TAG)
                .replace(R.id.welcomeMainContent, new SetupWizardConnectionConfig(), FRAGMENT_WIZARD_CONN_TAG)
                .commit();
	}
	
	public void GoToPreviousWizardStep() {
        Log.d(TAG, "Return to previous step requested");
		// Return to the previous fragment on the back stack
		getSupportFragmentManager().popBackStack();
	}

    /**
     *      Interface method to allow Connection Config fragment to request UI handle the
     * username/password popup dialog for Indigo Server credentials.
     */
    public void requestShowCredentialsDialog() {
        Log.d(TAG, "Showing server credentials dialog");
        UsernamePasswordDialog dialog = new UsernamePasswordDialog();
        // Setting the listener routes the entered credentials back to onLoginClick on this
        // activity.
        dialog.setInteractionListener(this);
        dialog.show(getSupportFragmentManager(), FRAGMENT_CREDENTIALSDIALOG_TAG);
    }

    public void requestShowDeviceRoleStep() {
        Log.d(TAG, "Launching Role Selection Wizard Step");
        // Show the wizard step for selecting the device role
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(FRAGMENT_WELCOME_TAG)
                .replace(R.id.welcomeMainContent, new SetupWizardRoleSelect(), FRAGMENT_WIZARD_ROLE_TAG)
                .commit();
    }

    /**
     *      Interface method for receiving input from the UsernamePasswordDialog
     * @param username String containing the user name specified
     * @param password String containing the password specified
     */
    @Override
    public void onLoginClick(String username, String password) {
        Log.d(TAG ,"Login credentials received from dialog");
        // Handle the results by updating the text boxes on the WizardConnectionConfig Fragment
        SetupWizardConnectionConfig wizConnFrag =
                (SetupWizardConnectionConfig) getSupportFragmentManager()
                                .findFragmentByTag(FRAGMENT_WIZARD_CONN_TAG);
        // The connection step may not be in the fragment manager, for example if the user has
        // moved on. In that case the credentials are dropped.
        if (wizConnFrag != null) {
            wizConnFrag.setServerCredentials(username, password);
        }
    }

    @Override
    public void bonjourServerListRetrieved() {
        Log.d(TAG, "Received updated server list from the Bonjour listener");
        SetupWizardConnectionConfig wizConnFrag =
                (SetupWizardConnectionConfig) getSupportFragmentManager()
                        .findFragmentByTag(FRAGMENT_WIZARD_CONN_TAG);
        // The server list can arrive before the connection step is shown. In that case nothing is
        // updated here.
        if (wizConnFrag != null) {
            wizConnFrag.bonjourServerListUpdated();
        }
    }
}
