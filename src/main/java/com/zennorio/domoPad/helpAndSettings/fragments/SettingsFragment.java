package com.zennorio.domoPad.helpAndSettings.fragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.Services.BonjourListener.BonjourIndigoEndpoint;
import com.zennorio.domoPad.Services.BonjourListener.BonjourListenerResultsReceiver;
import com.zennorio.domoPad.Services.StatusUpdater.StatusUpdaterReceiver;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncDataLoader;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.zennorio.domoPad.dataAccessLayer.indigoServers.IndigoServerInfo;
import com.zennorio.domoPad.dataAccessLayer.indigoServers.IndigoServerInfoLoader;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.helpAndSettings.activities.SettingsActivity;
import com.zennorio.domoPad.helpAndSettings.activities.SettingsActivityInterface;
import com.zennorio.domoPad.helpAndSettings.utilities.NotificationHelper;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageListActivity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Settings fragment.  Should be hosted by a SettingsActivity
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
                                                                         LoaderManager.LoaderCallbacks<IndigoResponse<IndigoServerInfo>>, IndigoAsyncDataLoader.IndigoAsyncDataLoaderStartLoadListener,
                                                                         ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Request code for the ringtone picker. It is matched in onActivityResult.
     */
    private static int REQUEST_CODE_ALERT_RINGTONE = 324;
    private static int SERVERINFO_LOOKUP_DELAY_MS = 400;
    /**
     * The loader lives in the activity's LoaderManager, so this id must not clash with any other
     * loader the activity uses.
     */
    private static int SERVERINFOLOADERID = 1;
    /**
     * This holds the XML resource id of the shown screen. It is compared against the R.xml ids to
     * decide which handlers, lists and enabled states apply.
     */
    private int mPreferencesToShow;
    private ListPreference mIndigoServerPreference = null;

    /**
     * The fragment framework recreates fragments through this public no-argument constructor.
     */
    public SettingsFragment() {
	}

    /**
     * Creates a new SettingsFragment
     * @param prefResourceId Resource id of the preferences definition to be displayed
     * @return Instance of this fragment
     */
	public static SettingsFragment newInstance(int prefResourceId) {
        SettingsFragment fragment = new SettingsFragment();
        // The resource id goes into a plain field, not into the fragment arguments. After the
        // fragment is recreated through the empty constructor, the field is 0 until onCreate or
        // onCreatePreferences restores it from the saved state written in onSaveInstanceState.
        fragment.mPreferencesToShow = prefResourceId;
        return fragment;
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

	    if(savedInstanceState != null)
        {
            // This must run before onCreatePreferences reads the field. Without it, a recreated
            // fragment would call setPreferencesFromResource with 0.
            mPreferencesToShow = savedInstanceState.getInt("mPreferencesToShow");
        }
	}

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        //Set the preferences to display
        if(savedInstanceState != null && savedInstanceState.containsKey("mPreferencesToShow")) {
            // This repeats the restore from onCreate, so the field is set even if only this
            // callback sees the saved bundle.
            mPreferencesToShow = savedInstanceState.getInt("mPreferencesToShow");
        }

        // A null rootKey inflates the whole XML resource.
        setPreferencesFromResource(mPreferencesToShow, rootKey);
    }

	@Override
	public void onPause() {
	    super.onPause();
	    // This pairs with the registration in onResume, so summaries and side effects only run
	    // while this screen is in the foreground.
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume(){
	    super.onResume();
	    // Changes made while paused, such as the ringtone saved in onActivityResult, are not seen
	    // by this listener. initializePreferenceSummaries at the end of this method refreshes
	    // every summary instead.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	    
	    //If we're showing the main preferences screen, hook on the clicks for the screen links
	    if(mPreferencesToShow == R.xml.preferences_home)
	    {
	        // Each findPreference call here assumes the key exists in the screen's XML. A missing
	        // key gives null, and the next line throws.
	        Preference guiAdvPref = findPreference("prefKey_screenLink_advancedConn");
	        guiAdvPref.setOnPreferenceClickListener(this);

	        Preference guiOptionsPref = findPreference("prefKey_screenLink_guiOptions");
	        guiOptionsPref.setOnPreferenceClickListener(this);

	        Preference cpOptionsPref = findPreference("prefKey_screenLink_controlPageOptions");
	        cpOptionsPref.setOnPreferenceClickListener(this);

	        Preference notificationsPref = findPreference("prefKey_screenLink_notificationsScreen");
	        notificationsPref.setOnPreferenceClickListener(this);

	        Preference deviceUpdatesPref = findPreference("prefKey_screenLink_deviceUpdatesScreen");
	        deviceUpdatesPref.setOnPreferenceClickListener(this);

	        Preference errorCrashPref = findPreference("prefKey_screenLink_errorCrash");
	        errorCrashPref.setOnPreferenceClickListener(this);
	    }
	    //Otherwise, if we're showing the connection preferences page, add the validation handlers
	    else if(mPreferencesToShow == R.xml.preferences_connection)
	    {
	        Preference internalIP = findPreference("prefKey_connectionCategory_internalIP");
	        internalIP.setOnPreferenceChangeListener(this);
	        
	        Preference externalIP = findPreference("prefKey_connectionCategory_externalIP");
	        externalIP.setOnPreferenceChangeListener(this);
	        
	        Preference internalPort = findPreference("prefKey_connectionCategory_internalPort");
	        internalPort.setOnPreferenceChangeListener(this);

	        Preference externalPort = findPreference("prefKey_connectionCategory_externalPort");
	        externalPort.setOnPreferenceChangeListener(this);
	    }
	    else if(mPreferencesToShow == R.xml.preferences_userinterface)
        {
	        //For the user interface, we need to make the default control page screen link
            Preference defaultControlPage = findPreference("prefKey_guiOptionsCategory_defaultScreen_controlPage");
            defaultControlPage.setOnPreferenceClickListener(this);

            //The record counts on this screen are checked in onPreferenceChange
            findPreference("prefKey_dataLoadingCategory_historicalRecordCount").setOnPreferenceChangeListener(this);
            findPreference("prefKey_dataLoadingCategory_indigoLogRecordCount").setOnPreferenceChangeListener(this);
        }
        else if(mPreferencesToShow == R.xml.preferences_notifications)
        {
            //We need to make the ringtone preference clickable
            Preference ringtonePreference = findPreference("prefKey_pushNotificationsCategory_ringtone");
            ringtonePreference.setOnPreferenceClickListener(this);
        }

	    // The server list is rebuilt on every resume for the home and connection screens, so newly
	    // discovered servers appear when returning to the screen.
	    if(mPreferencesToShow == R.xml.preferences_home || mPreferencesToShow == R.xml.preferences_connection)
        {
            //Get the indigo server list preference and store a reference to it for quick use
            mIndigoServerPreference = (ListPreference)findPreference("prefKey_connectionCategory_indigoServerName");
            updateIndigoServerList(mIndigoServerPreference);
        }

        if(mPreferencesToShow == R.xml.preferences_userinterface)
        {
            Preference resetUIHintsPref = findPreference("prefKey_resetUIHints");
            resetUIHintsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    SettingsHelper.resetAllUIHints(getActivity());
                    Toast.makeText(getActivity(), getString(R.string.preferences_guiOptionsCategory_uiHints_resetUIHints_successMessage), Toast.LENGTH_SHORT).show();

                    return true;
                }
            });
        }

	    //Do any modifications necessary for the user's current mode
	    configureGUIForVersionLevel();

	    // This runs last, after the server list has been filled, so the server name summary
	    // reflects the current entries.
	    initializePreferenceSummaries();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Save the preferences to display
        outState.putInt("mPreferencesToShow", mPreferencesToShow);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Data is null when the picker is cancelled, and nothing is saved in that case.
        if(requestCode == REQUEST_CODE_ALERT_RINGTONE && data != null)
        {
            //Save the ringtone choice
            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

            Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if(ringtone == null) {
                // A null picked URI, the silent choice, is stored as an empty string.
                prefsEditor.putString("prefKey_pushNotificationsCategory_ringtone", "");
            }
            else {
                prefsEditor.putString("prefKey_pushNotificationsCategory_ringtone", ringtone.toString());
            }

            // commit writes synchronously. Because the change listener is unregistered while
            // paused, the summary is refreshed by initializePreferenceSummaries in onResume.
            prefsEditor.commit();
        }
    }

    /**
	 * @see Preference.OnPreferenceClickListener#onPreferenceClick(Preference)
	 */
    @Override
	public boolean onPreferenceClick(Preference preference)
	{
        //Determine which preference was clicked
        if(preference.getKey().equalsIgnoreCase("prefKey_screenLink_advancedConn"))
        {
            //The advanced connections has been clicked, take them to the advanced connect options screen
            ((SettingsActivity) getActivity()).requestShowPreferencesScreen(R.xml.preferences_connection);
            return true;
        }
        else if(preference.getKey().equalsIgnoreCase("prefKey_screenLink_guiOptions"))
        {
            //The GUI Options has been clicked, take them to the GUI options preference page
            ((SettingsActivity) getActivity()).requestShowPreferencesScreen(R.xml.preferences_userinterface);
            return true;
        }
        else if(preference.getKey().equalsIgnoreCase("prefKey_guiOptionsCategory_defaultScreen_controlPage"))
        {
            //The default control page screen has been selected, take them there
            Intent intent = new Intent(getActivity(), IndigoControlPageListActivity.class);
            getActivity().startActivity(intent);
            return true;
        }
        else if(preference.getKey().equalsIgnoreCase("prefKey_pushNotificationsCategory_ringtone"))
        {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String existingRingtone = defaultPrefs.getString("prefKey_pushNotificationsCategory_ringtone", "");
            // With no saved ringtone, the picker opens with the default notification sound
            // preselected.
            if(!TextUtils.isEmpty(existingRingtone)) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingRingtone));
            }
            else {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            }

            // This is started from the fragment so the result comes back to this fragment's
            // onActivityResult with REQUEST_CODE_ALERT_RINGTONE.
            startActivityForResult(intent, REQUEST_CODE_ALERT_RINGTONE);
            return true;

        }
        else if(preference.getKey().equalsIgnoreCase("prefKey_screenLink_controlPageOptions"))
        {
            //The Control Pages options has been clicked, take them to the control pages preference page
            ((SettingsActivity) getActivity()).requestShowPreferencesScreen(R.xml.preferences_controlpages);
            return true;
        }
        else if(preference.getKey().equalsIgnoreCase("prefKey_screenLink_notificationsScreen"))
        {
            //The Notifications screen has been clicked, take them to the notifications preference page
            ((SettingsActivity) getActivity()).requestShowPreferencesScreen(R.xml.preferences_notifications);
            return true;
        }
        else if(preference.getKey().equalsIgnoreCase("prefKey_screenLink_deviceUpdatesScreen"))
        {
            //The device updates screen has been clicked, take them to the device update options preference page
            ((SettingsActivity) getActivity()).requestShowPreferencesScreen(R.xml.preferences_statusupdates);
            return true;
        }
        else if(preference.getKey().equalsIgnoreCase("prefKey_screenLink_errorCrash"))
        {
            //The error reporting screen has been clicked, take them to the crash reporting preference page
            ((SettingsActivity) getActivity()).requestShowPreferencesScreen(R.xml.preferences_crashreporting);
            return true;
        }

        // Returning false leaves unhandled clicks to the preference's default behavior.
        return false;
	}
	
	/**
	 * @see Preference.OnPreferenceChangeListener#onPreferenceChange(Preference, Object)
	 * 
	 * This will be used to hook on the text field preference change methods for validation
	 */
	@SuppressWarnings("unchecked")
    @Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
	    //Check what preference changed
	    String errorMsg = null;
	    String preferenceKey = preference.getKey();
	    if(preferenceKey.equalsIgnoreCase("prefKey_connectionCategory_internalIP") || preferenceKey.equalsIgnoreCase("prefKey_connectionCategory_externalIP"))
	    {
	        //If the string isn't empty, check that this at least looks like a valid hostname
	        String address = (String)newValue;
	        if(!TextUtils.isEmpty(address))
            {
                //Use a regex to validate a hostname or IP address.
                //By no means is this a comprehensive regex for the possibilities, but it will cover most cases
                String hostnameRegex = "^((http://)|(https://))?[a-zA-Z0-9\\-\\._]+$";
                Pattern pattern = Pattern.compile(hostnameRegex);
                Matcher match = pattern.matcher(address);
                if(match == null || !match.matches())
                {
                    //We have an error providing the value we did
                    errorMsg = getString(R.string.preferences_connectionCategory_ipHost_validationError);
                }
            }
	    }
	    else if(preferenceKey.equalsIgnoreCase("prefKey_connectionCategory_externalPort") || preferenceKey.equalsIgnoreCase("prefKey_connectionCategory_internalPort"))
	    {
	        //Verify the port number is numeric and is within range
	        try 
	        {
                // An empty string and "0" both skip the range check and are accepted as "no port".
                // The summary code shows the empty hint for the same two values. "00" is not
                // special-cased: it parses to 0 and is rejected as out of range.
                if(((String)newValue).equalsIgnoreCase("") == false && ((String)newValue).equalsIgnoreCase("0") == false)
                {
                    // Non-numeric text such as "80a" makes parseInt throw. The catch below turns
                    // that into the same range error. Valid ports are 1 through 65535, so 65536 is
                    // rejected.
                    int portNumeric = Integer.parseInt((String)newValue);
                    if(portNumeric < 1 || portNumeric > 65535)
                    {
                        errorMsg = getString(R.string.preferences_connectionCategory_externalPort_validationError);
                    }
                }

            } catch (Exception e) 
	        {
                //An exception is thrown if the string can't be parsed into an integer.  This is an out of range error
                errorMsg = getString(R.string.preferences_connectionCategory_externalPort_validationError);		
            }
	    }
        else if(preferenceKey.equalsIgnoreCase("prefKey_dataLoadingCategory_historicalRecordCount"))
        {
            //Verify the history count is numeric and is within range
            try
            {
                int relativeHistoryCount = Integer.parseInt((String)newValue);
                // Accepted history counts are 1 through 50 inclusive.
                if(relativeHistoryCount < 1 || relativeHistoryCount > 50)
                {
                    errorMsg = getString(R.string.preferences_dataLoadingCategory_historyCount_validationError);
                }

            } catch (Exception e)
            {
                //An exception is thrown if the string can't be parsed into an integer.  This is an out of range error
                errorMsg = getString(R.string.preferences_dataLoadingCategory_historyCount_validationError);
            }
        }
        else if(preferenceKey.equalsIgnoreCase("prefKey_dataLoadingCategory_indigoLogRecordCount"))
        {
            //Verify the indigo log history count is numeric and is within range
            try
            {
                int indigoLogHistoryCount = Integer.parseInt((String)newValue);
                // Accepted log record counts are 1 through 100 inclusive.
                if(indigoLogHistoryCount < 1 || indigoLogHistoryCount > 100)
                {
                    errorMsg = getString(R.string.preferences_dataLoadingCategory_indigoLog_recordCount_validationError);
                }

            }
            catch (Exception e)
            {
                //An exception is thrown if the string can't be parsed into an integer.  This is an out of range error
                errorMsg = getString(R.string.preferences_dataLoadingCategory_indigoLog_recordCount_validationError);
            }
        }

	    //Check if an error message was set and present the error to the user
	    if(errorMsg != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.preferences_validation_errorTitle));
            builder.setMessage(errorMsg);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();

            // Returning false rejects the new value, so the old one stays persisted. The dialog
            // does not block, so this runs as soon as it is shown.
            return false;
        }

	    //The value passed validation
	    return true;
	}

	/**
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener
	 * 
	 * This is used to detect when one of the preferences is changed so
	 * that the summary string can be changed to indicate the new value
	 */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Keys that are not on the current screen give null here. Changes to other screens'
        // preferences are ignored while this screen is shown.
        Preference connPref = findPreference(key);
        if (connPref == null)
        {
            return;
        }

        // For the upgrade flags, only the enabled state is recomputed. They have no summary and
        // take none of the actions below.
        if(connPref.getKey().startsWith("prefKey_appUpgrade_has"))
        {
            //If this is one of the upgrade key preference change, just do a reconfigure for the version level and exit
            configureGUIForVersionLevel();
            return;
        }
        else
        {
            //Update the summary
            updatePreferenceSummary(sharedPreferences, connPref);
        }

        //Check if any additional action needs to happen based on what was changed
        boolean recreateThisActivity = false;
        String prefKey = connPref.getKey();
        if(prefKey != null)
        {
            if(prefKey.equalsIgnoreCase("prefKey_guiOptionsCategory_themeSelection"))
            {
                //The GUI Theme has been changed, recreate the current activity
                SettingsHelper.currentThemeChanged();
                recreateThisActivity = true;
            }
            else if(prefKey.equalsIgnoreCase("prefKey_connectionCategory_indigoServerName"))
            {
                //Check if this change requires us to update the other connection info fields
                String selectedServer = ((ListPreference)connPref).getValue();
                // An empty selection triggers no server lookup.
                if(!TextUtils.isEmpty(selectedServer))
                {
                    //Fetch the new server info
                    ((SettingsActivityInterface) getActivity()).requestUpdateServerInfo(selectedServer);
                }
            }
            else if(prefKey.equalsIgnoreCase("prefKey_guiOptionsCategory_useNotificationShadeAccess"))
            {
                //Create or dismiss the "perpetual" notification to match the setting
                boolean isChecked = ((CheckBoxPreference)connPref).isChecked();
                if(isChecked)
                {
                    // The perpetual notification exists only while this option is checked.
                    NotificationHelper.createPerpetualNotification(getActivity(), -1L);
                }
                else
                {
                    NotificationHelper.dismissPerpetualNotification(getActivity());
                }
            }
            else if(prefKey.equalsIgnoreCase("prefKey_statusUpdater_enabled"))
            {
                //The status updates "enabled" setting has been changed, notify the status updater receiver of the change
                Intent intent = new Intent(getActivity(), StatusUpdaterReceiver.class);
                boolean isChecked = ((CheckBoxPreference)connPref).isChecked();
                if(isChecked)
                {
                    // The broadcast is addressed to the receiver class directly. The action tells
                    // it whether to start or cancel periodic updates.
                    intent.setAction(StatusUpdaterReceiver.BEGINPERIODICUPDATES_INTENT);
                }
                else
                {
                    intent.setAction(StatusUpdaterReceiver.CANCELPERIODICUPDATES_INTENT);
                }

                getActivity().sendBroadcast(intent);
            }
            else if(prefKey.equalsIgnoreCase("prefKey_statusUpdater_sendLocation"))
            {
                //Sending the location requires the fine location runtime permission, so ask for it
                //when this option is turned on and it hasn't been granted yet
                boolean isLocationChecked = ((CheckBoxPreference)connPref).isChecked();
                // Runtime permission checks apply only from API 23. Below that, the permission is
                // granted at install.
                if(isLocationChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    //This setting is on and we're on Android 6.0+, make sure we can get access to the fine location
                    if(ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        //Permission isn't granted yet, fire the permission request
                        String permissionsArray[] = {android.Manifest.permission.ACCESS_FINE_LOCATION};
                        // Request code 100 is what onRequestPermissionsResult uses to recognize
                        // the location request.
                        requestPermissions(permissionsArray, 100);
                    }
                }
            }
            else if(prefKey.equalsIgnoreCase("prefKey_controlPagesCategory_faceDetectionEnabled"))
            {
                //Request face detection permission
                boolean isImageOverlayChecked = ((CheckBoxPreference)connPref).isChecked();
                if(isImageOverlayChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    //This setting is on and we're on Android 6.0+, make sure we can get access to the camera
                    if(ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    {
                        //Permission isn't granted yet, fire the permission request
                        String permissionsArray[] = {android.Manifest.permission.CAMERA};
                        // Request code 200 is what onRequestPermissionsResult uses to recognize
                        // the camera request.
                        requestPermissions(permissionsArray, 200);
                    }
                }
            }
            else if (prefKey.equalsIgnoreCase("prefKey_guiOptionsCategory_enableAsLauncher")) {
                boolean enableLauncher = ((CheckBoxPreference) connPref).isChecked();
                String appPackageName = getActivity().getPackageName();
                // This toggles the package's ApplicationHomeLauncherActivity component, which
                // controls whether the app is offered as a home launcher. DONT_KILL_APP keeps the
                // running process alive while the setting changes.
                getActivity().getPackageManager().setComponentEnabledSetting(new ComponentName(appPackageName,appPackageName + ".ApplicationHomeLauncherActivity" ), enableLauncher ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }

        //If we need to recreate the activity, do so here
        if(recreateThisActivity)
        {
            // The activity is recreated by finishing it and restarting it with its own intent. The
            // no-animation flag keeps the swap from animating, and the new instance picks up the
            // changed theme.
            Intent currentIntent = getActivity().getIntent();
            currentIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            getActivity().finish();
            startActivity(currentIntent);
        }
    }
    
    /**
     * Initializes the preference summaries
     */
    protected void initializePreferenceSummaries()
    {
        //Get a reference to the shared preferences
        SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
        
        //Iterate through all the preferences to initialize the summaries
        PreferenceScreen prefScreen = getPreferenceScreen();
        for(int i = 0; i < prefScreen.getPreferenceCount(); i++)
        {
            initializePreferenceSummary(sharedPrefs, prefScreen.getPreference(i));
        }
    }
    
    /**
     * Initializes the summary for the provided preference.  This method will handle PreferenceScreen and PreferenceCategory
     * objects as well to properly recurse through the objects to initialize all of their summaries as well
     * @param sharedPrefs The shared preferences
     * @param pref the preference to use for updating the summary
     */
    protected void initializePreferenceSummary(SharedPreferences sharedPrefs, Preference pref)
    {
        //Check if this is a preference category and iterate on it to get to the preferences
        if(pref instanceof PreferenceCategory)
        {
            PreferenceCategory prefCategory = (PreferenceCategory)pref;
            // Categories are walked recursively so nested preferences get summaries. The group
            // itself gets no summary.
            for(int i = 0; i < prefCategory.getPreferenceCount(); i++)
            {
                initializePreferenceSummary(sharedPrefs, prefCategory.getPreference(i));
            }
        }
        //Check if this preference screen and iterate on it to get to the preferences
        else if(pref instanceof PreferenceScreen)
        {
            PreferenceScreen prefScreen = (PreferenceScreen)pref;
            // Nested screens are walked the same way as categories.
            for(int i = 0; i < prefScreen.getPreferenceCount(); i++)
            {
                initializePreferenceSummary(sharedPrefs, prefScreen.getPreference(i));
            }
        }
        else
        {
            //We have a regular preference, update its summary
            updatePreferenceSummary(sharedPrefs, pref);
        }
    }

    /**
     * Updates the summary for the specified preference
     * @param sharedPrefs The shared preferences
     * @param pref the preference to use for updating the summary
     */
    protected void updatePreferenceSummary(SharedPreferences sharedPrefs, Preference pref)
    {
        // A null preference is ignored.
        if (pref == null)
        {
            return;
        }
        
        //Setup the summary based on the type of preference
        String prefSummary = null;
        String prefKey = pref.getKey();
        if (prefKey.equalsIgnoreCase("prefKey_connectionCategory_indigoServerName"))
        {
            ListPreference listPreference = (ListPreference)pref;
            if(TextUtils.isEmpty(((ListPreference)pref).getValue()))
            {
                //No indigo server name set yet
                prefSummary = getString(R.string.preferences_connectionCategory_indigoServerName_notSet);
            }
            else
            {
                //Just use the value
                prefSummary = listPreference.getValue();
            }
        }
        else if (prefKey.equalsIgnoreCase("prefKey_connectionCategory_externalIP"))
        {
            EditTextPreference prefEditText = (EditTextPreference)pref;
            if(TextUtils.isEmpty(prefEditText.getText()))
            {
                //No external IP has been set yet
                prefSummary = getString(R.string.preferences_defaultValues_noValueSet);
            }
            else
            {
                //Build the summary string
                String summaryFormat = getString(R.string.preferences_connectionCategory_externalIP_summaryFormat);
                prefSummary = String.format(summaryFormat, prefEditText.getText());
            }
        }
        else if (prefKey.equalsIgnoreCase("prefKey_connectionCategory_externalPort"))
        {
            String summaryFormat = getString(R.string.preferences_connectionCategory_externalPort_summaryFormat);
            // "" and "0" both show the empty-port hint, matching the validation that accepts them
            // as "no port".
            prefSummary = String.format(summaryFormat, ((((EditTextPreference)pref).getText().equalsIgnoreCase("")) || (((EditTextPreference)pref).getText().equalsIgnoreCase("0")) ?
                                                          getString(R.string.preferences_connectionCategory_externalPort_emptyHint) : ((EditTextPreference)pref).getText()));
        }
        else if (prefKey.equalsIgnoreCase("prefKey_connectionCategory_internalIP"))
        {
            EditTextPreference prefEditText = (EditTextPreference)pref;
            if(TextUtils.isEmpty(prefEditText.getText()))
            {
                //No internal IP has been set yet
                prefSummary = getString(R.string.preferences_defaultValues_noValueSet);
            }
            else
            {
                //Build the summary string
                String summaryFormat = getString(R.string.preferences_connectionCategory_internalIP_summaryFormat);
                prefSummary = String.format(summaryFormat, prefEditText.getText());
            }
        }
        else if (prefKey.equalsIgnoreCase("prefKey_connectionCategory_internalPort"))
        {
            String summaryFormat = getString(R.string.preferences_connectionCategory_internalPort_summaryFormat);
            // Same rule as the external port: "" and "0" show the hint instead of the number.
            prefSummary = String.format(summaryFormat, ((((EditTextPreference)pref).getText().equalsIgnoreCase("")) || (((EditTextPreference)pref).getText().equalsIgnoreCase("0")) ?
                                                          getString(R.string.preferences_connectionCategory_internalPort_emptyHint) : ((EditTextPreference)pref).getText()));
        }
        else if (prefKey.equalsIgnoreCase("prefKey_connectionCategory_currentServerLocation"))
        {
            String summaryFormat = getString(R.string.preferences_connectionCategory_serverLocation_summaryFormat);
            // getEntry shows the human-readable label instead of the stored value.
            prefSummary = String.format(summaryFormat, ((ListPreference)pref).getEntry());            
        }
        else if (prefKey.equalsIgnoreCase("prefKey_connectionCategory_username"))
        {
            EditTextPreference prefEditText = (EditTextPreference)pref;
            if(TextUtils.isEmpty(prefEditText.getText()))
            {
                //No username has been set yet
                prefSummary = getString(R.string.preferences_defaultValues_noValueSet);
            }
            else
            {
                //Build the summary string
                String summaryFormat = getString(R.string.preferences_connectionCategory_username_summaryFormat);
                prefSummary = String.format(summaryFormat, prefEditText.getText());
            }
        }
        else if (prefKey.equalsIgnoreCase("prefKey_connectionCategory_password"))
        {
            EditTextPreference prefEditText = (EditTextPreference)pref;
            if(TextUtils.isEmpty(prefEditText.getText()))
            {
                //No password has been set yet
                prefSummary = getString(R.string.preferences_defaultValues_noValueSet);
            }
            else
            {
                //Build the summary string, masking each character of the password
                prefSummary = String.format("%1$" + prefEditText.getText().length() + "s", "");
                prefSummary = prefSummary.replace(' ', '*');
            }
        }
        else if(prefKey.equalsIgnoreCase("prefKey_dataLoadingCategory_historicalRecordCount"))
        {
            //Historical record count
            String summaryFormat = getString(R.string.preferences_dataLoadingCategory_historyCount_summaryFormat);
            prefSummary = String.format(summaryFormat, ((EditTextPreference)pref).getText());
        }
        else if(prefKey.equalsIgnoreCase("prefKey_dataLoadingCategory_indigoLogRecordCount"))
        {
            //Indigo Log Records
            String summaryFormat = getString(R.string.preferences_dataLoadingCategory_indigoLog_recordCount_summaryFormat);
            prefSummary = String.format(summaryFormat, ((EditTextPreference)pref).getText());
        }
        else if(prefKey.equalsIgnoreCase("prefKey_guiOptionsCategory_themeSelection"))
        {
            //Theme selection
            String summaryFormat = getString(R.string.preferences_guiOptionsCategory_themeSelect_summaryFormat);
            prefSummary = String.format(summaryFormat, ((ListPreference)pref).getValue());
        }
        else if(prefKey.equalsIgnoreCase("prefKey_guiOptionsCategory_defaultScreen"))
        {
            //Default startup screen
            String summaryFormat = getString(R.string.preferences_guiOptionsCategory_defaultScreen_summaryFormat);
            // This shows the label of the selected entry, not its stored value.
            prefSummary = String.format(summaryFormat, ((ListPreference)pref).getEntry());
        }
        else if(prefKey.equalsIgnoreCase("prefKey_guiOptionsCategory_defaultScreen_controlPage"))
        {
            //Default control page
            String currentValue = sharedPrefs.getString("prefKey_guiOptionsCategory_defaultScreen_controlPage", "");
            if(TextUtils.isEmpty(currentValue))
            {
                //Default selected control page hasn't been set yet
                prefSummary = getString(R.string.preferences_guiOptionsCategory_defaultScreen_controlPage_notSet);
            }
            else
            {
                //Have a value for this
                String summaryFormat = getString(R.string.preferences_guiOptionsCategory_defaultScreen_controlPage_summary);
                prefSummary = String.format(summaryFormat, currentValue);
            }

        }
        else if(prefKey.equalsIgnoreCase("prefKey_controlPagesCategory_viewMethod"))
        {
            //Control page list view method
            String summaryFormat = getString(R.string.preferences_controlPagesCategory_displayMethod_summaryFormat);
            // The stored list value must be a numeric string that indexes the view method label
            // array. A value of "1" shows the second label. A non-numeric or out-of-range value
            // throws here.
            prefSummary = String.format(summaryFormat, getResources().getStringArray(R.array.preferences_controlPagesCategory_ViewMethod_text)[Integer.parseInt(((ListPreference)pref).getValue())]);
        }
        else if(prefKey.equalsIgnoreCase("prefKey_controlPagesCategory_transition"))
        {
            String summaryFormat = getString(R.string.preferences_controlPagesCategory_transition_summaryFormat);
            prefSummary = String.format(summaryFormat, ((ListPreference)pref).getValue());
        }
        else if (prefKey.equalsIgnoreCase("prefKey_guiOptionsCategory_dimScreenOnInactivityTimeOut")) {
            String summaryFormat = getString(R.string.preferences_controlPagesCategory_inactivityDim_minutesSummaryFormat);
            prefSummary = String.format(summaryFormat, ((SeekBarPreference)pref).getValue());
        }
        else if (prefKey.equalsIgnoreCase("prefKey_guiOptionsCategory_dimScreenOnInactivityBrightness")) {
            String summaryFormat = getString(R.string.preferences_controlPagesCategory_inactivityDim_brightnessSummaryFormat);
            prefSummary = String.format(summaryFormat, ((SeekBarPreference)pref).getValue());
        }
        else if (prefKey.equalsIgnoreCase("prefKey_controlPagesCategory_indigoControl_switchType")) {

            //Display the summary text for the selected mode
            String switchSelection = ((ListPreference)pref).getValue();
            // Values are compared case-insensitively. Any value not listed below falls back to the
            // dimmed summary.
            if(switchSelection.equalsIgnoreCase("NEVER"))
            {
                prefSummary = getString(R.string.preferences_controlPagesCategory_indigoControl_switchType_never);
            }
            else if(switchSelection.equalsIgnoreCase("CONTROLPAGE"))
            {
                prefSummary = getString(R.string.preferences_controlPagesCategory_indigoControl_switchType_controlPage);
            }
            else if(switchSelection.equalsIgnoreCase("DIMMED"))
            {
                prefSummary = getString(R.string.preferences_controlPagesCategory_indigoControl_switchType_dimmed);
            }
            else if(switchSelection.equalsIgnoreCase("APPOPEN"))
            {
                prefSummary = getString(R.string.preferences_controlPagesCategory_indigoControl_switchType_appOpen);
            }
            else if(switchSelection.equalsIgnoreCase("ALWAYS"))
            {
                prefSummary = getString(R.string.preferences_controlPagesCategory_indigoControl_switchType_always);
            }
            else
            {
                //Can't determine the type so just use dimmed
                prefSummary = getString(R.string.preferences_controlPagesCategory_indigoControl_switchType_dimmed);
            }

        }
        else if(prefKey.equalsIgnoreCase("prefKey_pushNotificationsCategory_ringtone"))
        {
            //Ringtone selection
            String ringToneString = sharedPrefs.getString("prefKey_pushNotificationsCategory_ringtone", null);
            if(ringToneString == null || TextUtils.isEmpty(ringToneString))
            {
                //User hasn't selected a ringtone yet
                String summaryFormat = getString(R.string.preferences_pushNotificationsCategory_ringtone_summaryFormat);
                prefSummary = String.format(summaryFormat, getString(R.string.preferences_pushNotificationsCategory_ringtone_defaultDisplay));
            }
            else
            {
                // getRingtone can return null for a URI that cannot be resolved. That case shows
                // the same default text as an unset ringtone.
                Ringtone currentRingtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringToneString));
                if(currentRingtone == null)
                {
                    //Use the default string for a ringtone
                    String summaryFormat = getString(R.string.preferences_pushNotificationsCategory_ringtone_summaryFormat);
                    prefSummary = String.format(summaryFormat, getString(R.string.preferences_pushNotificationsCategory_ringtone_defaultDisplay));
                }
                else
                {
                    //Format the name to the current ringtone name
                    String summaryFormat = getString(R.string.preferences_pushNotificationsCategory_ringtone_summaryFormat);
                    prefSummary = String.format(summaryFormat, currentRingtone.getTitle(getActivity()));
                }
            }
        }
        else if(prefKey.equalsIgnoreCase("prefKey_pushNotificationsCategory_ledColor"))
        {
            //LED Color
            String summaryFormat = getString(R.string.preferences_pushNotificationsCategory_ledColor_summaryFormat);
            prefSummary = String.format(summaryFormat, ((ListPreference)pref).getValue());
        }
        else if (prefKey.equalsIgnoreCase("prefKey_errorReportingCategory_uniqueIdentifier"))
        {
            String summaryFormat = getString(R.string.preferences_errorReportingCategory_uniqueIdentifier_summary);
            prefSummary = String.format(summaryFormat, ((((EditTextPreference)pref).getText() == null) || (((EditTextPreference)pref).getText().isEmpty())) ? getString(R.string.preferences_errorReportingCategory_uniqueIdentifier_notSetText) : ((EditTextPreference)pref).getText());
        }

        //If we have summary text, update it
        if (prefSummary != null)
        {
            // Keys not handled above leave prefSummary null, so their summary from the XML is
            // kept.
            pref.setSummary(prefSummary);
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		//If we got the ACCESS_FINE_LOCATION permission, there's nothing to do, otherwise, we
		//need to set the "update location" option to false
		if(requestCode != 100) {
			// Codes other than 100 and 200 are ignored.
			if (requestCode == 200) {
				// Only an explicit denial turns the option off. An empty result array leaves the
				// stored value as it is.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
					// If request is cancelled, the result arrays are empty.
					//The face detection permission wasn't approved, make sure the feature is disabled

					//Set the preference
					updatePreferenceBooleanValue(getPreferenceScreen(), PreferenceManager.getDefaultSharedPreferences(getActivity()), "prefKey_controlPagesCategory_faceDetectionEnabled", false, mPreferencesToShow == R.xml.preferences_controlpages);
				}
			}
			return;
		}

		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
			// If request is cancelled, the result arrays are empty.
			//The location permission wasn't approved, make sure location data isn't being sent

			//Set the preference
            updatePreferenceBooleanValue(getPreferenceScreen(), PreferenceManager.getDefaultSharedPreferences(getActivity()),"prefKey_statusUpdater_sendLocation", false, mPreferencesToShow == R.xml.preferences_statusupdates);
		}
	}

	/**
	 * @see LoaderManager.LoaderCallbacks#onCreateLoader(int, Bundle)
	 */
	@Override
	public Loader<IndigoResponse<IndigoServerInfo>> onCreateLoader(int id, Bundle args)
	{
	    //Create the loader and return
	    IndigoServerInfoLoader indigoServerInfoLoader = new IndigoServerInfoLoader(getActivity());
	    
	    //Get the database connection information
	    SettingsHelper.IndigoServerAddressStruct connectionInfo = getSelectedIndigoServerAddressInfo(args.getString("databasename"));
	    // If no discovered server matches the name, the loader is returned without an address.
	    if(connectionInfo != null)
	    {
	        indigoServerInfoLoader.setIndigoServerAddress(connectionInfo.serverHostAddress, 
	                                                     connectionInfo.serverPort, 
	                                                     connectionInfo.username, 
	                                                     connectionInfo.password);
	    }

        // The start listener makes onAsyncLoadStarting show the busy indicator. onLoadFinished
        // hides it again.
        indigoServerInfoLoader.setStartLoadListener(SettingsFragment.this);
	    return indigoServerInfoLoader;
	}

    /**
     * @see LoaderManager.LoaderCallbacks#onLoaderReset(Loader)
     */
	@Override
	public void onLoaderReset(Loader<IndigoResponse<IndigoServerInfo>> loader)
	{
	}

    /**
     * @see IndigoAsyncDataLoader.IndigoAsyncDataLoaderStartLoadListener#onAsyncLoadStarting()
     */
	@Override
	public void onAsyncLoadStarting()
	{
        //Show the busy indicator
        SettingsActivityInterface owningActivity = (SettingsActivityInterface) getActivity();
        owningActivity.showBusyIndicator();
    }
	
	/**
	 * @see LoaderManager.LoaderCallbacks#onLoadFinished(Loader, Object)
	 */
	@SuppressWarnings("unchecked")
    @Override
	public void onLoadFinished(Loader<IndigoResponse<IndigoServerInfo>> loader, IndigoResponse<IndigoServerInfo> data)
	{
	    //Get a reference to the activity that owns this fragment
	    SettingsActivityInterface owningActivity = (SettingsActivityInterface)getActivity();
	    
	    //Make sure we have a valid owning activity
	    if(owningActivity == null) {
	        //There is nothing to do here
	        return;
	    }
	    owningActivity.hideBusyIndicator();
	    
	    //Have the loader manager explicitly destroy the loader
        ((AppCompatActivity)getActivity()).getSupportLoaderManager().destroyLoader(SERVERINFOLOADERID);
	    
	    //Check the HTTP status from the load
	    if(data.getRequestResponseCode() != 200 || data.getErrorMessageResourceId() != 0)
        {
	        //HTTP error response from the Indigo server, 404 error, Indigo not found, etc.  Display an
	        //error message indicating the error code we got
	        if(data.getRequestResponseCode() == 401 && mPreferencesToShow == R.xml.preferences_home)
            {
                //Authorization is required, display the authorization dialog
                Handler handler = new Handler();
                // Posting runs the credentials request 150 ms after onLoadFinished has returned,
                // not from inside the loader callback.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        ((SettingsActivity)getActivity()).requestShowCredentialsDialog();
                    }
                }, 150L);
            }
            else
            {
                //Let the user know we had an error
                ((IndigoDroidActivity) getActivity()).showDataCommandErrorMessage(R.string.preferences_connectionCategory_serverLoader_failedToLoad, data.getRequestResponseCode());
            }

	        return;
        }
	    
	    //If we don't have data, punt
        if(data.getDataObjects().size() == 0)
        {
            //Display an error message
            ((IndigoDroidActivity) getActivity()).showDataCommandErrorMessage(R.string.preferences_connectionCategory_serverLoader_failedToLoad, data.getRequestResponseCode());
            return;
        }
        
        //Get a reference to the preferences and shared preferences that we update
        PreferenceScreen prefScreen = getPreferenceScreen();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        
        //Check if this is part of the Prism reflector service
        if(TextUtils.isEmpty(data.getDataObjects().get(0).getPrismReflectorName()) == false 
           && data.getDataObjects().get(0).getPrismReflectorName().contains("goprism.com"))
        {
            //Reflector support - the reported reflector name is a URL we'll use
            //as the external IP.  Our assumption is that it starts with https://
            updatePreferenceStringValue(prefScreen, sharedPrefs, "prefKey_connectionCategory_externalIP", data.getDataObjects().get(0).getPrismReflectorName().replace("https://", ""), mPreferencesToShow == R.xml.preferences_connection);
            updatePreferenceBooleanValue(prefScreen, sharedPrefs, "prefKey_connectionCategory_externalHTTPS", true, mPreferencesToShow == R.xml.preferences_connection);
        }
        else
        {
            //Reset the external IP - we don't have this information 
            updatePreferenceStringValue(prefScreen, sharedPrefs, "prefKey_connectionCategory_externalIP", "", mPreferencesToShow == R.xml.preferences_connection);
            updatePreferenceBooleanValue(prefScreen, sharedPrefs, "prefKey_connectionCategory_externalHTTPS", false, mPreferencesToShow == R.xml.preferences_connection);
        }
        
        //Reset the external port - we don't have this information 
        updatePreferenceStringValue(prefScreen, sharedPrefs, "prefKey_connectionCategory_externalPort", "", mPreferencesToShow == R.xml.preferences_connection);
        
        //Set allow all SSL to false
        updatePreferenceBooleanValue(prefScreen, sharedPrefs, "prefKey_connectionCategory_allowSelfSignedSSL", false, mPreferencesToShow == R.xml.preferences_connection);
        
        //Display a message to notify the user that we loaded the server information properly
        Toast.makeText(getActivity(), getString(R.string.preferences_connectionCategory_serverLoader_success), Toast.LENGTH_SHORT).show();
	}

    /**
     * Updates the indigo server list from the Bonjour Listener results, using the in-memory
     * list returned by {@link BonjourListenerResultsReceiver#getIndigoEndpoints()}
     */
	public void updateIndigoServerList()
	{
	    // The cached reference is looked up lazily when this is called before onResume has set it.
	    // It stays null on screens without the server list, and nothing is updated then.
	    if(mIndigoServerPreference == null) {
            mIndigoServerPreference = (ListPreference) findPreference("prefKey_connectionCategory_indigoServerName");
        }

        if(mIndigoServerPreference != null)
        {
            updateIndigoServerList(mIndigoServerPreference);
        }
	}

    /**
     * Updates the indigo server list preference with the values from the Bonjour Listener
     * @param indigoServerListPreference Reference to the list preference
     */
	protected void updateIndigoServerList(ListPreference indigoServerListPreference)
    {
        //Get the list of Indigo servers from the static list
        List<BonjourIndigoEndpoint> indigoEndpoints = BonjourListenerResultsReceiver.getIndigoEndpoints();

        //Create a CharSequence array to hold the values
        CharSequence servers[];
        String newValue = null;
        // The list comes from a static holder in BonjourListenerResultsReceiver, so it is iterated
        // while holding the list's own monitor. Any other code that walks or changes the same list
        // needs the same lock for this to mean anything.
        synchronized (indigoEndpoints) {
            //Iterate through the servers in the list and assign them to the array.
            //The values are the same as the display list.
            //We will add two entries though - a manual entry option and a demo server entry
            servers = new CharSequence[indigoEndpoints.size() + 2];
            int i = 0;
            for (BonjourIndigoEndpoint endPoint : indigoEndpoints) {
                String serverName = endPoint.IndigoServerName;
                if (!TextUtils.isEmpty(serverName)) {
                    servers[i] = serverName;
                    i++;
                }
            }

            //Add a demo server entry and a manual entry option to the list
            servers[i] = getString(R.string.preferences_connectionCategory_indigoServerName_demoServerEntry);
            i++;
            servers[i] = getString(R.string.preferences_connectionCategory_indigoServerName_manualEntry);

            //If we don't have a server selected, update the selection to default to manual entry
            if (TextUtils.isEmpty(indigoServerListPreference.getValue())) {
                newValue = getString(R.string.preferences_connectionCategory_indigoServerName_manualEntry);
            } else {
                //Check if what's currently set is still in the list, if so, set it as the default
                //there
                String currentValue = indigoServerListPreference.getValue();
                for (int j = 0; j < servers.length; j++) {
                    if (servers[j] != null && currentValue.contentEquals(servers[j])) {
                        //Found it
                        newValue = servers[j].toString();
                        break;
                    }
                }
            }
        }

        //Assign the items to the list preference so that it displays the correct items
        indigoServerListPreference.setEntries(servers);

        //Change the default value to something valid in the list if we need to
        if(newValue != null)
        {
            // This sets only the default value. A value already persisted is left alone, so a
            // stored server name that is no longer discovered stays selected.
            indigoServerListPreference.setDefaultValue(newValue);
        }

        //Set the same values for the values
        indigoServerListPreference.setEntryValues(servers);
    }


	/**
     * Requests that the server information be updated for the specified server name.  The manual entry
     * option shows the connection options screen, the demo server entry fills in the demo server details,
     * and any other name uses the connection information obtained from Bonjour, if available.
     * @param databaseName The name of the selected server entry
     */
    public void requestUpdateServerInfo(String databaseName)
    {
        //Get a reference to the preferences and shared preferences that we update
        PreferenceScreen prefScreen = getPreferenceScreen();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            
        //If the selected connection option is the manual entry, take them to do that
        if(databaseName.equalsIgnoreCase(getString(R.string.preferences_connectionCategory_indigoServerName_manualEntry)))
        {
            //If we're on the main preference screen, take us to the advanced connect options screen
            if(mPreferencesToShow == R.xml.preferences_home)
            {
                ((SettingsActivity) getActivity()).requestShowPreferencesScreen(R.xml.preferences_connection);
            }            
        }
        else if(databaseName.equalsIgnoreCase(getString(R.string.preferences_connectionCategory_indigoServerName_demoServerEntry)))
        {
            //Setup the fields for the demo entry
            updatePreferenceStringValue(prefScreen, sharedPrefs, "prefKey_connectionCategory_username", "", mPreferencesToShow == R.xml.preferences_connection);
            updatePreferenceStringValue(prefScreen, sharedPrefs, "prefKey_connectionCategory_password", "", mPreferencesToShow == R.xml.preferences_connection);
            updatePreferenceStringValue(prefScreen, sharedPrefs, "prefKey_connectionCategory_internalIP", "demo.indigodomo.net", mPreferencesToShow == R.xml.preferences_connection);
            updatePreferenceStringValue(prefScreen, sharedPrefs, "prefKey_connectionCategory_internalPort", "", mPreferencesToShow == R.xml.preferences_connection);
            updatePreferenceBooleanValue(prefScreen, sharedPrefs, "prefKey_connectionCategory_internalHTTPS", true, mPreferencesToShow == R.xml.preferences_connection);
            updatePreferenceStringValue(prefScreen, sharedPrefs, "prefKey_connectionCategory_externalIP", "", mPreferencesToShow == R.xml.preferences_connection);
            updatePreferenceListValue(prefScreen, sharedPrefs, "prefKey_connectionCategory_currentServerLocation", "HOME", mPreferencesToShow == R.xml.preferences_connection);

            //Notify them that the update was successful
            Toast.makeText(getActivity(), getString(R.string.preferences_connectionCategory_serverLoader_success),
                    Toast.LENGTH_SHORT).show();
        }
        else
        {
            //Get the value of this IP
            SettingsHelper.IndigoServerAddressStruct indigoConnection = getSelectedIndigoServerAddressInfo(databaseName);
            // A name that is not among the discovered servers changes nothing.
            if(indigoConnection != null)
            {
                //Update the connection fields
                updatePreferenceStringValue(prefScreen, sharedPrefs, "prefKey_connectionCategory_internalIP", indigoConnection.serverHostAddress, mPreferencesToShow == R.xml.preferences_connection);
                // The port is written as a decimal string, because the port field is a text
                // preference.
                updatePreferenceStringValue(prefScreen, sharedPrefs, "prefKey_connectionCategory_internalPort", String.format("%d", indigoConnection.serverPort), mPreferencesToShow == R.xml.preferences_connection);
                updatePreferenceBooleanValue(prefScreen, sharedPrefs, "prefKey_connectionCategory_internalHTTPS", false, mPreferencesToShow == R.xml.preferences_connection);
                updatePreferenceListValue(prefScreen, sharedPrefs, "prefKey_connectionCategory_currentServerLocation", "HOME", mPreferencesToShow == R.xml.preferences_connection);

                //Get a loader to fetch the server information
                Loader<?> serverLoader = ((AppCompatActivity)getActivity()).getSupportLoaderManager().getLoader(SERVERINFOLOADERID);
                // No loader exists on the first request or after onLoadFinished destroyed it, so a
                // new one is created with the server name as its argument.
                if(serverLoader == null)
                {
                    Bundle loaderArgs = new Bundle();
                    loaderArgs.putString("databasename", databaseName);

                    ((AppCompatActivity)getActivity()).getSupportLoaderManager().initLoader(SERVERINFOLOADERID, loaderArgs, SettingsFragment.this);
                }
                else
                {
                    //We can re-use this one, set the connection info and force a load
                    ((IndigoServerInfoLoader)serverLoader).setIndigoServerAddress(indigoConnection.serverHostAddress, indigoConnection.serverPort, sharedPrefs.getString("prefKey_connectionCategory_username", ""), sharedPrefs.getString("prefKey_connectionCategory_password", ""));
                    // A loader that still exists is pointed at the new address. forceLoad starts
                    // it again, because initLoader would only redeliver the last result.
                    serverLoader.forceLoad();
                }
            }
        }
    }

    /**
     * Fetches the Indigo server connection information for the specified server name
     * @param databaseName The name of the server to look up
     * @return The connection information, or null if no server with that name was found
     */
    protected SettingsHelper.IndigoServerAddressStruct getSelectedIndigoServerAddressInfo(String databaseName)
    {
        SettingsHelper.IndigoServerAddressStruct returnStruct = null;

        //Get a reference to the current list of Indigo Endpoints.  Make sure we iterate
        //through the list synchronized so that we don't have multiple components for the same list
        List<BonjourIndigoEndpoint> indigoEndpoints = BonjourListenerResultsReceiver.getIndigoEndpoints();
        // This holds the same lock on the shared endpoint list as updateIndigoServerList while
        // searching it.
        synchronized (indigoEndpoints) {
            //Iterate through the list to see if we have a matching name
            for (BonjourIndigoEndpoint endPoint : indigoEndpoints) {
                // Names are matched case-insensitively, and the first match wins.
                if (endPoint.IndigoServerName.equalsIgnoreCase(databaseName)) {
                    //Set the values for this server object
                    returnStruct = new SettingsHelper.IndigoServerAddressStruct();
                    returnStruct.serverHostAddress = endPoint.IndigoHostAddress;
                    returnStruct.serverPort = endPoint.IndigoHostPort;

                    //Defaults for the other values
                    returnStruct.serverProtocol = "http";
                    returnStruct.allowAllSSL = false;

                    //The credentials are from the preferences screen
                    if (mPreferencesToShow == R.xml.preferences_connection) {
                        String prefKey = "prefKey_connectionCategory_username";
                        EditTextPreference pref = (EditTextPreference) findPreference(prefKey);
                        returnStruct.username = pref.getText();

                        prefKey = "prefKey_connectionCategory_password";
                        pref = (EditTextPreference) findPreference(prefKey);
                        returnStruct.password = pref.getText();
                    } else {
                        //Get the values from the saved preferences
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        returnStruct.username = prefs.getString("prefKey_connectionCategory_username", "");
                        returnStruct.password = prefs.getString("prefKey_connectionCategory_password", "");
                    }

                    break;
                }
            }
        }

        // This returns null when no discovered server has the given name.
        return returnStruct;
    }

    /**
     * Updates the specified string preference value with the value provided
     * @param preferenceScreen The preference screen or null to use the shared preferences instance
     * @param sharedPreferences The shared preferences to update when the preference screen isn't used
     * @param prefKey The preference key to use from the preferences screen to updated
     * @param newValue The new value for the preference
     * @param usePreferenceScreenFields True to use the preference screen, false to use the shared preferences
     */
    protected void updatePreferenceStringValue(PreferenceScreen preferenceScreen, SharedPreferences sharedPreferences, String prefKey, String newValue, boolean usePreferenceScreenFields)
    {
        // Writing through the preference object keeps a visible field and its persisted value in
        // step. The cast assumes the key belongs to an EditTextPreference.
        if(usePreferenceScreenFields && preferenceScreen != null)
        {
            EditTextPreference prefToUpdate = (EditTextPreference) preferenceScreen.findPreference(prefKey);
            prefToUpdate.setText(newValue);
        }
        else
        {
            //Use the shared preferences
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            // commit writes synchronously and fires onSharedPreferenceChanged if the listener is
            // registered.
            prefsEditor.putString(prefKey, newValue);
            prefsEditor.commit();
        }
    }

    /**
     * Updates the specified list preference value with the state provided
     * @param prefKey The preference key to use from the preferences screen to updated
     * @param newValue The new value for the preference
     * @param usePreferenceScreenFields True to use the preference screen, false to use the shared preferences
     */
    protected void updatePreferenceListValue(PreferenceScreen preferenceScreen, SharedPreferences sharedPreferences, String prefKey, String newValue, boolean usePreferenceScreenFields)
    {
        // The cast assumes the key belongs to a ListPreference on the shown screen.
        if(usePreferenceScreenFields && preferenceScreen != null)
        {
            ListPreference prefToUpdate = (ListPreference) preferenceScreen.findPreference(prefKey);
            prefToUpdate.setValue(newValue);
        }
        else
        {
            //Use the shared preferences
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            prefsEditor.putString(prefKey, newValue);
            prefsEditor.commit();
        }
    }

    /**
     * Updates the specified preference boolean value with the state provided
     * @param preferenceScreen The preference screen or null to use the shared preferences instance
     * @param sharedPreferences The shared preferences to update when the preference screen isn't used
     * @param prefKey The preference key to use from the preferences screen to updated
     * @param newState The new state for the preference
     * @param usePreferenceScreenFields True to use the preference screen, false to use the shared preferences
     */
    protected void updatePreferenceBooleanValue(PreferenceScreen preferenceScreen, SharedPreferences sharedPreferences, String prefKey, boolean newState, boolean usePreferenceScreenFields)
    {
        // The cast assumes the key belongs to a CheckBoxPreference on the shown screen.
        if(usePreferenceScreenFields && preferenceScreen != null)
        {
            CheckBoxPreference prefToUpdate = (CheckBoxPreference) preferenceScreen.findPreference(prefKey);
            prefToUpdate.setChecked(newState);
        }
        else
        {
            //Use the shared preferences
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            prefsEditor.putBoolean(prefKey, newState);
            prefsEditor.commit();
        }
    }
    
    /**
     * Configures the preferences based on the version level of the app.  Unless the app is at the
     * Advanced level, the options outside the home and connection screens are disabled.
     */
    protected void configureGUIForVersionLevel()
    {
        //Check if we're to disable the advanced options, if we're on the home or connection page, we always want to enable them
        boolean enableAdvancedOptions = mPreferencesToShow == R.xml.preferences_home || mPreferencesToShow == R.xml.preferences_connection ||
                SettingsHelper.checkAppVersionLevel(getActivity(), SettingsHelper.AppVersionLevel.Advanced);
                
        //If we have the error reporting preference screen we want some of the items to always be enabled.
        if(mPreferencesToShow == R.xml.preferences_crashreporting) {
            //Enable the error reporting service mode for Advanced and above
            Preference prefToDisable = getPreferenceScreen().findPreference("acra.enable");
            prefToDisable.setEnabled(enableAdvancedOptions);

            //Enable the unique ID for all versions
            prefToDisable = getPreferenceScreen().findPreference("prefKey_errorReportingCategory_uniqueIdentifier");
            prefToDisable.setEnabled(true);
        } else if(mPreferencesToShow != R.xml.preferences_home) {
            //Enable or disable the preferences to match the functionality allotted for the version level
            PreferenceScreen prefScreen = getPreferenceScreen();
            if (prefScreen != null) {
                // Only top-level preferences are toggled. A disabled category also disables the
                // preferences inside it.
                for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                    Preference prefToDisable = getPreferenceScreen().getPreference(i);
                    prefToDisable.setEnabled(enableAdvancedOptions);
                }
            }
        }
    }
}
