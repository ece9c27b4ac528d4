package com.zennorio.domoPad.guiBase.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncDataLoader;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoItemAdapterBase;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoItemBase;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Generic list fragment that drives a loader for Indigo items, fills the list adapter, and
 * optionally polls the server on a fixed schedule. Subclasses must supply the loader through
 * onCreateLoader.
 */
public class IndigoItemListFragment<T extends IndigoItemBase, L extends IndigoAsyncDataLoader<IndigoResponse<T>, T>, A extends IndigoItemAdapterBase> extends DomoPadFragment implements LoaderManager.LoaderCallbacks<IndigoResponse<T>>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, IndigoAsyncDataLoader.IndigoAsyncDataLoaderStartLoadListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, SharedPreferences.OnSharedPreferenceChangeListener {

	protected static String TAG = "DP.IndigoItemList";
	
	protected long mFilterDirectoryId;
	protected String mFilterDirectoryName;
	protected int mParentListingViewId = 0;
	protected int mListViewId = 0;
	
	protected String mFirstLoadPreferenceKey;
	protected int mFirstLoadUIHintDuration = 7000;
	
	protected IndigoListItemFragmentListener<T> mEventListener;
	
	/**
	 * Every instance owns its own two-thread scheduler, which is used only for the auto-refresh
	 * task.
	 */
	protected ScheduledExecutorService mBackgroundTaskScheduler = Executors.newScheduledThreadPool(2);
	protected ScheduledFuture mListUpdater = null;
	protected int mAutoRefreshFrequency = 2000; //Milliseconds
	protected String mAutoRefreshEnabledKey = null;
	protected boolean mIsAutoRefreshEnabled = false;
	
	//Not saved variables
	private String mLastLoaderRawResponse; //Raw string of what was returned
	private String mLoaderInitialLoadRawResponse; //Raw string of what was returned when we initially loaded our array

