/*
 * Shows a paged history of one variable's values in a ListView when the history preference is on.
 * Pages are loaded with a support Loader, and more are requested as the user scrolls near the end
 * of the list. setIndigoVariable records the variable id and starts the loader if none exists yet;
 * after re-creation, onCreateView reconnects it using the saved id. onLoadFinished hands
 * successful results to the list adapter and shows plugin or logger messages for known errors.
 * onScroll forces another load when the last load returned items and the end of the list is near,
 * and mEndlessScrollLoadInitiated blocks further scroll-triggered loads until that load finishes.
 */
package com.zennorio.domoPad.indigoVariables.fragments;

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
import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoAsyncVariableHistoryLoader;
import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoVariable;
import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoVariableHistory;
import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoVariableHistoryItemAdapter;
import com.zennorio.domoPad.uiViews.RobotoTextView;

public class IndigoVariableHistoryFragment extends DomoPadFragment implements LoaderManager.LoaderCallbacks<IndigoResponse<IndigoVariableHistory>>, AbsListView.OnScrollListener {

    //region Member Variables

    long mIndigoVariableId = 0;
    /**
     * Changed-object count from the last successful load. It starts at 0, so scrolling triggers
     * nothing before the first load returns items, and a load that returns none stops further
     * scroll loads.
     */
    private int mLastLoadReturnCount;
    /**
     * This default of 3 stays when history is disabled; otherwise onCreateView recomputes it.
     */
    private int mEndlessScrollVisibleThreshold = 3;
    /**
     * Set when a scroll load starts and cleared in onLoadFinished on every outcome, so scrolling
     * starts one load at a time.
     */
    private boolean mEndlessScrollLoadInitiated = false;

    //endregion Member Variables

