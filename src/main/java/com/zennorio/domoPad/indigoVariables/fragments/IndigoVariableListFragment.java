package com.zennorio.domoPad.indigoVariables.fragments;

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
import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoAsyncVariableLoader;
import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoVariable;
import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoVariablesItemAdapter;

/**
 * Lists variables, either all of them or those in one folder.
 */
public class IndigoVariableListFragment extends IndigoItemListFragment<IndigoVariable, IndigoAsyncVariableLoader, IndigoVariablesItemAdapter> {

    //region LifeCycle Methods
    private static final String ANALYTICS_NAME = "IndigoVariables~Listing";

    public IndigoVariableListFragment(){
        super();

        // An empty name means no folder filter, and onCreateView then hides the folder header.
        mFilterDirectoryName = "";
        mParentListingViewId = R.id.indigoVariablesListFolderName;
        mListViewId = R.id.indigoVariablesListView;
        mFirstLoadPreferenceKey = "pref_uiHints_variables_click_shown";
        mAutoRefreshEnabledKey = "prefKey_guiOptionsCategory_autoRefreshListFragments";

        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    }

    /**
     * Creates an instance of the fragment
     * @param folderId - The folder to filter by
     * @param folderName - The folder name for the Title Bar
     * @return The new Fragment created with the given arguments
     */
    public static IndigoVariableListFragment newInstance(long folderId, String folderName){

        IndigoVariableListFragment f = new IndigoVariableListFragment();
        f.mFilterDirectoryId = folderId;
        f.mFilterDirectoryName = folderName;
        // The analytics screen name is kept only for the unfiltered listing. Folder listings get
        // an empty string.
        f.mGoogleAnalyticsScreenName = TextUtils.isEmpty(folderName) ? ANALYTICS_NAME : "";
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SlideFrameLayout view = (SlideFrameLayout) inflater.inflate(R.layout.fragment_indigo_variables_list, container, false);

        //These are used for initializing the standard elements of the Item List Fragment
        SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshContainer);
        ListView listView = (ListView)view.findViewById(R.id.indigoVariablesListView);
        TextView folderName = (TextView)view.findViewById(R.id.indigoVariablesListFolderName);

        // Show or hide the filter folder name
        if((mFilterDirectoryName != null) && (!mFilterDirectoryName.equalsIgnoreCase(""))) {

            // Setup the back button by default
            folderName.setText("❮ " + mFilterDirectoryName);
            folderName.setOnClickListener(this);

        }else{

            folderName.setVisibility(View.GONE);
            // Replaces the refresh container's layout params with full size and zero margins, so
            // it takes over the space left for the hidden header.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            swipeContainer.setLayoutParams(params);
        }

        //Configure the listfragment
        listView.setAdapter(new IndigoVariablesItemAdapter(getActivity()));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        swipeContainer.setOnRefreshListener(this);


        return view;
    }

    @Override
    public Loader<IndigoResponse<IndigoVariable>> onCreateLoader(int id, Bundle args) {

        // The loader is filtered by the folder id held when it is created.
        IndigoAsyncVariableLoader l = new IndigoAsyncVariableLoader(getActivity(), mFilterDirectoryId);

        // Lets the loader call back into this fragment each time a load starts.
        l.setStartLoadListener(this); //Lets the FragmentLoader signal us each time a load is initiated

        return l;
    }

    //endregion LifeCycle Methods

}
