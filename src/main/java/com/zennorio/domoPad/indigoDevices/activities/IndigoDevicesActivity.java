/*
 * Hosts the browsable device list: a root list fragment, plus folder lists pushed onto the back
 * stack. Tapping a device opens a video feed activity, a control-page popup or a device action
 * dialog, depending on the device, and a long press opens the details activity. Actions from the
 * dialogs run as Indigo or plugin async commands. Their completion callbacks show a toast and
 * then, after a short delay, refresh the list in front. List updates from the server are passed on
 * to an open action dialog.
 */
package com.zennorio.domoPad.indigoDevices.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.DomoPadPluginAsyncCommand;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncCommand;
import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;
import com.zennorio.domoPad.guiBase.fragments.IndigoDeviceActionFragment;
import com.zennorio.domoPad.guiBase.fragments.IndigoListItemFragmentListener;
import com.zennorio.domoPad.indigoControlPages.fragments.IndigoControlPageNativeDisplayFragment;
import com.zennorio.domoPad.indigoControlPages.fragments.IndigoControlPageNativeDisplayPopup;
import com.zennorio.domoPad.indigoDevices.Utilities.IndigoDeviceActionDialogHelper;
import com.zennorio.domoPad.indigoDevices.actionDialogs.IndigoDeviceActionDialogListener;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;
import com.zennorio.domoPad.indigoDevices.fragments.IndigoDeviceListFragment;
import com.zennorio.domoPad.indigoVariables.dataAccess.IndigoVariable;

import java.util.ArrayList;

