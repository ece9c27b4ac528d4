package com.zennorio.domoPad.testsupport;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.zennorio.domoPad.dataAccessLayer.sqlLite.DomoPadSQLOpenHelper;
import com.zennorio.domoPad.geoFencing.dataAccess.GeoFenceRow;
import com.zennorio.domoPad.geoFencing.dataAccess.GeoFencesTableHelper;
import com.zennorio.domoPad.geoFencing.services.GeofenceReceiveTransitionService;

import org.robolectric.Robolectric;

import java.util.ArrayList;

/**
 * Plays Play services' part in a geofence transition, which Robolectric has no host for: builds the
 * intent it fills in for a stored fence (the transition and the triggering fences, each a marshalled
 * parcel) and hands it to GeofenceReceiveTransitionService.
 */
public final class GeofenceTransitions {
    private GeofenceTransitions() { }

    /** transition: Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT. */
    public static Intent intentFor(Context context, String fenceName, int transition) {
        for (GeoFenceRow row : GeoFencesTableHelper.getAllGeoFences(new DomoPadSQLOpenHelper(context).getReadableDatabase())) {
            if (row.getFenceName().equals(fenceName)) {
                Parcel parcel = Parcel.obtain();
                ((Parcelable) row.convertToGeofenceObject()).writeToParcel(parcel, 0);
                ArrayList<byte[]> fences = new ArrayList<>();
                fences.add(parcel.marshall());
                parcel.recycle();
                return new Intent(context, GeofenceReceiveTransitionService.class)
                        .putExtra("com.google.android.location.intent.extra.transition", transition)
                        .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
            }
        }
        throw new IllegalArgumentException("No stored fence named " + fenceName);
    }

    /** Starts the service with the transition; it runs on the service's own worker thread. */
    public static void deliver(Context context, String fenceName, int transition) {
        Robolectric.buildIntentService(GeofenceReceiveTransitionService.class, intentFor(context, fenceName, transition)).create().startCommand(0, 1);
    }
}
