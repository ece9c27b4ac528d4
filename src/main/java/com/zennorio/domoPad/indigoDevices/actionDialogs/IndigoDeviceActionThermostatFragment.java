/*
 * Shows a thermostat's setpoints, current temperature, HVAC mode and fan mode, and turns button
 * taps into command payloads passed to mEventListener.onActionExecuted. configureGUIForDevice
 * fills the values, dims the setpoint controls the current mode does not use and checks the
 * matching segments. It runs when the view is inflated and again after each server update replaces
 * mIndigoDevice. The operating mode codes 0 to 3 that onClick sends are the same values
 * configureGUIForDevice maps from hvacOperationMode to segments.
 */
package com.zennorio.domoPad.indigoDevices.actionDialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.IndigoDeviceActionFragment;
import com.zennorio.domoPad.indigoDevices.Utilities.DeviceActionImageButton;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDeviceCommandParameter;
import com.zennorio.domoPad.uiViews.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.Locale;

public class IndigoDeviceActionThermostatFragment extends IndigoDeviceActionFragment implements View.OnClickListener
{
	/**
	 * Screen name handed to the base class for analytics, set from both the constructor and
	 * createInstance.
	 */
	private static final String ANALYTICS_NAME = "ActionDialog~Thermostat";

	/**
	 * Full opacity for the setpoint controls the current mode uses.
	 */
	private static float SETPOINT_ENABLED_ALPHA=1.0f;
	/**
	 * Alpha 0.25 for setpoint controls the current mode leaves unused; they are only dimmed, not
	 * disabled, so their taps still send commands.
	 */
	private static float SETPOINT_DISABLED_ALPHA=1.0f-.75f;

	/**
	 * Sets the same flags as createInstance but leaves mIndigoDevice unset; it must be assigned
	 * before onCreateView reads it.
	 */
	public IndigoDeviceActionThermostatFragment()
	{
		mPersistThroughActions=true;
		mGoogleAnalyticsScreenName=ANALYTICS_NAME;
	}

	/**
	 * Builds the fragment bound to pIndigoDevice, repeating the constructor's flag settings.
	 */
	@SuppressWarnings("unused")
	public static IndigoDeviceActionThermostatFragment createInstance(IndigoDevice pIndigoDevice)
	{
		IndigoDeviceActionThermostatFragment fragment=new IndigoDeviceActionThermostatFragment();
		fragment.mIndigoDevice=pIndigoDevice;
		fragment.mPersistThroughActions=true;
		fragment.mGoogleAnalyticsScreenName=ANALYTICS_NAME;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pParent, Bundle pSavedInstanceState)
	{
		// The name and type labels are written only here; configureGUIForDevice, which also runs
		// on server updates, leaves them as first shown.
		View rootView=pInflater.inflate(R.layout.fragment_indigo_devices_action_thermostat, pParent, false);

		((TextView) rootView.findViewById(R.id.indigoDeviceActionName)).setText(mIndigoDevice.getDeviceName());
		((TextView) rootView.findViewById(R.id.indigoDeviceActionType)).setText(mIndigoDevice.getDeviceTypeName());

		configureGUIForDevice(rootView);

		// The four setpoint buttons go through the base class helper; onClick tells them apart by
		// view id.
		super.setupActionButtion(rootView.findViewById(R.id.devicesActionThermostatHeatUp));
		super.setupActionButtion(rootView.findViewById(R.id.devicesActionThermostatHeatDown));
		super.setupActionButtion(rootView.findViewById(R.id.devicesActionThermostatCoolUp));
		super.setupActionButtion(rootView.findViewById(R.id.devicesActionThermostatCoolDown));

		// The six mode and fan segments get this fragment as click listener directly and share
		// onClick with the setpoint buttons.
		rootView.findViewById(R.id.devicesActionThermostatModeOff).setOnClickListener(this);
		rootView.findViewById(R.id.devicesActionThermostatModeHeat).setOnClickListener(this);
		rootView.findViewById(R.id.devicesActionThermostatModeCool).setOnClickListener(this);
		rootView.findViewById(R.id.devicesActionThermostatModeAuto).setOnClickListener(this);
		rootView.findViewById(R.id.devicesActionThermostatFanModeAuto).setOnClickListener(this);
		rootView.findViewById(R.id.devicesActionThermostatFanModeAlwaysOn).setOnClickListener(this);

		return rootView;
	}

	/**
	 * Swaps in the fresh device and refreshes icon, temperatures and mode selections on the
	 * existing view.
	 */
	@Override
	public void onDeviceUpdatedFromServer(IndigoDevice pDevice)
	{
		mIndigoDevice=pDevice;

		configureGUIForDevice(getView());
	}

