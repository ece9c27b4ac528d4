/*
 * Gives a dimmer, relay or lock controller two buttons that send the device's own TURNON or
 * TURNOFF command payload through mEventListener.onActionExecuted. The header and the onOffState
 * text are filled at creation. On later server updates they are refreshed only for non-lock
 * devices, and only while a view exists. For lock controllers the buttons are relabelled lock and
 * unlock, and the state text is hidden.
 */
package com.zennorio.domoPad.indigoDevices.actionDialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.IndigoDeviceActionFragment;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;

/**
 * Fragment to show taking action on an dimmer or relay device
 * 
 */
public class IndigoDeviceActionOnOffFragment extends IndigoDeviceActionFragment implements View.OnClickListener {
	private static final String ANALYTICS_NAME = "ActionDialog~OnOff";

	public IndigoDeviceActionOnOffFragment() {
		// Leaves mPersistThroughActions at whatever the base class sets, unlike the iTunes and
		// Roku fragments.
		mGoogleAnalyticsScreenName = ANALYTICS_NAME;
	}
	
	/**
	 * Create instance of OnOff action fragment with specified devices 
	 * @param device
	 */
	public static IndigoDeviceActionOnOffFragment createInstance(IndigoDevice device) {
		IndigoDeviceActionOnOffFragment fragment = new IndigoDeviceActionOnOffFragment();
		// The device is held only in the field, and this fragment reads no saved state, so
		// onCreateView depends on the field being set before it runs.
		fragment.mIndigoDevice = device;
		fragment.mGoogleAnalyticsScreenName = ANALYTICS_NAME;
		return fragment;
	}
	
	/**
	 *  This fragment is used when a device of type Dimmer or Relay is selected 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View hostingView = inflater.inflate(R.layout.fragment_indigo_devices_action_onoff, container, false);
		
		// Runs before the lock check, so lock controllers also get the state text filled before it
		// is hidden.
		setupGUIForDevice(hostingView);

		Button turnOffButton = (Button) hostingView.findViewById(R.id.deviceActionOnOffDeviceTurnOff);
		turnOffButton.setOnClickListener(this);
		
		Button turnOnButton = (Button) hostingView.findViewById(R.id.deviceActionOnOffDeviceTurnOn);
		turnOnButton.setOnClickListener(this);
		
		// For lock controllers the On button becomes "lock" and the Off button "unlock", so
		// locking sends TURNON and unlocking sends TURNOFF.
		if (mIndigoDevice.getDeviceGUIType() == IndigoDevice.DeviceGUIType.MILOCKCONTROLLER) {
			turnOnButton.setText(getActivity().getString(R.string.indigoDevices_actions_switch_lockButton));
			turnOffButton.setText(getActivity().getString(R.string.indigoDevices_actions_switch_unlockButton));
			((TextView) hostingView.findViewById(R.id.deviceActionOnOffDeviceValueDisplay)).setVisibility(View.GONE);
		} 
			
		return hostingView;
	};
	

	/**
	 * Handle onClick events (press and release) for clkicable objects
	 */
	@Override
	public void onClick(View v) {
		// Clicks from any other view are ignored, and nothing is sent.
		if (v.getId() == R.id.deviceActionOnOffDeviceTurnOff) {
			mEventListener.onActionExecuted(mIndigoDevice, mIndigoDevice.getDeviceCommandPayload(IndigoDevice.DeviceCommand.TURNOFF));
		}
		else if (v.getId() == R.id.deviceActionOnOffDeviceTurnOn) {
			mEventListener.onActionExecuted(mIndigoDevice, mIndigoDevice.getDeviceCommandPayload(IndigoDevice.DeviceCommand.TURNON));
		}
	}
	
	/**
	 * If states changed for the device, re-configure the GUI for non-lock devices
	 */
	@Override
	public void onDeviceUpdatedFromServer(IndigoDevice updatedDevice) {
		mIndigoDevice = updatedDevice;
		
		// Lock controllers skip the refresh entirely, header included, because their state text is
		// hidden.
		if (mIndigoDevice.getDeviceGUIType() != IndigoDevice.DeviceGUIType.MILOCKCONTROLLER) {
			View updatedView = getView();
			if (updatedView != null) {
				setupGUIForDevice(updatedView);
			}
		}
	}
	
	/**
	 * Configure the GUI variables for the OnOFf Device 
	 * @param hostingView
	 */
	protected void setupGUIForDevice(View hostingView) {
		((ImageView) hostingView.findViewById(R.id.indigoDeviceActionTypeIcon)).setImageResource(mIndigoDevice.getListItemIcon());
		((TextView) hostingView.findViewById(R.id.indigoDeviceActionName)).setText(mIndigoDevice.getDeviceName());
		((TextView) hostingView.findViewById(R.id.indigoDeviceActionType)).setText(mIndigoDevice.getDeviceTypeName());
		((TextView) hostingView.findViewById(R.id.deviceActionOnOffDeviceValueDisplay)).setText((CharSequence) mIndigoDevice.getDeviceStates().get("onOffState"));
	}
}
