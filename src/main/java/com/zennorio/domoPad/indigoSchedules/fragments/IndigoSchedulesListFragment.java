/*
 * Shows Indigo schedules in a swipe-to-refresh list, optionally limited to one folder whose name
 * appears in a clickable header. The constructor and newInstance set the view ids, filter folder
 * id and folder name. onCreateView wires the list, header and refresh gesture to handlers this
 * class inherits from IndigoItemListFragment. onCreateLoader builds the schedules loader for the
 * same folder id.
 */
package com.zennorio.domoPad.indigoSchedules.fragments;

import android.os.Bundle;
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
import com.zennorio.domoPad.indigoSchedules.dataAccess.IndigoSchedule;
import com.zennorio.domoPad.indigoSchedules.dataAccess.IndigoSchedulesItemAdapter;
import com.zennorio.domoPad.indigoSchedules.dataAccess.IndigoSchedulesLoader;

/**
 * Standard list based fragment used to display all indigo schedules
 */
public class IndigoSchedulesListFragment extends IndigoItemListFragment<IndigoSchedule, IndigoSchedulesLoader, IndigoSchedulesItemAdapter>
{
    private static final String ANALYTICS_NAME = "IndigoSchedules-List";

    public IndigoSchedulesListFragment()
    {
        // An empty name is the default, and onCreateView reads it as "no folder", so the header is
        // hidden unless newInstance supplies a name.
        mFilterDirectoryName = "";
        // Ids the base class uses to find the header and the list.
        mParentListingViewId = R.id.indigoIndigoSchedulesListFolderName;
        mListViewId = R.id.indigoSchedulesListView;
        mGoogleAnalyticsScreenName = IndigoSchedulesListFragment.ANALYTICS_NAME;
    }

    /**
     * Creates a new instance of this schedule listing fragment
     * @param varFilterFolderId The indigo folder id to filter the result set by
     * @param varParentFolderName The indigo folder name to show in the header.  Pass empty string to hide it
     */
    public static IndigoSchedulesListFragment newInstance(long varFilterFolderId, String varParentFolderName)
    {
        IndigoSchedulesListFragment fragment = new IndigoSchedulesListFragment();
        fragment.mFilterDirectoryId = varFilterFolderId;
        fragment.mFilterDirectoryName = varParentFolderName;
        fragment.mGoogleAnalyticsScreenName = IndigoSchedulesListFragment.ANALYTICS_NAME;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.fragment_indigo_schedules_list, container, false);
        // The layout root must be a SlideFrameLayout or this cast throws a ClassCastException.
        SlideFrameLayout slideView = (SlideFrameLayout)fragmentView;

        //Setup the layout
        SwipeRefreshLayout swipeView = (SwipeRefreshLayout)slideView.findViewById(R.id.swipeRefreshContainer);
        ListView variableListView = (ListView)slideView.findViewById(R.id.indigoSchedulesListView);
        TextView parentFolderHeader = (TextView)slideView.findViewById(R.id.indigoIndigoSchedulesListFolderName);

        // Both null and an empty string count as "no folder". The header is hidden and the swipe
        // container gets new full-size params with zero margins, replacing the params it had from
        // the layout.
        if(mFilterDirectoryName == null || mFilterDirectoryName.equalsIgnoreCase(""))
        {
            parentFolderHeader.setVisibility(View.GONE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0,0,0,0);

            swipeView.setLayoutParams(layoutParams);
        }
        else
        {
            // A left-pointing chevron goes before the folder name. The click listener is only
            // attached when the header is shown; the base class handles the tap.
            parentFolderHeader.setText("\u276e " + mFilterDirectoryName);
            parentFolderHeader.setOnClickListener(this);
        }

        //Connect up the options
        variableListView.setAdapter(new IndigoSchedulesItemAdapter(getActivity()));
        // Item taps, long presses and the swipe-down refresh all go to this fragment's inherited
        // handlers.
        variableListView.setOnItemClickListener(this);
        variableListView.setOnItemLongClickListener(this);

        swipeView.setOnRefreshListener(this);

        return fragmentView;
    }

    @Override
    public Loader<IndigoResponse<IndigoSchedule>> onCreateLoader(int varLoaderId, Bundle args)
    {
        // The loader uses the same folder id that newInstance set. The start-load listener lets
        // the base fragment react when a load begins.
        IndigoSchedulesLoader loader  = new IndigoSchedulesLoader(getActivity(), mFilterDirectoryId);
        loader.setStartLoadListener(this);
        return loader;
    }
}