	/**
	 * Builds one command and its parameters per button id; an id not listed leaves command null,
	 * so nothing is sent.
	 */
	@Override
	public void onClick(View pView)
	{
		ArrayList<IndigoDeviceCommandParameter> parameters=new ArrayList<IndigoDeviceCommandParameter>();
		IndigoDevice.DeviceCommand command=null;

		switch(pView.getId())
		{
			// Setpoint steps send a Type naming which setpoint and a signed Delta of 1 as a
			// DOUBLE; for example cool-down sends Type "Cool" with Delta "-1".
			case R.id.devicesActionThermostatHeatUp:
				command=IndigoDevice.DeviceCommand.THERMOSTAT_HEATSETPOINT_UP;

				parameters.add(new IndigoDeviceCommandParameter("Type", IndigoDeviceCommandParameter.ParameterType.STRING, "Heat"));
				parameters.add(new IndigoDeviceCommandParameter("Delta", IndigoDeviceCommandParameter.ParameterType.DOUBLE, "1"));
				break;
			case R.id.devicesActionThermostatHeatDown:
				command=IndigoDevice.DeviceCommand.THERMOSTAT_HEATSETPOINT_DOWN;

				parameters.add(new IndigoDeviceCommandParameter("Type", IndigoDeviceCommandParameter.ParameterType.STRING, "Heat"));
				parameters.add(new IndigoDeviceCommandParameter("Delta", IndigoDeviceCommandParameter.ParameterType.DOUBLE, "-1"));
				break;
			case R.id.devicesActionThermostatCoolUp:
				command=IndigoDevice.DeviceCommand.THERMOSTAT_COOLSETPOINT_UP;

				parameters.add(new IndigoDeviceCommandParameter("Type", IndigoDeviceCommandParameter.ParameterType.STRING, "Cool"));
				parameters.add(new IndigoDeviceCommandParameter("Delta", IndigoDeviceCommandParameter.ParameterType.DOUBLE, "1"));
				break;
			case R.id.devicesActionThermostatCoolDown:
				command=IndigoDevice.DeviceCommand.THERMOSTAT_COOLSETPOINT_DOWN;

				parameters.add(new IndigoDeviceCommandParameter("Type", IndigoDeviceCommandParameter.ParameterType.STRING, "Cool"));
				parameters.add(new IndigoDeviceCommandParameter("Delta", IndigoDeviceCommandParameter.ParameterType.DOUBLE, "-1"));
				break;
			// Operating modes send Action 0 off, 1 heat, 2 cool and 3 auto, the same codes
			// configureGUIForDevice matches against hvacOperationMode.
			case R.id.devicesActionThermostatModeOff:
				command=IndigoDevice.DeviceCommand.THERMOSTAT_SETMODE;

				parameters.add(new IndigoDeviceCommandParameter("Action", IndigoDeviceCommandParameter.ParameterType.INTEGER, String.format(Locale.US, "%d", 0)));
				break;
			case R.id.devicesActionThermostatModeHeat:
				command=IndigoDevice.DeviceCommand.THERMOSTAT_SETMODE;

				parameters.add(new IndigoDeviceCommandParameter("Action", IndigoDeviceCommandParameter.ParameterType.INTEGER, String.format(Locale.US, "%d", 1)));
				break;
			case R.id.devicesActionThermostatModeCool:
				command=IndigoDevice.DeviceCommand.THERMOSTAT_SETMODE;

				parameters.add(new IndigoDeviceCommandParameter("Action", IndigoDeviceCommandParameter.ParameterType.INTEGER, String.format(Locale.US, "%d", 2)));
				break;
			case R.id.devicesActionThermostatModeAuto:
				command=IndigoDevice.DeviceCommand.THERMOSTAT_SETMODE;

				parameters.add(new IndigoDeviceCommandParameter("Action", IndigoDeviceCommandParameter.ParameterType.INTEGER, String.format(Locale.US, "%d", 3)));
				break;
			// The fan segments use the same SETMODE command, with Action 7 and 8.
			case R.id.devicesActionThermostatFanModeAuto:
				command=IndigoDevice.DeviceCommand.THERMOSTAT_SETMODE;

				parameters.add(new IndigoDeviceCommandParameter("Action", IndigoDeviceCommandParameter.ParameterType.INTEGER, String.format(Locale.US, "%d", 7)));
				break;
			case R.id.devicesActionThermostatFanModeAlwaysOn:
				command=IndigoDevice.DeviceCommand.THERMOSTAT_SETMODE;

				parameters.add(new IndigoDeviceCommandParameter("Action", IndigoDeviceCommandParameter.ParameterType.INTEGER, String.format(Locale.US, "%d", 8)));
				break;
		}

		if(command!=null)
			mEventListener.onActionExecuted(mIndigoDevice, mIndigoDevice.getDeviceCommandPayload(command, parameters));
	}

