package com.zennorio.domoPad.indigoControlPages.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncDataLoader;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;
import com.zennorio.domoPad.indigoControlPages.utilities.IndigoDroidWebClient;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoAsyncDeviceLoader;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;

/**
 * Shows a control page in a WebView. Links in the page can ask for a device popup or an app
 * launch. Device lookups go through a loader, and the device found is handed to the host activity,
 * which must implement WebControlPageCommandListener.
 */
public class IndigoControlPageWebDisplayFragment extends DomoPadFragment
    implements View.OnTouchListener, View.OnLongClickListener, IndigoDroidWebClient.DomoPadWebClientHost,
        LoaderManager.LoaderCallbacks<IndigoResponse<IndigoDevice>>,
        IndigoAsyncDataLoader.IndigoAsyncDataLoaderStartLoadListener
{
    private static final String ANALYTICS_NAME = "ControlPages~WebDisplay";
    private final String DEVICE_ACTION_POPUP = "DeviceActionPopup";

    //Member variables that keep track of the hosted control page and parent control fields
    private IndigoControlPageDefinition mControlPage;
    private boolean mRunningFullScreenMode;

    //State persistence for flagging a URL for addressing
    private String mSavedStateUrl = null;
    /**
     * Device name read by onCreateLoader; it must be set before the loader is created or reloaded.
     */
    private String mActionRequestedDevice = null;
    /**
     * Raw text of the last device response, taken from the loader on every finished load.
     */
    private String mLastLoaderRawResponse;

    //Interface for the host to handle device popup requests
    public interface WebControlPageCommandListener
    {
        void onDeviceClientPopupRequested(IndigoDevice targetDevice);
    }
    private WebControlPageCommandListener mEventListener;

    //Public getters and setters for managing the state of the object
    public boolean getRunningFullScreenMode(){ return mRunningFullScreenMode; }
    public void setRunningFullScreenMode(boolean newValue){ mRunningFullScreenMode = newValue; }

    //Empty constructor required by fragment host
    public IndigoControlPageWebDisplayFragment()
    {
        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
    }

    //Builder method to construct and populate the object
    public static IndigoControlPageWebDisplayFragment newInstance(IndigoControlPageDefinition controlPage)
    {
        //Construct our new instance and set the control page that we're viewing
        IndigoControlPageWebDisplayFragment queueFragment = new IndigoControlPageWebDisplayFragment();
        // The page is only held in a field, so onSaveInstanceState stores it and onCreate reads it
        // back after recreation.
        queueFragment.mControlPage = controlPage;
        queueFragment.mGoogleAnalyticsScreenName = ANALYTICS_NAME;

        return queueFragment;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Host activity event handlers and fragment layout methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //If we have saved values then restore the current selection and device
        if(savedInstanceState != null)
        {
            // Restores the page and mode from before recreation, plus the URL the web view had
            // reached. onCreateView needs mControlPage to be non-null.
            this.mControlPage = savedInstanceState.getParcelable("mControlPage");
            this.mRunningFullScreenMode =savedInstanceState.getBoolean("mRunningFullScreenMode");
            this.mSavedStateUrl = savedInstanceState.getString("mSavedStateUrl");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState)
    {
        //Inflate our view hierarchy from the layout
        View layoutInflaterView = layoutInflater.inflate(R.layout.fragment_indigo_controlpages_webdisplay, viewGroup, false);

        //Preload all of the settings that we'll need for the webview and add the data to our instance variables
        SharedPreferences applicationSettings = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        SettingsHelper.IndigoServerAddressStruct serverAddressStruct= SettingsHelper.getIndigoServerAddress(this.getActivity());

        // This URL also supplies the host passed to the web client below.
        String controlPageUrl = mControlPage.generateControlPageUrl(getActivity());

        //Configure our web view controller
        WebView contentWebView = (WebView) layoutInflaterView.findViewById(R.id.indigoCPWebDisplayViewport);
        // The web client gets the server credentials and SSL setting, together with the host part
        // of the control page URL. This fragment receives its device and app launch requests.
        contentWebView.setWebViewClient(new IndigoDroidWebClient(serverAddressStruct.username,
                                                                serverAddressStruct.password,
                                                                Uri.parse(controlPageUrl).getHost(),
                                                                serverAddressStruct.allowAllSSL,
                                                                this));
        contentWebView.setOnTouchListener(this);
        contentWebView.setOnLongClickListener(this);

        //Configure the webview settings so that we show the best possible content
        WebSettings browserSettings = contentWebView.getSettings();
        //Detect whether we need to show the zoom controls and enable/disable accordingly
        boolean allowWebViewZoom = applicationSettings.getBoolean(
                "prefKey_guiOptionsCategory_allowControlPageZoom", true);


        // Zoom follows the user setting, which is on by default, but the on-screen zoom buttons
        // are always hidden. Overview mode with a wide viewport makes the page start zoomed out to
        // fit the width.
        browserSettings.setJavaScriptEnabled(true);
        browserSettings.setSupportZoom(allowWebViewZoom);
        browserSettings.setBuiltInZoomControls(allowWebViewZoom);
        browserSettings.setDisplayZoomControls(false);
        browserSettings.setLoadWithOverviewMode(true);
        browserSettings.setUseWideViewPort(true);

        //If we are restoring saved state, then resume on the saved URL
        if(mSavedStateUrl != null && !mSavedStateUrl.equalsIgnoreCase(""))
        {
            // A URL saved at the last onSaveInstanceState wins over the page's start URL, so
            // navigation inside the page survives recreation. A null or empty value falls back to
            // the start URL.
            contentWebView.loadUrl(mSavedStateUrl);
        }
        else
        {
            contentWebView.loadUrl(controlPageUrl);
        }

        //Pass back our view
        return layoutInflaterView;
    }

    @Override
    public void onAttach(Activity activityInterface)
    {
        super.onAttach(activityInterface);

        //Register our listener for the selection dialogs
        try {
            // Unlike the list fragment, this fragment requires the listener. A host without it
            // fails at attach time with a message naming the interface.
            mEventListener = (WebControlPageCommandListener) activityInterface;
        } catch (ClassCastException ex)
        {
            throw new ClassCastException(activityInterface.toString() + " must implement WebControlPageCommandListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceStateBundle)
    {
        super.onSaveInstanceState(saveInstanceStateBundle);

        //Save off the data objects that we're currently displaying
        saveInstanceStateBundle.putParcelable("mControlPage", this.mControlPage);
        saveInstanceStateBundle.putBoolean("mRunningFullScreenMode", this.mRunningFullScreenMode);

        //Save the URL that the web view is currently at
        WebView targetView = ((WebView) getView().findViewById(R.id.indigoCPWebDisplayViewport));
        // getUrl may return null if nothing has loaded yet, which onCreateView treats the same as
        // no saved URL.
        saveInstanceStateBundle.putString("mSavedStateUrl", targetView.getUrl());
    }

    @Override
    public void onPrepareOptionsMenu(Menu actionBarMenu)
    {
        //Grab the view if we can and use it to construct our buttons
        View hostFragmentView = getView();
        // The menu can be prepared before the view exists; then both buttons are shown disabled.
        WebView hostWebView = (hostFragmentView == null?null:(WebView) hostFragmentView.findViewById(R.id.indigoCPWebDisplayViewport));

        //Get references to our menu items
        MenuItem backButton = actionBarMenu.findItem(R.id.actionBar_webView_Back);
        if(backButton != null)
        {
            //Flip the button on or off depending on whether or not there is anything to back up to
            backButton.setEnabled(hostWebView != null && hostWebView.canGoBack());
            // The enabled state and the icon come from the same history check, so they always
            // agree.
            backButton.setIcon(hostWebView != null && hostWebView.canGoBack() ? R.drawable.actionbar_icon_back : R.drawable.actionbar_icon_back_disabled);
        }

        MenuItem forwardButton = actionBarMenu.findItem(R.id.actionBar_webView_Forward);
        if(forwardButton != null)
        {
            forwardButton.setEnabled(hostWebView != null && hostWebView.canGoForward());
            forwardButton.setIcon(hostWebView != null && hostWebView.canGoForward() ? R.drawable.actionbar_icon_forward : R.drawable.actionbar_icon_forward_disabled);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Loader manager callbacks and other loader methods for retrieving data from the server
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Loader<IndigoResponse<IndigoDevice>> onCreateLoader(int id, Bundle args)
    {
        //Construct a loader using the device that we need
        IndigoAsyncDeviceLoader asyncReceiverLoader =
            new IndigoAsyncDeviceLoader(getActivity(), mActionRequestedDevice);
        // The start-load callback is required by the interface but does nothing here.
        asyncReceiverLoader.setStartLoadListener(this);
        return asyncReceiverLoader;
    }

    @Override
    public void onAsyncLoadStarting() {
        //In this fragment, this method is pretty much a no-op; it only exists because we have to
        //implement the interface callback for the loader
    }

    @Override
    public void onLoadFinished(Loader<IndigoResponse<IndigoDevice>> loader,
                               IndigoResponse<IndigoDevice> data)
    {
        //Keep the raw response that the loader received
        IndigoAsyncDeviceLoader deviceDataLoader = (IndigoAsyncDeviceLoader) loader;
        // Only a 200 response with no error resource counts as success. Anything else goes to the
        // host activity's error message, along with the response code.
        mLastLoaderRawResponse = deviceDataLoader.getLastResponseReceived();

        //Check the response to see whether the load encountered an error
        if(data.getRequestResponseCode() == 200 && data.getErrorMessageResourceId() == 0)
        {
            //If no device came back, then let the user know
            if(data.getDataObjects().size() == 0)
            {
                //Let the user know what's going on
                Toast.makeText(getActivity(), R.string.indigoControlPages_webDisplay_devicePopup_notFound,
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                //Hand the first device to our event listener after a 50ms delay
                final IndigoDevice actionDevice = (IndigoDevice) data.getDataObjects().get(0);
                // Only the first returned device is used. Posting the call runs it 50ms later on a
                // later pass of the main loop, outside the loader callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        mEventListener.onDeviceClientPopupRequested(actionDevice);
                    }
                }, 50);
            }
        }
        else
        {
            //Display an error to the screen and let the user know that something went wrong.
            IndigoDroidActivity webViewActivity = (IndigoDroidActivity) getActivity();
            webViewActivity.showDataCommandErrorMessage(data.getErrorMessageResourceId(), data.getRequestResponseCode());
        }

        //Close out this loader once the loading process is finished.
        FragmentActivity fragmentHost = getActivity();
        LoaderManager loaderManager = fragmentHost.getSupportLoaderManager();

        // The loader is destroyed after every result, so the next device request finds no loader
        // and starts a new one with initLoader.
        loaderManager.destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<IndigoResponse<IndigoDevice>> loader) {
        //As noted in onAsyncLoadStarting(), this method is a no-op for the web view.
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Event handlers to support the page content
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onLongClick(View view)
    {
        //In full screen mode a long click on the webview brings up the action bar with the
        //webview navigation buttons and consumes the event
        if(mRunningFullScreenMode)
        {
            // In full screen the action bar is hidden. A long press brings it back and consumes
            // the event so the WebView does not act on it too.
            ActionBar onscreenActionBar =((AppCompatActivity) getActivity()).getSupportActionBar();
            onscreenActionBar.show();
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        //If we're running in full screen mode and we see a touch event, then we want to hide the action
        //bar if it's displayed, otherwise we'll just bypass the event.
        if(mRunningFullScreenMode)
        {
            //Only trigger the screen touch detection if this was an action down event
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                // Only a press hides the action bar; moves and releases are ignored. onTouch
                // always returns false, so the WebView still gets every touch.
                ActionBar onscreenActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if(onscreenActionBar.isShowing())
                {
                    onscreenActionBar.hide();
                }
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem selectedItem)
    {
        //Catch any custom items and throw them over to the handler
        if(selectedItem.getItemId() == R.id.actionBar_webView_Back)
        {
            //Grab the web view and call the page back method
            WebView refreshWebView = ((WebView) getView().findViewById(R.id.indigoCPWebDisplayViewport));
            // With no history in that direction the navigation is skipped, but the item is still
            // reported as handled.
            if(refreshWebView.canGoBack()) { refreshWebView.goBack(); }

            //If we're full screen, then we need to hide the action bar so that it doesn't cover up content
            if(mRunningFullScreenMode)
            {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
            return true;
        }
        if(selectedItem.getItemId() == R.id.actionBar_webView_Forward)
        {
            //Grab the web view and call the page forward method
            WebView refreshWebView = ((WebView) getView().findViewById(R.id.indigoCPWebDisplayViewport));
            if(refreshWebView.canGoForward()) { refreshWebView.goForward(); }

            //If we're full screen, then we need to hide the action bar so that it doesn't cover up content
            if(mRunningFullScreenMode)
            {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
            return true;
        }
        else if(selectedItem.getItemId() == R.id.actionbar_webView_refresh)
        {
            //Grab the web view and call the page reload method to pull the page from the CP's web host
            WebView refreshWebView = ((WebView) getView().findViewById(R.id.indigoCPWebDisplayViewport));
            // Reload fetches the page currently shown, which may differ from the start URL after
            // navigation.
            refreshWebView.reload();

            //If we're full screen, then we need to hide the action bar so that it doesn't cover up content
            if(mRunningFullScreenMode)
            {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
            return true;
        }

        //If we get here, then we don't know what this item is or what to do with it
        return false;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Event handlers that communicate with the host's parent activity
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDeviceActionRequested(String deviceName)
    {
        //Safety check that we are still attached to an activity
        if(isAdded()) {
            //Update our local variables with the action that app is trying to take on the device
            this.mActionRequestedDevice = deviceName;

            //Configure, initialize and fire off our loading request to pull out the requested device
            LoaderManager loaderManager = getActivity().getSupportLoaderManager();
            // Finished loaders are destroyed in onLoadFinished, so a loader found here has not
            // delivered its result yet. It is given the new name and forced to load again rather
            // than created a second time under the same id.
            Loader<IndigoResponse<IndigoDevice>> loader = loaderManager.getLoader(mFragmentLoaderId);

            if (loader == null) {
                loaderManager.initLoader(mFragmentLoaderId, null, this);
            } else {
                //Set our new query and then force the loader to restart and pull the data again
                IndigoAsyncDeviceLoader deviceLoader = (IndigoAsyncDeviceLoader) loader;
                deviceLoader.updateDeviceNameFilterForLoad(deviceName);
                loader.forceLoad();
            }
        }
    }

    @Override
    public void onLaunchApplicationRequested(String applicationPackageName)
    {
        //Grab the package manager and try to determine what app you want to launch so that we can
        //try to fire off the application in the background.
        PackageManager deviceApps = getActivity().getPackageManager();
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity. In that case the user gets a toast instead.
        Intent launchApplicationIntent = deviceApps.getLaunchIntentForPackage(applicationPackageName);
        if(launchApplicationIntent != null)
        {
            //If we have a launch intent  and can run it, then we need to set some flags
            launchApplicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // NEW_TASK starts the app in its own task rather than on top of this one.
            // RESET_TASK_IF_NEEDED brings an existing task of that app forward in its normal
            // state.
            startActivity(launchApplicationIntent);
        }
        else
        {
            //If we get here, then we didn't find a valid application to launch and we need to let the
            //user know that we couldn't launch that request
            Toast.makeText(getActivity(), this.getString(R.string.indigoControlPages_errors_noPackageFound), Toast.LENGTH_SHORT).show();
        }
    }
}