    //region LifeCycle Management

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_indigo_variables_history, container, false);

        //See if the variable history view is enabled
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // History counts as enabled when the preference has never been set.
        boolean historyEnabled = prefs.getBoolean("prefKey_dataLoadingCategory_enableHistory", true);

        ListView historyListView = (ListView)(view.findViewById(R.id.variableHistoryFragmentListView));
        TextView disabledMessaging = (TextView)(view.findViewById(R.id.variableHistoryFragmentNotEnabled));
        if(historyEnabled){

            //configure the ListView
            IndigoVariableHistoryItemAdapter historyAdapter = new IndigoVariableHistoryItemAdapter(getActivity());
            historyListView.setAdapter(historyAdapter);

            //derive the endless scroll threshold from how many items load at a time
            String str = prefs.getString("prefKey_dataLoadingCategory_historicalRecordCount", "25");
            // For example, "25" gives 25 * 0.2 = 5, so the threshold is 5, while "10" gives 2,
            // which max raises to 3. Integer.parseInt throws if the preference text is not a whole
            // number.
            int numItemsNeeded = (int)Math.round(Integer.parseInt(str) * 0.2);
            mEndlessScrollVisibleThreshold = Math.max(numItemsNeeded, 3);

            historyListView.setOnScrollListener(this);

            // On a restore the loader is reconnected here; on first creation it waits for
            // setIndigoVariable.
            if(savedInstanceState != null){

                mIndigoVariableId = savedInstanceState.getLong("mIndigoVariableId");

                // The loader lives in the activity's loader manager under mFragmentLoaderId, the
                // same id used by onScroll and setIndigoVariable.
                getActivity().getSupportLoaderManager().initLoader(mFragmentLoaderId, null, this);
            }
        }

        // setIndigoVariable later uses this visibility to test whether history is enabled.
        historyListView.setVisibility(historyEnabled? View.VISIBLE : View.INVISIBLE);
        disabledMessaging.setVisibility(historyEnabled? View.GONE : View.VISIBLE);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){

        super.onSaveInstanceState(outState);

        outState.putLong("mIndigoVariableId", mIndigoVariableId);
    }

    //endregion Lifecycle Management

    //region Loader Management

    @Override
    public Loader<IndigoResponse<IndigoVariableHistory>> onCreateLoader(int id, Bundle args) {

        //Create the Loader
        return new IndigoAsyncVariableHistoryLoader(getActivity(), mIndigoVariableId);
    }

    @Override
    public void onLoadFinished(Loader<IndigoResponse<IndigoVariableHistory>> loader, IndigoResponse<IndigoVariableHistory> data) {

        // Success needs both HTTP 200 and no error resource; any other outcome leaves
        // mLastLoadReturnCount as it was.
        if(data.getRequestResponseCode() == 200 && data.getErrorMessageResourceId() == 0) {

            //Only update the return count when we successfully load data
            mLastLoadReturnCount = data.getChangedObjectsCount();

            //Add items to the list
            View view = getView();
            if (view != null) {

                ListView historyListView = (ListView)(view.findViewById(R.id.variableHistoryFragmentListView));
                IndigoVariableHistoryItemAdapter adapter = (IndigoVariableHistoryItemAdapter)historyListView.getAdapter();

                adapter.setItems(data.getDataObjects());
            }

        }else if(data.getRequestResponseCode() == 404 || data.getErrorMessageResourceId() == R.string.indigoVariableHistory_error_noPluginFound) {

            View view = getView();
            if (view != null){

                // Shown without changing its text, unlike the logger case below.
                View pluginNotLoadedView = view.findViewById(R.id.variableHistoryFragmentPluginNotEnabled);
                pluginNotLoadedView.setVisibility(View.VISIBLE);
            }

        }else if (data.getErrorMessageResourceId() == R.string.indigoVariableHistory_error_sqlLoggerNotFound){

            //For this particular error we make it a little more clear
            View view = getView();
            if (view != null) {

                // This is the same view as the plugin case, but its text is replaced with the
                // logger message.
                RobotoTextView pluginNotLoadedView = (RobotoTextView) (view.findViewById(R.id.variableHistoryFragmentPluginNotEnabled));
                if (pluginNotLoadedView != null) {

                    pluginNotLoadedView.setText(R.string.indigoVariableHistory_error_sqlLoggerNotFound);
                    pluginNotLoadedView.setVisibility(View.VISIBLE);
                }
            }

        }else{

            //show a unexpected error
            IndigoDroidActivity activity = (IndigoDroidActivity)getActivity();
            // Any other failure goes to the shared error display with the error resource id and
            // the response code.
            IndigoDroidActivity.showDataCommandErrorMessage(getActivity(), data.getErrorMessageResourceId(), data.getRequestResponseCode(), true);
        }

        //reset the endless load flag
        mEndlessScrollLoadInitiated = false;
    }

    @Override
    public void onLoaderReset(Loader<IndigoResponse<IndigoVariableHistory>> loader) {

        // Null checks guard against a call after the view or its adapter is gone.
        View view = getView();
        if(view != null){

            ListView historyListView = (ListView)(view.findViewById(R.id.variableHistoryFragmentListView));
            if(historyListView != null) {

                IndigoVariableHistoryItemAdapter adapter = (IndigoVariableHistoryItemAdapter) historyListView.getAdapter();
                if(adapter != null)
                    adapter.setItems(null);
            }
        }
    }
    //endregion

    //region Endless Scroll Implementation

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

        // For example, with 50 items, 10 visible, the first visible at 36 and a threshold of 5, 50
        // - 10 = 40 is at most 36 + 5 = 41, so another load starts.
        if(!mEndlessScrollLoadInitiated &&
                mLastLoadReturnCount > 0 &&
                (totalItemCount - visibleItemCount) <= (firstVisibleItem + mEndlessScrollVisibleThreshold)){

            //If the last load returned entries and the list is scrolled to within the threshold of its end, start another load
            mEndlessScrollLoadInitiated = true;
            Loader<IndigoResponse<IndigoVariableHistory>> loader = getActivity().getSupportLoaderManager().getLoader(mFragmentLoaderId);
            if(loader != null) {

                // forceLoad makes the existing loader fetch again for the stored variable id.
                loader.forceLoad();
            }
        }
    }

    //endregion Endless Scroll Implementation

    //region Public Interface

    public void setIndigoVariable(IndigoVariable var){

        // Stored first so that onCreateLoader, reached through initLoader below, reads the new id.
        mIndigoVariableId = var.getIndigoItemId();

        // The list is visible only when history is enabled, so disabled history loads nothing;
        // getView must be non-null, so this must be called after onCreateView.
        if(this.getView().findViewById(R.id.variableHistoryFragmentListView).getVisibility() == View.VISIBLE) {

            Loader<IndigoResponse<IndigoVariableHistory>> loader = getActivity().getSupportLoaderManager().getLoader(mFragmentLoaderId);
            // When a loader already exists under this id, nothing more happens here.
            if (loader == null)
                getActivity().getSupportLoaderManager().initLoader(mFragmentLoaderId, null, this);
        }
    }

    //endregion Public Interface
}
