package com.zennorio.domoPad.homeDashboard.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.Services.BonjourListener.BonjourIndigoEndpoint;
import com.zennorio.domoPad.Services.BonjourListener.BonjourListenerResultsReceiver;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncDataLoader;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.zennorio.domoPad.dataAccessLayer.indigoServers.IndigoServerInfo;
import com.zennorio.domoPad.dataAccessLayer.indigoServers.IndigoServerInfoLoader;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.homeDashboard.activities.WelcomeScreenActivity;
import com.zennorio.domoPad.homeDashboard.dataAccess.IndigoServerSelectionAdapter;
import com.zennorio.domoPad.uiViews.DataLoadingIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the setup wizard "Connect to the appropriate Indigo Domotics Server" setup step.
 */
public class SetupWizardConnectionConfig extends DomoPadFragment
        implements
            AdapterView.OnItemSelectedListener,
            AdapterView.OnItemClickListener,
            View.OnClickListener,
            LoaderManager.LoaderCallbacks<IndigoResponse<IndigoServerInfo>>,
            IndigoAsyncDataLoader.IndigoAsyncDataLoaderStartLoadListener {

    // Debugging Constants
    static private String TAG = "SetupWiz.Conn";

    // Loader Unique ID Values
    static private int SERVERINFOLOADERID = 1;

    // Class instance variables
    String mSelectedServerName = "";
    String mManualIPAddress = "";
    String mManualIPPort = "";
    String mSelectedServerHostName = "";
    int mSelectedServerPort = 0;
    String mServerUsername = "";
    String mServerPassword = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Let the parent class do its thang
        super.onCreate(savedInstanceState);

        // If we have a state bundle, get our previous saved values
        if (savedInstanceState != null) {
            // Make sure to restore the server name and category identifier fields...
            mSelectedServerName = savedInstanceState.getString("mSelectedServerName");
            mManualIPAddress = savedInstanceState.getString("mManualIPAddress");
            mManualIPPort = savedInstanceState.getString("mManualIPPort");
            mServerUsername = savedInstanceState.getString("mServerUsername");
            mServerPassword = savedInstanceState.getString("mServerPassword");
            mSelectedServerHostName = savedInstanceState.getString("mSelectedServerHostName");
            mSelectedServerPort = savedInstanceState.getInt("mSelectedServerPort");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Get the layout for the connection step
        View view = layoutInflater.inflate(R.layout.fragment_setupwizard_connection, viewGroup, false);

        // Attach ourselves as the listener for the previous and next buttons
        view.findViewById(R.id.setupWizardPrev).setOnClickListener(this);
        view.findViewById(R.id.setupWizardNext).setOnClickListener(this);

        // If we don't have a previous state bundle to restore the data from, then default the manual entry IP/PORT...
        if (savedInstanceState == null) {
            // Default the manually entered IP/PORT to the current value if there is a current value...
            // Get the default shared preferences
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Check the selected server identifier
            String selectedServer = sharedPrefs.getString("prefKey_connectionCategory_indigoServerName", "");
            if (selectedServer.equalsIgnoreCase(getString(R.string.preferences_connectionCategory_indigoServerName_manualEntry))) {
                // Manual address entry is currently selected
                TextView editTextControl = (TextView) view.findViewById(R.id.setupWizardManualIPEntry);
                editTextControl.setText(sharedPrefs.getString("prefKey_connectionCategory_internalIP", ""));
                editTextControl = (TextView) view.findViewById(R.id.setupWizardManualPortEntry);
                editTextControl.setText(sharedPrefs.getString("prefKey_connectionCategory_internalPort", ""));
                Log.d(TAG, "onCreateView: defaulted manual entry IP/port to existing values");
            }
        } else {
            // Have we saved information about an entry for a manual Indigo Server address entry?  If so pre-default the values
            if (!TextUtils.isEmpty(mManualIPAddress) || !TextUtils.isEmpty(mManualIPPort)) {
                TextView editTextControl = (TextView) view.findViewById(R.id.setupWizardManualIPEntry);
                editTextControl.setText(mManualIPAddress);
                editTextControl = (TextView) view.findViewById(R.id.setupWizardManualPortEntry);
                editTextControl.setText(mManualIPPort);
                Log.d(TAG, "onCreateView: defaulted manual entry IP/port from saved instance variables");
            }
        }

        // Create the adapter for the server selection list
        ListView serverListView = (ListView) view.findViewById(R.id.serverSelectionList);
        createIndigoServerAdapter(view, serverListView);

        // Wire up the event handlers for the server list control
        serverListView.setOnItemSelectedListener(this);
        serverListView.setOnItemClickListener(this);

        // Return the view
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Preserve the selected server name
        state.putString("mSelectedServerName", mSelectedServerName);

        // Record the current state of the manual entry data
        View view = getView();
        if (view != null) {
            TextView editTextControl = (TextView) view.findViewById(R.id.setupWizardManualIPEntry);
            state.putString("mManualIPAddress", editTextControl.getText().toString());
            editTextControl = (TextView) view.findViewById(R.id.setupWizardManualPortEntry);
            state.putString("mManualIPPort", editTextControl.getText().toString());
            state.putString("mServerUsername", mServerUsername);
            state.putString("mServerPassword", mServerPassword);
            state.putString("mSelectedServerHostName", mSelectedServerHostName);
            state.putInt("mSelectedServerPort", mSelectedServerPort);
        }
    }

    /**
     * Creates the adapter which displays the list of selectable servers and binds it to the server list view.
     */
    private void createIndigoServerAdapter(View view, ListView servListView) {
        // Get the list of the discovered bonjour entries
        List<BonjourIndigoEndpoint> bonjourServers = BonjourListenerResultsReceiver.getIndigoEndpoints();

        // Get the default shared preferences
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // If we have not selected a server yet, then get what we have stored from the prefs
        String currentServer = TextUtils.isEmpty(mSelectedServerName) ?
                sharedPrefs.getString("prefKey_connectionCategory_indigoServerName", "") :
                mSelectedServerName;

        // Iterate through the list in a synchronized fashion
        int currentServerIdx = -1;
        int currentIdx = 0;
        ArrayList<String> serverNames = new ArrayList<String>();
        synchronized (bonjourServers) {
            // Iterate through the list and insert each server
            for (BonjourIndigoEndpoint serv : bonjourServers) {
                String serverName = serv.IndigoServerName;

                if (!TextUtils.isEmpty(serverName)) {
                    // Add the server name to the list of items
                    serverNames.add(serverName);

                    // If this is the currently selected server, then record the index
                    if (serverName.equalsIgnoreCase(currentServer)) {
                        currentServerIdx = currentIdx;
                    }

                    // Increment the current item index value
                    ++currentIdx;
                }
            }
        }

        // Create and add an entry for the demo server
        serverNames.add(getString(R.string.preferences_connectionCategory_indigoServerName_demoServerEntry));

        // Create and add an entry for the manual server entry
        serverNames.add(getString(R.string.preferences_connectionCategory_indigoServerName_manualEntry));

        // If we don't have a currently selected server from bonjour and the current server is not either the demo or manual entry,
        //  then we should add this server to the list.
        if (currentServerIdx == -1
                && !TextUtils.isEmpty(currentServer)
                && !currentServer.equalsIgnoreCase(getString(R.string.preferences_connectionCategory_indigoServerName_demoServerEntry))
                && !currentServer.equalsIgnoreCase(getString(R.string.preferences_connectionCategory_indigoServerName_manualEntry))) {
            // Add the server name manually to the list of servers in position 0...
            serverNames.add(0, currentServer);
        }

        // Attach a new server selection adapter with the list of server names...
        servListView.setAdapter(new IndigoServerSelectionAdapter(getActivity(), serverNames));

        // Handle special cases of Demo or Manual servers...
        if (currentServer.equalsIgnoreCase(getString(R.string.preferences_connectionCategory_indigoServerName_demoServerEntry))) {
            currentServerIdx = serverNames.size() - 2;
        } else {
            if (currentServer.equalsIgnoreCase(getString(R.string.preferences_connectionCategory_indigoServerName_manualEntry))) {
                currentServerIdx = serverNames.size() - 1;
            }
        }
        if (currentServerIdx >= 0) {
            servListView.setSelection(currentServerIdx);
            servListView.setItemChecked(currentServerIdx, true);
        }

        // Check the currently selected server to set the visibility of the manual address entry info items
        View linearLayout = view.findViewById(R.id.setupWizardManualAddressEntryContainer);
        linearLayout.setVisibility(currentServer.equalsIgnoreCase(getString(R.string.preferences_connectionCategory_indigoServerName_manualEntry)) ?
                View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Adjusts the visibility of manual entry address fields.
     * @param selectedServer The server that was selected.
     * @param view null or the fragment's root view.
     */
    private void setupManualDataEntryUI(String selectedServer, View view) {
        View baseView = (view == null ? getView() : view);

        // Get the linear layout housing the manual entry data and set its visibility based on the selected server name
        LinearLayout linearLayout = (LinearLayout) baseView.findViewById(R.id.setupWizardManualAddressEntryContainer);
        if (TextUtils.isEmpty(selectedServer) || !selectedServer.equalsIgnoreCase(getString(R.string.preferences_connectionCategory_indigoServerName_manualEntry))) {
            linearLayout.setVisibility(View.INVISIBLE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the address information for the requested server
     * @param selectedServer The name of the Indigo Server
     * @return Null if the entry is not found; if the entry is found a struct with the server address is returned
     */
    protected SettingsHelper.IndigoServerAddressStruct getSelectedIndigoServerAddressInfo(String selectedServer) {
        SettingsHelper.IndigoServerAddressStruct addrInfo;

        // Manual address entry: read the address from the text boxes
        if (selectedServer.equalsIgnoreCase(getString(R.string.preferences_connectionCategory_indigoServerName_manualEntry))) {
            View view = getView();

            TextView textControl = (TextView) view.findViewById(R.id.setupWizardManualIPEntry);
            addrInfo = new SettingsHelper.IndigoServerAddressStruct();
            addrInfo.serverHostAddress = textControl.getText().toString();
            textControl = (TextView) view.findViewById(R.id.setupWizardManualPortEntry);
            String portText = textControl.getText().toString();
            if (TextUtils.isEmpty(portText)) {
                addrInfo.serverPort = 8176;
            } else {
                // Convert the string into an integer
                try {
                    addrInfo.serverPort = Integer.parseInt(portText);
                } catch (Exception ex) {
                    // Use the default port
                    addrInfo.serverPort = 8176;
                }
            }
            addrInfo.serverProtocol = "http";
            addrInfo.allowAllSSL = false;
            addrInfo.username = mServerUsername;
            addrInfo.password = mServerPassword;
        } else if (selectedServer.equalsIgnoreCase(getString(R.string.preferences_connectionCategory_indigoServerName_demoServerEntry))) {
            addrInfo = new SettingsHelper.IndigoServerAddressStruct();
            addrInfo.serverHostAddress = "demo.indigodomo.net";
            // No port, as the demo settings store none: cleanData gives the protocol's default
            addrInfo.serverPort = 0;
            addrInfo.serverProtocol = "http";
            addrInfo.allowAllSSL = false;
            addrInfo.username = "";
            addrInfo.password = "";
            mServerUsername = "";
            mServerPassword = "";
        } else {
            // Get the list of the discovered bonjour entries
            List<BonjourIndigoEndpoint> bonjourServers = BonjourListenerResultsReceiver.getIndigoEndpoints();

            // Iterate through the list in a synchronized fashion
            synchronized (bonjourServers) {
                // Find the bonjour server that matches the one selected
                for (BonjourIndigoEndpoint serv : bonjourServers) {
                    // Compare the server name to the one selected...
                    if (serv.IndigoServerName.equalsIgnoreCase(selectedServer)) {
                        addrInfo = new SettingsHelper.IndigoServerAddressStruct();
                        addrInfo.serverHostAddress = serv.IndigoHostAddress;
                        addrInfo.serverPort = serv.IndigoHostPort;
                        addrInfo.serverProtocol = "http";
                        addrInfo.allowAllSSL = false;
                        addrInfo.username = mServerUsername;
                        addrInfo.password = mServerPassword;

                        // Get out of here
                        return addrInfo;
                    }
                }

                // If we got here, then we did not have a match..
                addrInfo = null;
            }
        }

        // Return the address info
        return addrInfo;
    }

    /**
     * Called when an item in the server selection list is selected.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Get the name of the server that was selected
        String selectedServer = (String)parent.getItemAtPosition(position);

        // Record the selected server
        mSelectedServerName = selectedServer;

        // Adjust the visibility of the manual address entry fields to match the selected server
        setupManualDataEntryUI(selectedServer, getView());
    }

    /**
     * Called when nothing is selected in the server list.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Clear the selected server name
        mSelectedServerName = "";

        // Adjust the visibility of the manual address entry fields to match the selected server
        setupManualDataEntryUI(null, getView());
    }

    /**
     * Called when an item is selected from the server name list
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Get the selected item
        String selectedServer = (String)parent.getItemAtPosition(position);

        // Record the selected server
        mSelectedServerName = selectedServer;

        // Adjust the visibility of the manual address entry fields to match the selected server
        setupManualDataEntryUI(selectedServer, getView());
    }

    /**
     * Called when the previous or next buttons are selected.
     */
    @Override
    public void onClick(View view) {
        // Get our parent activity
        WelcomeScreenActivity parentActivity = (WelcomeScreenActivity)getActivity();
        if (parentActivity == null) {
            return;
        }

        // What button was clicked?
        switch (view.getId()) {
            case R.id.setupWizardPrev:
                // Hide the soft keyboard if it is shown
                hideSoftKeyboard();

                // Tell the main activity to go to the previous step
                parentActivity.GoToPreviousWizardStep();
                break;

            case R.id.setupWizardNext:
                // Hide the soft keyboard if it is shown
                hideSoftKeyboard(getActivity(), getView());

                // See what we have selected and act accordingly...
                if (mSelectedServerName.equalsIgnoreCase(getString(R.string.preferences_connectionCategory_indigoServerName_demoServerEntry))) {
                    // Create the demo server settings
                    SettingsHelper.createSettingsForDemoServer(getActivity());

                    // Display the next step on the parent activity...
                    parentActivity.requestShowDeviceRoleStep();
                } else {
                    if (!TextUtils.isEmpty(mSelectedServerName)) {
                        // If we are manual entry, validate the the user has not entered an invalid host name
                        if (mSelectedServerName.equalsIgnoreCase(getString(R.string.preferences_connectionCategory_indigoServerName_manualEntry))) {
                            // Get the view data
                            View view2 = getView();

                            // See if we can get the manual data from the text boxes
                            TextView textControl = (TextView) view2.findViewById(R.id.setupWizardManualIPEntry);
                            String ipAddrText = textControl.getText().toString();
                            if (TextUtils.isEmpty(ipAddrText)) {
                                // Display an error message to the user
                                parentActivity.showMessageSnackbar(R.string.preferences_wizard_connectionStep_addressNotEntered, -1);
                                return;
                            }

                            // Check the port address to make sure it is digits only
                            textControl = (TextView) view2.findViewById(R.id.setupWizardManualPortEntry);
                            String portText = textControl.getText().toString();
                            if (!TextUtils.isEmpty(portText) && !TextUtils.isDigitsOnly(portText)) {
                                // Display an error message to the user
                                parentActivity.showMessageSnackbar(R.string.preferences_wizard_connectionStep_invalidPort, -1);
                                return;
                            }
                        }

                        // Initialize the loader to get the server information if need be..
                        Loader<IndigoResponse<IndigoServerInfo>> serverInfoLoader = getActivity().getSupportLoaderManager().getLoader(SERVERINFOLOADERID);
                        if (serverInfoLoader == null) {
                            // Try to get the Indigo server information...
                            Bundle bundle = new Bundle();
                            bundle.putString("databasename", mSelectedServerName);
                            parentActivity.getSupportLoaderManager().initLoader(SERVERINFOLOADERID, bundle, this);
                        } else {
                            // Set the indigo server address...
                            SettingsHelper.IndigoServerAddressStruct addrInfo = getSelectedIndigoServerAddressInfo(mSelectedServerName);
                            if (addrInfo != null) {
                                mSelectedServerHostName = addrInfo.serverHostAddress;
                                mSelectedServerPort = addrInfo.serverPort;
                                ((IndigoServerInfoLoader) serverInfoLoader).setIndigoServerAddress(addrInfo.serverHostAddress, addrInfo.serverPort, mServerUsername, mServerPassword);
                            }

                            // Restart the loader to (re)load the data
                            serverInfoLoader.forceLoad();
                        }
                    } else {
                        // Get the default shared preferences
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                        // Check the selected server identifier
                        String selectedServer = sharedPrefs.getString("prefKey_connectionCategory_indigoServerName", "");
                        if (TextUtils.isEmpty(selectedServer)) {
                            parentActivity.showMessageSnackbar(R.string.preferences_wizard_connectionStep_noServerSelect, -1);
                        } else {
                            // Move forward
                            parentActivity.requestShowDeviceRoleStep();
                        }
                    }
                }
                break;
        }
    }

    /**********************************************************************************************
     * LoaderManager.LoaderCallbacks<IndigoResponse<IndigoServerInfo>> implementation
     *********************************************************************************************/
    @Override
    public Loader<IndigoResponse<IndigoServerInfo>> onCreateLoader(int id, Bundle args) {
        // Create the loader
        IndigoServerInfoLoader serverInfoLoader = new IndigoServerInfoLoader(getActivity());

        // Set the indigo server address...
        SettingsHelper.IndigoServerAddressStruct addrInfo = getSelectedIndigoServerAddressInfo(args.getString("databasename"));
        if (addrInfo != null) {
            mSelectedServerHostName = addrInfo.serverHostAddress;
            mSelectedServerPort = addrInfo.serverPort;
            serverInfoLoader.setIndigoServerAddress(addrInfo.serverHostAddress, addrInfo.serverPort, addrInfo.username, addrInfo.password);
        }

        // Set the start listener and return the loader
        serverInfoLoader.setStartLoadListener(this);
        return serverInfoLoader;
    }

    @Override
    public void onLoadFinished(Loader<IndigoResponse<IndigoServerInfo>> loader, IndigoResponse<IndigoServerInfo> data) {
        // Reference the parent activity
        final WelcomeScreenActivity parentActivity = (WelcomeScreenActivity)getActivity();
        Log.d(TAG, String.format("Indigo server information loader completed with Status: %d", data.getRequestResponseCode()));
        if (parentActivity == null) {
            return;
        }

        // Get the main view from the fragment
        View view = getView();
        if (view != null) {
            // Attempt to reference the loading indicator and hide it... Also, attempt to re-enable the prev/next buttons and server selection list
            DataLoadingIndicator loadingIndicator = (DataLoadingIndicator) view.findViewById(R.id.discoveryLoadingIndicator);
            if (loadingIndicator != null) {
                loadingIndicator.hide();
            }
            Button nextButton = (Button) view.findViewById(R.id.setupWizardNext);
            if (nextButton != null) {
                nextButton.setEnabled(true);
            }
            Button prevButton = (Button) view.findViewById(R.id.setupWizardPrev);
            if (prevButton != null)
                prevButton.setEnabled(true);
            ListView servList = (ListView) view.findViewById(R.id.serverSelectionList);
            if (servList != null) {
                servList.setEnabled(true);
            }
        }

        // Destroy the loader to prevent additional data loads
        parentActivity.getSupportLoaderManager().destroyLoader(SERVERINFOLOADERID);

        // Was the result a successful one (i.e. 200)?
        if (data.getRequestResponseCode() == 200 && data.getErrorMessageResourceId() == 0) {
            // Save the server address for future use...
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor preferencesEditor = sharedPrefs.edit();
            preferencesEditor.putString("prefKey_connectionCategory_indigoServerName", mSelectedServerName);
            preferencesEditor.putString("prefKey_connectionCategory_username", mServerUsername);
            preferencesEditor.putString("prefKey_connectionCategory_password", mServerPassword);
            preferencesEditor.putString("prefKey_connectionCategory_internalIP", mSelectedServerHostName);
            preferencesEditor.putString("prefKey_connectionCategory_internalPort", String.format("%d", mSelectedServerPort));
            preferencesEditor.putBoolean("prefKey_connectionCategory_internalHTTPS", false);
            if (!TextUtils.isEmpty(data.getDataObjects().get(0).getPrismReflectorName()) && data.getDataObjects().get(0).getPrismReflectorName().contains("goprism.com")) {
                // Only allow us to configure for a prism server if the server info has it in the PrismReflectorName
                preferencesEditor.putString("prefKey_connectionCategory_externalIP", data.getDataObjects().get(0).getPrismReflectorName().replace("https://", ""));
                preferencesEditor.putString("prefKey_connectionCategory_externalPort", "");
                preferencesEditor.putBoolean("prefKey_connectionCategory_externalHTTPS", true);
            } else {
                preferencesEditor.putString("prefKey_connectionCategory_externalIP", "");
                preferencesEditor.putString("prefKey_connectionCategory_externalPort", "");
                preferencesEditor.putBoolean("prefKey_connectionCategory_externalHTTPS", false);
            }
            preferencesEditor.putBoolean("prefKey_connectionCategory_autoSwitchLocation", true);
            preferencesEditor.putString("prefKey_connectionCategory_currentServerLocation", "HOME");
            preferencesEditor.commit();

            // Display the next step after a small delay so that the user does not get much of a jump with the animation...
            final Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    parentActivity.requestShowDeviceRoleStep();
                }
            };
            handler.postDelayed(runnable, 150);
        } else {
            // If we got an authentication error, then ask the server access dialog to appear...
            if (data.getRequestResponseCode() == 401) {
                // Display the credentials dialog after a small delay so that the user does not get much of a jump with the animation...
                final Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        parentActivity.requestShowCredentialsDialog();
                    }
                };
                handler.postDelayed(runnable, 150);
            } else {
                // Display a dialog box with the error message
                ((IndigoDroidActivity) getActivity()).showDataCommandErrorMessage(R.string.preferences_connectionCategory_serverLoader_failedToLoad, data.getRequestResponseCode());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<IndigoResponse<IndigoServerInfo>> loader) {
    }


    /**********************************************************************************************
            * END OF LoaderManager.LoaderCallbacks<IndigoResponse<IndigoServerInfo>>
            **********************************************************************************************/

    /**
     * Implementation that gets called when the server info loader is started.
     */
    @Override
    public void onAsyncLoadStarting() {
        // Put the loader indicator on the screen...
        View view = getView();
        if (view != null) {
            // Attempt to reference the loading indicator and enable it... Also, attempt to disable the prev/next buttons and server selection list
            DataLoadingIndicator loadingIndicator = (DataLoadingIndicator) view.findViewById(R.id.discoveryLoadingIndicator);
            if (loadingIndicator != null) {
                loadingIndicator.show();
            }
            Button nextButton = (Button) view.findViewById(R.id.setupWizardNext);
            if (nextButton != null) {
                nextButton.setEnabled(false);
            }
            Button prevButton = (Button) view.findViewById(R.id.setupWizardPrev);
            if (prevButton != null)
                prevButton.setEnabled(false);
            ListView servList = (ListView) view.findViewById(R.id.serverSelectionList);
            if (servList != null) {
                servList.setEnabled(false);
            }
        }
    }

    /**
     * Called when login credentials are entered to establish server communications.
     * @param username Username/ Account Name to login to the Indigo server with
     * @param password Password of the associated account.
     */
    public void setServerCredentials(String username, String password) {
        // Record the server authentication information
        mServerUsername = username;
        mServerPassword = password;

        // Reselect the next button to re-cause the connection sequence and authentication
        View view = getView();
        if (view != null) {
            View nextButton = view.findViewById(R.id.setupWizardNext);
            if (nextButton != null) {
                // Recall the next step button to cause the server to authenticate
                onClick(nextButton);
            }
        }
    }

    /**
     * Called when the list of bonjour servers has been updated..
     */
    public void bonjourServerListUpdated() {
        // Attempt to get the main view
        View view = getView();
        if (view != null) {
            // Try to get an instance of the list view
            ListView listView = (ListView) view.findViewById(R.id.serverSelectionList);
            if (listView != null) {
                // Create the new adapter for the server name list
                createIndigoServerAdapter(view, listView);
            }
        }
    }
}
