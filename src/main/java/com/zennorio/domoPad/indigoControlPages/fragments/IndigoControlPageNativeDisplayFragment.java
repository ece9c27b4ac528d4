package com.zennorio.domoPad.indigoControlPages.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.helpAndSettings.utilities.TypeFaceProvider;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDisplay;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDisplayAsyncLoader;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDisplayElement;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDisplayLoadResponse;
import com.zennorio.domoPad.indigoControlPages.utilities.CPImageDownloader;
import com.zennorio.domoPad.indigoControlPages.views.CPImageView;
import com.zennorio.domoPad.indigoControlPages.views.ZoomViewInteractionListener;
import com.zennorio.domoPad.indigoControlPages.views.ZoomViewLayout;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;
import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoVariable;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.Locale;

/**
 * Renders an Indigo control page natively inside a ZoomViewLayout and keeps it current by polling
 * the loader. The host activity must implement ControlPageCommandListener. It must also be an
 * IndigoDroidActivity for load errors and an AppCompatActivity for long-click handling.
 */
@SuppressWarnings("Convert2Diamond")
public class IndigoControlPageNativeDisplayFragment extends DomoPadFragment 
        implements LoaderManager.LoaderCallbacks<IndigoControlPageDisplayLoadResponse>, ZoomViewInteractionListener, View.OnLongClickListener {

    /**
     * Interface for communicating back up to the activity the user or interface has requested
     * an action.
     */
    public interface ControlPageCommandListener  {
        /**
         * User has requested server interface go to new control page
         * @param newControlPageId ID value of the new control page
         * @param newControlPageName Name value of the new control page
         * @param opensNewWindow Whether the link is flagged to open in a new window
         * @param isModal Whether the control page was requested as a modal page
         */
        void onNewControlPageRequested(Long newControlPageId, String newControlPageName, boolean opensNewWindow, boolean isModal);

        /**
         * User has requested to return to previous control page
         */
        void onPreviousControlPageRequested();

        /**
         * User has requested a control page to display a list of their control pages
         */
        void onControlPageListRequested();

        /**
         * User requests an Indigo server or plugin command be executed
         * @param commandUrl URL of the Indigo/Plugin command to be executed
         */
        void onServerCommandRequested(String commandUrl);

        /**
         * User requests a device client be opened
         * @param requestedDevice Indigo device to open in new dialog
         */
        void onDeviceClientPopupRequested(IndigoDevice requestedDevice);

        /**
         * User requests the variable editor be opened
         * @param requestedVariable Indigo variable to open in the editor window
         */
        void onVariableEditorPopupRequested(IndigoVariable requestedVariable);

        /**
         * User requests a video window be displayed to show the source indicated by the streamUrl
         * @param videoStreamUrl URL of the stream to display in the video control
         */
        void onVideoFeedPopupRequested(String videoStreamUrl);

        /**
         * No user activity has occurred within the inactivity timeout; screen should be dimmed
         */
        void onDimScreenRequested();
    }

    /**
     * Optional listener, possibly null, told each time a complete page (not a delta update)
     * arrives.
     */
    public interface ControlPageDataListener {
        /**
         * A fully loaded IndigoControlPageDisplay has been received
         * @param loadedControlPage The loaded control page
         */
        void onFullControlPageRetrieved(IndigoControlPageDisplay loadedControlPage);
    }

    private static final String ANALYTICS_NAME = "ControlPages~NativeDisplay";

    private final String TAG = "DP.ControlPage";

    /** IDs for types of images retrieved for external downloading */
    private final int IMAGETYPE_BACKGROUND = 1;
    private final int IMAGETYPE_DEVICESSTATE = 2;
    private final int IMAGETYPE_STATIC = 3;
    private final int IMAGETYPE_VARIABLEVALUE = 4;
    /**
     * These IDs pick the folder in getUrlFromCPImage. REFRESHING skips the "images/" prefix and
     * the encoding, so its file name must already be a relative query.
     */
    private final int IMAGETYPE_REFRESHING = 5;

    /** Adjustments for cutoff captions */
    private final int CAPTION_ADJUSTMENT_WIDTH = 6;
    /**
     * Caption boxes grow by these pixels in each dimension. Centred placements shift by half of
     * the extra width.
     */
    private final int CAPTION_ADJUSTMENT_HEIGHT = 6;

    /** Adjustment for state text */
    private final int STATETEXT_ADJUSTMENT_HEIGHT = 6;

    /** Frequency of inactivity check */
    private final int INACTIVITY_CHECK_INTERVAL_MS = 20 * 1000; // 20 seconds

    /** Indigo ID of control page to render */
    Long mIndigoControlPageId;
    /** Name of the control page */
    String mIndigoControlPageName;

    /** Assigned base URL for server content */
    String mBaseIndigoServerUrl;

    /**
     * Wall-clock millis of the last touch. It stays null until the first onResume, which sets it
     * 20 s before the first inactivity check can unbox it.
     */
    Long mLastUserInteraction;

    /**
     * Read from preferences on a fresh create, restored from saved state otherwise. Popup windows
     * allow zoom regardless of this flag.
     */
    boolean mIsZoomAllowed;

    /** Signifies this display is in a popup window */
    boolean mIsInPopupWindow = false;

    /** Set whether the system is supposed to be showing full screen or normal display mode (needed
     *  so screen rotation events can be properly handled) */
    private boolean mRunningFullScreenMode;

    /** Initial zoom level and current zoom level of rendered control page */
    private float mCurrentZoomLevel = 0.0f;
    private float mFullWidthZoomLevel = 0.0f;

    /**
     * Saved in instance state, so a recreated fragment keeps the caller's retain choice.
     */
    protected boolean mRetainInstance = true;

    /** Interface communication with the activity */
    private ControlPageCommandListener mEventListener;
    private ControlPageDataListener mDataLoadListener;

    /**
     * Three threads shared by page polling, the inactivity check and every refreshing image task.
     * None of these run on the UI thread.
     */
    ScheduledExecutorService mBackgroundTaskScheduler = Executors.newScheduledThreadPool(3);
    ScheduledFuture mControlPageUpdater = null;
    ScheduledFuture mInactivityTimeoutCheck = null;
    /**
     * Keyed by element Indigo ID. The map is cancelled and cleared in onPause and before a full
     * re-render.
     */
    HashMap<Long, ScheduledFuture> mRefreshingImageUpdaters = new HashMap<>();

    /**
     * Default of 60 s. onStart overwrites it from the preference.
     */
    Long mInactivityTimeoutMS = 60000L;
    protected boolean mEnabledHapticFeedback;

    /** Store the last full page and update responses received for debug payload purposes */
    String mLastFullPageResponse;
    /**
     * Raw responses kept only for createDebugPayload.
     */
    String mLastUpdateResponse;

    /** Track control page being managed by the fragment */
    private IndigoControlPageDisplay mControlPageDisplay;

    /**
     * Runs on a scheduler thread. The fragment can detach between the isAdded check and
     * getActivity(), so every failure is swallowed. forceLoad makes the existing loader fetch
     * again, and its result arrives in onLoadFinished. getLoader returns null until initLoader has
     * run.
     */
    private final Runnable requestForceLoad = new Runnable() {
        @Override
        public void run() {
            try {
                // Force a reload of the loader
                if (IndigoControlPageNativeDisplayFragment.this.isAdded()) {
                    LoaderManager lm = getActivity().getSupportLoaderManager();
                    if (lm != null) {
                        Loader l = lm.getLoader(mFragmentLoaderId);
                        if (l != null) {
                            l.forceLoad();
                        }
                    }
                }
            } catch (Exception e) {
                // Ignore errors raised while lifecycle changes are in progress
            }
        }
    };

    /**
     * Runs every 20 s on a scheduler thread. It never resets mLastUserInteraction, so the dim
     * request repeats on every check while the user stays idle. The preference defaults to dimming
     * enabled.
     */
    private final Runnable checkForInactivity = new Runnable() {
        @Override
        public void run() {
            // If it's been longer than inactivity timeout, ask activity to dim screen
            if (System.currentTimeMillis() - mLastUserInteraction > mInactivityTimeoutMS) {
                if (IndigoControlPageNativeDisplayFragment.this.isAdded()) {
                    if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("prefKey_guiOptionsCategory_dimScreenOnInactivity", true)) {
                        mEventListener.onDimScreenRequested();
                    }
                }
            }
        }
    };

    /**
     * The screen name is used by DomoPadFragment for analytics.
     */
    public IndigoControlPageNativeDisplayFragment() {
        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    }

    public boolean getRunningFullScreenMode() {
        return mRunningFullScreenMode;
    }
    public void setRunningFullScreenMode(boolean runningFullScreenMode) {
        this.mRunningFullScreenMode = runningFullScreenMode;
    }

    public void setIsInPopupWindow(boolean inPopupWindow) {
        mIsInPopupWindow = inPopupWindow;
    }
    public boolean isInPopupWindow() {
        return mIsInPopupWindow;
    }

    /**
     * Popup windows always permit zoom, overriding the preference.
     */
    private boolean isZoomAllowed() {
        return mIsZoomAllowed || mIsInPopupWindow;
    }

    public void setDataLoadListener(ControlPageDataListener loadListener) {
        mDataLoadListener = loadListener;
    }

    public static IndigoControlPageNativeDisplayFragment newInstance(IndigoControlPageDefinition cpInfo) {
        IndigoControlPageNativeDisplayFragment displayFragment = new IndigoControlPageNativeDisplayFragment();
        displayFragment.mIndigoControlPageId = cpInfo.getIndigoItemId();
        displayFragment.mIndigoControlPageName = cpInfo.getControlPageName();
        return displayFragment;
    }

    /**
     * Obtains a new instance of the fragment for the given Indigo control page ID
     * @param indigoControlPageId Indigo ID of control page to be rendered
     * @param indigoControlPageName Name of the control page
     */
    @SuppressWarnings("unused")
    public static IndigoControlPageNativeDisplayFragment newInstance(Long indigoControlPageId, String indigoControlPageName, boolean retainInstance) {
        IndigoControlPageNativeDisplayFragment displayFragment = new IndigoControlPageNativeDisplayFragment();
        displayFragment.mIndigoControlPageId = indigoControlPageId;
        displayFragment.mIndigoControlPageName = indigoControlPageName;
        displayFragment.mRetainInstance = retainInstance;
        return displayFragment;
    }

    /**
     * Called to implement any necessary fragment setup, callbacks, etc.
     * @param activity Activity reference
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Register activity as event listener for callbacks
        try {
            // Later callbacks call mEventListener without null checks, so a host that does not
            // implement the interface fails here.
            mEventListener = (ControlPageCommandListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ControlPageCommandListener");
        }
    }

    /**
     * Called to create objects/components for fragment initialization
     * @param savedInstanceState Saved state of the fragment
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get previous state info if we have it
        if (savedInstanceState != null) {
            // Keys must match onSaveInstanceState. A restored mControlPageDisplay lets
            // onCreateView render at once without waiting for the first load.
            mIndigoControlPageId = savedInstanceState.getLong("mIndigoControlPageId");
            mIndigoControlPageName = savedInstanceState.getString("mIndigoControlPageName");
            mRunningFullScreenMode = savedInstanceState.getBoolean("mRunningFullScreenMode");
            mControlPageDisplay = savedInstanceState.getParcelable("mControlPageDisplay");
            mCurrentZoomLevel = savedInstanceState.getFloat("mCurrentZoomLevel");
            mIsZoomAllowed = savedInstanceState.getBoolean("mIsZoomAllowed");
            mIsInPopupWindow = savedInstanceState.getBoolean("mIsInPopupWindow");
            mRetainInstance = savedInstanceState.getBoolean("mRetainInstance");
        }
        else {
            // Apply zoom setting
            @SuppressWarnings("deprecation") SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The zoom preference is read only on a fresh create. Restored fragments keep their
            // saved value.
            mIsZoomAllowed = appSettings.getBoolean("prefKey_guiOptionsCategory_allowControlPageZoom", true);
        }

        // Applied after the restore, so a saved choice overrides the newInstance default.
        setRetainInstance(mRetainInstance);

        SettingsHelper.IndigoServerAddressStruct indigoServerAddress = SettingsHelper.getIndigoServerAddress(getActivity());
        mBaseIndigoServerUrl = String.format(Locale.US, "%s://%s:%d/", indigoServerAddress.serverProtocol, indigoServerAddress.serverHostAddress, indigoServerAddress.serverPort);
    }

    /**
     * Called to create the view for the fragment
     * @param inflater LayoutInflater for creating the view
     * @param container ViewGroup containing the view being created
     * @param savedInstanceState Saved view state
     * @return  New view for the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Creating CP view");
        View rootView = inflater.inflate(R.layout.fragment_indigo_controlpages_nativedisplay, container, false);
        rootView.setBackgroundColor(Color.TRANSPARENT);

        // After rotation or restore the page data is already here, so it is rendered into the
        // fresh view. Otherwise rendering waits for onLoadFinished.
        if (mControlPageDisplay != null) {
            Log.d(TAG, "Rendering complete control page while creating view");
            // Already have a control page display? Use it.
            renderControlPageComplete((FrameLayout)rootView);
        }

        return rootView;
    }

    /**
     * Called when the fragment is starting display
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "Native Display Fragment Starting");

        // Refresh settings
        SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mEnabledHapticFeedback = appSettings.getBoolean("prefKey_guiOptionsCategory_useHapticFeedback", true);
        // The preference is stored in minutes with a default of 1, giving 60000 ms. The cast to
        // long comes before the multiply, so large values do not overflow int.
        mInactivityTimeoutMS = (long)appSettings.getInt("prefKey_guiOptionsCategory_dimScreenOnInactivityTimeOut", 1) * 60000;

        if (mBackgroundTaskScheduler == null) {
            mBackgroundTaskScheduler = Executors.newScheduledThreadPool(3);
        }

        // Register the zoom view listener
        ZoomViewLayout zoomView = (ZoomViewLayout)getView().findViewById(R.id.indigoCPNativeViewElementHost);
        // Registered here and removed in onStop, so zoom callbacks arrive only while the fragment
        // is started.
        zoomView.setScaleChangedListener(this);
    }

    /**
     * Called when the fragment is resuming after a pause
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "Native Display Fragment Resuming");

        // If we have any refreshing images in the IndigoControlPageDisplay, spin up the background updaters
        Log.d(TAG, "Resuming image update tasks");
        if (mRefreshingImageUpdaters == null) {
            mRefreshingImageUpdaters = new HashMap<>();
        }
        if (mControlPageDisplay != null) {
            Log.d(TAG, "Existing page elements found, resuming refreshing images");
            // Iterate looking for refreshing image elements and set rendering tasks to spin up for each
            for (IndigoControlPageDisplayElement element : mControlPageDisplay.getPageDisplayElements()) {
                // onPause cancelled the refreshing tasks, so one is restarted per type 101 element
                // using its refresh duration.
                if (element.getControlTypeId() == 101) {
                    scheduleRefreshingImageUpdate(element.getIndigoItemId(), element.getImageRefreshDuration());
                }
            }
        }

        Log.d(TAG, "Resuming user inactivity check");
        if (mInactivityTimeoutCheck == null) {
            // The first check runs 20 s after resume. onPause nulls this future, so each resume
            // schedules exactly one check.
            mInactivityTimeoutCheck = mBackgroundTaskScheduler.scheduleAtFixedRate(checkForInactivity, INACTIVITY_CHECK_INTERVAL_MS, INACTIVITY_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }

        // Reset on resume so time spent paused does not count as inactivity.
        mLastUserInteraction = System.currentTimeMillis();

        // Spin the loader up
        if (mControlPageUpdater == null || mControlPageUpdater.isCancelled()) {
            Log.d(TAG, "Starting loader up (resumes allowed)");
            getActivity().getSupportLoaderManager().initLoader(mFragmentLoaderId, null, this);
        }
    }

    /**
     * Called when the fragment is pausing
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "Native Display Fragment Pausing");

        // Stop inactivity check is running
        Log.d(TAG, "Pausing inactivity check");
        if (mInactivityTimeoutCheck != null) {
            mInactivityTimeoutCheck.cancel(true);
            mInactivityTimeoutCheck = null;
        }

        // Stop and remove all the refreshing image tasks
        Log.d(TAG, "Pausing image updates");
        if (mRefreshingImageUpdaters != null) {
            for (ScheduledFuture imageUpdater : mRefreshingImageUpdaters.values()) {
                imageUpdater.cancel(true);
            }
            // Cleared so onResume can reschedule without stale futures.
            mRefreshingImageUpdaters.clear();
        }

        // Clear image download queue to prevent background downloads while out of a view
        CPImageDownloader.getInstance().cancelQueuedDownloads();
        Log.d(TAG, "Image downloader queue cleared");
    }

    /**
     * Called when the fragment is stopping
     */
    @Override
    public void onStop() {
        super.onStop();

        Log.d(TAG, "Native Display Fragment Stopping");

        // Stop the updater
        Log.d(TAG, "Stopping control page updates");
        // Polling stops in onStop, not onPause, so a paused but still visible page keeps receiving
        // updates.
        if (mControlPageUpdater != null) {
            mControlPageUpdater.cancel(true);
            mControlPageUpdater = null;
        }

        // Get rid of zoom listener
        ZoomViewLayout zvl = (ZoomViewLayout)getView().findViewById(R.id.indigoCPNativeViewElementHost);
        zvl.setScaleChangedListener(null);
    }

    /**
     * Called when the fragment is being destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release the background scheduler threads
        if (mBackgroundTaskScheduler != null) {
            mBackgroundTaskScheduler.shutdownNow();
            mBackgroundTaskScheduler = null;
        }
    }

    /**
     * Called to save the state of the fragment
     * @param outState Bundle in which to save state information
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // putLong unboxes the page ID, so it must have been set by newInstance or a restore.
        outState.putLong("mIndigoControlPageId", mIndigoControlPageId);
        outState.putString("mIndigoControlPageName", mIndigoControlPageName);
        outState.putBoolean("mRunningFullScreenMode", mRunningFullScreenMode);
        outState.putParcelable("mControlPageDisplay", mControlPageDisplay);
        outState.putFloat("mCurrentZoomLevel", mCurrentZoomLevel);
        outState.putBoolean("mIsZoomAllowed", mIsZoomAllowed);
        outState.putBoolean("mIsInPopupWindow", mIsInPopupWindow);
        outState.putBoolean("mRetainInstance", mRetainInstance);
    }

    /**
     * Called to create the AsyncTaskLoader used to manage the download of Indigo server control pages
     * @param id ID of the loader to create
     * @param args Any arguments to be passed to the loader
     * @return Newly created AsyncTaskLoader
     */
    @Override
    public Loader<IndigoControlPageDisplayLoadResponse> onCreateLoader(int id, Bundle args) {
        // Create the loader and return it
        FragmentActivity fActivity = getActivity();
        // The loader is tied to this page ID. The args bundle is not used.
        return new IndigoControlPageDisplayAsyncLoader(fActivity, mIndigoControlPageId);
    }

    /**
     * Called when the AsyncTaskLoader for this fragment has finished it's work
     * @param loader AsyncTaskLoader which has finished its work
     * @param loadResponse IndigoControlPageDisplayLoadResponse object containing the items loaded
     */
    @Override
    public void onLoadFinished(Loader<IndigoControlPageDisplayLoadResponse> loader, IndigoControlPageDisplayLoadResponse loadResponse) {
        // Loads can finish after the fragment has detached. Those results, and null responses, are
        // dropped.
        if (!isAdded() || loadResponse == null) {
            return;
        }

        // Success needs both HTTP 200 and no error resource ID. Anything else is passed to the
        // activity with both values.
        if (loadResponse.getRequestResponseCode() == 200 && loadResponse.getErrorMessageResourceId() == 0) {
            // Assign device list property to local instance 
            mControlPageDisplay = loadResponse.getControlPageDisplay();

            // Go ahead and ensure we have the control page name assigned
            if (TextUtils.isEmpty(mIndigoControlPageName)) {
                // Refreshing image URLs encode mIndigoControlPageName, so it must hold a value
                // before any of them are built.
                mIndigoControlPageName = mControlPageDisplay.getControlPageName();
            }

            // If we have a complete page, render it with the new data
            if (loadResponse.isResultCompletePage()) {
                Log.d(TAG, "Received complete page data response");
                // Get the last full page response for debug payload purposes
                mLastFullPageResponse = ((IndigoControlPageDisplayAsyncLoader)loader).getLastResponseReceived();
                // If we have a listener registered, let them know a full control page has been retrieved
                if (mDataLoadListener != null) {
                    mDataLoadListener.onFullControlPageRetrieved(mControlPageDisplay);
                }
                renderControlPageComplete((FrameLayout)getView());
            }
            else {
                // If we have a control page element change response, reflect the difference on the page
                ArrayList<Integer> changedElements = loadResponse.getChangedElementIds();
                // An empty change list is still passed on. renderControlPageUpdates does nothing
                // for it.
                if (changedElements.size() > 0) {
                    Log.d(TAG, "Received control page update with changes");
                    // Get the update response for debug payload purposes
                    mLastUpdateResponse = ((IndigoControlPageDisplayAsyncLoader)loader).getLastResponseReceived();
                }
                renderControlPageUpdates(changedElements);
            }

            // If this is the first response, setup updater task
            if (mControlPageUpdater == null) {
                // Polling starts only on the first successful load. The first forced reload comes
                // after 4 s, then one every 1.5 s at a fixed rate.
                mControlPageUpdater = mBackgroundTaskScheduler.scheduleAtFixedRate(requestForceLoad, 4000, 1500, TimeUnit.MILLISECONDS);
            }
        }
        else {
            // Inform activity of issue getting control page data
            IndigoDroidActivity mActivity = (IndigoDroidActivity)getActivity();
            mActivity.showDataCommandErrorMessage(loadResponse.getErrorMessageResourceId(), loadResponse.getRequestResponseCode());
        }

    }

    /**
     * Called when the AsyncTaskLoader for this fragment is resets
     * @param loader AsyncTaskLoader which has reset
     */
    @Override
    public void onLoaderReset(Loader<IndigoControlPageDisplayLoadResponse> loader) {
        // no special reset behavior
    }

    /**
     * Callback triggered in response to user interaction with ZoomViewLayout
     * @param newScaleFactor New zoom scale factor
     */
    @Override
    public void zoomViewScaleFactorChanged(float newScaleFactor) {
        // Keep track of the zoom level so when orientation changes, we can set things back
        mCurrentZoomLevel = newScaleFactor;
    }

    /**
     * Callback triggered when user touches the ZoomViewLayout
     */
    @Override
    public void zoomViewTouchDetected() {
        // Any touch on the page restarts the inactivity timer.
        mLastUserInteraction = System.currentTimeMillis();
    }

    @Override
    public boolean zoomViewDoubleTapDetected() {
        // On double tap, zoom back to full-width display
        View rootView = getView();

        // Double-tap refits to full width and scrolls to the top-left. It reports the tap as
        // handled even when nothing changes.
        if (rootView != null && mControlPageDisplay != null && isZoomAllowed()) {
            ZoomViewLayout zoomView = (ZoomViewLayout) rootView.findViewById(R.id.indigoCPNativeViewElementHost);
            float newZoomWidth = calculatePageWidthZoomLevel(rootView);
            zoomView.setScaleFactor(newZoomWidth);
            zoomViewScaleFactorChanged(newZoomWidth);
            zoomView.scrollTo(0, 0);
            zoomView.invalidate();
        }
        return true;
    }

    @Override
    public void zoomViewLayoutLayoutSizeChanged() {
        // Reset zoom level at full-width on layout changes
        Log.d(TAG, "Received ZoomViewLayout sized changed.");
        if (mControlPageDisplay != null && isZoomAllowed()) {
            View rootView = getView();
            if (rootView != null) {
                // Only reset when currently at the full-width zoom level
                if (Math.abs(mFullWidthZoomLevel - mCurrentZoomLevel) < 0.1) {
                    float newZoomWidth = calculatePageWidthZoomLevel(rootView);
                    ZoomViewLayout zoomView = (ZoomViewLayout) rootView.findViewById(R.id.indigoCPNativeViewElementHost);
                    if (zoomView != null) {
                        Log.d(TAG, String.format("Zooming control page to full width due to container size change. New zoom factor: %f", newZoomWidth));
                        zoomView.setScaleFactor(newZoomWidth);
                        // Set scrollpos so the display doesn't get stuck off-position
                        zoomView.scrollTo(0, 0);
                        zoomViewScaleFactorChanged(newZoomWidth);
                    }
                } else {
                    ZoomViewLayout zoomView = (ZoomViewLayout) rootView.findViewById(R.id.indigoCPNativeViewElementHost);
                    if (zoomView != null) {
                        // Keeps the scroll position inside the new bounds while preserving the
                        // user's zoom.
                        zoomView.constrainScrollPosition();
                    }
                }
            }
        }
    }

    /**
     * On long-click, toggle the ActionBar visibility in full-screen mode
     * @param v View that started the event
     * @return Whether the event was handled
     */
    @Override
    public boolean onLongClick(View v) {
        // Toggle ActionBar visibility if we're in full screen mode
        if (mRunningFullScreenMode) {
            // Long clicks are consumed only in full-screen mode. Otherwise false lets other
            // handling continue.
            if (!((AppCompatActivity)getActivity()).getSupportActionBar().isShowing()) {
                ((AppCompatActivity)getActivity()).getSupportActionBar().show();
            }
            else {
                ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
            }
            return true;
        }
        return false;
    }

    /**
     * Called when fragment debug payload is requested
     */
    @Override
    public void createDebugPayload() {
        // Catches everything so building the debug payload never throws.
        try {
            FirebaseCrashlytics.getInstance().log(String.format("Fragment Tag: %s", getTag()));
            if (mLastFullPageResponse == null) {
                FirebaseCrashlytics.getInstance().log("Last Full Page: -=-=- No full page response captured -=-=-");
            } else {
                FirebaseCrashlytics.getInstance().log(String.format("Last Full Page: %s", mLastFullPageResponse));
            }

            if (mLastUpdateResponse == null) {
                FirebaseCrashlytics.getInstance().log("Last Update: No update since last full page update");
            } else {
                FirebaseCrashlytics.getInstance().log(String.format("Last Update: %s", mLastUpdateResponse));
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log(String.format("Control Page Display - Unable to return loader response: %s", ex.getMessage()));
        }
    }

    /**
     * Renders the complete control page data into the window
     * @param pageHost Parent view where the items should be dropped
     */
    private void renderControlPageComplete(FrameLayout pageHost) {
        ZoomViewLayout zoomView = (ZoomViewLayout)pageHost.findViewById(R.id.indigoCPNativeViewElementHost);

        // An empty host gets the page size and a full-width zoom. A populated host keeps its
        // current zoom and is only cleared and rebuilt.
        if (zoomView.getChildCount() == 0) {           // Check if there are already elements in place since we may be rotating display
            zoomView.setUnscaledWidth(mControlPageDisplay.getPageWidth());
            zoomView.setUnscaledHeight(mControlPageDisplay.getPageHeight());
            float newZoomWidth = calculatePageWidthZoomLevel(pageHost);
            zoomView.setScaleFactor(newZoomWidth);
            zoomViewScaleFactorChanged(newZoomWidth);
            Log.d(TAG, String.format("Control Page Size: %f x %f; Setting zoom level to %f", (float) mControlPageDisplay.getPageWidth(), (float) mControlPageDisplay.getPageHeight(), newZoomWidth));
        }
        else {
            // Cancel the existing refreshing tasks first, because getPrimaryViewForElement
            // schedules a new one for each refreshing image as the page is rebuilt.
            for (ScheduledFuture imageUpdater : mRefreshingImageUpdaters.values()) {
                imageUpdater.cancel(true);
            }
            mRefreshingImageUpdaters.clear();

            zoomView.removeAllViews();
        }

        // Enable long clicks so we can detect when people want to hide/display the action bar
        zoomView.setLongClickable(true);
        zoomView.setOnLongClickListener(this);

        // Set the background color of the view
        if (TextUtils.isEmpty(mControlPageDisplay.getBackgroundColor())) {
            zoomView.setBackgroundColor(Color.WHITE);
        } else {
            // The page colour must be a string Color.parseColor accepts, such as "#RRGGBB". An
            // empty value falls back to white.
            zoomView.setBackgroundColor(Color.parseColor(mControlPageDisplay.getBackgroundColor()));
        }

        // If there's a background image, go get it and add at index 0 in the zoom view
        if (mControlPageDisplay.getBackgroundImageFileName() != null && !mControlPageDisplay.getBackgroundImageFileName().equalsIgnoreCase("")) {
            ImageView imageView = new ImageView(getActivity());
            // The background spans the whole page at 0,0 and is added before any element, so every
            // element draws on top of it.
            ZoomViewLayout.LayoutParams params = new ZoomViewLayout.LayoutParams(mControlPageDisplay.getPageWidth(), mControlPageDisplay.getPageHeight(), 0, 0);
            imageView.setLayoutParams(params);

            // Add image to view and queue up download
            zoomView.addView(imageView);
            CPImageDownloader.getInstance().queueImageViewLoad(getUrlFromCPImage(IMAGETYPE_BACKGROUND, mControlPageDisplay.getBackgroundImageFileName()), imageView);
        }

        // Loop through elements and draw them
        ArrayList<IndigoControlPageDisplayElement> elements = mControlPageDisplay.getPageDisplayElements();
        for (int i = 0; i < elements.size(); i++) {
            IndigoControlPageDisplayElement element = elements.get(i);

            // Add (and fill) the primary view for the element
            boolean renderCaption = true;
            // A null primary view is allowed (no image name, no text, or an error while building).
            // The caption is still drawn.
            View primaryView = getPrimaryViewForElement(element);
            if (primaryView != null) {
                // Add the view to the layout
                zoomView.addView(primaryView);

                // If we have a web client, load the URL and skip caption
                if (primaryView instanceof WebView) {
                    ((WebView)primaryView).loadUrl(element.getUrlFromRawValue());
                    renderCaption = false;
                }
            }

            // Add a caption if we need one (skipped for webviews)
            if (renderCaption) {
                View captionView = getCaptionViewForElement(element);
                if (captionView != null) {
                    zoomView.addView(captionView);

                    // If we have both a primary and caption, then associate them so they can respond in unison
                    if (primaryView instanceof CPImageView) {
                        ((CPImageView)primaryView).setAssociatedCaption(captionView);
                    }
                }
            }
        }

        // Process any download-queued images
        CPImageDownloader.getInstance().processQueuedLoads(getActivity(), true);
    }

    /**
     * Updates the control page display elements with the changed elements received
     */
    private void renderControlPageUpdates(ArrayList<Integer> changes) {
        // Handle updates if we have them
        if (changes.size() > 0) {
            // Requires a live view. Updates only arrive after the first full render into it.
            FrameLayout pageHost = (FrameLayout)getView();
            ZoomViewLayout zoomView = (ZoomViewLayout)pageHost.findViewById(R.id.indigoCPNativeViewElementHost);

            // Loop through the changes and apply them
            for (int i = 0; i < changes.size(); i++) {
                // Get the item for the change
                try {
                    IndigoControlPageDisplayElement changedElement = mControlPageDisplay.getDisplayElement(changes.get(i));

                    if (changedElement != null) {
                        // Pull the associated view from the zoom layout so we can make modifications
                        String elementTagId = String.format("%s", changedElement.getIndigoItemId());

                        // See if we are talking about an image or text caption
                        if (changedElement.getControlTypeId() == 101) {
                            // For refreshing images, just enqueue a download
                            CPImageView imageForUpdate = (CPImageView)zoomView.findViewWithTag(elementTagId);
                            try {
                                // URLEncoder uses form encoding, so '+' is swapped for %20.
                                // Example: "Main Page" becomes "Main%20Page".
                                CPImageDownloader.getInstance().queueImageViewLoad(getUrlFromCPImage(IMAGETYPE_REFRESHING, String.format(Locale.US, "refreshingimage?page=%s&id=%d", URLEncoder.encode(mIndigoControlPageName, "UTF-8").replace("+", "%20"), changedElement.getIndigoItemId())), imageForUpdate, false);
                            } catch (UnsupportedEncodingException ex) {
                                // Not expecting this to occur, but need to catch it anyway
                            }
                        } else {
                            // The webview test must match the one in getPrimaryViewForElement
                            // exactly: state image shown, caption starting with "dp:webview" in
                            // any case, and a non-empty raw value. Otherwise the tagged view is
                            // not a WebView and the cast fails.
                            boolean isWebviewCaptionCommand = !TextUtils.isEmpty(changedElement.getCaptionText()) && changedElement.getCaptionText().toLowerCase().startsWith("dp:webview");
                            if (changedElement.getShowStateImage() && !TextUtils.isEmpty(changedElement.getCaptionText()) && isWebviewCaptionCommand && !TextUtils.isEmpty(changedElement.getValueRaw())) {
                                // WebView element? Load the new source, but don't queue a download
                                WebView webviewForUpdate = (WebView)zoomView.findViewWithTag(elementTagId);
                                // If no view carries the tag this throws. The catch below logs it,
                                // and the remaining elements still update.
                                webviewForUpdate.loadUrl(changedElement.getUrlFromRawValue());
                            } else if (changedElement.getShowStateImage()) {
                                // If the element displays an image, queue up the download
                                Pair<Integer, String> elementImageFileDetails = getImageFilenameForElementState(changedElement);
                                if (elementImageFileDetails.second != null && !elementImageFileDetails.second.equalsIgnoreCase("")) {
                                    CPImageView imageForUpdate = (CPImageView) zoomView.findViewWithTag(elementTagId);
                                    if (imageForUpdate != null) {
                                        CPImageDownloader.getInstance().queueImageViewLoad(getUrlFromCPImage(elementImageFileDetails.first, elementImageFileDetails.second), imageForUpdate);
                                    }
                                }
                            } else if (changedElement.getShowStateText()) {
                                // Pull view by tag and update it if it exists
                                TextView textForUpdate = (TextView) zoomView.findViewWithTag(elementTagId);
                                if (textForUpdate != null) {
                                    textForUpdate.setText(changedElement.getValueLong());
                                    textForUpdate.invalidate();
                                    // The zoom host is told about the changed rectangle as well,
                                    // so the new text is actually redrawn.
                                    zoomView.invalidateScaledRegion(textForUpdate.getLeft(), textForUpdate.getTop(), textForUpdate.getRight(), textForUpdate.getBottom());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Log and continue with the remaining elements
                    Log.e(TAG, "Failed to update control page element: " + e.getMessage());
                }
            }

            // Process any download-queued images
            CPImageDownloader.getInstance().processQueuedLoads(getActivity(), false);
        }
    }

    /**
     * Programmatically builds the primary view for the control page element
     * @param elemDetails Element definition to be rendered as a UI element
     * @return View representing the primary view for the element
     */
    private View getPrimaryViewForElement(IndigoControlPageDisplayElement elemDetails) {
        // Returns null for an element that cannot be rendered or when any exception occurs. The
        // caller then adds only the caption.
        try {
            // If we have a refreshing image, construct the view and queue up download
            if (elemDetails.getControlTypeId() == 101) {
                // A refreshing image needs a non-empty image URL, although its download URL is
                // built from the page name and element ID.
                if (elemDetails.getImageFileURL() != null && !elemDetails.getImageFileURL().equalsIgnoreCase("")) {
                    CPImageView imageView = new CPImageView(getActivity());
                    // Refreshing images use the element's explicit size, and FIT_XY stretches the
                    // image to it. State images instead wrap their natural size.
                    ZoomViewLayout.LayoutParams params = new ZoomViewLayout.LayoutParams(elemDetails.getElementWidth(), elemDetails.getElementHeight(), elemDetails.getElementLeft(), elemDetails.getElementTop());
                    imageView.setLayoutParams(params);

                    // If there are any actions associated with the control, add a click listener to handle them
                    if (elemDetails.hasAssociatedActions()) {
                        imageView.setOnClickListener(displayElementListener);
                        imageView.setOnTouchListener(displayElementTouchListener);
                    }

                    // Stretch the image to fill the element bounds
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Decimal Indigo ID tag. The update pass, the refresh task and the click
                    // listener all find the view by it.
                    imageView.setTag(String.format("%s", elemDetails.getIndigoItemId()));
                    try {
                        CPImageDownloader.getInstance().queueImageViewLoad(getUrlFromCPImage(IMAGETYPE_REFRESHING, String.format(Locale.US, "refreshingimage?page=%s&id=%d", URLEncoder.encode(mIndigoControlPageName, "UTF-8").replace("+", "%20"), elemDetails.getIndigoItemId())), imageView, false);
                    } catch (UnsupportedEncodingException ex) {
                        // Not expecting this error, but just in case...
                    }

                    // Add a task to handle updating the image periodically
                    scheduleRefreshingImageUpdate(elemDetails.getIndigoItemId(), elemDetails.getImageRefreshDuration());

                    return imageView;
                }
            }
            else {
                // If we have a WebView, build it and start loading the URL
                if (elemDetails.getShowStateImage() && !TextUtils.isEmpty(elemDetails.getCaptionText()) && elemDetails.getCaptionText().toLowerCase().startsWith("dp:webview") && !TextUtils.isEmpty(elemDetails.getValueRaw()) ) {
                    WebView webView = new WebView(getActivity());
                    ZoomViewLayout.LayoutParams params = new ZoomViewLayout.LayoutParams(elemDetails.getElementWidth(), elemDetails.getElementHeight(), elemDetails.getElementLeft(), elemDetails.getElementTop());
                    webView.setLayoutParams(params);
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setSupportZoom(true);
                    webSettings.setBuiltInZoomControls(true);
                    //noinspection deprecation
                    webSettings.setDisplayZoomControls(false);
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setUseWideViewPort(true);

                    webView.setWebChromeClient(new WebChromeClient());
                    webView.setWebViewClient(new WebViewClient());

                    // Mostly for lookups
                    webView.setTag(String.format("%s", elemDetails.getIndigoItemId()));

                    return webView;
                }

                // See if we're showing an image or text for the state information
                if (elemDetails.getShowStateImage()) {
                    Pair<Integer, String> stateImageData = getImageFilenameForElementState(elemDetails);
                    String stateImageFileName = stateImageData.second;

                    if (stateImageFileName != null && !stateImageFileName.equalsIgnoreCase("")) {
                        CPImageView imageView = new CPImageView(getActivity());
                        // State images take their natural size, anchored at the element's left and
                        // top.
                        ZoomViewLayout.LayoutParams params = new ZoomViewLayout.LayoutParams(ZoomViewLayout.LayoutParams.WRAP_CONTENT, ZoomViewLayout.LayoutParams.WRAP_CONTENT, elemDetails.getElementLeft(), elemDetails.getElementTop());
                        imageView.setLayoutParams(params);

                        // If there are any actions associated with the control, add a click listener to handle them
                        if (elemDetails.hasAssociatedActions()) {
                            imageView.setOnClickListener(displayElementListener);
                            imageView.setOnTouchListener(displayElementTouchListener);
                        }

                        imageView.setTag(String.format("%s", elemDetails.getIndigoItemId()));
                        CPImageDownloader.getInstance().queueImageViewLoad(getUrlFromCPImage(stateImageData.first, stateImageFileName), imageView);
                        return imageView;
                    }
                    // Invalid image filename
                }
                else if (elemDetails.getShowStateText()) {
                    // See if we have a value
                    if (elemDetails.getValueLong() != null && !elemDetails.getValueLong().equalsIgnoreCase(""))  {
                        TextView stateText = new TextView(getActivity());                                    //                                  Left            Top
                        // State text is 6 px taller and starts 3 px higher, so it stays centred.
                        // Example: top 100 and height 20 becomes top 97 and height 26.
                        ZoomViewLayout.LayoutParams params = new ZoomViewLayout.LayoutParams(elemDetails.getElementWidth(), (elemDetails.getElementHeight() + STATETEXT_ADJUSTMENT_HEIGHT), elemDetails.getElementLeft(), (elemDetails.getElementTop() - STATETEXT_ADJUSTMENT_HEIGHT / 2));
                        stateText.setLayoutParams(params);
                        
                        // If there are any actions associated with the control, add a click listener to handle them
                        if (elemDetails.hasAssociatedActions()) {
                            stateText.setOnClickListener(displayElementListener);
                            stateText.setOnTouchListener(displayElementTouchListener);
                        }
                        
                        stateText.setSingleLine();
                        stateText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        stateText.setTypeface(getTypefaceFromIndigoId(elemDetails.getStateFontType()));
                        stateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, elemDetails.getStateTextFontSize());
                        // A colour Color.parseColor rejects throws here. The outer catch then
                        // leaves the element without a primary view.
                        stateText.setTextColor(Color.parseColor(elemDetails.getStateTextFontColor()));

                        // Align caption
                        switch (elemDetails.getStateTextAlignment()) {
                            case 1: // right
                                stateText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                break;
                            case 0: // left
                                stateText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                break;
                            case -1:
                                stateText.setGravity(Gravity.CENTER);
                                break;
                        }

                        stateText.setText(elemDetails.getValueLong());

                        // Tag element so we can find it again when updating values
                        stateText.setTag(String.format("%s", elemDetails.getIndigoItemId()));
                        return stateText;
                    }
                    // No text to render
                }
            }

        }
        catch (Exception e) {
            Log.e(TAG, String.format("Error processing control page element: %s", e.getMessage()));
        }

        return null;
    }

    /**
     * Programmatically builds the caption view for the control page element
     * @param elemDetails Element definition to be rendered as a UI element
     * @return View representing the caption view for the element
     */
    private View getCaptionViewForElement(IndigoControlPageDisplayElement elemDetails) {
        // Handle captions
        if (elemDetails.getCaptionText() != null && !elemDetails.getCaptionText().equalsIgnoreCase("")) {
            TextView captionText = new TextView(getActivity());
            captionText.setSingleLine();
            captionText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            captionText.setTypeface(getTypefaceFromIndigoId(elemDetails.getCaptionFontType()));
            captionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, elemDetails.getCaptionFontSize());
            captionText.setTextColor(Color.parseColor(elemDetails.getCaptionFontColor()));
            captionText.setText(elemDetails.getCaptionText());

            // Example: a caption of 80 x 20 gets an 86 x 26 box.
            int calculatedWidth = elemDetails.getCaptionWidth() + CAPTION_ADJUSTMENT_WIDTH;
            int calculatedHeight = elemDetails.getCaptionHeight() + CAPTION_ADJUSTMENT_HEIGHT;

            // Set the dimensions and positioning on the TextView based on the details
            int calculatedElemLeft = 0;
            int calculatedElemTop = 0;
            ZoomViewLayout.LayoutParams params;
            // Placement values other than 0, 1, 4, 5 and -1 leave the caption at 0,0 with default
            // gravity.
            switch (elemDetails.getCaptionPlacement()) {
                case 0: // top
                    captionText.setGravity(Gravity.CENTER);
                    // Example: element left 100 and width 50 with caption width 86 gives left 125
                    // - 43 = 82. With element top 200 and caption height 26 the top is 174, so the
                    // caption's bottom edge meets the element.
                    calculatedElemLeft = elemDetails.getElementLeft() + (elemDetails.getElementWidth() / 2) - (calculatedWidth / 2);
                    calculatedElemTop = elemDetails.getElementTop() - calculatedHeight;
                    break;
                case 1: // center
                    captionText.setGravity(Gravity.CENTER);
                    calculatedElemLeft = elemDetails.getElementLeft() + (elemDetails.getElementWidth() / 2) - (calculatedWidth / 2);
                    calculatedElemTop = elemDetails.getElementTop() + (elemDetails.getElementHeight() / 2) - (calculatedHeight / 2);
                    break;
                case 4: // left
                    // Right-aligned text keeps the caption tight against the element's left edge.
                    captionText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    calculatedElemLeft = elemDetails.getElementLeft() - calculatedWidth;
                    calculatedElemTop = elemDetails.getElementTop() + (elemDetails.getElementHeight() / 2) - (calculatedHeight / 2);
                    break;
                case 5: // right
                    captionText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    // The caption starts at the element's right edge, and its text is left-aligned
                    // toward the element.
                    calculatedElemLeft = elemDetails.getElementLeft() + elemDetails.getElementWidth();
                    calculatedElemTop = elemDetails.getElementTop() + (elemDetails.getElementHeight() / 2) - (calculatedHeight / 2);
                    break;
                case -1: // bottom
                    captionText.setGravity(Gravity.CENTER);
                    calculatedElemLeft = elemDetails.getElementLeft() + (elemDetails.getElementWidth() / 2) - (calculatedWidth / 2);
                    calculatedElemTop = elemDetails.getElementTop() + elemDetails.getElementHeight();
                    break;
            }
            params = new ZoomViewLayout.LayoutParams(calculatedWidth, calculatedHeight, calculatedElemLeft, calculatedElemTop);
            captionText.setLayoutParams(params);

            // Tag element so we can find it again when updating values
            captionText.setTag(String.format("%s_Caption", elemDetails.getIndigoItemId()));
            
            // If there are any actions associated with the control, add a click listener to handle them
            if (elemDetails.hasAssociatedActions()) {
                captionText.setOnClickListener(displayElementListener);
                captionText.setOnTouchListener(displayElementTouchListener);
            }
            
            return captionText;
        }
        // Nothing to caption
        return null;
    }

    /**
     * Returns the image type and either a file name or a resolver query. Type 100 is a static
     * image, and types 1 and 2 are state images. Any other type yields (0, null), which callers
     * treat as having no image.
     */
    private Pair<Integer, String> getImageFilenameForElementState(IndigoControlPageDisplayElement elem) {
        int imageType = 0;
        String stateImageFileName = null;
        // Static image elements just return normal state image name
        if (elem.getControlTypeId() == 100) {
            imageType = IMAGETYPE_STATIC;
            stateImageFileName = elem.getImageFileName();
        } else if (elem.getControlTypeId() == 1 || elem.getControlTypeId() == 2) {
            imageType = IMAGETYPE_DEVICESSTATE;

            // If we have a resolver associated with the filename, use that, otherwise stick with normal filename
            if (elem.getImageFileNameNeedsResolver()) {
                try {
                    // A resolver query starting with "resolveimagepath" is later appended
                    // verbatim. The raw value, file name and target name are each URL-encoded, so
                    // each must be non-null.
                    stateImageFileName = String.format(Locale.US, "resolveimagepath?type=%d&value=%s&filename=%s&name=%s", elem.getControlTypeId(), URLEncoder.encode(elem.getValueRaw(), "UTF-8").replace("+", "%20"), URLEncoder.encode(elem.getImageFileName(), "UTF-8").replace("+", "%20"), URLEncoder.encode(elem.getTargetElemName(), "UTF-8").replace("+", "%20"));
                }
                catch (UnsupportedEncodingException ex) {
                    // Not expecting this to occur; fall back to the normal filename
                    stateImageFileName = elem.getImageFileName();
                }
            }
            else {
                // Just use normal filename
                stateImageFileName = elem.getImageFileName();
            }

            // Variable images need to get put in the source when determining full URL to retrieve
            if (elem.getControlTypeId() == 2) {
                // Set after the file name is resolved. Type 2 switches the folder to variables.
                imageType = IMAGETYPE_VARIABLEVALUE;
            }
        }

        return new Pair<>(imageType, stateImageFileName);
    }

    /**
     * Builds base URL plus path. Example: STATIC with "My Light.png" gives base +
     * "images/controls/static/My%20Light.png". An unlisted type gives "images/" + name with no
     * subfolder. Returns "" if encoding fails.
     */
    private String getUrlFromCPImage(int imageTypeId, String imageFilename) {
        try {
            StringBuilder imageUrl = new StringBuilder();
            imageUrl.append(mBaseIndigoServerUrl);

            // See if we have a filename which is just a URL for the image retrieval rather than a filename
            if (imageFilename.startsWith("resolveimagepath") || imageTypeId == IMAGETYPE_REFRESHING) {
                imageUrl.append(imageFilename);
            }
            else {
                imageUrl.append("images/");
                switch (imageTypeId) {
                    case IMAGETYPE_BACKGROUND:
                        imageUrl.append("backgrounds/");
                        break;
                    case IMAGETYPE_DEVICESSTATE:
                        imageUrl.append("controls/devices/");
                        break;
                    case IMAGETYPE_STATIC:
                        imageUrl.append("controls/static/");
                        break;
                    case IMAGETYPE_VARIABLEVALUE:
                        imageUrl.append("controls/variables/");
                        break;
                }
                imageUrl.append(URLEncoder.encode(imageFilename, "UTF-8").replace("+", "%20"));
            }
            return imageUrl.toString();
        }
        catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

    /**
     * Unlisted IDs fall back to arial.ttf. The path handed to TypeFaceProvider is always "fonts/"
     * + file.
     */
    private Typeface getTypefaceFromIndigoId(int indigoTypefaceId) {
        String typefaceFile = "arial.ttf";

        switch (indigoTypefaceId) {
            // "Basic" Fonts
            case 0:     // arial
                typefaceFile = "arial.ttf";
                break;
            case 1:     // arial black
                typefaceFile = "arial_black.ttf";
                break;
            case 2:     // verdana
                typefaceFile = "verdana.ttf";
                break;
            case 3:     // impact
                typefaceFile = "impact.ttf";
                break;
            case 100:   // georgia
                typefaceFile = "georgia.ttf";
                break;
            case 101:   // times new roman
                typefaceFile = "times_new_roman.ttf";
                break;

            // Monotype
            case 200:   // courier new
                typefaceFile = "courier_new.ttf";
                break;
            case 201:   // monaco
                typefaceFile = "monaco.ttf";
                break;

            // Novelty
            case 300:   // comic sans ms
                typefaceFile = "comic_sans_ms.ttf";
                break;

            // Lato
            case 20:    // lato light
                typefaceFile = "Lato-Light.ttf";
                break;
            case 21:    // lato light italic
                typefaceFile = "Lato-LightItalic.ttf";
                break;
            case 22:    // lato medium
                typefaceFile = "Lato-Medium.ttf";
                break;
            case 23:    // lato medium italic
                typefaceFile = "Lato-MediumItalic.ttf";
                break;
            case 24:    // lato heavy
                typefaceFile = "Lato-Heavy.ttf";
                break;
            case 25:    // lato heavy italic
                typefaceFile = "Lato-HeavyItalic.ttf";
                break;
        }

        return TypeFaceProvider.getTypeFace(getActivity(), String.format("fonts/%s", typefaceFile));
    }

    /**
     * Schedules periodic downloads of the refreshing image for the element with the given ID
     * @param refreshingImageElementId ID of the refreshing image element
     */
    private void scheduleRefreshingImageUpdate(final long refreshingImageElementId, int intervalMilliseconds) {
        // Cap minimum interval to 2 seconds
        int updateInterval = Math.max(intervalMilliseconds, 2000);
        Runnable imageUpdateTask = new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread, where the view is looked up by tag on each run, so a
                // rebuilt page's new view is the one updated.
                final View rootView = getView();
                if (rootView == null) {
                    return;
                }
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded() || getView() == null) {
                            return;
                        }
                        ZoomViewLayout zoomViewHost = (ZoomViewLayout)((FrameLayout)getView()).findViewById(R.id.indigoCPNativeViewElementHost);
                        String imageViewTag = String.format("%s", refreshingImageElementId);
                        CPImageView matchingImageView = (CPImageView)zoomViewHost.findViewWithTag(imageViewTag);
                        try {
                            CPImageDownloader.getInstance().queueImageViewLoad(getUrlFromCPImage(IMAGETYPE_REFRESHING, String.format(Locale.US, "refreshingimage?page=%s&id=%d", URLEncoder.encode(mIndigoControlPageName, "UTF-8").replace("+", "%20"), refreshingImageElementId)), matchingImageView, false);
                            // Processed at once, because this task runs on its own and not inside a render
                            // pass.
                            CPImageDownloader.getInstance().processQueuedLoads(getActivity(), false);
                        }
                        catch (UnsupportedEncodingException ex) {
                            // Not expecting this exception, but need to catch it anyway
                        }
                    }
                });
            }
        };

        // Schedule the refreshing image and track its future so it can be cancelled in onPause
        ScheduledFuture elementUpdateTask = mBackgroundTaskScheduler.scheduleAtFixedRate(imageUpdateTask, updateInterval, updateInterval, TimeUnit.MILLISECONDS);
        // Keyed by element Indigo ID, so onPause and a full re-render can cancel every task.
        ScheduledFuture previousUpdateTask = mRefreshingImageUpdaters.put(refreshingImageElementId, elementUpdateTask);
        if (previousUpdateTask != null) {
            previousUpdateTask.cancel(true);
        }
    }

    /**
     * Calculates the ideal zoom level for displaying this control page at full-width
     * @param rootView Parent view of the control page
     * @return Zoom level for full width
     */
    private float calculatePageWidthZoomLevel(View rootView) {
        if (rootView != null && mControlPageDisplay != null) {
            // Scale that fits the page width into the view. Example: view 1080 px wide and page
            // 1200 px gives 0.9. Without zoom allowed the page is drawn at scale 1.
            float fullWidthZoomLevel = isZoomAllowed() ? ((float) rootView.getWidth() * 1f / mControlPageDisplay.getPageWidth() * 1f) : 1f;

            // Guard against a zero zoom level (e.g. view not yet measured)
            if (fullWidthZoomLevel == 0f) {
                // Set to prior currentZoomLevel (or scale 1 if not available)
                fullWidthZoomLevel = mCurrentZoomLevel > 0f ? mCurrentZoomLevel : 1f;
            }

            // This is the default ideal width for a control page display (we will return this calculation)
            mFullWidthZoomLevel = fullWidthZoomLevel;

            return fullWidthZoomLevel;
        }
        // Something was null (presumably rootView)
        return 0f;
    }

    private int getTextAlignmentValue(int alignmentField) {
        switch (alignmentField) {
            case 1:
                return TextView.TEXT_ALIGNMENT_VIEW_END;
            case 0:
                return TextView.TEXT_ALIGNMENT_VIEW_START;
            default:
                return TextView.TEXT_ALIGNMENT_CENTER;
        }
    }

    /**
     * Event listener for user taps of the controls within the display
     */
    private View.OnClickListener displayElementListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags are decimal IDs set when the views were built. Example: "12_Caption" becomes
            // "12". Any failure in the tap handling is logged and ignored.
            try {
                // Figure out which element of the page had the tap
                String tagValue = (String) v.getTag();
                // Strip off the caption suffix to get the core identifier
                if (tagValue.endsWith("_Caption")) {
                    tagValue = tagValue.replace("_Caption", "");
                }
                int tappedElementId = Integer.parseInt(tagValue);
                IndigoControlPageDisplayElement tappedElement = mControlPageDisplay.getDisplayElement(tappedElementId);

                // See if we have a server action associated with the element
                if (tappedElement.getServerActionClass() > 0) {
                    // Generate the execute command URL and send it to the activity for processing
                    String commandUrl = String.format(Locale.US, tappedElement.getServerExecuteCommandFormatString(), mControlPageDisplay.getIndigoItemId(), tappedElement.getIndigoItemId());
                    mEventListener.onServerCommandRequested(commandUrl);
                }

                // See if we have a client action associated with the element
                if (tappedElement.getClientActionType() > 0) {
                    switch (tappedElement.getClientActionType()) {
                        case 1014: // device or variable editor
                            IndigoDevice device = tappedElement.getDeviceDefinition();
                            IndigoVariable variable = tappedElement.getVariableDefinition();
                            if (device != null) {
                                mEventListener.onDeviceClientPopupRequested(device);
                            } else if (variable != null) {
                                mEventListener.onVariableEditorPopupRequested(variable);
                            }
                            break;
                        case 1015: // New control page
                            mEventListener.onNewControlPageRequested(tappedElement.getClientActionLinkTargetId(), tappedElement.getClientActionLinkTarget(), tappedElement.getClientActionLinkOpensNewWindow(), false);
                            break;
                        case 1016: // External URL
                            String linkTarget = tappedElement.getClientActionLinkTarget();
                            if (!TextUtils.isEmpty(linkTarget)) {
                                if (linkTarget.startsWith("rtsp")) {
                                    mEventListener.onVideoFeedPopupRequested(linkTarget);
                                }
                                else if (linkTarget.startsWith("launch")) {
                                    String packageName = linkTarget.replace("launch://", "");
                                    Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                                    if (launchIntent != null) {
                                        // Launch as a new task, resetting the target task if needed
                                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                        startActivity(launchIntent);
                                    }
                                    else {
                                        Toast.makeText(getActivity(), getString(R.string.indigoControlPages_errors_noPackageFound), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                else {
                                    try {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkTarget));
                                        startActivity(browserIntent);
                                    } catch (ActivityNotFoundException ex) {
                                        String errorMessage = "No application for URL: " + linkTarget;
                                        Log.e(TAG, errorMessage);
                                        if (IndigoControlPageNativeDisplayFragment.this.isAdded()) {
                                            Toast.makeText(getActivity(), getString(R.string.indigoControlPages_errors_noActivityForURL), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception ex) {
                                        String errorMessage = "Error launching intent: " + ex.getMessage();
                                        Log.e(TAG, errorMessage);
                                        if (IndigoControlPageNativeDisplayFragment.this.isAdded()) {
                                            Toast.makeText(getActivity(), getString(R.string.indigoControlPages_errors_launchURIIntentError), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                            break;
                        case 1017: // Modal control page
                            mEventListener.onNewControlPageRequested(tappedElement.getClientActionLinkTargetId(), tappedElement.getClientActionLinkTarget(), tappedElement.getClientActionLinkOpensNewWindow(), true);
                            break;
                        case 1018: // Back down a level
                            mEventListener.onPreviousControlPageRequested();
                            break;
                        case 1019: // Back to control page list
                            mEventListener.onControlPageListRequested();
                            break;
                        default:
                            break;
                    }
                }
            }
            catch (Exception ex) {
                Log.e(TAG, "Exception during click event: " + ex.getMessage());
            }
        }
    };

    /**
     * Event listener for interactive button functionality
     */
    private View.OnTouchListener displayElementTouchListener = new View.OnTouchListener() {

        // Bounds are captured in parent coordinates on ACTION_DOWN. ACTION_MOVE relies on rect
        // having been set by a preceding down event.
        private Rect rect;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // This listener always returns false, so the click listener still receives the tap on
            // release. It only adds press feedback.
            switch (event.getActionMasked()) {
                // User just touched
                case MotionEvent.ACTION_DOWN:
                    // Determine button bounds in case finger slides off button
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                    // Decrease button size and add drop-shadow
                    if (v instanceof CPImageView) {
                        CPImageView cpiv = (CPImageView)v;
                        cpiv.setDrawOverlay(true);
                        v.invalidate();

                        // Force a re-caching of the view bounds
                        ((ZoomViewLayout)v.getParent()).invalidateScaledRegion(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    }
                    else {
                        // Non-image views shrink to 92% as press feedback. CPImageViews draw an
                        // overlay instead of scaling.
                        scaleView(v, 1f, 0.92f);
                    }
                    break;

                // Finger raised
                case MotionEvent.ACTION_UP:
                    // Restore scale
                    if (v instanceof CPImageView) {
                        CPImageView cpiv = (CPImageView)v;
                        cpiv.setDrawOverlay(false);
                        v.invalidate();

                        // Force a re-caching of the view bounds
                        ((ZoomViewLayout)v.getParent()).invalidateScaledRegion(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    }
                    else {
                        scaleView(v, v.getScaleX(), 1f);
                    }

                    // Do haptic feedback if enabled
                    if (mEnabledHapticFeedback) {
                        // These flags make the tap feedback ignore the view and system haptic
                        // settings, so only the app preference in mEnabledHapticFeedback gates it.
                        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                    }
                    break;

                // Finger sliding across button
                case MotionEvent.ACTION_MOVE:
                    // Get current global position of button (this changes depending on where the view is scrolled)
                    int currentX = v.getLeft() + (int)event.getX();
                    int currentY = v.getTop() + (int)event.getY();
                    if (!rect.contains(currentX, currentY)) {
                        // Cancel the touch event so other gestures can try to fire
                        ((ZoomViewLayout)v.getParent()).setCancelChildTouch();

                        // Take button back to normal scale
                        if (v instanceof CPImageView) {
                            CPImageView cpiv = (CPImageView)v;
                            cpiv.setDrawOverlay(false);
                            v.invalidate();

                            // Force a re-caching of the view bounds
                            ((ZoomViewLayout)v.getParent()).invalidateScaledRegion(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        }
                        else {
                            scaleView(v, v.getScaleX(), 1f);
                        }
                    }
                    break;
            }

            // Returning false so other events can process normally
            return false;
        }

        /** Scales a view from from to to down to up
         *
         * @param view View to be scaled
         * @param from Starting scale of view (1f for full size)
         * @param to Ending scale f viw (0.92f for reduced 92% size)
         */
        public void scaleView(View view, float from, float to) {
            // Pivot is 0.5 of the view's own size on both axes, so the shrink stays centred.
            // fillAfter keeps the end scale after the 200 ms animation, which is why a separate
            // scale back to 1f is needed on release.
            Animation anim = new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(200);
            anim.setFillAfter(true);
            view.startAnimation(anim);

            // If we have an associated, caption, resize it as well so it looks properly "acted upon"
            if (view instanceof CPImageView) {
                View associatedCaption = ((CPImageView)view).getAssociatedCaption();
                if (associatedCaption != null) {
                    // Recursion stops after one level, because the associated caption is the
                    // TextView built by getCaptionViewForElement, not a CPImageView.
                    scaleView(associatedCaption, from, to);
                }
            }
        }
    };

}
