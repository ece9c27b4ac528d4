package com.zennorio.domoPad.homeDashboard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.zennorio.domoPad.Services.StatusUpdater.StatusUpdaterReceiver;
import com.zennorio.domoPad.dataAccessLayer.sqlLite.DomoPadSQLOpenHelper;
import com.zennorio.domoPad.geoFencing.dataAccess.GeoFenceRow;
import com.zennorio.domoPad.geoFencing.dataAccess.GeoFencesTableHelper;
import com.zennorio.domoPad.geoFencing.services.GeofenceReceiveTransitionService;
import com.zennorio.domoPad.helpAndSettings.utilities.LauncherShortcutsHelper;
import com.zennorio.domoPad.helpAndSettings.utilities.NotificationHelper;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Re-runs start-up work after boot: periodic updaters, the status bar notification, launcher
 * shortcuts and geofences. Geofence registration finishes asynchronously, so the wakeful intent is
 * completed from the result or connection-failure callbacks, not in onReceive.
 */
public class BootCompleteReceiver extends WakefulBroadcastReceiver
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
	
	public static final String TAG = "DP.BootReceiver";
	private GoogleApiClient mLocationClient;
    public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private Context mContext;
    private ArrayList<GeoFenceRow> mGeofences = null;
    private Intent mLaunchingIntent;
	
    
	@Override
	public void onReceive(Context context, Intent intent) {
        // Store our context and launching intent for future use
        mContext = context;
        // Kept so the asynchronous callbacks can call completeWakefulIntent after onReceive has
        // returned.
        mLaunchingIntent = intent;

        // Start any active periodic updaters
        Intent svIntent = new Intent(context, StatusUpdaterReceiver.class);
        svIntent.setAction(StatusUpdaterReceiver.BEGINPERIODICUPDATES_INTENT);
        context.sendBroadcast(svIntent);
		
		// Create the notification icon in the System bar
		NotificationHelper.createPerpetualNotification(context, -1L);

        // Refresh the launcher short-cuts that are available
        LauncherShortcutsHelper.postLauncherShortcuts(context);
		
		// Read and register any active Geofences
        activateGeofences(context);
	}

    // Checks if the device has any Geofences that should be actively
    // monitored.  If so, connects to Location Services to re-add the fences
    // so that they persist through reboots
    private void activateGeofences(Context context) {
        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> devProviders = locManager.getAllProviders();

        // Stored fences are read and registered only when the device reports a GPS provider;
        // otherwise none are re-added.
        if (devProviders.contains(LocationManager.GPS_PROVIDER)){
            DomoPadSQLOpenHelper dbOpenHelper = new DomoPadSQLOpenHelper(context);
            SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
            mGeofences = GeoFencesTableHelper.getAllGeoFences(db);
            db.close();
            dbOpenHelper.close();
            // Only the enabled fences are monitored
            for (int i = mGeofences.size() - 1; i >= 0; i--) {
                if (!mGeofences.get(i).getIsEnabled())
                    mGeofences.remove(i);
            }

            // No enabled fence, or Play Services being unavailable, means no client is built and
            // no connection is attempted.
            if (mGeofences != null && mGeofences.size() > 0 &&
                    SettingsHelper.checkGooglePlayServicesNoUI(context)) {
                // Built once per receiver instance and reused, so repeated calls do not add extra
                // callback registrations.
                if (mLocationClient == null) {
                    mLocationClient = new GoogleApiClient.Builder(context)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
                }

                // Register the fences with Location Services
                if (!mLocationClient.isConnected()) {
                    // Non-blocking connect to the Geofencing Service
                    // onConnected will be called when the connection is made so the fences can be registered
                    mLocationClient.connect();
                } else {
                    // Already connected, register the fences
                    registerActiveGeofencesWithLocationServices(context);
                }
            }
        }
    }

    private void registerActiveGeofencesWithLocationServices(Context context) {
        Intent pendingIntent = new Intent(context, GeofenceReceiveTransitionService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras. FLAG_MUTABLE lets Location Services add transition details when the intent
        // fires.
        PendingIntent fencesIntent = PendingIntent.getService(
                context,
                0,
                pendingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Convert the Geofence into a Location Services version of the fence
        ArrayList<Geofence> fenceLibraryList = new ArrayList<>();
        // Builds one Location Services fence per stored row, in list order; relies on mGeofences
        // having been loaded by activateGeofences.
        for (int i = 0; i < mGeofences.size(); i++) {
            fenceLibraryList.add(mGeofences.get(i).convertToGeofenceObject());
        }

        // addGeofences needs ACCESS_FINE_LOCATION at runtime. Without it the failure is only
        // logged, and no result callback runs.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.GeofencingApi.addGeofences(
                        mLocationClient,
                        fenceLibraryList, // Geofences
                        fencesIntent      // Geofence transition service PendingIntent
                ).setResultCallback(new ResultCallback<Status>() {
					@Override
					public void onResult(@NonNull Status status) {
						// Success and failure end the same way: the wakeful intent is completed.
						onAddGeofencesResult(status.isSuccess());
					}
				}); // Result processed in callback
            }
            else {
                Log.d(TAG, "Unable to add Geofences due to insufficient permissions");
                mLocationClient.disconnect();
            }
    }

    /**
     * The permission check is in registerActiveGeofencesWithLocationServices, so lint cannot see
     * it from here.
     */
    @SuppressLint("MissingPermission")
	@Override
	public void onConnected(Bundle bundle) {
		registerActiveGeofencesWithLocationServices(mContext);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Nothing to do here
	}

	/**
	 * A failed connection never reaches the result callback, so the wakeful intent must be
	 * completed here instead.
	 */
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// Let the system know that we are done processing the intent
		completeWakefulIntent(mLaunchingIntent);
	}

    /*
     * Called when the add fences request completes. Finishes processing the wakeful broadcast intent.
     */
    protected void onAddGeofencesResult(boolean success) {
        mLocationClient.disconnect();
        // Let the system know that we are done processing the intent
        completeWakefulIntent(mLaunchingIntent);
    }
}
