package com.zennorio.domoPad.indigoEventLog.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncDataLoader;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.indigoEventLog.dataAccess.IndigoAsyncEventLogLoader;
import com.zennorio.domoPad.indigoEventLog.dataAccess.IndigoEventLogEntry;
import com.zennorio.domoPad.indigoEventLog.dataAccess.IndigoEventLogItemAdapter;

import java.net.HttpURLConnection;

/**
 * Shows the Indigo event log. One loader, under mFragmentLoaderId, serves both pull-down refreshes
 * and endless-scroll loads. Its direction is set just before each startLoading() call.
 */
public class IndigoEventLogListFragment extends DomoPadFragment implements LoaderManager.LoaderCallbacks<IndigoResponse<IndigoEventLogEntry>>,
                                                                           AbsListView.OnScrollListener,
                                                                           IndigoAsyncDataLoader.IndigoAsyncDataLoaderStartLoadListener,
                                                                           SwipeRefreshLayout.OnRefreshListener {

    /*
     * These attributes are used in onScroll() to mimic an endless scroll, which is not offered by the
     * standard ListView.  A visible threshold is used to start pre-loading older events before the user
     * scrolls to the end of the list.  The threshold is set as 20% of the preferences setting for the
     * number of records to load from the Indigo Server event log.
     */

    //used to set up Google Analytics screen tracking
    private static final String ANALYTICS_NAME = "EventLog~DisplayList";


    //used to determine whether more items should be loaded while endless list scrolling
    private int mEndlessScrollVisibleThreshold = 5;
    /**
     * onScroll() fires many times during a single scroll, so this flag stops each callback from
     * restarting the loader. It is set when a load is requested and cleared only in
     * onLoadFinished().
     */
    private boolean mEndlessScrollLoadInitiated = false;
    /**
     * List length when older entries were last requested. They are asked for again only once the
     * length has changed, so neither an empty list nor a list already showing the oldest entry
     * asks again on every layout.
     */
    private int mEndlessScrollLastTotal = 0;


    public IndigoEventLogListFragment() {
        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //initialize the loader (on first run)
        getActivity().getSupportLoaderManager().initLoader(mFragmentLoaderId, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //create view from xml
        View fragmentView = inflater.inflate(R.layout.fragment_indigo_eventlog_list, container, false);
        ListView itemList = (ListView)fragmentView.findViewById(R.id.indigoEventLogFragmentListView);

        //ste up the list view
        itemList.setAdapter(new IndigoEventLogItemAdapter(getActivity()));

        //figure out the number to consider for endless scroll rollover detection from preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference is stored as a string, so it is parsed here. A non-numeric value throws
        // NumberFormatException. The default is 30 records.
        int recordCount = Integer.parseInt(prefs.getString("prefKey_dataLoadingCategory_indigoLogRecordCount", "30"));
        // For example, 30 records gives round(6.0) = 6 and 12 gives round(2.4) = 2. Counts below 3
        // give 0, so older entries load only once the last row is visible.
        mEndlessScrollVisibleThreshold = (int)Math.round(recordCount * 0.2D);

        //create detection to support loading older items while endless list scrolling
        itemList.setOnScrollListener(this);

        //set list view to review state requests
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)fragmentView.findViewById(R.id.swipeRefreshContainer);
        swipeRefresh.setOnRefreshListener(this);

        return fragmentView;
    }


    @Override
    public Loader<IndigoResponse<IndigoEventLogEntry>> onCreateLoader(int i, Bundle bundle) {
        IndigoAsyncEventLogLoader indigoEventDataLoader = new IndigoAsyncEventLogLoader(getActivity());
        // With this registered, onAsyncLoadStarting() shows the refresh spinner whenever the
        // loader begins, whatever triggered the load.
        indigoEventDataLoader.setStartLoadListener(this);

        return indigoEventDataLoader;
    }


    @Override
    public void onAsyncLoadStarting() {
        // A load can start while no view exists, so the view and the refresh layout are checked
        // for null.
        View fragmentView = getView();

        if (fragmentView != null) {
            SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)fragmentView.findViewById(R.id.swipeRefreshContainer);

            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(true);
            }
        }
    }


    /**
     * A load only succeeds with HTTP 200 and an error resource id of 0; anything else shows the
     * error message. The scroll flag is cleared either way, so a failed load can be retried by
     * scrolling again.
     */
    @Override
    public void onLoadFinished(Loader<IndigoResponse<IndigoEventLogEntry>> indigoEventDataLoader, IndigoResponse<IndigoEventLogEntry> indigoResponse) {
        //stop the refresh indicator
        if (getView() != null) {
            SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)getView().findViewById(R.id.swipeRefreshContainer);
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        }

        //set the data if it all went well
        if (indigoResponse.getRequestResponseCode() == HttpURLConnection.HTTP_OK && indigoResponse.getErrorMessageResourceId() == 0) {
            View fragmentView = getView();
            if (fragmentView != null) {
                //get adapter to add items to list
                ListView eventLogListView = (ListView)fragmentView.findViewById(R.id.indigoEventLogFragmentListView);
                // The adapter is the one attached in onCreateView().
                IndigoEventLogItemAdapter logItemAdapter = (IndigoEventLogItemAdapter)eventLogListView.getAdapter();

                //add the items
                logItemAdapter.setItems(indigoResponse.getDataObjects());
            }
        } else {
            //something went wrong, so display an error message
            IndigoDroidActivity droidActivity = (IndigoDroidActivity)getActivity();
            droidActivity.showDataCommandErrorMessage(indigoResponse.getErrorMessageResourceId(), indigoResponse.getRequestResponseCode());
        }

        //reset flag to support loading older items while endless list scrolling
        mEndlessScrollLoadInitiated = false;
    }


    @Override
    public void onLoaderReset(Loader<IndigoResponse<IndigoEventLogEntry>> indigoEventDataLoader) {
        //clear the list
        if (getView() != null) {
            ListView eventLogListView = (ListView)getView().findViewById(R.id.indigoEventLogFragmentListView);
            if (eventLogListView != null) {
                IndigoEventLogItemAdapter logItemAdapter = (IndigoEventLogItemAdapter)eventLogListView.getAdapter();
                if (logItemAdapter != null) {
                    // Passing null clears the adapter's items when the loader's data is no longer
                    // valid.
                    logItemAdapter.setItems(null);
                }
            }
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    /**
     * Loads when at most the threshold number of rows remain below the visible ones. For example,
     * with 50 total, 10 visible and a threshold of 6, it triggers once the first visible row
     * reaches 34 (50 - 34 - 10 = 6). A short list meets the condition on the first callback; an
     * empty list, or one whose length has not changed since the last request, does not load.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        //request to load older items if scrolled down to enough of the old event items
        if (!mEndlessScrollLoadInitiated && totalItemCount != mEndlessScrollLastTotal
                && totalItemCount - visibleItemCount <= firstVisibleItem + mEndlessScrollVisibleThreshold) {
            //set loading indicator
            mEndlessScrollLoadInitiated = true;
            mEndlessScrollLastTotal = totalItemCount;

            Loader eventLogLoader = this.getActivity().getSupportLoaderManager().getLoader(mFragmentLoaderId);
            if (eventLogLoader != null) {
                //tell the loader the direction of data request it needs to make
                ((IndigoAsyncEventLogLoader)eventLogLoader).setLoaderDirection(IndigoAsyncEventLogLoader.RetrievalDirection.OlderEntries);

                //start it loading
                eventLogLoader.startLoading();
            }
        }
    }


    //pull-down refresh requests entries newer than those in the list
    @Override
    public void onRefresh() {
        // Pull-down refresh and the explicit update request take the same path.
        requestUpdateItemList();
    }


    //Requests to have items fill in the list with request to load newer entries than those in the list.
    public void requestUpdateItemList() {
        //to make sure this doesn't try to auto-load in the background while user tries to manually pull-down load in onRefresh()
        mEndlessScrollLoadInitiated = true;

        //have to reset the scroll position or the refresh pull-down doesn't get detected
        ListView eventLogListView = getView().findViewById(R.id.indigoEventLogFragmentListView);
        eventLogListView.setSelectionAfterHeaderView();

        //request an update from the database given this
        Loader eventLogLoader = getActivity().getSupportLoaderManager().getLoader(mFragmentLoaderId);
        // If the loader exists, it is pointed at newer entries and restarted. Otherwise
        // initLoader() creates it through onCreateLoader(), and no direction is set on that path.
        if (eventLogLoader != null) {
            //tell the loader the direction of data request it needs to make
            ((IndigoAsyncEventLogLoader)eventLogLoader).setLoaderDirection(IndigoAsyncEventLogLoader.RetrievalDirection.NewerEntries);

            //start it loading
            eventLogLoader.startLoading();
        } else {
            //loader has not been initialized for some reason, so initialize it
            getActivity().getSupportLoaderManager().initLoader(mFragmentLoaderId, null, this);
        }
    }
}
