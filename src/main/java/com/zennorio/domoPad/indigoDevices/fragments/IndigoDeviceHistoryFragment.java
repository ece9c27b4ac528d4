package com.zennorio.domoPad.indigoDevices.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoAsyncDeviceHistoryLoader;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDeviceHistoryItemAdapter;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDeviceHistoryRecord;
import com.zennorio.domoPad.uiViews.RobotoTextView;

/**
 * Lists the history records of one device with endless scrolling. When the list scrolls near its
 * end, the same loader is forced to fetch again.
 */
public class IndigoDeviceHistoryFragment extends DomoPadFragment
        implements LoaderManager.LoaderCallbacks<IndigoResponse<IndigoDeviceHistoryRecord>>,
                    AbsListView.OnScrollListener {
    private static final String ANALYTICS_NAME = "Devices~History";
    public IndigoDeviceHistoryFragment() { mGoogleAnalyticsScreenName = ANALYTICS_NAME; }

    /**
     * Zero means no device has been set yet, and onScroll never starts a load while it is zero.
     */
    long mIndigoDeviceId = 0;

    /**
     * Set only by a successful load. While it is zero, no further endless-scroll load is started.
     */
    private int mLastLoadReturnCount;
    /**
     * Default only. onCreateView replaces it when history is enabled.
     */
    private int mEndlessScrollVisibleThreshold = 4;
    /**
     * Makes sure one approach to the end of the list triggers only one forceLoad. It is cleared
     * only by a load that returns records, so after an empty page no more loads start.
     */
    private boolean mEndlessScrollLoadInitiated = false;
    private String deviceStateToDisplay;

    /**
     * Set a specific state of this device for which the history will be displayed.
     * @param in_deviceStateToDisplay The state that will be displayed in the history.
     */
    public void setDeviceStateToDisplay(String in_deviceStateToDisplay){
        // Set the internal state of this fragment for the state to display
        deviceStateToDisplay = in_deviceStateToDisplay.toLowerCase();
        // Get the list adapter from the listview
        View view = getView();
        // Before the view exists, the lowercased name is only stored, and onCreateView hands it to
        // the new adapter. A null argument throws on toLowerCase.
        if (view != null) {
            ListView listView = (ListView) view.findViewById(R.id.deviceHistoryFragmentListView);
            if (listView != null) {
                IndigoDeviceHistoryItemAdapter historyAdapter = (IndigoDeviceHistoryItemAdapter) listView.getAdapter();
                if (historyAdapter != null) {
                    // Pass the desired item display state name onto the adapter
                    historyAdapter.setDisplayStateName(deviceStateToDisplay);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_indigo_devices_statehistory, container, false);
        // Get the app preferences for this fragment so we know if the history item display is enabled
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // History counts as enabled when the preference was never set.
        boolean isHistoryEnabled = sharedPreferences.getBoolean("prefKey_dataLoadingCategory_enableHistory", true);

        // Set up the list view with the custom item adapter for device history items
        ListView listView = (ListView) view.findViewById(R.id.deviceHistoryFragmentListView);

        // Get the not enabled textView item
        TextView textView = (TextView) view.findViewById(R.id.deviceHistoryFragmentNotEnabled);

        if (isHistoryEnabled){
            // Initialize the list view adapter
            IndigoDeviceHistoryItemAdapter historyAdapter = new IndigoDeviceHistoryItemAdapter(getActivity());
            // Pass the state name down to the item adapter if we have one
            if (deviceStateToDisplay != null && !deviceStateToDisplay.equalsIgnoreCase("")){
                // An empty name is treated like no name and is not passed to the adapter.
                historyAdapter.setDisplayStateName(deviceStateToDisplay);
            }
            listView.setAdapter(historyAdapter);

            // Then set the endless scrolling parameters
            String historyRecordLimit = sharedPreferences.getString("prefKey_dataLoadingCategory_historicalRecordCount", "25");

            // We will load more items when we get this many before the end
            mEndlessScrollVisibleThreshold = (int)Math.round(Integer.parseInt(historyRecordLimit) * 0.2);
            // The threshold is 20% of the record limit, with a floor of 3. "25" gives round(5.0) =
            // 5, and "10" gives 2, which becomes 3. A non-numeric preference string throws
            // NumberFormatException.
            mEndlessScrollVisibleThreshold = Math.max(mEndlessScrollVisibleThreshold,3);

            // Set the scroll listener so we know when we hit the end
            listView.setOnScrollListener(this);
        }

        // INVISIBLE rather than GONE. setIndigoDevice checks for VISIBLE to decide whether to
        // start the loader, so a disabled history never loads.
        listView.setVisibility(isHistoryEnabled ? View.VISIBLE : View.INVISIBLE);
        textView.setVisibility(isHistoryEnabled ? View.GONE : View.VISIBLE);

        return view;
    }

    @Override
    public Loader<IndigoResponse<IndigoDeviceHistoryRecord>> onCreateLoader(int in_loaderId, Bundle in_bundle) {
        // Create  a new Loader for asynchronously loading data from the Indigo API
        return new IndigoAsyncDeviceHistoryLoader(getActivity(), mIndigoDeviceId);
    }

    /**
     * Success needs both HTTP 200 and no error resource. Any result with records clears the
     * endless-scroll flag, whichever branch handled it.
     */
    @Override
    public void onLoadFinished(Loader<IndigoResponse<IndigoDeviceHistoryRecord>> loader, IndigoResponse<IndigoDeviceHistoryRecord> in_response) {
        // Check if there was successful data returned from the API
        if (in_response.getRequestResponseCode() == 200 && in_response.getErrorMessageResourceId() == 0) {
            // Save the return record count
            mLastLoadReturnCount = in_response.getChangedObjectsCount();
            // pass the loaded data to the list view adapter to update the contents for the current item
            View view = getView();
            // The view may already be gone if the fragment changed before the async load
            // completed.
            if (view != null) {
                ListView listView = (ListView) view.findViewById(R.id.deviceHistoryFragmentListView);
                // The adapter exists because the loader is only started while the list is visible,
                // which means history is enabled.
                IndigoDeviceHistoryItemAdapter lva = (IndigoDeviceHistoryItemAdapter) listView.getAdapter();
                lva.setItems(in_response.getDataObjects());
            }
        } else if (in_response.getRequestResponseCode() == 404 || in_response.getErrorMessageResourceId() == R.string.indigoDevices_history_error_noPluginFound) {
            // Make the plug-in not found text visible
            View view = getView();
            // The view may already be gone if the fragment changed before the async load
            // completed.
            if (view != null) {
                View textView = view.findViewById(R.id.deviceHistoryFragmentPluginNotEnabled);
                textView.setVisibility(View.VISIBLE);
            }
        } else if (in_response.getErrorMessageResourceId() == R.string.indigoDevices_history_error_sqlLoggerNotFound) {
            // Show the SQL logger not found message
            View view = getView();
            if (view != null) {
                RobotoTextView textView = (RobotoTextView) view.findViewById(R.id.deviceHistoryFragmentPluginNotEnabled);
                // Any null references are possibly due to us changing fragments before the async load completed
                if (textView != null) {
                    textView.setText(R.string.indigoDevices_history_error_sqlLoggerNotFound);
                    textView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Show the server's error message
            ((IndigoDroidActivity) getActivity()).showDataCommandErrorMessage(
                    in_response.getErrorMessageResourceId(),
                    in_response.getRequestResponseCode());
        }

        // Check if we had successfully loaded any more data from the server
        if (in_response.getChangedObjectsCount() > 0)
            // If we did load more data this reset the flag so we can check again if we should
            // attempt to run another load more operation
            mEndlessScrollLoadInitiated = false;
    }

    /**
     * May be called after navigating away, so every lookup is null-checked before the adapter is
     * cleared.
     */
    @Override
    public void onLoaderReset(Loader<IndigoResponse<IndigoDeviceHistoryRecord>> in_loader) {
        // Get the view for this fragment.
        // We need this because we may have navigated away and the new fragment is already
        // initialized when this call comes in
        View view = getView();
        if (view != null) {
            // Clear the data from the list view adapter
            ListView listView = (ListView) view.findViewById(R.id.deviceHistoryFragmentListView);
            if (listView != null) {
                final IndigoDeviceHistoryItemAdapter lva = (IndigoDeviceHistoryItemAdapter) listView.getAdapter();
                if (lva != null)
                    lva.setItems(null);
            }
        }
    }

    /**
     * Items below the visible ones = total - visible - first. With 50 total, 10 visible and first
     * 36, 4 remain, so a threshold of 5 triggers a load. Requiring mLastLoadReturnCount > 0 means
     * the loader was already initialized under mFragmentLoaderId before getLoader is called.
     */
    @Override
    public void onScroll(AbsListView in_view, int in_firstVisibleItem, int in_visibleItemCount, int in_totalItemCount) {
        // Check if we aren't already loading more records, this is a valid device ID, and if we loaded some items in the last load attempt
        if (mIndigoDeviceId > 0 && !mEndlessScrollLoadInitiated && mLastLoadReturnCount > 0) {
            // Calculate how many items remain below the visible ones
            int pastContentCount = in_totalItemCount - in_visibleItemCount - in_firstVisibleItem;
            // Check if we are close enough to the end of the current results that we need to load more
            if (pastContentCount <= mEndlessScrollVisibleThreshold) {
                // Set the flag that we initiated the call to retrieve more data
                mEndlessScrollLoadInitiated = true;
                // Force the existing loader to fetch more records
                getActivity().getSupportLoaderManager().getLoader(mFragmentLoaderId).forceLoad();
            }
        }
    }

    // Not used in this fragment but required for the interface implementation
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    /**
     * Set the Indigo device to load in this fragment
     *
     * @param in_indigoDevice The Indigo device to load in the fragment
     */
    public void setIndigoDevice(IndigoDevice in_indigoDevice) {
        // Save the device ID so the history loader can use it
        mIndigoDeviceId = in_indigoDevice.getIndigoItemId();

        // Initialize the Async content loader only if the history list is shown
        if (getView().findViewById(R.id.deviceHistoryFragmentListView).getVisibility() == View.VISIBLE) {
            // Initialize the Android-UI content loader
            getActivity().getSupportLoaderManager().initLoader(mFragmentLoaderId, null, this);
        }
    }
}
