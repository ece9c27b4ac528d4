package com.zennorio.domoPad.indigoActionGroups.fragments;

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
import com.zennorio.domoPad.guiBase.fragments.IndigoListItemFragmentListener;
import com.zennorio.domoPad.guiBase.views.SlideFrameLayout;
import com.zennorio.domoPad.indigoActionGroups.dataAccess.IndigoActionGroup;
import com.zennorio.domoPad.indigoActionGroups.dataAccess.IndigoActionGroupsItemAdapter;
import com.zennorio.domoPad.indigoActionGroups.dataAccess.IndigoAsyncActionGroupLoader;

/**
 * Fragment containing the list view for displaying Indigo Action Groups.
 */
public class IndigoActionGroupsListFragment extends IndigoItemListFragment<IndigoActionGroup, IndigoAsyncActionGroupLoader, IndigoActionGroupsItemAdapter>
{
  /**
   * Analytics tracking name for this view.
   */
  private final static String ANALYTICS_NAME = "ActionGroups~Listing";

  /**
   * Constructor.  Set constants used to connect controls to fragment.
   */
  public IndigoActionGroupsListFragment()
  {
    // An empty name marks the top level. onCreateView then hides the folder label.
    mFilterDirectoryName = "";
    // These ids must match the views onCreateView looks up in fragment_indigo_actiongroups_list.
    mParentListingViewId = R.id.indigoActionGroupsListFolderName;
    mListViewId = R.id.indigoActionGroupsListView;

    mGoogleAnalyticsScreenName = ANALYTICS_NAME;
  }

  /**
   * Creates a new instance of an ActionGroupsListFragment
   *
   * @param listener The listener assigned as the event listener for handling events raised by the fragment.
   * @return Newly created ActionGroupsListFragment instance initialized with a null filter
   */
  public static IndigoActionGroupsListFragment newInstance(IndigoListItemFragmentListener listener)
  {
    IndigoActionGroupsListFragment fragment = new IndigoActionGroupsListFragment();
    // Fields set here are not stored in the arguments Bundle. A fragment the system recreates
    // through the public constructor starts with only the constructor's values.
    fragment.mEventListener = listener;

    fragment.mGoogleAnalyticsScreenName = ANALYTICS_NAME;

    return fragment;
  }

  /**
   * Creates a new instance of an ActionGroupsListFragment
   *
   * @param indigoFolderId The id of the folder whose Action Groups are to be listed
   * @param indigoFolderName The name of the folder whose Action Groups are to be listed
   * @return Newly created ActionGroupsListFragment instance initialized with the values specified
   */
  public static IndigoActionGroupsListFragment newInstance(long indigoFolderId, String indigoFolderName)
  {
    IndigoActionGroupsListFragment fragment = new IndigoActionGroupsListFragment();
    fragment.mFilterDirectoryId = indigoFolderId;
    fragment.mFilterDirectoryName = indigoFolderName;

    // Only a top-level listing gets the analytics screen name; a folder listing gets an empty one.
    // TextUtils.isEmpty treats a null name as top level.
    fragment.mGoogleAnalyticsScreenName = TextUtils.isEmpty(indigoFolderName) ? ANALYTICS_NAME : "";

    return fragment;
  }

  /**
   * Called to have the fragment make an instance of a view.  Within the method, a view should be inflated and returned.
   * This is where the fragment should do any initializations necessary to display its user interface.
   *
   * @param inflater  LayoutInflater object that is be used to inflate any view in the fragment.
   * @param container If non-null, this is the parent view that the fragment's UI should be attached to.
   *                  The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view
   * @param savedInstanceState if non-null, this fragment is being re-constructed from a previous saved state as given
   *                           here
   * @return Returns the view for the fragment's UI, or null.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflate the fragment and get the swipe container and list view animation wrapper
    SlideFrameLayout slideFrameLayout = (SlideFrameLayout) inflater.inflate(R.layout.fragment_indigo_actiongroups_list, container, false);
    SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) slideFrameLayout.findViewById(R.id.swipeRefreshContainer);
    ListView listView = (ListView) slideFrameLayout.findViewById(R.id.indigoActionGroupsListView);
    // A null or empty folder name hides this label. Otherwise it shows the prefix plus the name
    // and navigates back to the parent when clicked.
    TextView parentListingView = (TextView) slideFrameLayout.findViewById(R.id.indigoActionGroupsListFolderName);

    // Prepended to the folder name in the label. The trailing space separates it from the name, so
    // folder Lights shows this prefix followed by Lights.
    String iconFontString = "\u276e ";

    // Set the text of the parent folder label
    if (mFilterDirectoryName != null && !mFilterDirectoryName.equalsIgnoreCase(""))
    {
      // Set the text for the folder view indicator
      parentListingView.setText(String.format("%s%s", iconFontString, mFilterDirectoryName));

      // Set the folder name text to the listener so that we can navigate back to the parent.
      parentListingView.setOnClickListener(this);
    }
    else
    {
      // Hide Folder View Label
      parentListingView.setVisibility(View.GONE);

      // Now resize the swipe container to take up the entire list view
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
      // Full size and zero margins let the refresh container fill the space the hidden label
      // leaves. setLayoutParams replaces any parameters from the layout XML.
      layoutParams.setMargins(0, 0, 0, 0);
      swipeLayout.setLayoutParams(layoutParams);
    }

    // Create a list item adapter we will use for displaying the indigo action group
    listView.setAdapter(new IndigoActionGroupsItemAdapter(getActivity()));
    // The fragment itself handles item clicks, long clicks, label clicks and swipe refresh.
    listView.setOnItemClickListener(this);
    listView.setOnItemLongClickListener(this);

    // Assign the swipe listener to the swipe refresh layout
    swipeLayout.setOnRefreshListener(this);

    // The root is the SlideFrameLayout, not the list view.
    return slideFrameLayout;
  }

  /**
   * Callback interface for Loader objects.  Required because you can have multiple Loaders assigned to a container, each having its own callback.
   *
   * @param id   The ID whose loader is to be created.
   * @param args Any arguments supplied by the caller.
   * @return Returns an instance of the Loader for the requested ID.
   */
  @Override
  public Loader<IndigoResponse<IndigoActionGroup>> onCreateLoader(int id, Bundle args)
  {
    // Return a new loader for the requested ID.  Not really providing support for multiple IDs
    IndigoAsyncActionGroupLoader loader = new IndigoAsyncActionGroupLoader(getActivity(), mFilterDirectoryId);
    // The id and args are ignored. Each call builds a loader for mFilterDirectoryId as it stands
    // at that moment.
    loader.setStartLoadListener(this);

    return loader;
  }
}
