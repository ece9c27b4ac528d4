package com.zennorio.domoPad.geoFencing.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.sqlLite.DomoPadSQLOpenHelper;
import com.zennorio.domoPad.geoFencing.dataAccess.GeoFenceItemAdapter;
import com.zennorio.domoPad.geoFencing.dataAccess.GeoFenceRow;
import com.zennorio.domoPad.geoFencing.dataAccess.GeoFencesTableHelper;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;

import java.util.ArrayList;

/**
 * Lists the stored geofences and hands clicks to the host activity, which must implement
 * GeoFencingListingListener or attaching fails.
 */
public class GeoFencingListingFragment extends DomoPadFragment implements AdapterView.OnItemClickListener {

    // Analytics
    private static final String ANALYTICS_NAME = "Geofencing~Listing";

    // Members
    private GeoFencingListingListener mEventListener;

    //region Public Methods

    /**
     * Constructor
     */
    public GeoFencingListingFragment() {
        // Sets the inherited analytics field in the constructor, so this screen's name is in place
        // before any lifecycle callback runs.
        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    }

    /**
     * Creates the view hierarchy associated with the fragment.
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Local Data
        View rootView;

        //0: Init
        rootView = inflater.inflate(R.layout.fragment_geofencing_listing, container, false);
        final ListView displayView = (ListView)rootView.findViewById(R.id.geoFencingListView);
        // The adapter starts empty so the list draws at once. Both background loads cast
        // getAdapter() back to GeoFenceItemAdapter, so it must stay this type.
        displayView.setAdapter(new GeoFenceItemAdapter(getActivity()));

        //1: Run the background task to get the geofence listing.
        new AsyncTask<Void,Void,ArrayList<GeoFenceRow>>() {

            //region Base Class Overrides

            /**
             * Get the Geofence list.
             * @param params
             * @return
             */
            @Override
            protected ArrayList<GeoFenceRow> doInBackground(Void... params) {
                // Get the geo-fence data.
                DomoPadSQLOpenHelper sqlHelper = new DomoPadSQLOpenHelper(getActivity());
                // Runs on a worker thread so the database read stays off the UI thread. It loads
                // every stored geofence, not a page.
                try {
                    return GeoFencesTableHelper.getAllGeoFences(sqlHelper.getReadableDatabase());
                } finally {
                    sqlHelper.close();
                }
            }

            /**
             * Update the Geofence list.
             * @param data
             */
            @Override
            protected void onPostExecute(ArrayList<GeoFenceRow> data) {
                // onPostExecute runs on the UI thread, which is why the adapter is only touched
                // here.
                GeoFenceItemAdapter adapter = ((GeoFenceItemAdapter)displayView.getAdapter());
                adapter.setItems(data);
            }

            //endregion

        }.execute(null, null ,null);

        //2: Set the item click handler on the list view.
        displayView.setOnItemClickListener(this);

        //3: We're Done.
        return rootView;
    }

    /**
     * Called when the fragment is first available to communicate with its
     * parent.
     *
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        //0: Call The Base Class.
        super.onAttach(activity);

        //1: Make sure the parent support our events.
        if(mEventListener == null)
        {
            try
            {
                // The listener is bound only once, on the first attach. A host that does not
                // implement the interface fails here, not on the first click.
                mEventListener = (GeoFencingListingListener)activity;
            }
            catch(ClassCastException classCastException)
            {
                // Rethrows with the activity's name so the failing host is named in the message.
                throw new ClassCastException(activity.toString()
                        + " must implement GeoFencingListingListener");
            }
        }
    }

    /**
     * handle item clicks.
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Clicks on rows with an id of zero or below are ignored. Only positive ids reach the
        // listener.
        if(id > 0)
            mEventListener.onGeoFenceDetailsRequested((GeoFenceRow) parent.getItemAtPosition(position));
    }

    /**
     * Used by the parent to kick off refreshing the geo-fence list.
     */
    public void refreshGeofenceList() {

        //Hookup to our list view.
        final ListView displayView = (ListView)this.getView().findViewById(R.id.geoFencingListView);

        //Run the background task to get the geo-fence listing.
        new AsyncTask<Void,Void,ArrayList<GeoFenceRow>>() {

            //region Base Class Overrides

            /**
             * Get the geo-fence data.
             * @param params
             * @return
             */
            @Override
            protected ArrayList<GeoFenceRow> doInBackground(Void... params) {
                // Get the geo-fence data.
                DomoPadSQLOpenHelper sqlHelper = new DomoPadSQLOpenHelper(getActivity());
                // Same load as the initial one, repeated so the parent can refresh after it
                // changes geofences.
                try {
                    return GeoFencesTableHelper.getAllGeoFences(sqlHelper.getReadableDatabase());
                } finally {
                    sqlHelper.close();
                }
            }

            /**
             * Force the geo-fence list to use the data we've retrieved in the background.
             * @param data
             */
            @Override
            protected void onPostExecute(ArrayList<GeoFenceRow> data) {

                //Set the data into the list.
                GeoFenceItemAdapter adapter = ((GeoFenceItemAdapter)displayView.getAdapter());
                adapter.setItems(data);
            }

            //endregion

        }.execute(null, null ,null);
    }

    //endregion

    //region Callback Interfaces

    /**
     * Interface for communicating with parent.
     */
    public interface GeoFencingListingListener {
        /**
         * Called when the user would like details on the selected geo-fence.
         */
        void onGeoFenceDetailsRequested(GeoFenceRow requestedGeoFence);
    }

    //endregion
}
