package com.zennorio.domoPad.indigoDevices.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncDataLoader;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoAsyncDeviceLoader;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;
import com.zennorio.domoPad.uiViews.RobotoTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Shows a device's details, states or properties as a two-column name/value list, using the device
 * supplied through setIndigoDevice.
 */
public class IndigoDeviceStatesListFragment extends DomoPadFragment
{
	public enum DisplayData
	{
		DeviceDetails,
		DeviceProperties,
		DeviceStates
	}

	/**
	 * Stays null until setIndigoDevice is called. setDataDisplay only refreshes the list once this
	 * is set.
	 */
	IndigoDevice mIndigoDevice;
	DisplayData mDisplayData = DisplayData.DeviceStates;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = inflater.inflate(R.layout.fragment_indigo_devices_stateslist, container, false);
		// get references to the fragment and the list view in the fragment
		ListView devicesList = (ListView) result.findViewById(R.id.deviceStatesViewFragmentListView);
		TextView noStateData =(TextView) result. findViewById(R.id.deviceStatesViewFragmentNoStates);
			// initialize the views so that the list is blank
		devicesList.setVisibility(View.INVISIBLE);
		// Both views start hidden, so nothing shows until a device is supplied.
		noStateData.setVisibility(View.GONE);

		return(result);
	}


	/**
	 * Rebuilds the adapter from scratch on every call. Needs a non-null view and device, so it can
	 * only run once onCreateView has returned.
	 */
	protected void setupGUIForDevice(View fragmentView)
	{
		// get references to the fragment and the list view in the fragment
		ListView devicesList = (ListView) fragmentView.findViewById(R.id.deviceStatesViewFragmentListView);
		TextView noStateData =(TextView) fragmentView. findViewById(R.id.deviceStatesViewFragmentNoStates);

		if (mDisplayData == DisplayData.DeviceDetails)
		{
				// nothing to do here except show the detail data
			noStateData.setVisibility(View.GONE);
			devicesList.setVisibility(View.VISIBLE);
			ArrayList<DeviceStateItem> details = createDeviceDetailsData();
			ArrayAdapter<DeviceStateItem> deviceDetailsAdapter = new DeviceStatesArrayAdapter(getActivity(), details.toArray( new DeviceStateItem[details.size()]));
			devicesList.setAdapter(deviceDetailsAdapter);
		}
		else
		{
			// get the dictionary associated with the current display mode - either states or properties
			HashMap<String, String> deviceStates;
			if (mDisplayData == DisplayData.DeviceStates)
			{
				deviceStates = mIndigoDevice.getDeviceStates();
			}
			else
			{
				deviceStates = mIndigoDevice.getDeviceProperties();
			}

				// set up the two views as necessary depending on whether or not the current device has state data
			if (deviceStates.size() == 0)
			{
				noStateData.setVisibility(View.VISIBLE);
				// Properties mode also reaches this branch, so the message text is picked to match
				// the current mode.
				int noStatesMsg = (mDisplayData == DisplayData.DeviceStates) ? R.string.indigoDevices_statesList_noStatesAvailable : R.string.indigoDevices_propertiesList_noPropertiesAvailable;
				noStateData.setText(noStatesMsg);
				devicesList.setVisibility(View.INVISIBLE);
			}
			else
			{
				noStateData.setVisibility(View.GONE);
				devicesList.setVisibility(View.VISIBLE);
				ArrayList<DeviceStateItem> states = new ArrayList<DeviceStateItem>();
				// The list is rebuilt from the device's map on every call, so each row reflects
				// the map's current contents.
				for (Map.Entry<String, String> nextState : deviceStates.entrySet())
				{
						// don't add any states that contain a dot - they are curently treated as 'hidden'
					if (!nextState.getKey().contains("."))
					{
						DeviceStateItem item = new DeviceStateItem(nextState.getKey(), nextState.getValue());
						states.add(item);
					}
				}

					// now sort the resulting items based on name
				Collections.sort(states, new DeviceStateArraySorter());

				// Rows are sorted with case-sensitive String.compareTo, so "Zone" comes before
				// "brightness" (uppercase sorts first).
				ArrayAdapter<DeviceStateItem> stateListAdapter = new DeviceStatesArrayAdapter(getActivity(), states.toArray( new DeviceStateItem[states.size()]));
				devicesList.setAdapter(stateListAdapter);
			}
		}
	}

	/**
	 * Calls getView(), so this must be called after the fragment's view exists.
	 */
	public void setIndigoDevice(IndigoDevice deviceToDisplay)
	{
		mIndigoDevice = deviceToDisplay;
		setupGUIForDevice(this.getView());
	}

	/**
	 * Before a device is set, this only stores the mode, and the next setIndigoDevice applies it.
	 */
	public void setDataDisplay(DisplayData dataToDisplay)
	{
		mDisplayData = dataToDisplay;
		if (mIndigoDevice != null)
			setIndigoDevice(mIndigoDevice);
	}

	/**
	 * Makes an array list of items for the "details" section of the fragment
	 * @return an array list of detail data for the current device
	 */
	private ArrayList<DeviceStateItem> createDeviceDetailsData()
	{
		// Rows are not sorted afterwards, so the order of the adds below is the order shown.
		ArrayList<DeviceStateItem> result = new ArrayList<DeviceStateItem>();
		// Uses the default pattern for the default locale. GMT is set like the other date formats
		// below, so no local offset is added.
		SimpleDateFormat format = new SimpleDateFormat();
		format.setTimeZone(TimeZone.getTimeZone("GMT"));

		// Sample devices skip the communication and interface checks and never show a description.
		boolean isSampleDevice = mIndigoDevice.getIsSampleDevice();

			// show the very first things which are the device status messages
		if (!mIndigoDevice.getIsIndigoCommunicationEnabled() && !isSampleDevice)
			result.add(new DeviceStateItem(getString(R.string.indigoDevices_detailsList_heading_status), getString(R.string.indigoDevices_detailsList_status_disabled)));
		else if (!mIndigoDevice.getIsInterfaceRunning() && !isSampleDevice)
			result.add(new DeviceStateItem(getString(R.string.indigoDevices_detailsList_heading_status), mIndigoDevice.getInterfaceStatusMessage()));
		else if (TextUtils.isEmpty(mIndigoDevice.getDeviceStateDisplay()))
			result.add(new DeviceStateItem(getString(R.string.indigoDevices_detailsList_heading_status), getString(R.string.indigoDevices_list_noStatusReport)));
		else
			result.add(new DeviceStateItem(getString(R.string.indigoDevices_detailsList_heading_status), mIndigoDevice.getDeviceStateDisplay()));

			// if the device provided a 'current energy' value, that's very important so display it now
		String temp = mIndigoDevice.getDeviceUiState("curEnergyLevel");
		// The status row is always added first: the first matching branch above supplies its text.
		if  (!TextUtils.isEmpty(temp))
			result.add(new DeviceStateItem(getString(R.string.indigoDevices_detailsList_heading_currentEnergy), temp));

			// i also want to show the accumulated energy but it is a bit tricky
		try
		{
			// Any failure in this block drops only the accumulated-energy row. Rows added before
			// it are kept.
			temp = mIndigoDevice.getDeviceUiState("accumEnergyTotal");
			if  (!TextUtils.isEmpty(temp))
			{
				String temp2 = mIndigoDevice.getDeviceRawState("accumEnergyTimeDelta");
				if (!TextUtils.isEmpty(temp2))
				{
						// the time delta must be numeric, otherwise the accumulated energy is skipped
					Long.parseLong(temp2);
					// A missing base-time property gives null, which Long.parseLong rejects, so
					// the row is skipped.
					temp2 = mIndigoDevice.getDeviceProperties().get("AccumEnergyBaseTime");
					long baseTime = Long.parseLong(temp2);
					// A base time of zero or less means no baseline, so no row is added.
					if (baseTime > 0)
					{
						Date baseDate = IndigoAsyncDeviceLoader.dateFromIndigoEpoch(baseTime);
						// The label reads "<total> since <date>", with the date in the GMT
						// SimpleDateFormat from the top of this method.
						result.add(new DeviceStateItem(getString(R.string.indigoDevices_detailsList_heading_accumEnergy), String.format("%s since %s", temp, format.format(baseDate))));
					}
				}
			}
		}
		catch (Exception e) {}

			// if the device provided a 'battery level', that's very important so display it now
		temp = mIndigoDevice.getDeviceUiState("batteryLevel");
		if  (!TextUtils.isEmpty(temp))
			result.add(new DeviceStateItem(getString(R.string.indigoDevices_detailsList_heading_batteryLevel), temp));

			// next provide the last changed date/time
		DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(this.getActivity());
		// The date and the time are formatted separately in GMT and joined with a space on the
		// last-updated row.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this.getActivity());
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Any time up to the Indigo epoch itself counts as never updated. The last-changed date
		// must be non-null.
		if (mIndigoDevice.getDeviceLastChanged().before(IndigoAsyncDataLoader.dateFromIndigoEpoch(1L)))
			result.add(new DeviceStateItem(getString(R.string.indigoDevices_detailsList_heading_lastUpdated), getString(R.string.indigoDevices_detailsList_lastUpdated_never)));
		else
		{
			String lastUpdatedPlusTime = String.format("%s %s", dateFormat.format(mIndigoDevice.getDeviceLastChanged()), timeFormat.format(mIndigoDevice.getDeviceLastChanged()));
			result.add(new DeviceStateItem(getString(R.string.indigoDevices_detailsList_heading_lastUpdated), lastUpdatedPlusTime));
		}

			// if the device has a 'user defined' description, display it next
		String description = mIndigoDevice.getDeviceDescription();
		if  (!(TextUtils.isEmpty(description)) && (!isSampleDevice))
			result.add(new DeviceStateItem(getString(R.string.indigoDevices_detailsList_heading_description), description));

			// description of the device shows the different addressing data associated with the device
		String address = mIndigoDevice.getDeviceAddressString(getActivity());
		if  (!TextUtils.isEmpty(address))
			result.add(new DeviceStateItem(getString(R.string.indigoDevices_detailsList_heading_address), address));

			// if the device records itself as belonging to a specific protocol, show that now
		String protocol = mIndigoDevice.getDeviceProtocolString(getActivity());
		if  (!TextUtils.isEmpty(protocol))
			result.add(new DeviceStateItem(getString(R.string.indigoDevices_detailsList_heading_protocol), protocol));

		// the rest of the detailed info is what Indigo provides from the plugin that created the device
			// show the plugin associated with the device (if any)
		String pluginName = mIndigoDevice.getDevicePluginName();
		if  (!TextUtils.isEmpty(pluginName))
			result.add(new DeviceStateItem(getString(R.string.indigoDevices_detailsList_heading_plugin), pluginName));

			// show device type description if present
		String typeName = mIndigoDevice.getDeviceTypeName();
		if  (!TextUtils.isEmpty(typeName))
		{
			String subTypeName = mIndigoDevice.getDeviceSubTypeName();
			// With a subtype, the model shows as "type - subtype". Otherwise it is just the type
			// name.
			if  (TextUtils.isEmpty(subTypeName))
				result.add(new DeviceStateItem(getString(R.string.indigoDevices_detailsList_heading_model), typeName));
			else
				result.add(new DeviceStateItem(getString(R.string.indigoDevices_detailsList_heading_model), String.format("%s - %s", typeName, subTypeName)));
		}

		return(result);
	}

	/**
	 * One name/value row, used for details, states and properties alike.
	 */
	private class DeviceStateItem
	{
		public String stateName;
		public String stateValue;

		public DeviceStateItem(String name, String value)
		{
			stateName = name;
			stateValue = value;
		}
	}

	private class DeviceStateArraySorter implements Comparator<DeviceStateItem>
	{

		@Override
		public int compare(DeviceStateItem lhs, DeviceStateItem rhs)
		{
			// Both names must be non-null. Sorting is ordinal and case-sensitive.
			return(lhs.stateName.compareTo(rhs.stateName));
		}		
	}

	private class DeviceStatesArrayAdapter extends ArrayAdapter<DeviceStateItem>
	{

		public DeviceStatesArrayAdapter(Context context, DeviceStateItem[] items)
		{
			super(context, R.layout.listitem_indigo_devices_state, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LinearLayout result = null;
			View itemView = convertView;
			// see if a view was passed in - if it was a 'last referenced' item, use that
			if (convertView == null)
			{
					// the view wasn't supplied, so inflate a new one from XML and load the widgets
				LayoutInflater viewInflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = viewInflater.inflate(R.layout.listitem_indigo_devices_state, null, false);
			}
			// The cast requires the root of the item layout to be a LinearLayout.
			result = (LinearLayout) itemView;

			// this is a recycled view or a new view - in either case set the widgets with the data for this item
			DeviceStateItem nextItem = getItem(position);
			// Both text fields are set on every call, so a recycled view never shows the previous
			// row's text.
			RobotoTextView widget = (RobotoTextView) result.findViewById(R.id.indigoDeviceStateItemStateName);
			widget.setText(nextItem.stateName);
			widget = (RobotoTextView) result.findViewById(R.id.indigoDeviceStateItemStateValue);
			widget.setText(nextItem.stateValue);

			return(result);
		}
	}
}
