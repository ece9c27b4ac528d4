package com.zennorio.domoPad.indigoPlugins;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.zennorio.domoPad.guiBase.fragments.IndigoItemListFragment;
import com.zennorio.domoPad.guiBase.views.SlideFrameLayout;
import com.zennorio.domoPad.indigoPlugins.dataAccess.IndigoPlugin;
import com.zennorio.domoPad.indigoPlugins.dataAccess.IndigoPluginAsyncLoader;
import com.zennorio.domoPad.indigoPlugins.dataAccess.IndigoPluginItemAdapter;

/**
 * A fragment representing a list of Indigo plugins.
 */
public class IndigoPluginsListFragment extends IndigoItemListFragment<IndigoPlugin, IndigoPluginAsyncLoader, IndigoPluginItemAdapter> {

    //used to set up Google Analytics screen tracking
    private static final String ANALYTICS_NAME = "IndigoPlugins~List";

    /**
     * Delay in milliseconds before reloading after a command; 1500 ms is 1.5 seconds.
     */
    private static int DELAYED_REFRESH_TIME = 1500;


    public IndigoPluginsListFragment() {
        //set list view ID
        mListViewId = R.id.indigoPluginsListView;

        //set the analytics screen name
        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //create view from xml
        View fragmentView = (SlideFrameLayout)inflater.inflate(R.layout.fragment_indigo_plugins_list, container, false);

        //ste up the list view
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)fragmentView.findViewById(R.id.swipeRefreshContainer);
        ListView itemList = (ListView)fragmentView.findViewById(R.id.indigoPluginsListView);
        // The item click and long-click callbacks are handled by this fragment's base class.
        itemList.setAdapter(new IndigoPluginItemAdapter(getActivity()));
        itemList.setOnItemClickListener(this);
        itemList.setOnItemLongClickListener(this);

        //set list view to review state requests
        swipeRefresh.setOnRefreshListener(this);

        return fragmentView;
    }



    @Override
    public Loader<IndigoResponse<IndigoPlugin>> onCreateLoader(int i, Bundle bundle) {
        IndigoPluginAsyncLoader indigoVariablesLoader = new IndigoPluginAsyncLoader(getActivity());
        // Registers this fragment to be told when a load begins.
        indigoVariablesLoader.setStartLoadListener(this);

        return indigoVariablesLoader;
    }

    /*
     * Reloads the list after a short delay.  This gives the server time to apply a command that was just sent;
     * reloading immediately could retrieve old data instead of reflecting the state changes caused by the
     * user-triggered change.
     */
    public void requestUpdateItemListWithDelay() {
        //have SwipeRefreshLayout circles show up to indicate that something is happening
        View fragmentView = getView();
        // The spinner is shown now, not after the delay, so the wait is visible. It is skipped if
        // there is no view yet.
        if (fragmentView != null) {
            SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)fragmentView.findViewById(R.id.swipeRefreshContainer);

            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(true);
            }
        }

        //add the delayed operation using Handler
        Handler mainHandler = new Handler();
        // Handler() binds to the calling thread's Looper, so the runnable runs on the thread that
        // requested the update.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                Loader itemLoader = getActivity().getSupportLoaderManager().getLoader(mFragmentLoaderId);
                // forceLoad() discards any previously delivered result and fetches a new one, so
                // the list reflects the command just sent.
                itemLoader.forceLoad();
            }
        }, DELAYED_REFRESH_TIME);
    }

}
