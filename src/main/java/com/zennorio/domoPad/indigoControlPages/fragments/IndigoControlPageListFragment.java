package com.zennorio.domoPad.indigoControlPages.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.zennorio.domoPad.guiBase.fragments.IndigoItemListFragment;
import com.zennorio.domoPad.guiBase.views.SlideFrameLayout;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinitionAsyncLoader;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinitionsItemAdapter;

/**
 * List of control page definitions, optionally limited to one folder. The host activity may
 * implement IndigoControlPageListFragmentListener; without it the list still loads but offers no
 * context menu.
 */
public class IndigoControlPageListFragment extends IndigoItemListFragment<IndigoControlPageDefinition,IndigoControlPageDefinitionAsyncLoader,IndigoControlPageDefinitionsItemAdapter>
{
    private static final String ANALYTICS_NAME = "ControlPages~Listing";

    //Callback listener to the hosting activity
    private IndigoControlPageListFragmentListener mEventListener = null;

    //Empty constructor required for fragment manager
    public IndigoControlPageListFragment()
    {
        //Set defaults in our parent class
        super();

        // An empty folder name marks the top-level listing, and onCreateView then hides the folder
        // header.
        mFilterDirectoryName = "";
        mParentListingViewId = R.id.indigoCPDefinitionListFolderName;
        mListViewId = R.id.indigoCPDefinitionListView;
        mFirstLoadPreferenceKey = "pref_uiHints_controlPages_click_shown";
        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    }

