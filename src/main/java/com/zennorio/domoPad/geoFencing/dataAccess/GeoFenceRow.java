/*
 * Holds one stored geofence: its centre, radius, enter and exit action groups, last transition
 * times and enabled flag. Action groups are kept as JSON strings and converted to and from
 * IndigoActionGroup objects on each get or set. Instances travel between Android components
 * through the Parcelable methods, which write and read the fields in one fixed order.
 * convertToGeofenceObject turns a fence with in-range values into a Google Play Services Geofence
 * that watches both entry and exit.
 */
package com.zennorio.domoPad.geoFencing.dataAccess;

import android.os.Parcel;
import android.os.Parcelable;

import com.zennorio.domoPad.indigoActionGroups.dataAccess.IndigoActionGroup;
import com.google.android.gms.location.Geofence;

import java.util.Date;

public class GeoFenceRow implements Parcelable {

    // Class members
    public static final double LATITUDE_MAX = 90.0;
    /**
     * Inclusive bounds checked by convertToGeofenceObject. The radius bounds are in metres, the
     * unit that setCircularRegion takes.
     */
    public static final double LATITUDE_MIN = -90.0;
    public static final double LONGITUDE_MAX = 180.0;
    public static final double LONGITUDE_MIN = -180.0;
    public static final float RADIUS_MAX = 33000;
    public static final float RADIUS_MIN = 1;

    // Data
    protected long mGeoFenceId;
    protected Date mCreatedDate;
    protected String mFenceName;
    protected double mLatitude;
    protected double mLongitude;
    protected float mRadius;
    /**
     * JSON text of the action groups. The default constructor uses an empty string when there is
     * none, and so does the parcel writer.
     */
    protected String mEnterTransitionActionGroup;
    protected String mExitTransitionActionGroup;
    /**
     * Null means the fence has not had that transition yet. The parcel form writes it as 0, and
     * readers turn 0 or less back into null.
     */
    protected Date mLastExitTransition;
    protected Date mLastEnterTransition;
    protected boolean mIsEnabled;

    // Accessors
    public long getGeoFenceId() { return mGeoFenceId; }

    public Date getCreatedDate() { return mCreatedDate; }

    public String getFenceName() { return mFenceName; }
    public void setFenceName(String fenceName) { mFenceName = fenceName; }

    public double getLatitude() { return mLatitude; }
    public void setLatitude(double latitude) { mLatitude = latitude; }

    public double getLongitude() { return mLongitude; }
    public void setLongitude(double longitude) { mLongitude = longitude; }

    public float getRadius() { return mRadius; }
    public void setRadius(float radius) { mRadius = radius; }

    /**
     * Parses the stored JSON on every call instead of keeping an object. The setters store only
     * the serialized string.
     */
    public IndigoActionGroup getEnterTransitionAction() { return IndigoActionGroup.fromJSONRepresentation(mEnterTransitionActionGroup); }
    public void setEnterTransactionAction(IndigoActionGroup enterTransitionActionGroup) { mEnterTransitionActionGroup = enterTransitionActionGroup.getJSONRepresentation(); }

    public IndigoActionGroup getExitTransitionActionGroup() { return IndigoActionGroup.fromJSONRepresentation(mExitTransitionActionGroup); }
    public void setExitTransactionAction(IndigoActionGroup exitTransitionActionGroup) { mExitTransitionActionGroup = exitTransitionActionGroup.getJSONRepresentation(); }

    public Date getLastEnterTransition() { return mLastEnterTransition; }

    public Date getLastExitTransition() { return mLastExitTransition; }

    public boolean getIsEnabled() { return mIsEnabled; }
    public void setIsEnabled(final boolean isEnabled) { mIsEnabled = isEnabled; }

    public GeoFenceRow() {
        // Starts at -1. GeoFencesTableHelper.insertRow overwrites it with the id that the database
        // insert returns.
        mGeoFenceId = -1;
        mCreatedDate = new Date();
        mFenceName = "";
        mLatitude = 0;
        mLongitude = 0;
        // A radius of 0 is below RADIUS_MIN, so a default row gets null from
        // convertToGeofenceObject until a radius is set.
        mRadius = 0;
        mEnterTransitionActionGroup = "";
        mExitTransitionActionGroup = "";
        mLastExitTransition = null;
        mLastEnterTransition = null;
        mIsEnabled = false;
    }