	/**
	 * Refreshes the icon, setpoints and current temperature, then applies both mode states. Each
	 * mode block swallows its own failure, so a bad operating mode does not stop the fan mode from
	 * being shown.
	 */
	protected void configureGUIForDevice(View pView)
	{
		((ImageView) pView.findViewById(R.id.indigoDeviceActionTypeIcon)).setImageResource(mIndigoDevice.getListItemIcon());

		DeviceActionImageButton heatUp=(DeviceActionImageButton) pView.findViewById(R.id.devicesActionThermostatHeatUp);
		DeviceActionImageButton heatDown=(DeviceActionImageButton) pView.findViewById(R.id.devicesActionThermostatHeatDown);
		TextView heatSet=(TextView) pView.findViewById(R.id.devicesActionThermostatHeatSetPoint);
		// Shows the raw state string followed by a degree sign, without parsing or rounding.
		heatSet.setText(String.format("%s\u00B0", mIndigoDevice.getDeviceStates().get("setpointHeat")));

		((TextView) pView.findViewById(R.id.devicesActionThermostatCurrentTemp)).setText(String.format("%s\u00B0", mIndigoDevice.getDeviceStates().get("temperatureInput1")));

		DeviceActionImageButton coolUp=(DeviceActionImageButton) pView.findViewById(R.id.devicesActionThermostatCoolUp);
		DeviceActionImageButton coolDown=(DeviceActionImageButton) pView.findViewById(R.id.devicesActionThermostatCoolDown);
		TextView coolSet=(TextView) pView.findViewById(R.id.devicesActionThermostatCoolSetPoint);
		coolSet.setText(String.format("%s\u00B0", mIndigoDevice.getDeviceStates().get("setpointCool")));

		SegmentedRadioGroup modeSelect=(SegmentedRadioGroup) pView.findViewById(R.id.devicesActionThermostatModeSelect);

		// hvacOperationMode must parse as an int; a missing or non-numeric value throws into the
		// empty catch, leaving the alphas and mode selection as they were.
		try
		{
			switch(Integer.parseInt(mIndigoDevice.getDeviceStates().get("hvacOperationMode")))
			{
				// Off dims both setpoint groups.
				case 0:
					heatUp.setAlpha(SETPOINT_DISABLED_ALPHA);
					heatDown.setAlpha(SETPOINT_DISABLED_ALPHA);
					heatSet.setAlpha(SETPOINT_DISABLED_ALPHA);
					coolUp.setAlpha(SETPOINT_DISABLED_ALPHA);
					coolDown.setAlpha(SETPOINT_DISABLED_ALPHA);
					coolSet.setAlpha(SETPOINT_DISABLED_ALPHA);
					modeSelect.check(R.id.devicesActionThermostatModeOff);
					break;

				// Heat keeps the heat controls bright and dims cool.
				case 1:
					heatUp.setAlpha(SETPOINT_ENABLED_ALPHA);
					heatDown.setAlpha(SETPOINT_ENABLED_ALPHA);
					heatSet.setAlpha(SETPOINT_ENABLED_ALPHA);
					coolUp.setAlpha(SETPOINT_DISABLED_ALPHA);
					coolDown.setAlpha(SETPOINT_DISABLED_ALPHA);
					coolSet.setAlpha(SETPOINT_DISABLED_ALPHA);
					modeSelect.check(R.id.devicesActionThermostatModeHeat);
					break;

				// Cool keeps the cool controls bright and dims heat.
				case 2:
					heatUp.setAlpha(SETPOINT_DISABLED_ALPHA);
					heatDown.setAlpha(SETPOINT_DISABLED_ALPHA);
					heatSet.setAlpha(SETPOINT_DISABLED_ALPHA);
					coolUp.setAlpha(SETPOINT_ENABLED_ALPHA);
					coolDown.setAlpha(SETPOINT_ENABLED_ALPHA);
					coolSet.setAlpha(SETPOINT_ENABLED_ALPHA);
					modeSelect.check(R.id.devicesActionThermostatModeCool);
					break;

				// Auto keeps both setpoint groups bright.
				case 3:
					heatUp.setAlpha(SETPOINT_ENABLED_ALPHA);
					heatDown.setAlpha(SETPOINT_ENABLED_ALPHA);
					heatSet.setAlpha(SETPOINT_ENABLED_ALPHA);
					coolUp.setAlpha(SETPOINT_ENABLED_ALPHA);
					coolDown.setAlpha(SETPOINT_ENABLED_ALPHA);
					coolSet.setAlpha(SETPOINT_ENABLED_ALPHA);
					modeSelect.check(R.id.devicesActionThermostatModeAuto);
					break;

				// Alphas are left as they were for an unlisted code.
				default:
					// unknown mode: clear the selection
					modeSelect.check(-1);
					break;
			}
		}
		catch(Exception ignored)
		{
		}

		SegmentedRadioGroup fanModeSelect=(SegmentedRadioGroup) pView.findViewById(R.id.devicesActionThermostatFanModeSelect);

		try
		{
			// Fan mode 0 checks Auto, any other integer such as 1 checks Always On, and a
			// non-numeric value changes nothing.
			switch(Integer.parseInt(mIndigoDevice.getDeviceStates().get("hvacFanMode")))
			{
				case 0:
					fanModeSelect.check(R.id.devicesActionThermostatFanModeAuto);
					break;

				default:
					fanModeSelect.check(R.id.devicesActionThermostatFanModeAlwaysOn);
					break;
			}
		}
		catch(Exception ignored)
		{
		}
	}
}