    //Builder method to add our parameters
    public static IndigoControlPageListFragment newInstance(long directoryIdFilter, String directoryName)
    {
        IndigoControlPageListFragment loginFragment = new IndigoControlPageListFragment();

        loginFragment.mFilterDirectoryId = directoryIdFilter;
        loginFragment.mFilterDirectoryName = directoryName;
        // Only the top-level listing gets an analytics screen name; folder listings are left with
        // an empty name.
        loginFragment.mGoogleAnalyticsScreenName =
                (TextUtils.isEmpty(directoryName)?ANALYTICS_NAME:"");

        return loginFragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        //Register our listener for fragment callbacks
        try {
            // The listener is optional, so a host that does not implement it leaves this null
            // instead of failing the attach.
            mEventListener = (IndigoControlPageListFragmentListener) activity;
        } catch (ClassCastException ex) {
            //Don't raise an error, assume that there isn't any listener
            mEventListener = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState)
    {
        //Inflate our view hierarchy from the layout
        SlideFrameLayout fragmentView = (SlideFrameLayout) layoutInflater.inflate(
                R.layout.fragment_indigo_controlpages_list, viewGroup, false);
        SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipeRefreshContainer);

        //Initialize the ListView with our event handlers
        ListView pageListView = (ListView) fragmentView.findViewById(R.id.indigoCPDefinitionListView);
        TextView parentFolderTextView = (TextView) fragmentView.findViewById(R.id.indigoCPDefinitionListFolderName);

        // Null and empty both mean no folder. Otherwise the header shows a one-character prefix
        // before the folder name, and clicks on it go to this fragment's click handler.
        if (mFilterDirectoryName != null && !mFilterDirectoryName.equalsIgnoreCase("")) {
            parentFolderTextView.setText((char) 10094 + " " + mFilterDirectoryName);
            parentFolderTextView.setOnClickListener(this);
        } else {
            //TODO: Control this with margins in the layout?
            parentFolderTextView.setVisibility(View.GONE);

            //Since we have nothing at the top of the frame, we have to reset the margin on the swipe control
            FrameLayout.LayoutParams swipeContainerParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // These new params replace the ones from the layout. Anything else set there for the
            // swipe container, such as gravity, is dropped along with the top margin.
            swipeContainerParams.setMargins(0, 0, 0, 0);
            swipeContainer.setLayoutParams(swipeContainerParams);
        }
        pageListView.setAdapter(new IndigoControlPageDefinitionsItemAdapter(this.getActivity()));
        pageListView.setOnItemClickListener(this);

        //If we have an active event handler, then enable context menus
        if(mEventListener != null)
        {
            // Context menu actions hand the page to the listener, so the menu is only offered when
            // one was attached.
            registerForContextMenu(pageListView);
        }

        //Additional work for swipe control
        swipeContainer.setOnRefreshListener(this);

        //Pass back our view
        return fragmentView;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Loader manager callbacks for the activity
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Loader<IndigoResponse<IndigoControlPageDefinition>> onCreateLoader(int id, Bundle args)
    {
        // The loader is built with the folder id set in newInstance, so each folder listing loads
        // only its own pages.
        IndigoControlPageDefinitionAsyncLoader asyncPageLoader =
            new IndigoControlPageDefinitionAsyncLoader(getActivity(), this.mFilterDirectoryId);
        asyncPageLoader.setStartLoadListener(this);
        return asyncPageLoader;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Context menu event handlers
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.indigo_controlpages_listfragment_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem contextMenuSelection)
    {
        AdapterView.AdapterContextMenuInfo itemClickInfo =
                (AdapterView.AdapterContextMenuInfo)contextMenuSelection.getMenuInfo();

        //Get the variables we'll need to process this click (0 = no view action)
        int targetWebViewMode = 0;

        //Translate the selected menu options
        switch(contextMenuSelection.getItemId())
        {
            case R.id.indigo_controlPagesList_contextMenuItem_NativeView:
            {
                // Mode values passed to the listener: 2 requests the native view, 1 the web view,
                // and 0 means nothing to launch.
                targetWebViewMode = 2;
                break;
            }
            case R.id.indigo_controlPagesList_contextMenuItem_WebView:
                targetWebViewMode = 1;
                break;

            // Setting a default is handled entirely here and returns early, so it never reaches
            // the listener launch below.
            case R.id.indigo_controlPagesList_contextMenuItem_SetAsDefault:
            {
                //Grab the list view so that we can grab the item we're going to launch as the default
                ListView indigoControlPageList = (ListView) getView().findViewById(R.id.indigoCPDefinitionListView);
                ListAdapter listAdapter = indigoControlPageList.getAdapter();
                IndigoControlPageDefinition selectedItem =
                        (IndigoControlPageDefinition) listAdapter.getItem(itemClickInfo.position);

                //Get the shared preferences so that we can write the default values off
                SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).edit();
                // The id and name are stored as a pair and written in one commit, so the two keys
                // always describe the same page.
                preferenceEditor.putLong("prefKey_guiOptionsCategory_defaultScreen_controlPageId", selectedItem.getIndigoItemId());
                preferenceEditor.putString("prefKey_guiOptionsCategory_defaultScreen_controlPage", selectedItem.getControlPageName());
                // commit() writes synchronously and does not return until the preferences are
                // saved.
                preferenceEditor.commit();

                //Send a confirmation notice to the user so that they understand what happened
                Activity fragmentHost = getActivity();
                // The activity may already be gone by the time this runs, in which case the
                // confirmation is skipped.
                if(fragmentHost != null)
                {
                    Toast.makeText(fragmentHost, fragmentHost.getText(R.string.indigoControlPages_listing_pageSetAsDefaultConfirmation), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        }

        //If we are *supposed* to take some action to load the item, then load it!
        if(targetWebViewMode > 0 && mEventListener != null)
        {
            //Grab the list view so that we can grab the item we're going to launch
            ListView indigoControlPageList = (ListView) getView().findViewById(R.id.indigoCPDefinitionListView);
            ListAdapter listAdapter = indigoControlPageList.getAdapter();
            IndigoControlPageDefinition selectedItem =
                    (IndigoControlPageDefinition) listAdapter.getItem(itemClickInfo.position);

            //Call out to the listener to handle this action
            mEventListener.onWebPageViewRequested(selectedItem, targetWebViewMode);
            return true;
        }

        //If we get here, then we weren't able to handle the context menu item
        return super.onContextItemSelected(contextMenuSelection);
    }
}
