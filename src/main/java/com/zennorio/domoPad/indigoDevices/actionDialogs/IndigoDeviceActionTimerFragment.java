/*
 * Shows a dialog for a timer device: a header with icon, name and type, the device's state display
 * text, and stop, restart, start and pause buttons. Each button press becomes an action id, which
 * is handed to mEventListener as an executePluginAction request together with the plugin id and
 * the device id. When a newer copy of the device arrives from the server, it replaces the held one
 * and the header and value display are redrawn.
 */
package com.zennorio.domoPad.indigoDevices.actionDialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.DomoPadDialogFragment;
import com.zennorio.domoPad.guiBase.fragments.IndigoDeviceActionFragment;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;
import com.zennorio.domoPad.uiViews.RobotoTextView;

public class IndigoDeviceActionTimerFragment
        extends IndigoDeviceActionFragment
        implements
        View.OnClickListener
{

    /**
     * Screen name that the constructor hands to the base class through mGoogleAnalyticsScreenName.
     */
    private final static String ANALYTICS_NAME = "ActionDialog~Timer";

    public static IndigoDeviceActionTimerFragment createInstance(IndigoDevice device)
    {
        IndigoDeviceActionTimerFragment instance = new IndigoDeviceActionTimerFragment();

        // The device is stored on the new instance directly; onCreateView replaces it only when a
        // saved state bundle is present.
        instance.mIndigoDevice = device;

        return instance;

    }

    public IndigoDeviceActionTimerFragment()
    {

        // Settings read by the base class; this dialog sets mPersistThroughActions to false,
        // whereas the TiVo dialog sets it to true.
        mPersistThroughActions = false;
        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
        mDialogLayoutWidthResource = DomoPadDialogFragment.DIALOG_LAYOUT_WIDTH_IGNORE;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View returnView = inflater.inflate(
                R.layout.fragment_indigo_devices_actions_timer, container, false);

        //if we were provided state restore it. This usually happens when the device rotates
        if (savedInstanceState != null)
        {
            mIndigoDevice = savedInstanceState.getParcelable("mIndigoDevice");
        }

        // Fills the header with whichever device is held after the restore above.
        configureGUIForDevice(returnView);

        super.setupActionButtion(returnView.findViewById(R.id.deviceActionStopTimer));
        super.setupActionButtion(returnView.findViewById(R.id.deviceActionRestartTimer));
        super.setupActionButtion(returnView.findViewById(R.id.deviceActionTimerStart));
        super.setupActionButtion(returnView.findViewById(R.id.deviceActionTimerPause));
        return returnView;
    }

    @Override
    public void onClick(View v)
    {

        String actionId = null;
        if (v.getId() == R.id.deviceActionStopTimer)
        {
            actionId = "stopTimer";
        } else if (v.getId() == R.id.deviceActionRestartTimer)
        {
            actionId = "restartTimer";
        } else if (v.getId() == R.id.deviceActionTimerStart)
        {
            // Start doubles as resume: when the device's timerStatus state reads paused in any
            // letter case, such as "Paused", resumeTimer is sent; otherwise startTimer is sent.
            if (((String) mIndigoDevice.getDeviceStates().get("timerStatus")).equalsIgnoreCase("paused"))
            {
                actionId = "resumeTimer";
            } else
            {
                actionId = "startTimer";
            }
        } else if (v.getId() == R.id.deviceActionTimerPause)
        {
            actionId = "pauseTimer";
        }

        // A click from a view id not listed above leaves actionId null, so nothing is sent.
        if (actionId != null)
        {
            // Passes the command name followed by alternating key and value strings; actionProps
            // is an empty JSON object because these timer actions take no properties.
            mEventListener.onDomoPadActionExecuted(mIndigoDevice,
                    false,
                    "executePluginAction",
                    "pluginId",
                    "com.perceptiveautomation.indigoplugin.timersandpesters",
                    "deviceId",
                    Long.toString(mIndigoDevice.getIndigoItemId()),
                    "actionId",
                    actionId,
                    "actionProps",
                    "{}");
        }

    }

    @Override
    public void onDeviceUpdatedFromServer(IndigoDevice updatedDevice)
    {

        mIndigoDevice = updatedDevice;
        configureGUIForDevice(getView());

    }

    protected void configureGUIForDevice(View parentView)
    {

        // With no device held, the header and value views keep the text and images from the
        // layout.
        if (mIndigoDevice != null)
        {
            //set name on action bar
            ImageView image = (ImageView) parentView.findViewById(R.id.indigoDeviceActionTypeIcon);
            image.setImageResource(mIndigoDevice.getListItemIcon());

            TextView text = (TextView) parentView.findViewById(R.id.indigoDeviceActionName);
            text.setText(mIndigoDevice.getDeviceName());

            text = (TextView) parentView.findViewById(R.id.indigoDeviceActionType);
            text.setText(mIndigoDevice.getDeviceTypeName());

            text = (RobotoTextView) parentView.findViewById(R.id.deviceActionTimerValueDisplay);
            text.setText(mIndigoDevice.getDeviceStateDisplay());
        }

    }

}
