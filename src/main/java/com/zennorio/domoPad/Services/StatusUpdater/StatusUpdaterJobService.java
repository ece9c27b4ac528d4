/*
 * Runs one device status report per enqueued job: it optionally waits for a location fix, reads
 * the battery state from the sticky battery broadcast, and sends the pairing id, model, battery
 * and location to the plugin through a synchronous command. onHandleWork drives this sequence on
 * the job's worker thread. The Play services callbacks fill in the location fields and set the
 * volatile completion flag that the polling loop in waitForLocationFix watches. The location
 * fields start empty, so a report sent without a fix carries empty strings. An error at any step
 * is logged and the job ends.
 */
package com.zennorio.domoPad.Services.StatusUpdater;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.zennorio.domoPad.dataAccessLayer.baseClasses.DomoPadPluginAsyncCommand;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.common.base.Strings;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Acts as its own Play services connection listener and location listener, so one instance holds
 * both the client and the fix it collects.
 */
public class StatusUpdaterJobService extends JobIntentService implements
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    public static String TAG = "DP.StatusUpdaterService";
    /**
     * JobIntentService needs every enqueue for this class to use the same job id.
     */
    static final int JOB_ID = 1218;
    /**
     * Upper bound of the wait in waitForLocationFix; after 30000 ms the report goes out with
     * whatever fix has been stored, possibly none.
     */
    static final long LOCATION_WAIT_MS = 30000;
    private GoogleApiClient mGoogleAPIClient = null;
    /**
     * Set by onLocationChanged as strings and sent unchanged; they stay empty when location
     * sending is off or no fix arrives.
     */
    String mCurrentLongitude = "",
        mCurrentLatitude = "",
        mCurrentLocationFixTime = "";
    /**
     * Written from the callback thread and read by the polling loop, so it is volatile to make the
     * change visible to the loop.
     */
    volatile boolean mLocationRequestComplete = false;
    LocationRequest mLocationRequest;

    @Override
    protected void onHandleWork(Intent intent) {

        Log.d(TAG, "Status updater service intent received");

        try {

            //Wait for a location fix when the user allows sending it
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefKey_statusUpdater_sendLocation", false))
                waitForLocationFix();
            // The pairing id identifies this device in the report; when none is stored, a new one
            // is created here, before any request is built.
            String indigoPairingId = SettingsHelper.getDomoPadPairingId(this);
            String deviceModel = Build.MODEL;

            if(Strings.isNullOrEmpty(indigoPairingId))
                indigoPairingId = SettingsHelper.createNewDomoPadPairingId(this);

            //Get battery info from the sticky battery broadcast

            Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            String batteryStatusString;

            // Registering a null receiver only returns the last sticky ACTION_BATTERY_CHANGED
            // broadcast. Any status other than full or charging, including the -1 default, maps to
            // NotCharging.
            int batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (batteryStatus == BatteryManager.BATTERY_STATUS_FULL)
                batteryStatusString = "Charged";
            else if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING)
                batteryStatusString = "Charging";
            else
                batteryStatusString = "NotCharging";

            //Get battery info from device
            float batteryLevel = ((float) batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) /
                    (float) batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)) * 100;

            // batteryLevel is level over scale as a percentage: level 45 with scale 100 gives
            // 45.0, which %.0f prints as 45. This string only feeds the debug log below.
            String updateParametersPreview
                = String.format(
                    "{'pairingId':'%s', 'deviceModel':'%s', 'batteryStatus':'%s', 'batteryLevel':%.0f, " +
                    "'longitude':'%s', 'latitude':'%s', 'fixTime':'%s'}",
                indigoPairingId, deviceModel, batteryStatusString, batteryLevel, mCurrentLongitude,
                mCurrentLatitude, mCurrentLocationFixTime);
            Log.d(TAG, String.format("Created update parameters: %s", updateParametersPreview));



            {
                DomoPadPluginAsyncCommand command = new DomoPadPluginAsyncCommand(this, null, 0L, false);

                // executeSynchronously blocks this worker thread until the plugin answers. The
                // level is formatted with Locale.US so its digits don't follow the device locale,
                // and 87.6 is sent as 88.
                String returnVal = command.executeSynchronously(
                        "updateAndroidDeviceStates",
                        "pairingId", indigoPairingId,
                        "deviceModel", deviceModel,
                        "batteryStatus", batteryStatusString,
                        "batteryLevel", String.format(Locale.US, "%.0f", batteryLevel),
                        "longitude", mCurrentLongitude,
                        "latitude", mCurrentLatitude,
                        "locationFixTime", mCurrentLocationFixTime
                );

                // A second report with the same values goes out only when the reply starts with
                // MSG or RESMSG and setCurrentLocation returns true. Because of short-circuit
                // evaluation, setCurrentLocation is called only for those replies.
                if ((returnVal.startsWith("MSG") || returnVal.startsWith("RESMSG"))
                        && SettingsHelper.setCurrentLocation(this, "")
                )
                {
                    // A new command, as a command reads the server address of the location once, when it is made
                    new DomoPadPluginAsyncCommand(this, null, 0L, false).executeSynchronously(
                        "updateAndroidDeviceStates",
                        "pairingId", indigoPairingId,
                        "deviceModel", deviceModel,
                        "batteryStatus", batteryStatusString,
                        "batteryLevel", String.format(Locale.US, "%.0f", batteryLevel),
                            "longitude", mCurrentLongitude,
                            "latitude", mCurrentLatitude,
                            "locationFixTime", mCurrentLocationFixTime
                    );
                }
            }

        }
        catch(Exception ex) {
            // Any exception from the steps above, including a missing battery broadcast or a null
            // reply, ends here; it is logged and the job finishes.
            Log.e(TAG, "Error processing periodic updates: " + ex.getMessage());
        }

    }

    /**
     * Connects to Play services for location updates and waits until a fix fine enough arrives or
     * the request ends without one, at most LOCATION_WAIT_MS; the callbacks, which run on the main
     * thread, fill in the location fields.
     */
    void waitForLocationFix() throws InterruptedException {
        // Reset first so that a completion left over from an earlier job cannot end this wait at
        // once.
        mLocationRequestComplete = false;
        // Asks for high-accuracy updates every second; onLocationChanged decides when a fix is
        // good enough.
        mLocationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(1000);
        mGoogleAPIClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect() returns at once; onConnected or onConnectionFailed runs later and either
        // starts updates or ends the wait.
        mGoogleAPIClient.connect();

        long giveUpTime = System.currentTimeMillis() + LOCATION_WAIT_MS;
        // Polls every 100 ms because the flag is set from another thread; if no callback ever sets
        // it, the loop ends after LOCATION_WAIT_MS.
        while (!mLocationRequestComplete && System.currentTimeMillis() < giveUpTime)
            Thread.sleep(100);
        // The client is disconnected once the loop ends, whether a fine fix arrived or the time
        // ran out.
        mGoogleAPIClient.disconnect();
    }

    static void enqueueWork(Context context, Intent work) {
        // Called by StatusUpdaterReceiver for each status request; JobIntentService runs the jobs
        // for this class one after another on its worker thread.
        enqueueWork(context, StatusUpdaterJobService.class, JOB_ID, work);
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // Without location permission requestLocationUpdates throws SecurityException. Both
            // catches set the flag so the wait ends now instead of lasting the full 30 seconds.
            LocationServices.FusedLocationApi.requestLocationUpdates(this.mGoogleAPIClient, this.mLocationRequest, this);

        } catch (SecurityException ex) {
            mLocationRequestComplete = true;
        } catch (Exception ex) {
            mLocationRequestComplete = true;
        }
    }

    /**
     * A suspension leaves the flag unset, so the wait goes on until a fix arrives or the timeout
     * passes.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection ends the wait at once, and the report goes out with empty location
        // fields.
        mLocationRequestComplete = true;
    }

    @Override
    public void onLocationChanged(Location location) {
        if(location != null) {
            try {
                // Every fix overwrites the stored values, fine or not, so on timeout the last
                // coarse fix is the one sent.
                this.mCurrentLatitude = String.valueOf(location.getLatitude());
                this.mCurrentLongitude = String.valueOf(location.getLongitude());
                // The fix time in milliseconds, formatted with SimpleDateFormat's default pattern
                // for the default locale.
                this.mCurrentLocationFixTime = new SimpleDateFormat().format(location.getTime());

                Log.d(TAG, String.format("Received current location... Long: %s, Lat: %s", mCurrentLongitude, mCurrentLatitude));

                //Only remove location updates once we have an accuracy threshold we like... lets
                //  give it a whole 100 meters
                if (
                    this.mGoogleAPIClient.isConnected()
                        && location.hasAccuracy()
                        && location.getAccuracy() < 100
                )
                {
                    // A fix with 40 m accuracy reaches this branch; a 150 m fix, or one without
                    // accuracy, goes to the else branch and updates continue.
                    Log.d(TAG, "Location accuracy threshold met, quitting location updates");
                    LocationServices.FusedLocationApi.removeLocationUpdates(this.mGoogleAPIClient, this);
                    mLocationRequestComplete = true;

                } else {
                    Log.d(TAG, "Accuracy not available, not updated yet, or not fine enough, waiting for a more accurate location");

                }
            } catch (Exception ex) {
                // An error while handling a fix stops updates and ends the wait; any fields
                // already set are kept.
                Log.d(TAG, "Failed to get current location: " + ex.getMessage());

                //If something fails, kill the location request and move on
                if(this.mGoogleAPIClient != null && this.mGoogleAPIClient.isConnected())
                    LocationServices.FusedLocationApi.removeLocationUpdates(this.mGoogleAPIClient, this);
                mLocationRequestComplete = true;
            }
        }
    }

}
