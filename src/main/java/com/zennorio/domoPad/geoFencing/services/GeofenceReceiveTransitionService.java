/*
 * Handles geofence transition intents on the IntentService worker thread. For enter or exit
 * events, it turns each triggering geofence's request ID into a row ID and loads the matching
 * stored rows. For each row, it records the transition time and runs that row's enter or exit
 * action group synchronously. While a group runs, the current location setting is set to "AWAY". A
 * failure on one row notifies the user and does not stop the remaining rows.
 */
package com.zennorio.domoPad.geoFencing.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncCommand;
import com.zennorio.domoPad.dataAccessLayer.sqlLite.DomoPadSQLOpenHelper;
import com.zennorio.domoPad.geoFencing.dataAccess.GeoFenceRow;
import com.zennorio.domoPad.geoFencing.dataAccess.GeoFencesTableHelper;
import com.zennorio.domoPad.helpAndSettings.utilities.NotificationHelper;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.indigoActionGroups.dataAccess.IndigoActionGroup;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class GeofenceReceiveTransitionService extends IntentService{

    //Members
    private CountDownLatch mExecutionBlock;

    /**
     * Basic Constructor
     */
    public GeofenceReceiveTransitionService() {
        // Name the worker thread.
        super("GeofenceReceiveTransitionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // An event that reports an error is dropped without reading the database or notifying the
        // user.
        GeofencingEvent geoFencingEvent = GeofencingEvent.fromIntent(intent);
        if(!geoFencingEvent.hasError())
        {
            // Only enter and exit are handled below; any other transition value leaves the intent
            // with no effect.
            int geofenceTransition = geoFencingEvent.getGeofenceTransition();

            // Test that the reported transition was of interest.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                    geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                List<Geofence> triggeringGeofences = geoFencingEvent.getTriggeringGeofences();
                ArrayList<Long> geoFenceIds = new ArrayList<>();
                for(int i = 0; i < triggeringGeofences.size(); i++)
                {
                    // Request IDs are parsed as decimal longs and used as geofence row IDs. A
                    // non-numeric ID throws NumberFormatException here, outside the per-row try,
                    // which ends handling of the whole intent.
                    geoFenceIds.add(Long.parseLong(triggeringGeofences.get(i).getRequestId()));
                }
                DomoPadSQLOpenHelper dbHelper = new DomoPadSQLOpenHelper(this);
                SQLiteDatabase sqLiteDB = dbHelper.getReadableDatabase();
                // Rows are looked up by ID, so the loop runs over the rows found rather than over
                // the triggering geofences.
                ArrayList<GeoFenceRow> geoFenceRows = GeoFencesTableHelper.getGeoFenceRowsById(sqLiteDB, geoFenceIds);

                for(int i = 0; i < geoFenceRows.size(); i ++)
                {
                    // Each row gets its own try, so an exception from one row's timestamp update
                    // or command shows the error notification and the loop moves on to the next
                    // row.
                    try {

                        //Figure out which action group we need to execute.
                        IndigoActionGroup actionGroup;
                        // One event carries a single transition for all its geofences. For
                        // example, an enter event for two geofences runs both rows' enter groups.
                        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                            actionGroup = geoFenceRows.get(i).getEnterTransitionAction();
                        } else {
                            actionGroup = geoFenceRows.get(i).getExitTransitionActionGroup();
                        }

                        //Update the transition time.
                        GeoFencesTableHelper.updateTransitionTS(sqLiteDB,
                                geoFenceRows.get(i).getGeoFenceId(),
                                geofenceTransition);

                        //Execute the action group if there is one.
                        if (actionGroup != null) {
                            //Mark the current location as away while the group runs.
                            boolean bIsCurrentLocationChanged = SettingsHelper.setCurrentLocation(this, "AWAY");

                            //Execute The Group.
                            Exception responseError = (new IndigoAsyncCommand(this, null)).executeSynchronously(actionGroup.getExecuteGroupCommand());

                            // A non-null response means the command failed.
                            if(responseError != null)
                                NotificationHelper.notifyUserOfExecuteError(this,
                                        getString(R.string.geoFencing_executeError_notification_title),
                                        getString(R.string.geoFencing_executeError_notification_message));

                            // The location is cleared only when the earlier setCurrentLocation
                            // call returned true.
                            if (bIsCurrentLocationChanged)
                                SettingsHelper.setCurrentLocation(this, "");
                        }
                    }catch (Exception ex)
                    {
                        NotificationHelper.notifyUserOfExecuteError(this,
                                getString(R.string.geoFencing_executeError_notification_title),
                                getString(R.string.geoFencing_executeError_notification_message));
                    }
                }
                // The helper is closed once, after every row has been processed.
                dbHelper.close();
            }
        }
    }
}
