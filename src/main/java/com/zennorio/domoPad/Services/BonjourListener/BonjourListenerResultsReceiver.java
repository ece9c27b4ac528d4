package com.zennorio.domoPad.Services.BonjourListener;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.zennorio.domoPad.ApplicationLifecycleHandler;
import com.zennorio.domoPad.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class is intended to be used as a broadcast receiver for the Bonjour listener service's broadcasts
 *
 * It is also responsible for updating preferences if Bonjour discovered a different IP/port than is stored in preferences.
 */
public class BonjourListenerResultsReceiver extends BroadcastReceiver {

	// Static list of Indigo endpoints discovered via Bonjour
    private static List<BonjourIndigoEndpoint> mIndigoEndpoints = null;

	// Constructor
	public BonjourListenerResultsReceiver() {
		super();
	}

	/**
	 * Retrieve the list of discovered Indigo servers which Bonjour found
	 * @return The list of discovered Indigo servers
	 */
	public static List<BonjourIndigoEndpoint> getIndigoEndpoints() {
		// Initialize the static list if it hasn't already been created
		if (mIndigoEndpoints == null) {
			mIndigoEndpoints = Collections.synchronizedList(new ArrayList<BonjourIndigoEndpoint>());
		}
		return mIndigoEndpoints;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        Log.d(BonjourListenerService.TAG, "Received Bonjour discovery results in BonjourListener");

        // Get the discovered servers from Bonjour
        ArrayList<BonjourIndigoEndpoint> retrievedIndigoEndpoints = intent.getParcelableArrayListExtra(BonjourListenerService.INDIGO_SERVERS_BROADCAST_ARRAYKEY);

        // Update our list with the retrieved servers
        List<BonjourIndigoEndpoint> guiEndpoints = getIndigoEndpoints();
        guiEndpoints.clear();
        for (int i = 0; i < retrievedIndigoEndpoints.size(); i++) {
            guiEndpoints.add(retrievedIndigoEndpoints.get(i));
        }

        // Retrieve the user's currently-preferred Indigo server
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String currentIndigoServerName = preferences.getString("prefKey_connectionCategory_indigoServerName", "");

        if ((!currentIndigoServerName.equals("")) &&
                (!currentIndigoServerName.equalsIgnoreCase(context.getString(R.string.preferences_connectionCategory_indigoServerName_manualEntry))) &&
                (!currentIndigoServerName.equalsIgnoreCase(context.getString(R.string.preferences_connectionCategory_indigoServerName_demoServerEntry)))) {

            // Retrieve the user's current location preference
            String currentServerLocation = preferences.getString("prefKey_connectionCategory_currentServerLocation", "");

            // The user is using auto-discovery to find their server on their local network.  See if we've discovered their server's IP address,
            // and if so, see if it's different than their home/local IP address

            // Look through the results for the current Indigo server
            BonjourIndigoEndpoint discoveredEndpoint = null;
            synchronized (mIndigoEndpoints) {
                Iterator<BonjourIndigoEndpoint> iEndpointEnum = mIndigoEndpoints.iterator();
                while (iEndpointEnum.hasNext()) {
                    BonjourIndigoEndpoint indigoEndpoint = iEndpointEnum.next();
                    if ((indigoEndpoint.IndigoServerName.equalsIgnoreCase(currentIndigoServerName)) && (discoveredEndpoint == null)) {
                        discoveredEndpoint = indigoEndpoint;
                    }
                }
            }

            // Check to see if we discovered the user's current Indigo server
            if ((discoveredEndpoint != null) && (!TextUtils.isEmpty(discoveredEndpoint.IndigoHostAddress))) {

                // Retrieve "home" IP/Port preferences for comparison with discovered IP/Port
                String homeIP = preferences.getString("prefKey_connectionCategory_internalIP", "");
                String homePortString = preferences.getString("prefKey_connectionCategory_internalPort", "");
                int homePort = 0;
                if (!TextUtils.isEmpty(homePortString)) {
                    homePort = Integer.parseInt(homePortString);
                }
                boolean internalHTTPS = preferences.getBoolean("prefKey_connectionCategory_internalHTTPS", false);

                // See if discovered IP/port is already set as the preferred home IP/port
                if ((!discoveredEndpoint.IndigoHostAddress.equalsIgnoreCase(homeIP)) ||
                        (homePort != discoveredEndpoint.IndigoHostPort) ||
                        (internalHTTPS)) {

                    // Create a preference editor
                    SharedPreferences.Editor editor = preferences.edit();

                    // Update the user's preferred home IP address if necessary
                    if (!discoveredEndpoint.IndigoHostAddress.equalsIgnoreCase(homeIP)) {
                        editor.putString("prefKey_connectionCategory_internalIP", discoveredEndpoint.IndigoHostAddress);
                    }

                    // Update the user's home port if necessary
                    if (homePort != discoveredEndpoint.IndigoHostPort) {
                        editor.putString("prefKey_connectionCategory_internalPort", String.format("%d", discoveredEndpoint.IndigoHostPort));
                    }

					// Update the user's home HTTPS; it is always set to disabled
					if (internalHTTPS) {
						editor.putBoolean("prefKey_connectionCategory_internalHTTPS", false);
					}

                    // Commit the changes
                    editor.commit();

                    Log.i(BonjourListenerService.TAG, "Updated HOME IP/Port to match Bonjour information");
                }
            }

            // Check to see if the user has auto-switching enabled for the different connection sets
            if (preferences.getBoolean("prefKey_connectionCategory_autoSwitchLocation", true)) {

                // Check to see if we discovered our local server
                if ((currentServerLocation.equalsIgnoreCase("HOME")) && (discoveredEndpoint == null)) {
                    String externalIP = preferences.getString("prefKey_connectionCategory_externalIP", "");
                    if (!TextUtils.isEmpty(externalIP)) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("prefKey_connectionCategory_currentServerLocation", "AWAY");
                        editor.apply();
                        Log.i(BonjourListenerService.TAG, "Auto-switching to AWAY location due to local server not being found");
                    }
                } else if (((currentServerLocation.equalsIgnoreCase("AWAY")) && (discoveredEndpoint != null))) {
                    String internalIP = preferences.getString("prefKey_connectionCategory_internalIP", "");
                    if (!TextUtils.isEmpty(internalIP)) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("prefKey_connectionCategory_currentServerLocation", "HOME");
                        editor.apply();
                        Log.i(BonjourListenerService.TAG, "Auto-switching to HOME location due to local server having been found");
					}
				}
			}
		}

		// Notify the active Activity (if any) that the discovery attempt has completed
		Activity activeActivity = ApplicationLifecycleHandler.isApplicationVisible() ? ApplicationLifecycleHandler.getCurrentActivity() : null;
		if ((activeActivity != null) && (activeActivity instanceof BonjourListenerResultsListener)) {
			((BonjourListenerResultsListener)activeActivity).bonjourServerListRetrieved();
		}
	}
}