public class IndigoDevicesActivity extends NavDrawerActivity implements
        IndigoListItemFragmentListener<IndigoDevice>,
        IndigoDeviceActionDialogListener,
        IndigoAsyncCommand.IndigoAsyncCommandListener,
        IndigoDeviceListFragment.IndigoDeviceListUpdatedListener,
        DomoPadPluginAsyncCommand.DomoPadPluginAsyncCommandListener,
        IndigoControlPageNativeDisplayFragment.ControlPageCommandListener
{
    /**
     * This is the tag of the root list. Folder lists use this tag with the folder id appended, and
     * the same string names their back stack entry.
     */
    private final String DEVICES_LIST_FRAGMENT_TAG = "DevicesListView";
    private final String DEVICE_ACTION_POPUP = "DeviceActionPopup";
    private final String DEVICE_CPACTION_POPUP= "DeviceCPActionPopup";

    private final long DEVICE_POSTACTIONREFRESH_DELAY = 400;    //  milliseconds
    /**
     * Set in onActionExecuted, then read and reset to true by the no-argument OnCommandCompletion;
     * a false value silences a single success toast while the action dialog stays open.
     */
    private boolean mConfirmNextActionCompletion;

    public IndigoDevicesActivity()
    {
        mOptionsMenuId = R.menu.indigo_datascreens;
        mSupportsDebugOperations = true;
        mStartFragmentTags.add(DEVICES_LIST_FRAGMENT_TAG);
        mConfirmNextActionCompletion = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indigo_listactivity);

        // The list is added only on a fresh start, because after recreation the fragment manager
        // restores the list fragments itself and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().
                    add(R.id.indigoListMainContent,
                            new IndigoDeviceListFragment(),
                            DEVICES_LIST_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //  make any shown popup dialogs focusable again
        Fragment f = getSupportFragmentManager().findFragmentByTag(DEVICE_ACTION_POPUP);
        // Both popup tags are checked, and any dialog found has FLAG_NOT_FOCUSABLE cleared so it
        // takes input again once the activity resumes.
        if(f != null && f instanceof DialogFragment) {
           Dialog d = ((DialogFragment)f).getDialog();
            d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        f = getSupportFragmentManager().findFragmentByTag(DEVICE_CPACTION_POPUP);
        if(f != null && f instanceof DialogFragment) {
            Dialog d = ((DialogFragment)f).getDialog();
            d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    //  updated items from server - despatch the update to any popup device dialog window
    @Override
    public void onDeviceListUpdated(ArrayList<IndigoDevice> devices) {
        // Only the device action popup receives updates, not the control-page popup; the first
        // device whose id matches the one it shows is passed on, and the search stops there.
        IndigoDeviceActionFragment f = (IndigoDeviceActionFragment)getSupportFragmentManager().findFragmentByTag(DEVICE_ACTION_POPUP);
        if(f != null && devices != null) {
            long currentDeviceId = f.getShownDeviceId();
            for(int i=0; i<devices.size(); i++) {
                if(devices.get(i).getIndigoItemId() == currentDeviceId) {
                    f.onDeviceUpdatedFromServer(devices.get(i));
                    return;
                }
            }
        }
    }

    //  returning to parent directory
    @Override
    public void onParentDirectorySelected() {
        // Popping the back stack returns to the previous folder's list.
        getSupportFragmentManager().popBackStack();
    }

    //  directory view
    @Override
    public void onIndigoItemDirectorySelected(IndigoDevice device) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        // The back stack entry name equals the fragment tag (for example "DevicesListView12" for
        // folder id 12), which onActionBarRefreshClicked relies on to find the list in front.
        ft.addToBackStack(DEVICES_LIST_FRAGMENT_TAG + device.getIndigoItemId());
        ft.replace(R.id.indigoListMainContent, IndigoDeviceListFragment.
                newInstance(device.getIndigoItemId(), device.getDeviceName()),
                DEVICES_LIST_FRAGMENT_TAG + device.getIndigoItemId());
        ft.commit();
    }

    //  long press item details
    @Override
    public void onIndigoItemDetailsRequested(IndigoDevice device) {
        Intent intent = new Intent(this, IndigoDeviceDetailsActivity.class);
        intent.putExtra(IndigoDeviceDetailsActivity.DEVICE_PARCABLE, device);
        startActivity(intent);
    }

    //  tap item activity
    @Override
    public void onIndigoItemImmediateActivity(IndigoDevice device) {
        // Taps on devices that have communication disabled and are not sample devices are ignored.
        if(device.getIsIndigoCommunicationEnabled() || device.getIsSampleDevice()) {
            if(device.getDeviceGUIType() == IndigoDevice.DeviceGUIType.VIDEOFEED) {
                //  video feed
                Intent intent = new Intent(this, IndigoDevicesVideoFeedActivity.class);
                intent.putExtra("DeviceInstance", device);
                startActivity(intent);
            } else if(!TextUtils.isEmpty(device.getDeviceActionControlPage())) {
                // The control page id is stored as text, so "42" opens page 42, while a
                // non-numeric value such as "abc" makes the tap do nothing.
                try {
                    IndigoControlPageNativeDisplayPopup f =
                            IndigoControlPageNativeDisplayPopup.newInstance(Long.parseLong(device.getDeviceActionControlPage()), "");
                    showFullScreenEnabledDialog(f, DEVICE_CPACTION_POPUP, false);
                } catch (NumberFormatException ignore) {
                    //  invalid control page index; ignore request
                }
            } else {
                //  standard device
                IndigoDeviceActionFragment f = IndigoDeviceActionDialogHelper.createDeviceActionFragment(device);
                // A null fragment from the helper means no dialog is shown for this device.
                if(f != null) {
                    showFullScreenEnabledDialog(f, DEVICE_ACTION_POPUP, false);
                }
            }
        }
    }

    //  device action dialog event listener
    @Override
    public void onActionExecuted(IndigoDevice device, String command) {
        //  stop dialog from being cleared on system bars being shown if not to be dismissed
        IndigoDeviceActionFragment f = (IndigoDeviceActionFragment)getSupportFragmentManager().
                findFragmentByTag(DEVICE_ACTION_POPUP);
        // A dialog that stays open sets the flag to false, so the next no-argument completion
        // skips its toast; a dismissed dialog keeps toasts on.
        if(!f.getPersistThroughActions()) {
            f.dismiss();
            mConfirmNextActionCompletion = true;
        } else {
            mConfirmNextActionCompletion = false;
        }
        //  run the background task
        IndigoAsyncCommand backgroundTask = new IndigoAsyncCommand(this, this);
        backgroundTask.execute(command);
    }

    //  DomoPad plugin operations
    @Override
    public void onDomoPadActionExecuted(IndigoDevice device, boolean showMessageAlert, String... pluginActionParams) {
        //  stop dialog from being cleared on system bars being shown if not to be dismissed
        IndigoDeviceActionFragment f = (IndigoDeviceActionFragment)getSupportFragmentManager().
                findFragmentByTag(DEVICE_ACTION_POPUP);
        // Plugin actions leave mConfirmNextActionCompletion alone; their toast is controlled by
        // the showMessageAlert value passed into the command instead.
        if(!f.getPersistThroughActions()) {
            f.dismiss();
        }
        //  run the plugin action
        DomoPadPluginAsyncCommand backgroundTask = new DomoPadPluginAsyncCommand(this, this, 0L, showMessageAlert);
        backgroundTask.execute(pluginActionParams);
    }

    // ---  Indigo Server Comms events and procedures ---
    //  commands executed successfully
    @Override
    public void OnCommandCompletion(String command, boolean showMessageAlert) {
        if(showMessageAlert) {
            super.showSuccessfulCommandMessage(R.string.indigoDevices_actions_completed_toastMessage);
        }
        //  ensure device list data is current
        Handler h = new Handler();
        // The refresh runs 400 ms later and reads the back stack only when it runs, so it updates
        // whichever list is in front at that moment.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                onActionBarRefreshClicked();
            }
        }, DEVICE_POSTACTIONREFRESH_DELAY);
    }

    @Override
    public void OnCommandCompletion() {
        // Unlike the two-argument form, the toast here depends on mConfirmNextActionCompletion,
        // which is then reset to true so that only one completion is silenced.
        if(mConfirmNextActionCompletion) {
            super.showSuccessfulCommandMessage(R.string.indigoDevices_actions_completed_toastMessage);
        }
        mConfirmNextActionCompletion = true;
        //  ensure device list data is current
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                onActionBarRefreshClicked();
            }
        }, DEVICE_POSTACTIONREFRESH_DELAY);
    }

    //  callback from DeviceActionDialogFragment for canceling dialog
    @Override
    public void onActionCanceled(IndigoDevice device) {
        //  currently a no-op
    }

    @Override
    public void OnCommandError(Exception commandException) {
        super.showDataCommandErrorMessage(commandException);
    }

    //  called from ActionBar device list refresh button
    @Override
    protected boolean onActionBarRefreshClicked() {
        FragmentManager fm = getSupportFragmentManager();
        String tagId;
        // With no folder pushed, the root list tag is used. Otherwise the name of the top back
        // stack entry (the folder in front) is used, which equals its fragment tag.
        if(fm.getBackStackEntryCount() == 0) {
            tagId = DEVICES_LIST_FRAGMENT_TAG;
        } else {
            tagId = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
        }
        // If no fragment carries the tag, nothing is refreshed, but the event is still reported as
        // handled.
        IndigoDeviceListFragment df = (IndigoDeviceListFragment)getSupportFragmentManager().findFragmentByTag(tagId);
        if(df != null) {
            df.requestUpdateItemList();
        }
        return true;    //  event has been handled
    }

    @Override
    public void onServerCommandRequested(String commandUrl) {
        // The control page's command URL goes through the same Indigo command path as device
        // actions, so its completion also triggers the delayed list refresh.
        IndigoAsyncCommand backgroundTask = new IndigoAsyncCommand(this, this);
        backgroundTask.execute(commandUrl);
    }

    //  ---  NOT USED HERE  ---
    //  IndigoControlPageNativeDisplayFragment.ControlPageCommandListener callbacks
    @Override
    public void onPreviousControlPageRequested() {
    }

    @Override
    public void onDeviceClientPopupRequested(IndigoDevice remoteDevice) {
    }

    @Override
    public void onNewControlPageRequested(Long controlPageId, String controlPageError, boolean hideMenubar, boolean closeOnExit) {
    }

    @Override
    public void onVideoFeedPopupRequested(String videoFeedUrl) {
    }

    @Override
    public void onVariableEditorPopupRequested(IndigoVariable requestedVariable) {
    }

    @Override
    public void onControlPageListRequested() {
    }

    @Override
    public void onDimScreenRequested() {
    }
}
