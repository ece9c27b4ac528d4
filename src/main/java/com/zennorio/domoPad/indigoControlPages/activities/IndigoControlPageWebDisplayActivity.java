package com.zennorio.domoPad.indigoControlPages.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.DomoPadPluginAsyncCommand;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncCommand;
import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;
import com.zennorio.domoPad.guiBase.fragments.IndigoDeviceActionFragment;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;
import com.zennorio.domoPad.indigoControlPages.fragments.IndigoControlPageWebDisplayFragment;
import com.zennorio.domoPad.indigoDevices.Utilities.IndigoDeviceActionDialogHelper;
import com.zennorio.domoPad.indigoDevices.actionDialogs.IndigoDeviceActionDialogListener;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;

/**
 * Hosts a control page shown through a web display fragment. Device popups and the commands they
 * send are handled here. Unlike the native activity, it keeps no full screen field and reads the
 * preference again at each use.
 */
public class IndigoControlPageWebDisplayActivity extends NavDrawerActivity
        implements IndigoControlPageWebDisplayFragment.WebControlPageCommandListener, IndigoDeviceActionDialogListener,
                    IndigoAsyncCommand.IndigoAsyncCommandListener, DomoPadPluginAsyncCommand.DomoPadPluginAsyncCommandListener {

    /** The name of intent arguments passed to this activity to load the main control page */
    public static final String CPDEFINITION_PARCABLE_INTENT = "CPDEFINITION";

    /** All control pages have a main content frame we drop fragments into */
    private final String CPWEBDISPLAY_FRAGMENT_TAG = "CPWebDisplayView";

    /** Dialog fragment for device popup actions */
    private final String DEVICEACTION_FRAGMENT_TAG = "DevicePopupAction";

    public IndigoControlPageWebDisplayActivity() {
        this.mOptionsMenuId = R.menu.indigo_controlpages_webview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Request full screen mode based on user preferences. Note: we have to do this before we call super.onCreate().
        SharedPreferences mainSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Full screen defaults to on when the preference has never been set. The other reads of
        // this key in this class use the same default.
        boolean fullScreenMode = mainSharedPreferences.getBoolean("prefKey_guiOptionsCategory_fullScreenControlPages", true);
        if (fullScreenMode) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
        } else if (fullScreenMode) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_indigo_controlpage_webview);

        //Create and add our control page fragment
        if (savedInstanceState == null) {

            //Get access to the intent extras passed to the activity
            Intent activityIntent = getIntent();
            IndigoControlPageWebDisplayFragment newFrag;
            // A missing extra is passed on to the fragment as null; this activity does not check
            // it.
            IndigoControlPageDefinition cpLaunchData = activityIntent.getParcelableExtra(CPDEFINITION_PARCABLE_INTENT);
            newFrag = IndigoControlPageWebDisplayFragment.newInstance(cpLaunchData);
            newFrag.setRunningFullScreenMode(fullScreenMode);

            // The fragment is only added on a fresh launch. On recreation the fragment manager
            // restores it, and adding it again would put a second copy in the frame.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.indigoCPWebDisplayMainContent, newFrag, CPWEBDISPLAY_FRAGMENT_TAG)
                    .commit();

        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        //When focus comes back and we're running full screen enable it
        boolean fullScreenMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefKey_guiOptionsCategory_fullScreenControlPages", true);
        // The preference is re-read here, so a change made while another screen was open takes
        // effect when focus returns.
        if (hasFocus && fullScreenMode)
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        //noinspection ConstantConditions
        boolean fullScreenMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefKey_guiOptionsCategory_fullScreenControlPages", true);
        if (fullScreenMode)
            getSupportActionBar().hide();
    }

    /**
     * Implementation of the CP Fragment's interface method requesting that we display a device client popup. We do this by creating an app
     * compat fragment.
     *
     * @param indigoDevice The Indigo device we wish to display the popup for
     */
    public void onDeviceClientPopupRequested(IndigoDevice indigoDevice) {
        // Requests that arrive while the activity is not in the foreground show no dialog.
        if (this.mIsActivityForeground) {
            IndigoDeviceActionFragment actionDialog = IndigoDeviceActionDialogHelper.createDeviceActionFragment(indigoDevice);
            if (actionDialog != null) {
                SharedPreferences mainSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                boolean fullScreenMode = mainSharedPreferences.getBoolean("prefKey_guiOptionsCategory_fullScreenControlPages", true);
                showFullScreenEnabledDialog(actionDialog, DEVICEACTION_FRAGMENT_TAG, fullScreenMode);
            }
        }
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
     * Calls the parent support class implementation to handle any data command errors.
     *
     * @param e The exception that occurred
     */
    public void OnCommandError(Exception e) {
        // Errors are passed on to the base class whether or not the activity is in the foreground.
        super.showDataCommandErrorMessage(e);
    }

    //Nothing to do on command completion or action cancel
    public void OnCommandCompletion() {}
    public void OnCommandCompletion(String response, boolean threadRequiresExit) {}
    public void onActionCanceled(IndigoDevice indigoDevice) {}


}