    public GeoFenceRow(
        final long geoFenceId,
        final Date createdTS,
        final String fenceName,
        final double latitude,
        final double longitude,
        final float radius,
        final String enterTransitionActionGroup,
        final String exitTransitionActionGroup,
        final Date lastEnterTransition,
        final Date lastExitTransition,
        final boolean isEnabled) {

        mGeoFenceId = geoFenceId;
        mCreatedDate = createdTS;
        mFenceName = fenceName;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mEnterTransitionActionGroup = enterTransitionActionGroup;
        mExitTransitionActionGroup = exitTransitionActionGroup;
        mLastEnterTransition = lastEnterTransition;
        mLastExitTransition = lastExitTransition;
        mIsEnabled = isEnabled;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field needs
     * the same change in both methods.
     */
    public GeoFenceRow(final Parcel in) {
        mGeoFenceId = in.readLong();
        mCreatedDate = new Date(in.readLong());
        mFenceName = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mRadius = in.readFloat();
        mEnterTransitionActionGroup = in.readString();
        mExitTransitionActionGroup = in.readString();

        final long lastEnterTransTimeInMS = in.readLong();
        // Only positive times become a Date, so the 0 written for a null time reads back as null.
        // A time at or before the epoch also reads back as null.
        if (lastEnterTransTimeInMS > 0) {
            mLastEnterTransition = new Date(lastEnterTransTimeInMS);
        }

        final long lastExitTransTimeInMS = in.readLong();
        if (lastExitTransTimeInMS > 0) {
            mLastExitTransition = new Date(lastExitTransTimeInMS);
        }

        mIsEnabled = (in.readInt() == 1) ? true : false;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel out, final int flags) {
        out.writeLong(mGeoFenceId);
        out.writeLong(mCreatedDate.getTime());
        out.writeString(mFenceName);
        out.writeDouble(mLatitude);
        out.writeDouble(mLongitude);
        out.writeFloat(mRadius);
        // Null action strings are written as empty strings, so a parcelled copy holds "" where the
        // original held null.
        out.writeString(mEnterTransitionActionGroup != null ? mEnterTransitionActionGroup : "");
        out.writeString(mExitTransitionActionGroup != null ? mExitTransitionActionGroup : "");
        out.writeLong(mLastEnterTransition != null ? mLastEnterTransition.getTime() : 0);
        out.writeLong(mLastExitTransition != null ? mLastExitTransition.getTime() : 0);
        out.writeInt(mIsEnabled ? 1 : 0);
    }

    /**
     * Parcelable needs this to rebuild instances and arrays. It delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<GeoFenceRow> CREATOR = new Parcelable.Creator<GeoFenceRow>() {
        public GeoFenceRow createFromParcel(Parcel in) { return new GeoFenceRow(in); }

        public GeoFenceRow[] newArray(int size) { return new GeoFenceRow[size]; }
    };

    /**
     * Public function to convert the members of this object into a Google Play Services "Geofence" object, so they
     * can be sent to the OS for monitoring.
     * @return the Geofence, or null if the fence info is out of range
     */
    public Geofence convertToGeofenceObject() {
        // Guard conditions for invalid fence info...
        if (
            mLatitude > LATITUDE_MAX ||
            mLatitude < LATITUDE_MIN ||
            mLongitude > LONGITUDE_MAX ||
            mLongitude < LONGITUDE_MIN ||
            mRadius > RADIUS_MAX ||
            mRadius < RADIUS_MIN) {

            // A single value out of range rejects the whole fence. For example, a radius of 40000,
            // above RADIUS_MAX of 33000, gives null.
            return null;
        }

        // The request id is the row id as decimal text, so id 42 gives "42". An expiration of -1
        // is Geofence.NEVER_EXPIRE, which keeps the fence registered until it is removed.
        Geofence fence = new Geofence.Builder()
            .setRequestId(String.format("%d", mGeoFenceId))
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
            .setCircularRegion(mLatitude, mLongitude, mRadius)
            .setExpirationDuration(-1)
            .build();

        return fence;
    }
}
