package com.zennorio.domoPad.indigoDevices.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.zennorio.domoPad.guiBase.fragments.IndigoItemListFragment;
import com.zennorio.domoPad.guiBase.views.SlideFrameLayout;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoAsyncDeviceLoader;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevicesItemAdapter;

import java.util.ArrayList;

/**
 * Device listing, optionally limited to one folder. Every load result is also passed to the host
 * activity.
 */
public class IndigoDeviceListFragment extends IndigoItemListFragment<IndigoDevice,IndigoAsyncDeviceLoader,IndigoDevicesItemAdapter> {

    /**
     * Only the unfiltered listing reports the analytics screen name, and a folder listing gets an
     * empty name. These assignments run after the constructor defaults and override them.
     */
    public static IndigoDeviceListFragment newInstance(long in_filterFolderId, String in_filterFolderName) {
        IndigoDeviceListFragment newFragment = new IndigoDeviceListFragment();
        newFragment.mFilterDirectoryId = in_filterFolderId;
        newFragment.mFilterDirectoryName = in_filterFolderName;
        newFragment.mGoogleAnalyticsScreenName = TextUtils.isEmpty(in_filterFolderName) ? ANALYTICS_NAME : "";

        return newFragment;
    }

    private static final String ANALYTICS_NAME = "Devices~Listing";
    /**
     * An empty folder name means the listing is unfiltered.
     */
    public IndigoDeviceListFragment() {
        mParentListingViewId = R.id.indigoDevicesListFolderName;
        mListViewId = R.id.indigoDevicesListView;
        mFilterDirectoryName = "";
        mFirstLoadPreferenceKey = "pref_uiHints_devices_click_shown";
        mAutoRefreshEnabledKey = "prefKey_guiOptionsCategory_autoRefreshListFragments";
        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Ensure that the activity hosting this fragment implements our interface
        try {
            // The host activity must implement the listener. A failed cast is rethrown with the
            // activity's name, so a wrong host fails at attach time instead of on the first load.
            mDeviceListUpdatedListener =
                    (IndigoDeviceListUpdatedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IndigoDeviceListUpdatedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SlideFrameLayout rootView = (SlideFrameLayout)inflater.inflate(R.layout.fragment_indigo_devices_list, container, false);

        SwipeRefreshLayout swipeRefresh =
                (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshContainer);
        // Find the ListView in the view hierarchy
        ListView listView = (ListView) rootView.findViewById(R.id.indigoDevicesListView);
        TextView folderName = (TextView) rootView.findViewById(R.id.indigoDevicesListFolderName);
        // A null folder name and an empty one are handled the same way. The header is hidden, and
        // the swipe container gets full-size layout params with zero margins.
        if (mFilterDirectoryName == null || mFilterDirectoryName.equalsIgnoreCase("")) {
            // hide the directory name text view if there is no folder to display
            folderName.setVisibility(View.GONE);
            // Adjust the layout params of the swipe refresh control
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                    (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            swipeRefresh.setLayoutParams(layoutParams);
        } else {
            // show folder name and set click listener
            folderName.setText("\u276E " + mFilterDirectoryName);
            // The folder header gets a left-pointing arrow prefix and uses this fragment as its
            // click listener.
            folderName.setOnClickListener(this);
        }

        // Initialize the list view adapter
        IndigoDevicesItemAdapter listViewAdapter = new IndigoDevicesItemAdapter(getActivity());
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        swipeRefresh.setOnRefreshListener(this);

        return rootView;
    }

    @Override
    public Loader<IndigoResponse<IndigoDevice>> onCreateLoader(int in_loaderId, Bundle in_bundle) {
        // Create  a new Loader for asynchronously loading data from the Indigo API
        IndigoAsyncDeviceLoader asyncLoader = new IndigoAsyncDeviceLoader(getActivity(),mFilterDirectoryId);
        // The loader reports the start of each load back to this fragment.
        asyncLoader.setStartLoadListener(this);
        return asyncLoader;
    }

    @Override
    public void onLoadFinished(Loader<IndigoResponse<IndigoDevice>> loader, IndigoResponse<IndigoDevice> in_response) {

        // The base class handles the response first, and then the raw data objects are forwarded.
        // A null response is not forwarded to the listener.
        super.onLoadFinished(loader,in_response);

        // Pass the updated device list to the containing activity so other fragments can use it as well
        if (in_response != null)
            mDeviceListUpdatedListener.onDeviceListUpdated(in_response.getDataObjects());
    }

    /**
     * This interface must be implemented by activities that contain this fragment to allow an
     * interaction in this fragment to be communicated to the activity and potentially other fragments
     * contained in that activity.
     */
    public interface IndigoDeviceListUpdatedListener {
        void onDeviceListUpdated(ArrayList<IndigoDevice> in_updatedItems);
    }
    IndigoDeviceListUpdatedListener mDeviceListUpdatedListener;
}
