/*
 * Shows a sprinkler device's zones and schedule controls, and turns taps into command payloads
 * passed to mEventListener.onActionExecuted. configureGUIForDevice builds the zone list, header
 * and run/pause button from the current mIndigoDevice. It runs once when the view is inflated and
 * again on each server update, after mIndigoDevice has been replaced. onClick and onItemClick read
 * the same device states and properties to pick their commands. Zone numbering is shared between
 * them: the Nth row is zone N, both for the zoneN state key and for the ZoneIndex sent.
 */
package com.zennorio.domoPad.indigoDevices.actionDialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.IndigoDeviceActionFragment;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDeviceCommandParameter;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoSprinklerDeviceZone;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoSprinklerDeviceZoneAdapter;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Locale;

public class IndigoDeviceActionSprinklerFragment extends IndigoDeviceActionFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * Screen name handed to the base class for analytics, set from both the constructor and
	 * createInstance.
	 */
	private static final String ANALYTICS_NAME = "ActionDialog~Sprinkler";

	/**
	 * Sets the same flags as createInstance but leaves mIndigoDevice unset; the device must be
	 * assigned before onCreateView, which reads it at once through configureGUIForDevice.
	 */
	public IndigoDeviceActionSprinklerFragment()
	{
		mPersistThroughActions=true;
		mGoogleAnalyticsScreenName=ANALYTICS_NAME;
	}

	/**
	 * Builds the fragment bound to pIndigoDevice, repeating the constructor's flag settings.
	 */
	@SuppressWarnings("unused")
	public static IndigoDeviceActionSprinklerFragment createInstance(IndigoDevice pIndigoDevice)
	{
		IndigoDeviceActionSprinklerFragment fragment=new IndigoDeviceActionSprinklerFragment();
		fragment.mIndigoDevice=pIndigoDevice;
		fragment.mPersistThroughActions=true;
		fragment.mGoogleAnalyticsScreenName=ANALYTICS_NAME;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pParent, Bundle pSavedInstanceState)
	{
		View rootView=pInflater.inflate(R.layout.fragment_indigo_devices_action_sprinkler, pParent, false);

		// Fills the zone adapter, header and run/pause button state from mIndigoDevice before the
		// buttons are wired.
		configureGUIForDevice(rootView);

		// The four schedule buttons go through the base class helper; onClick below tells them
		// apart by view id.
		super.setupActionButtion(rootView.findViewById(R.id.deviceActionSprinklerPrevZone));
		super.setupActionButtion(rootView.findViewById(R.id.deviceActionSprinklerRunSchedule));
		super.setupActionButtion(rootView.findViewById(R.id.deviceActionSprinklerStopSchedule));
		super.setupActionButtion(rootView.findViewById(R.id.deviceActionSprinklerNextZone));
		((ListView) rootView.findViewById(R.id.deviceActionSprinklerZoneList)).setOnItemClickListener(this);

		return rootView;
	}

	/**
	 * Maps each button id to one device command; the run button has three meanings, chosen from
	 * the live device state as traced below.
	 */
	@Override
	public void onClick(View pView)
	{
		if(pView.getId() == R.id.deviceActionSprinklerPrevZone)
		{
			mEventListener.onActionExecuted(mIndigoDevice, mIndigoDevice.getDeviceCommandPayload(IndigoDevice.DeviceCommand.SPRINKLERPREVZONE));
		}
		else if(pView.getId() == R.id.deviceActionSprinklerNextZone)
		{
			mEventListener.onActionExecuted(mIndigoDevice, mIndigoDevice.getDeviceCommandPayload(IndigoDevice.DeviceCommand.SPRINKLERNEXTZONE));
		}
		else if(pView.getId() == R.id.deviceActionSprinklerRunSchedule)
		{
			// nothing running or paused: run the last schedule; running: pause; otherwise resume
			String activeZoneID="0";
			// activeZone defaults to "0" when the state is absent, so such a device is treated as
			// idle.
			if(mIndigoDevice.getDeviceStates().containsKey("activeZone"))
				activeZoneID=mIndigoDevice.getDeviceStates().get("activeZone");
			// Example: activeZone "0" with PauseScheduleZoneIndex "0" sends run-last-schedule;
			// activeZone "4" sends pause whatever the paused index is; activeZone "0" with
			// PauseScheduleZoneIndex "2" sends resume.
			if(activeZoneID.equalsIgnoreCase("0")&&mIndigoDevice.getDevicePropertyOrDefault("PauseScheduleZoneIndex", "0").equalsIgnoreCase("0"))
				mEventListener.onActionExecuted(mIndigoDevice, mIndigoDevice.getDeviceCommandPayload(IndigoDevice.DeviceCommand.SPRINKLERRUNLASTSCHED));
			else if(!activeZoneID.equalsIgnoreCase("0"))
				mEventListener.onActionExecuted(mIndigoDevice, mIndigoDevice.getDeviceCommandPayload(IndigoDevice.DeviceCommand.SPRINKLERPAUSESCHED));
			else
				mEventListener.onActionExecuted(mIndigoDevice, mIndigoDevice.getDeviceCommandPayload(IndigoDevice.DeviceCommand.SPRINKLERRESUMESCHED));
		}
		else if(pView.getId() == R.id.deviceActionSprinklerStopSchedule)
		{
			mEventListener.onActionExecuted(mIndigoDevice, mIndigoDevice.getDeviceCommandPayload(IndigoDevice.DeviceCommand.SPRINKLERSTOPSCHED));
		}
	}

	/**
	 * Sends a manual run only for an enabled zone, meaning its max duration parsed above 0; taps
	 * on disabled rows send nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pID)
	{
		IndigoSprinklerDeviceZone zone=(IndigoSprinklerDeviceZone) pParent.getAdapter().getItem(pPosition);

		if(zone.getIsZoneEnabled())
		{
			ArrayList<IndigoDeviceCommandParameter> parameters=new ArrayList<IndigoDeviceCommandParameter>();
			IndigoDevice.DeviceCommand command=IndigoDevice.DeviceCommand.SPRINKLERMANUALZONERUN;

			// ZoneIndex is 1-based to match the zone%d state keys read in configureGUIForDevice:
			// the third row, position 2, sends "3". Locale.US keeps the digits ASCII whatever the
			// device locale.
			parameters.add(new IndigoDeviceCommandParameter("ZoneIndex", IndigoDeviceCommandParameter.ParameterType.INTEGER, String.format(Locale.US, "%d", pPosition+1)));

			mEventListener.onActionExecuted(mIndigoDevice, mIndigoDevice.getDeviceCommandPayload(command, parameters));
		}
	}

	/**
	 * Swaps in the fresh device and rebuilds the list and run button on the existing view, since
	 * configureGUIForDevice takes all its device data from mIndigoDevice.
	 */
	@Override
	public void onDeviceUpdatedFromServer(IndigoDevice pDevice)
	{
		mIndigoDevice=pDevice;

		configureGUIForDevice(getView());
	}

	/**
	 * Walks three comma-separated properties in step, driven by ZoneNames. A missing or unparsable
	 * duration becomes 0, and a missing or unparsable maximum becomes Float.MAX_VALUE, so names
	 * beyond the other lists still get rows.
	 */
	protected void configureGUIForDevice(View pView)
	{
		ArrayList<IndigoSprinklerDeviceZone> zoneList=new ArrayList<IndigoSprinklerDeviceZone>();
		// StringTokenizer skips empty fields: an empty property gives no zones, and durations
		// "10,,5" give 10 to zone 1 and 5 to zone 2.
		StringTokenizer zoneNames=new StringTokenizer(mIndigoDevice.getDevicePropertyOrDefault("ZoneNames", ""), ",");
		StringTokenizer zoneDurations=new StringTokenizer(mIndigoDevice.getDevicePropertyOrDefault("ScheduledZoneDurations", ""), ",");
		StringTokenizer maxZoneDurations=new StringTokenizer(mIndigoDevice.getDevicePropertyOrDefault("MaxZoneDurations", ""), ",");
		// j is the 1-based zone number, incremented before use, so the first zone reads state key
		// "zone1".
		int j=0;

		while(zoneNames.hasMoreTokens())
		{
			String zoneName;
			boolean isZoneActive;
			float minutesDuration;
			float maxDuration;
			j++;

			zoneName=zoneNames.nextToken().trim();

			if(zoneDurations.hasMoreTokens())
			{
				try
				{
					minutesDuration=Float.parseFloat(zoneDurations.nextToken().trim());
				}
				catch(Exception e)
				{
					minutesDuration=0;
				}
			}
			else
			{
				minutesDuration=0;
			}

			try
			{
				// A missing zoneN state, or any failure in the lookup, leaves the zone shown as
				// inactive; only "on" in any case counts as active.
				isZoneActive=mIndigoDevice.getDeviceStates().get(String.format(Locale.US, "zone%d", j)).equalsIgnoreCase("on");
			}
			catch(Exception e)
			{
				isZoneActive=false;
			}

			if(maxZoneDurations.hasMoreTokens())
			{
				try
				{
					maxDuration=Float.parseFloat(maxZoneDurations.nextToken().trim());
				}
				catch(Exception e)
				{
					maxDuration=Float.MAX_VALUE;
				}
			}
			else
			{
				maxDuration=Float.MAX_VALUE;
			}

			// Enabled is maxDuration>0: MaxZoneDurations "0,15" disables zone 1 and enables zone
			// 2, and a zone with no maximum listed stays enabled through Float.MAX_VALUE.
			zoneList.add(new IndigoSprinklerDeviceZone(zoneName, minutesDuration, isZoneActive, maxDuration>0));
		}

		((ImageView) pView.findViewById(R.id.indigoDeviceActionTypeIcon)).setImageResource(mIndigoDevice.getListItemIcon());
		((TextView) pView.findViewById(R.id.indigoDeviceActionName)).setText(mIndigoDevice.getDeviceName());
		((TextView) pView.findViewById(R.id.indigoDeviceActionType)).setText(mIndigoDevice.getDeviceTypeName());

		// A new adapter is built on every call, replacing the list's contents as a whole.
		IndigoSprinklerDeviceZoneAdapter adapter=new IndigoSprinklerDeviceZoneAdapter(getActivity(), zoneList);
		((ListView) pView.findViewById(R.id.deviceActionSprinklerZoneList)).setAdapter(adapter);

		ImageButton pRunStopSchedButton=(ImageButton) pView.findViewById(R.id.deviceActionSprinklerRunSchedule);
		// Same default as in onClick: no activeZone state means idle.
		String activeZoneID="0";

		if(mIndigoDevice.getDeviceStates().containsKey("activeZone"))
			activeZoneID=mIndigoDevice.getDeviceStates().get("activeZone");

		// A zone is running but no ScheduledZoneDurations property is set: play icon, button
		// disabled and dimmed to 0.4 alpha.
		if(!activeZoneID.equalsIgnoreCase("0")&&mIndigoDevice.getDevicePropertyOrDefault("ScheduledZoneDurations", "").equalsIgnoreCase(""))
		{
			pRunStopSchedButton.setImageResource(R.drawable.button_icon_sprinkler_play);
			pRunStopSchedButton.setEnabled(false);
			pRunStopSchedButton.setAlpha(0.4f);
		}
		else if(!activeZoneID.equalsIgnoreCase("0"))
		{
			// Running with schedule durations present: pause icon, matching the pause command
			// onClick sends in this state.
			pRunStopSchedButton.setImageResource(R.drawable.button_icon_sprinkler_pause);
			pRunStopSchedButton.setEnabled(true);
			pRunStopSchedButton.setAlpha(1.0f);
		}
		else
		{
			// Idle: play icon, enabled; onClick then sends run-last or resume depending on
			// PauseScheduleZoneIndex.
			pRunStopSchedButton.setImageResource(R.drawable.button_icon_sprinkler_play);
			pRunStopSchedButton.setEnabled(true);
			pRunStopSchedButton.setAlpha(1.0f);
		}
	}
}