	@Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        
        // A listener assigned before attach is kept; otherwise the activity has to implement the
        // interface.
        if (mEventListener == null) {
            try {
                mEventListener = (IndigoListItemFragmentListener<T>)context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement IndigoListItemFragmentListener");
            }
        }
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Saved state wins over the preference, so a restored fragment keeps its earlier
        // auto-refresh choice.
        if (savedInstanceState != null) {
        	mFilterDirectoryId = savedInstanceState.getLong("mFilterDirectoryId");
        	mFilterDirectoryName = savedInstanceState.getString("mFilterDirectoryName");
        	mListViewId = savedInstanceState.getInt("mListViewId");
        	mParentListingViewId = savedInstanceState.getInt("mParentListingViewId");
        	mIsAutoRefreshEnabled = savedInstanceState.getBoolean("mIsAutoRefreshEnabled");
        }
        else {
        	//If we can, try to load an autorefresh setting directly from preferences
        	if (!TextUtils.isEmpty(mAutoRefreshEnabledKey)) {
        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        		// With a key set, auto-refresh is on unless the user has turned it off.
        		mIsAutoRefreshEnabled = preferences.getBoolean(mAutoRefreshEnabledKey, true);
        		Log.d(TAG, "Setting auto-refreshing data list to " + (mIsAutoRefreshEnabled ? "true" : "false"));
        	}
        	else {
        		mIsAutoRefreshEnabled = false; //Force to false
        		Log.d(TAG, "Auto-refreshing settings key not set, defaulting to manual refresh");
        	}
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered here and unregistered in onPause, so preference changes are only handled
        // while the fragment is resumed.
        preferences.registerOnSharedPreferenceChangeListener(this);
        
		//Ensure we're ready to start smashing against the server
    	if (!getActivity().isFinishing() && (mListUpdater == null || mListUpdater.isCancelled())) {
    		//Start a data loader if that hasn't happened yet... but we really shouldn't have that dangling lying around
    		Log.d(TAG, "Kicking off loader as list updater is not scheduled");
    		Loader<L> fragmentDataLoader = getActivity().getSupportLoaderManager().getLoader(mFragmentLoaderId);
    		// Re-attaches the start listener to a loader that survived recreation, so the spinner
    		// logic still runs for it.
    		if (fragmentDataLoader != null) {
    			((IndigoAsyncDataLoader<?, ?>)fragmentDataLoader).setStartLoadListener(this);
    		}
    		getActivity().getSupportLoaderManager().initLoader(mFragmentLoaderId, null, (LoaderManager.LoaderCallbacks<IndigoResponse<T>>) this);
    	}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onStop() {
        super.onStop();
        
        //Cancel our update timer if it's running
        if (mListUpdater != null) {
       		Log.d(TAG, "Canceling list auto-update");
        	mListUpdater.cancel(true);
        	mListUpdater = null;
        }
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mBackgroundTaskScheduler.shutdownNow();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("mFilterDirectoryId", mFilterDirectoryId);
		outState.putString("mFilterDirectoryName", mFilterDirectoryName);
		outState.putInt("mListViewId", mListViewId);
		outState.putInt("mParentListingViewId", mParentListingViewId);
		outState.putBoolean("mIsAutoRefreshEnabled", mIsAutoRefreshEnabled);
	}
	
	@Override
	public Loader<IndigoResponse<T>> onCreateLoader(int id, Bundle args) {
		//We should always override this thing
		return null;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		//Restart the loader if the server URL was changed
		if (key.equalsIgnoreCase("prefKey_connectionCategory_currentServerLocation")) {
			try {
				getActivity().getSupportLoaderManager().destroyLoader(mFragmentLoaderId);
				mLastLoaderRawResponse = null;
				mLoaderInitialLoadRawResponse = null;
				getActivity().getSupportLoaderManager().initLoader(mFragmentLoaderId, null, (LoaderManager.LoaderCallbacks<IndigoResponse<T>>) this);
			}
			catch (Exception ex) {
				//No biggie
			}
		}
	}
	
	@Override
	public void onAsyncLoadStarting() {
		// We'll only display a loading/refreshing dialog if auto-refreshing isn't on and we're not loading
		// just after the initial load
		if (!mIsAutoRefreshEnabled || mLoaderInitialLoadRawResponse == null) {
			View fragmentView = getView();
			if (fragmentView != null) {
				SwipeRefreshLayout ourSwipeRefreshLayout = (SwipeRefreshLayout)fragmentView.findViewById(R.id.swipeRefreshContainer);
				if (ourSwipeRefreshLayout != null) {
					//If we're loading and we don't have any loader data let's always start our spinning circle
					//at the top of the screen, not the middle
					if (mLoaderInitialLoadRawResponse == null) {
						TypedValue ourActionBarHeight = new TypedValue();
						// Places the spinner below the action bar on first load, since the list is
						// still empty.
						getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, ourActionBarHeight, true);
						ourSwipeRefreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(ourActionBarHeight.resourceId));
					}
					
					ourSwipeRefreshLayout.setRefreshing(true);
				}
			}
		}
	}
	
	@Override
	public void onLoadFinished(Loader<IndigoResponse<T>> loader, IndigoResponse<T> data) {
		mLastLoaderRawResponse = ((L)loader).getLastResponseReceived();
		
		View fragmentView = getView();
		if (fragmentView != null) {
			SwipeRefreshLayout ourSwipeRefreshLayout = (SwipeRefreshLayout)fragmentView.findViewById(R.id.swipeRefreshContainer);
			if (ourSwipeRefreshLayout != null) {
				ourSwipeRefreshLayout.setRefreshing(false);
			}
			
			//If we were successful, update our data adapter with our data!
			if (data != null && data.getRequestResponseCode() == HttpURLConnection.HTTP_OK && data.getErrorMessageResourceId() == 0) {
				ListView fragmentListView = getFragmentListView();
				if (fragmentListView != null) {
					//Check to see if our first item in our array is > 0... this would indicate a valid
					//Device, Variable, etc and not the fake folder item that indicates no data was returned from the server
					if (((IndigoItemAdapterBase)fragmentListView.getAdapter()).getItemId(0) <= 0) {
						mLoaderInitialLoadRawResponse = mLastLoaderRawResponse;
					}
					
					//Update the adapter now
					((IndigoItemAdapterBase)fragmentListView.getAdapter()).setItems(data.getDataObjects());
					
					//If we've got a first time view hint setup, let's show it (only do this if there's something to display)
					if (mFirstLoadPreferenceKey != null) {
						// The hint is shown only when the list has items to point at.
						if (data.getDataObjects().size() > 0) {
							SettingsHelper.showUIHint(getActivity(), mFirstLoadPreferenceKey, mFirstLoadUIHintDuration);
						}
					}
				}
				
				//Hide any error messages we might be displaying just to be safe
				IndigoDroidActivity droidActivity = (IndigoDroidActivity)getActivity();
				if (droidActivity != null) {
					droidActivity.clearDataCommandError();
				}
				
				//Setup a task to fire off every mAutoRefreshFrequency milliseconds to update our data loader
				if (mIsAutoRefreshEnabled && mListUpdater == null) {
					Log.d(TAG, String.format("Scheduling auto-updater for %d ms.", mAutoRefreshFrequency));
					mListUpdater = mBackgroundTaskScheduler.scheduleAtFixedRate(requestForceLoad, mAutoRefreshFrequency, mAutoRefreshFrequency, TimeUnit.MILLISECONDS);
				}
			}
			else {
				//We AREN'T successfully... we should have an error message that we can forward up to the activity
				IndigoDroidActivity droidActivity = (IndigoDroidActivity)getActivity();
				if (droidActivity != null && data != null) {
					IndigoDroidActivity.showDataCommandErrorMessage(droidActivity, data.getErrorMessageResourceId(), data.getRequestResponseCode(), true);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onLoaderReset(Loader<IndigoResponse<T>> loader) {
		//Clear our data adapter
		ListView fragmentListView = getFragmentListView();
		if (fragmentListView != null) {
			IndigoItemAdapterBase adapter = (A)fragmentListView.getAdapter();
			if (adapter != null) {
				((IndigoItemAdapterBase)adapter).setItems(null);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
	   //Check to see if we've got some kinda valid device for this
		if (parent.getItemIdAtPosition(position) > 0) {
			IndigoItemBase clickedItem = (IndigoItemBase)parent.getAdapter().getItem(position);
			if (clickedItem == null) {
				Log.d(TAG, "Could not retrieved clicked item from adapter");
				return;
			}
			
			if (clickedItem.getIsDirectory()) {
				((IndigoListItemFragmentListener<IndigoItemBase>)mEventListener).onIndigoItemDirectorySelected(clickedItem);
			}
			else {
				//Take immediate action for something that took place... defined by our subclass
				((IndigoListItemFragmentListener<IndigoItemBase>)mEventListener).onIndigoItemImmediateActivity(clickedItem);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		IndigoItemBase clickedItem = (IndigoItemBase)parent.getAdapter().getItem(position);
		if (clickedItem == null) {
			Log.e(TAG, "Could not retrieve long-clicked item from adapter");
			return false;
		}
		else if (!clickedItem.getIsDirectory()) {
			//View item details in a directory of an item that is actionable from the details view
			((IndigoListItemFragmentListener<IndigoItemBase>)mEventListener).onIndigoItemDetailsRequested(clickedItem);
			return true;
		}
		
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == mParentListingViewId) {
			//Move back to the parent directory view 
			mEventListener.onParentDirectorySelected();
		}
	}

	@Override
	public void onRefresh() {
		requestUpdateItemList();
	}
	
	public void requestUpdateItemList() {
		// A manual refresh is skipped while polling is active, since the scheduled task already
		// forces loads.
		if (!mIsAutoRefreshEnabled || mListUpdater == null) {
			FragmentActivity fragmentActivity = getActivity();
			if (fragmentActivity != null) {
				Loader<L> fragmentDataLoader = fragmentActivity.getSupportLoaderManager().getLoader(mFragmentLoaderId);
				if (fragmentDataLoader != null) {
					fragmentDataLoader.forceLoad();
				}
			}
		}
	}
	
	/**
	 * Runs on a scheduler thread. The isAdded check guards against the fragment having been
	 * detached between runs.
	 */
	private final Runnable requestForceLoad = new Runnable() {
		@Override
		public void run() {
			try {
				//Force a local load from the server
				final FragmentActivity activity = getActivity();
				if (isAdded() && activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (isAdded()) {
									LoaderManager loaderManager = activity.getSupportLoaderManager();
									if (loaderManager != null) {
										Loader<L> dataLoader = loaderManager.getLoader(mFragmentLoaderId);
										if (dataLoader != null) {
											dataLoader.forceLoad();
										}
									}
								}
							}
							catch (Exception e) {
								//Just continue on
							}
						}
					});
				}
			}
			catch (Exception e) {
				//Just continue on
			}
		}
	};
	
	@Override
	public void createDebugPayload() {
		try {
			// Sends the fragment tag and the raw server responses to Crashlytics to help diagnose
			// bad data.
			FirebaseCrashlytics.getInstance().log(String.format("Fragment Tag: %s", getTag()));
			FirebaseCrashlytics.getInstance().log(String.format("Initial Response: %s", mLoaderInitialLoadRawResponse));
			FirebaseCrashlytics.getInstance().log(String.format("Last Response: %s", mLastLoaderRawResponse));
		}
		catch (Exception ex) {
			FirebaseCrashlytics.getInstance().log(String.format("Unable to return loader response: %s", ex.getMessage()));
		}
	}

	private ListView getFragmentListView() {
		// An id of 0 means the fragment's root view is the ListView itself.
		if (mListViewId == 0) {
			return (ListView)getView();
		}
		else {
			if (getView() == null) {
				return null;
			}
			
			return (ListView)getView().findViewById(mListViewId);
		}
	}
	
}
