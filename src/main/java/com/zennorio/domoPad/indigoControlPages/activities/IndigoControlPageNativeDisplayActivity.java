package com.zennorio.domoPad.indigoControlPages.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.DomoPadPluginAsyncCommand;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncCommand;
import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;
import com.zennorio.domoPad.guiBase.fragments.IndigoDeviceActionFragment;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDisplay;
import com.zennorio.domoPad.indigoControlPages.fragments.IndigoControlPageNativeDisplayFragment;
import com.zennorio.domoPad.indigoControlPages.utilities.CPImageDownloader;
import com.zennorio.domoPad.indigoDevices.Utilities.IndigoDeviceActionDialogHelper;
import com.zennorio.domoPad.indigoDevices.actionDialogs.IndigoDeviceActionDialogListener;
import com.zennorio.domoPad.indigoDevices.activities.IndigoDevicesVideoFeedActivity;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;
import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoVariable;
import com.zennorio.domoPad.indigoVariables.fragments.IndigoVariableEditFragment;
import com.zennorio.domoPad.notifications.dataAccess.PushNotificationRow;
import com.zennorio.domoPad.uiViews.NotificationToastView;

/**
 * Hosts a control page rendered natively. Linking to another page swaps the fragment in the main
 * frame and pushes a back stack entry. A popup page is drawn in a separate frame above a
 * touch-catching cover. Popup back stack names start with CPNATIVEDISPLAY_POPUPFRAGMENT_TAG so
 * that hidePopupFrame can find where the popup begins.
 */
