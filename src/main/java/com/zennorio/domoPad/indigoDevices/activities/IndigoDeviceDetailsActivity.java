/*
 * Shows the details of one device. The device arrives as a parcelable intent extra on first start,
 * or from saved state after recreation, and is handed to the details fragment declared in the
 * layout. The action bar offers a map view, a history view and a plugin request that asks the
 * device to send a status update. That plugin command reports back through the completion and
 * error callbacks, which show a toast or an error message.
 */
package com.zennorio.domoPad.indigoDevices.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.DomoPadPluginAsyncCommand;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;
import com.zennorio.domoPad.indigoDevices.fragments.IndigoDeviceDetailsFragment;

public class IndigoDeviceDetailsActivity extends IndigoDroidActivity implements
        DomoPadPluginAsyncCommand.DomoPadPluginAsyncCommandListener
{
    /**
     * Saved across recreation under the key "mIndigoDevice", which is a different key from the
     * DEVICE_PARCABLE intent extra it is first read from.
     */
    private IndigoDevice mIndigoDevice;
    public static final String DEVICE_PARCABLE = "DeviceInstance";
    public IndigoDeviceDetailsActivity()
    {
        // This is the default menu; onCreate swaps it only for devices whose GUI type is
        // REMOTECLIENT_ANDROID_DEVICE.
        mOptionsMenuId = R.menu.indigo_devices_details;
        mSetupActionBarBackNavigation = true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indigo_devices_details);
        if(savedInstanceState == null) {
            mIndigoDevice = (IndigoDevice)getIntent().getParcelableExtra(DEVICE_PARCABLE);
        } else {
            mIndigoDevice = savedInstanceState.getParcelable("mIndigoDevice");
        }
        // Without a device there is nothing to show or act on, so the activity closes, and the
        // return skips the fragment setup that would otherwise receive null.
        if(mIndigoDevice == null) {
            finish();
            return;
        }
        // The menu id is changed here, after the base onCreate and before the options menu is
        // normally built; every other GUI type keeps the constructor's menu.
        switch(mIndigoDevice.getDeviceGUIType()) {
            case REMOTECLIENT_ANDROID_DEVICE:
                mOptionsMenuId = R.menu.indigo_devices_details_androidclient;
                break;
            default:
                break;
        }
        // The fragment is declared in the layout set above, so it can be found right after
        // setContentView; the cast assumes the container holds an IndigoDeviceDetailsFragment.
        IndigoDeviceDetailsFragment df = (IndigoDeviceDetailsFragment)getSupportFragmentManager().
                findFragmentById(R.id.indigoDeviceDetailsFragContainer);
        df.setIndigoDevice(mIndigoDevice);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back when savedInstanceState is not null.
        outState.putParcelable("mIndigoDevice", mIndigoDevice);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.actionBar_item_showOnMap:
                Intent mapIntent = new Intent(this, IndigoDeviceLocationViewActivity.class);
                mapIntent.putExtra(IndigoDeviceLocationViewActivity.DEVICE_PARCABLE, mIndigoDevice);
                startActivity(mapIntent);
                return true;
            case R.id.actionBar_item_requestDeviceUpdate:
                // The last argument, true, is the same flag that IndigoDevicesActivity passes as
                // showMessageAlert, so a successful request produces the completion toast.
                DomoPadPluginAsyncCommand dpCommand = new DomoPadPluginAsyncCommand(this, this, 0L, true);
                // After the command name, the strings read as key/value pairs: the plugin id, the
                // device id as a decimal string (for example, id 12 is sent as "12"), the action
                // id and an empty JSON object for the properties.
                dpCommand.execute("executePluginAction", "pluginId",
                        "com.zennorio.domoPadMobileClient", "deviceId",
                        Long.toString(mIndigoDevice.getIndigoItemId()), "actionId",
                        "sendUpdateStatusRequestNotification", "actionProps", "{}");
                return true;
            case R.id.actionBar_item_viewDeviceHistory:
                Intent histIntent = new Intent(this, IndigoDeviceHistoryActivity.class);
                histIntent.putExtra(IndigoDeviceHistoryActivity.DEVICE_PARCABLE, mIndigoDevice);
                startActivity(histIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // DomoPadPluginAsyncCommand callbacks
    @Override
    public void OnCommandCompletion(String command, boolean showMessageAlert) {
        // The toast appears only when the command was created with the alert flag set, which is
        // always the case for the update request above.
        if(showMessageAlert) {
            super.showSuccessfulCommandMessage(R.string.indigoDevices_actions_completed_toastMessage);
        }
    }

    @Override
    public void OnCommandError(Exception ex) {
        // Errors from the update request are passed to the base activity's standard error display.
        super.showDataCommandErrorMessage(ex);
    }
}