public class IndigoControlPageNativeDisplayActivity extends NavDrawerActivity
        implements IndigoControlPageNativeDisplayFragment.ControlPageCommandListener, IndigoAsyncCommand.IndigoAsyncCommandListener,
        IndigoDeviceActionDialogListener, DomoPadPluginAsyncCommand.DomoPadPluginAsyncCommandListener,
        IndigoControlPageNativeDisplayFragment.ControlPageDataListener, IndigoVariableEditFragment.VariableEditListener {

    /** The name of intent arguments passed to this activity to load the main control page */
    public static final String CPDEFINITION_PARCABLE_INTENT = "CPDEFINITION";

    /** Request ID identifying results returned from the dimmed cover activity */
    private static final int CPDIMMEDACTIVITY_REQUESTID = 1000;

    /** Log tag for debug messages */
    private final String TAG = "DP.CPNativeFrag";

    /** Save-state bundle keys */
    private static final String DIALOG_SAVEDSTATE_VISIBILITY = "PopupFrameVisibility";

    /** All control pages have a main content frame we drop fragments into */
    private final String CPNATIVEDISPLAY_FRAGMENT_TAG = "CPNativeDisplayView";

    /** A popup control page fragment tag */
    private final String CPNATIVEDISPLAY_POPUPFRAGMENT_TAG = "CPNativeDisplayViewPopup";

    /** Dialog fragment for device popup actions */
    private final String DEVICEACTION_FRAGMENT_TAG = "DevicePopupAction";

    /** Dialog fragment for variable popup editing */
    private final String VARIABLE_EDITFRAGMENT_TAG = "VariablePopupEditor";

    /** Minimum padding around edges of popup window */
    private final static int DIALOG_EDGE_PADDING_DP  = 16;

    /** Remembers if full screen mode is enabled for control pages (it's a user preference) */
    @SuppressWarnings("WeakerAccess")
    boolean mShowFullScreen;

    /** The width of the popup window content, if this is curently set as a popup page */
    @SuppressWarnings("WeakerAccess")
    int mPopupWindowContentWidth = 0;
    @SuppressWarnings("WeakerAccess")
    int mPopupWindowContentHeight = 0;

    /**
     * The base class reads these fields, so they are set here, before any lifecycle callback runs.
     */
    public IndigoControlPageNativeDisplayActivity() {
        this.mOptionsMenuId = R.menu.indigo_controlpages_nativeview;
        this.mSupportsDebugOperations = true;
        this.mStartFragmentTags.add(CPNATIVEDISPLAY_FRAGMENT_TAG);
    }

    /**
     * Only a fresh launch creates the page fragment. On recreation the fragment manager restores
     * the fragments, and only the popup frame's size and visibility are rebuilt here from the
     * saved bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Request full screen mode based on user preferences. Note: we have to do this before we call super.onCreate().
        SharedPreferences mainSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Full screen defaults to on when the preference has never been set.
        // onNewControlPageRequested reads the same key with the same default.
        this.mShowFullScreen = mainSharedPreferences.getBoolean("prefKey_guiOptionsCategory_fullScreenControlPages", true);
        if (this.mShowFullScreen) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
        } else if (this.mShowFullScreen) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);

        //Also explicitly set the wake lock flag if the user has enabled this behavior in their preferences
        if (mainSharedPreferences.getBoolean("prefKey_controlPagesCategory_keepScreenAwake", false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_indigo_controlpage_nativeview);

        //Add a touch handler to our cover layer that hides the window
        findViewById(R.id.indigoCPNativeDisplayPopupCover).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                hidePopupFrame();
                // Returning true consumes the touch, so it closes the popup and never reaches the
                // main page under the cover.
                return true;
            }
        });

        //Create and add our control page fragment
        if (savedInstanceState == null) {

            IndigoControlPageNativeDisplayFragment displayFrag;

            //Get access to the intent extras passed to the activity
            Intent activityIntent = getIntent();
            // This may be null if the launching intent carried no page definition.
            IndigoControlPageDefinition launchPageDef = activityIntent.getParcelableExtra(CPDEFINITION_PARCABLE_INTENT);

            if (launchPageDef == null) {
                Toast.makeText(this, getString(R.string.indigoControlPages_errors_launchWithoutPage), Toast.LENGTH_SHORT).show();
                finish();
            }

            displayFrag = IndigoControlPageNativeDisplayFragment.newInstance(launchPageDef);
            displayFrag.setRunningFullScreenMode(this.mShowFullScreen);

            // The first page is added without a back stack entry, so popping the back stack can
            // never empty the main frame.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.indigoCPNativeDisplayMainContent, displayFrag, CPNATIVEDISPLAY_FRAGMENT_TAG)
                    .commit();

        } else {
            //Restore the popup dimensions
            this.mPopupWindowContentWidth = savedInstanceState.getInt("mPopupWindowContentWidth");
            // A missing key reads back as 0.
            this.mPopupWindowContentHeight = savedInstanceState.getInt("mPopupWindowContentHeight");

            //If the popup was visible, leave it so
            if (savedInstanceState.getBoolean(DIALOG_SAVEDSTATE_VISIBILITY)) {
                View cover = findViewById(R.id.indigoCPNativeDisplayPopupCover);
                FrameLayout popupFrame = (FrameLayout) findViewById(R.id.indigoCPNativeDisplayPopupContent);
                // The frame is sized from the restored dimensions before it is made visible again.
                sizePopupFrameForContent();
                cover.setVisibility(View.VISIBLE);
                popupFrame.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * System UI flags are reapplied every time focus returns, so the bars are hidden again after
     * dialogs or other activities.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // When focus comes back and we're running full screen enable it
        if (hasFocus && this.mShowFullScreen)
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // This only runs in full screen mode, where onCreate requested FEATURE_ACTION_BAR_OVERLAY
        // before super.onCreate().
        if (this.mShowFullScreen)
            getSupportActionBar().hide();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        //Save our popup visibility and dimensions
        FrameLayout popupFrame = (FrameLayout) findViewById(R.id.indigoCPNativeDisplayPopupContent);
        // Visibility is read from the popup frame, not the cover. onCreate restores both views
        // from this one flag.
        savedInstanceState.putBoolean(DIALOG_SAVEDSTATE_VISIBILITY, (popupFrame.getVisibility() == View.VISIBLE));
        savedInstanceState.putInt("mPopupWindowContentWidth", this.mPopupWindowContentWidth);
        savedInstanceState.putInt("mPopupWindowContentHeight", this.mPopupWindowContentHeight);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Only CPDIMMEDACTIVITY_REQUESTID with result code 400 and a "ControlPage" extra leads to a
     * page change. The new page replaces the main page and is pushed on the back stack.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //If we return from our dimmed cover activity, then display a new control page
        if (requestCode == CPDIMMEDACTIVITY_REQUESTID && resultCode == 400 && data != null) {
            IndigoControlPageDefinition  launchPageDef = data.getParcelableExtra("ControlPage");
            if (launchPageDef != null)
                onNewControlPageRequested(launchPageDef.getIndigoItemId(), launchPageDef.getControlPageName(), false, false);
        }
    }

    /**
     * Called when a new push notification is received. Displays a notification toast if we are in full-screen mode.
     *
     * @param message The  message to display to the user
     */
    @Override
    public void onNotificationReceived(final PushNotificationRow message) {
        if (this.mShowFullScreen) {
            // The toast view is a UI element, so the update is posted to the UI thread. This works
            // whether or not the caller is already on that thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    NotificationToastView notificationToast = (NotificationToastView) findViewById(R.id.notificationToast);
                    notificationToast.setNotificationDisplay(message);
                    notificationToast.showNotificationToast();
                }
            });
        }
    }

    /**
     * Implementation of the CP Fragment's interface method requesting an Indigo server command execution
     *
     * @param commandString The URL string for the executed remote command
     */
    public void onServerCommandRequested(String commandString) {
        //Send the command to the Indigo server for execution
        new IndigoAsyncCommand(this, this).execute(commandString);
    }

    /**
     * Implementation of the CP Fragment's interface method requesting a new control page be loaded. For native activity we do this by
     * swapping out the fragment.
     *
     * @param pageId The page ID of the new control page being requested
     * @param pageName The page name of the new control page
     * @param isPopup Display the new page in the popup frame (false = replace the main page)
     * @param isPopupClose Do not add the current page to the back stack when replacing it
     */
    public void onNewControlPageRequested(Long pageId, String pageName, boolean isPopup, boolean isPopupClose) {

        // A popup is added on top of the popup frame. A non-popup request replaces the main frame
        // content. Any popup frame that is already visible is left as it is.
        if (isPopup) {
            IndigoControlPageNativeDisplayFragment displayFrag = IndigoControlPageNativeDisplayFragment.newInstance(pageId, pageName, false);
            displayFrag.setRunningFullScreenMode(false);
            // Only popup fragments report back when loading finishes. onFullControlPageRetrieved
            // then replaces the placeholder size with the real page size.
            displayFrag.setDataLoadListener(this);

            //The starting dimensions are specified in dp units, we have to covert these to pixels (160 is the medium density baseline)
            float pixelMultiplier = (float)getResources().getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT;
            // This is a 64dp placeholder until the page loads. At densityDpi 320 the multiplier is
            // 320 / 160 = 2, which gives 128 x 128 px.
            float startingPopupDim = (64) * pixelMultiplier;
            this.mPopupWindowContentWidth = Math.round(startingPopupDim);
            this.mPopupWindowContentHeight = Math.round(startingPopupDim);

            View cover = findViewById(R.id.indigoCPNativeDisplayPopupCover);
            FrameLayout popupFrame = (FrameLayout) findViewById(R.id.indigoCPNativeDisplayPopupContent);

            //Size the popup for the content we know about so far and make it visible
            ViewGroup.LayoutParams params = popupFrame.getLayoutParams();
            params.width = this.mPopupWindowContentWidth;
            params.height = this.mPopupWindowContentHeight;
            cover.setVisibility(View.VISIBLE);
            popupFrame.setVisibility(View.VISIBLE);

            FragmentTransaction cpFragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The entry name is the popup prefix plus the page ID, for example
            // "CPNativeDisplayViewPopup42". hidePopupFrame pops back to the newest name with this
            // prefix.
            cpFragmentTransaction.addToBackStack(CPNATIVEDISPLAY_POPUPFRAGMENT_TAG + pageId);
            cpFragmentTransaction.add(R.id.indigoCPNativeDisplayPopupContent, displayFrag, CPNATIVEDISPLAY_FRAGMENT_TAG);
            cpFragmentTransaction.commit();

        } else {

            //Cancel any queued image downloads for the current page
            CPImageDownloader.getInstance().cancelQueuedDownloads();

            //Replace the current page with a the new one
            SharedPreferences mainSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // This is read fresh on each request rather than taken from mShowFullScreen.
            boolean isFullScreen = mainSharedPreferences.getBoolean("prefKey_guiOptionsCategory_fullScreenControlPages", true);

            //Get a new fragment and set the full screen mode to match the user preference on this activity
            IndigoControlPageNativeDisplayFragment displayFrag = IndigoControlPageNativeDisplayFragment.newInstance(pageId, pageName, true);
            displayFrag.setRunningFullScreenMode(isFullScreen);

            //If the user has selected either slide or fade transition get the anims and add it to the transaction
            String transitionToolId = PreferenceManager.getDefaultSharedPreferences(this).getString("prefKey_controlPagesCategory_transition", "SLIDE");
            FragmentTransaction cpFragmentTransaction = getSupportFragmentManager().beginTransaction();
            // A transition value other than SLIDE or FADE (case-insensitive) leaves the swap
            // unanimated.
            if (transitionToolId.equalsIgnoreCase("SLIDE"))
                cpFragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            else if (transitionToolId.equalsIgnoreCase("FADE"))
                cpFragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);

            //Unless requested otherwise, add the transaction to the back stack
            if (!isPopupClose)
                cpFragmentTransaction.addToBackStack(CPNATIVEDISPLAY_FRAGMENT_TAG + pageId);

            //Remove the current fragment and add the new one
            cpFragmentTransaction.replace(R.id.indigoCPNativeDisplayMainContent, displayFrag, CPNATIVEDISPLAY_FRAGMENT_TAG + pageId);

            // Main page entries are named "CPNativeDisplayView" plus the page ID. A numeric or
            // null ID never produces a name that starts with the popup prefix.
            cpFragmentTransaction.commit();
        }
    }

    /**
     * Implementation of the CP Fragment's interface method requesting to go to the previous control page view. If possible we
     * return to a previous fragment on the back stack.
     */
    public void onPreviousControlPageRequested() {
        FragmentManager cpFragmentManager = getSupportFragmentManager();
        // With an empty back stack the request is ignored and the current page stays.
        if (cpFragmentManager.getBackStackEntryCount() > 0) {
            cpFragmentManager.popBackStack();
        }
    }

    /**
     * Implementation of the CP Fragment's interface method requesting that we display the control page list selection activity.
     */
    public void onControlPageListRequested() {
        Intent cpListIntent = new Intent(this, IndigoControlPageListActivity.class);
        startActivity(cpListIntent);
    }

    /**
     * Implementation of the CP Fragment's interface method requesting that we display a device client popup. We do this by creating an app
     * compat fragment.
     *
     * @param indigoDevice The Indigo device we wish to display the popup for
     */
    public void onDeviceClientPopupRequested(IndigoDevice indigoDevice) {
        IndigoDeviceActionFragment actionDialog = IndigoDeviceActionDialogHelper.createDeviceActionFragment(indigoDevice);
        if (actionDialog != null)
            showFullScreenEnabledDialog(actionDialog, DEVICEACTION_FRAGMENT_TAG, this.mShowFullScreen);
    }

    /**
     * Implementation of the CP Fragment's interface method requesting that we display a popup window video feed activity.
     *
     * @param videoUri The UriString of the video feed we wish to display
     */
    public void onVideoFeedPopupRequested(String videoUri) {
        //Display a new video feed activity with the URI we are requesting
        Intent videoFeedActivity = new Intent(this, IndigoDevicesVideoFeedActivity.class);
        videoFeedActivity.putExtra("VideoUri", videoUri);
        startActivity(videoFeedActivity);
    }

    /**
     * Implementation of the CP Fragment's interface method requesting that we display a variable editor popup. This is done by creating an
     * app compat fragment.
     *
     * @param indigoVariable The Indigo variable we wish to create an editor popup for
     */
    public void onVariableEditorPopupRequested(IndigoVariable indigoVariable) {
        //Display the variable editor unless the variable is read-only
        if (!indigoVariable.getIsReadOnly())
            IndigoVariableEditFragment.createInstance(indigoVariable, false).show(getSupportFragmentManager(), VARIABLE_EDITFRAGMENT_TAG);
    }

    /**
     * Implementation of the CP Fragment's interface method requesting that we dim the screen. For native views we do this by launching
     * the dimmed cover activity.
     */
    public void onDimScreenRequested() {
        Log.d(TAG, "Dim screen now");
        Intent dimScreenActivity = new Intent(this, IndigoControlPageDimmedCover.class);
        startActivityForResult(dimScreenActivity, CPDIMMEDACTIVITY_REQUESTID);
        this.overridePendingTransition(R.anim.fade_in, 0);
    }

    /**
     * Implementation of the interface method from the device action dialog. We pass the action request back to the Indigo server for
     * execution.
     *
     * @param indigoDevice The device that we're posting the action for
     * @param commandString The URL string for the executed remote action command
     */
    public void onActionExecuted(IndigoDevice indigoDevice, String commandString) {
        // This expects the device action dialog to still be attached under
        // DEVICEACTION_FRAGMENT_TAG. It stays open only when it asks to persist through actions.
        IndigoDeviceActionFragment actionFragment = (IndigoDeviceActionFragment) getSupportFragmentManager().findFragmentByTag(DEVICEACTION_FRAGMENT_TAG);
        if (!actionFragment.getPersistThroughActions())
            actionFragment.dismiss();
        new IndigoAsyncCommand(this, this).execute(commandString);
    }

    /**
     * Implementation of the interface method from the device action dialog. We pass the action request back to the DomoPad plugin for
     * execution.
     *
     * @param indigoDevice The device that we're posting the action for
     * @param isForegroundActivity Passed through to the DomoPad plugin command
     * @param commandArguments A variable sized argument list containing the DomoPad plugin URL arguments for plugin execution.
     */
    public void onDomoPadActionExecuted(IndigoDevice indigoDevice, boolean isForegroundActivity, String... commandArguments) {
        IndigoDeviceActionFragment actionFragment = (IndigoDeviceActionFragment) getSupportFragmentManager().findFragmentByTag(DEVICEACTION_FRAGMENT_TAG);
        if (!actionFragment.getPersistThroughActions())
            actionFragment.dismiss();
        new DomoPadPluginAsyncCommand(this, this, 0L, isForegroundActivity).execute(commandArguments);
    }

    /**
     * Implementation of the interface method from the variable editor dialog. We pass the update request back to the Indigo server for
     * execution and close the dialog.
     *
     * @param indigoVariable The variable that we're posting the action for
     * @param commandString The new value entered for the variable
     */
    public void onVariableValueSaveClicked(IndigoVariable indigoVariable, String commandString) {
        // This expects the variable editor to still be attached under VARIABLE_EDITFRAGMENT_TAG.
        // Dismissing it first and sending the update afterwards means the dialog closes whatever
        // the command's outcome.
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(VARIABLE_EDITFRAGMENT_TAG);
        dialog.dismiss();
        new IndigoAsyncCommand(this, this).execute(indigoVariable.getUpdateValueCommand(commandString));
    }

    /**
     * Implementation of the interface method from the variable editor dialog. If the user hits cancel then we just dismiss the dialog.
     *
     * @param indigoVariable The variable that we're posting the action for
     */
    public void onVariableValueCancelClicked(IndigoVariable indigoVariable) {
        DialogFragment popupDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(VARIABLE_EDITFRAGMENT_TAG);
        popupDialog.dismiss();
    }

    /**
     * Implementation of the CP fragment interface method called when the full control page has been retrieved. Sizes the popup frame
     * to fit the page.
     *
     * @param controlPage The control page data object we load for the control page
     */
    public void onFullControlPageRetrieved(IndigoControlPageDisplay controlPage) {
        // Only popup fragments register for this callback, so these values always describe the
        // popup page.
        this.mPopupWindowContentWidth = controlPage.getPageWidth();
        this.mPopupWindowContentHeight = controlPage.getPageHeight();
        sizePopupFrameForContent();
    }

    /**
     * Helper that sizes the popup frame correctly to fit any given content or the max size of the devices visible screen if the control
     * page content is too big. A padding of DIALOG_EDGE_PADDING_DP is kept on each side of the popup.
     */
    private void sizePopupFrameForContent() {
        // Fits the stored content size into the screen minus 16dp on each side, keeping the aspect
        // ratio when scaling. For example, at 1080 x 1920 px and 480dpi the padding is 3 * 16 * 2
        // = 96 px, so the limit is 984 x 1824. Content of 1200 x 800 scales by 984 / 1200 = 0.82
        // to 984 x 656. Content of 800 x 3000 scales by 1824 / 3000 = 0.608 to 486 x 1824.
        float contentScaledWidth, contentScaledHeight;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        //Calculate what the maximum content area we can occupy after taking off minimum padding we always want around the popup
        float maxWidthContent =  displayMetrics.widthPixels - ((float)displayMetrics.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT * DIALOG_EDGE_PADDING_DP * 2);
        float maxHeightContent =  displayMetrics.heightPixels - ((float)displayMetrics.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT * DIALOG_EDGE_PADDING_DP * 2);

        // The comparison is strict, so content exactly equal to the limit takes the scaling path,
        // where a ratio clamped to 1 leaves it the same size.
        if (this.mPopupWindowContentWidth < maxWidthContent && this.mPopupWindowContentHeight < maxHeightContent) {
            //Dialog is smaller than the device window, display it un-changed
            contentScaledWidth = this.mPopupWindowContentWidth;
            contentScaledHeight = this.mPopupWindowContentHeight;
        } else {
            //The content is larger than the screen. First scale by width and see if it's still too tall
            float widthRatio = (float)(1 * 1.0f / (this.mPopupWindowContentWidth * 1.0f / maxWidthContent));
            // Narrow content never scales up here; its ratio above 1 is clamped. A zero width
            // gives an infinite float ratio, which is also clamped to 1.
            float scaleRatio = Math.min(1, widthRatio);
            // If the width-scaled height still does not fit, the height becomes the limiting side
            // instead.
            if (this.mPopupWindowContentHeight * scaleRatio < maxHeightContent) {
                contentScaledWidth = Math.round(this.mPopupWindowContentWidth * scaleRatio);
                contentScaledHeight = Math.round(this.mPopupWindowContentHeight * scaleRatio);
            } else {
                //Still too large to fit, calculate the scaling based on the height instead
                float heightRatio = (float)(1 * 1.0f / (this.mPopupWindowContentHeight * 1.0f / maxHeightContent));
                // The height ratio is not clamped, but this branch only runs when the height is at
                // least the maximum, so the ratio is at most 1.
                contentScaledWidth = Math.round(this.mPopupWindowContentWidth * heightRatio);
                contentScaledHeight = Math.round(this.mPopupWindowContentHeight * heightRatio);
            }
        }

        //Size the layout for the actual content's dimensions
        FrameLayout popupFrame = (FrameLayout) findViewById(R.id.indigoCPNativeDisplayPopupContent);
        ViewGroup.LayoutParams params = popupFrame.getLayoutParams();
        params.width = Math.round(contentScaledWidth);
        params.height = Math.round(contentScaledHeight);
    }

    /**
     * Helper that closes any visible popup windows, exposing the main pages content view. We pop entries off the back stack until we
     * have removed a popup entry, then hide the popup window.
     */
    private void hidePopupFrame() {

        boolean foundPopup = false;

        // popBackStack is asynchronous, so the stack does not change during the loop. Each call
        // queues one pop from the top while the cursor walks down reading names. All entries above
        // the newest popup entry, including stacked popups, are removed along with it. If no popup
        // entry exists, the whole back stack is popped back to the launch page.
        for (int cursor = getSupportFragmentManager().getBackStackEntryCount() - 1; cursor >= 0 && !foundPopup; cursor--) {
            String tag = getSupportFragmentManager().getBackStackEntryAt(cursor).getName();
            getSupportFragmentManager().popBackStack();
            // A prefix match is used because popup entry names end with the page ID.
            if (tag.startsWith(CPNATIVEDISPLAY_POPUPFRAGMENT_TAG))
                foundPopup = true;
        }

        View cover = findViewById(R.id.indigoCPNativeDisplayPopupCover);
        FrameLayout popupFrame = (FrameLayout) findViewById(R.id.indigoCPNativeDisplayPopupContent);
        // Both views are hidden even if no popup entry was found on the back stack.
        cover.setVisibility(View.GONE);
        popupFrame.setVisibility(View.GONE);
    }

    /**
     * Calls the parent support class implementation to report data command errors while the activity is in the foreground.
     *
     * @param e The exception that occurred
     */
    public void OnCommandError(Exception e) {
        // Errors are reported only while the activity is in the foreground. A null exception is
        // ignored.
        if (this.mIsActivityForeground && e != null) {
            super.showDataCommandErrorMessage(e);
        }
    }

    /**
     * Switches to the requested control page for the supported change event types.
     *
     * @return true if the page change was handled
     */
    public boolean onControlPageChangeRequest(String changeEventType, IndigoControlPageDefinition indigoControlPage) {
        // Only ALWAYS, APPOPEN and CONTROLPAGE (case-insensitive) switch pages, and the switch is
        // pushed on the back stack. Any other type returns false and is left to the caller.
        if (changeEventType.equalsIgnoreCase("ALWAYS") || changeEventType.equalsIgnoreCase("APPOPEN") || changeEventType.equalsIgnoreCase("CONTROLPAGE")) {
            onNewControlPageRequested(indigoControlPage.getIndigoItemId(), indigoControlPage.getControlPageName(), false, false);
            return true;
        } else
            return false;
    }

    public void OnCommandCompletion() { /* There's nothing we need to do here */ }

    /**
     * Implementation of the Indigo Async Command completed interface. Nothing to do here since errors are reported in the OnCommandError method
     */
    public void OnCommandCompletion(String response, boolean threadRequiresExit) {}
    public void onActionCanceled(IndigoDevice indigoDevice) {}
}
