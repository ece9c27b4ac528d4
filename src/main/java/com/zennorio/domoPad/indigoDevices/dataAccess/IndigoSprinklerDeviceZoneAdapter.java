/*
 * Shows a sprinkler device's zones as rows over the list passed to the constructor. The adapter
 * keeps that same list reference. Each row shows the zone's 1-based number and name plus its
 * scheduled duration. Running zones appear in bold and disabled zones are greyed.
 */
package com.zennorio.domoPad.indigoDevices.dataAccess;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennorio.domoPad.R;

import java.util.List;

public class IndigoSprinklerDeviceZoneAdapter extends BaseAdapter
{
	private Context mContext;
	List<IndigoSprinklerDeviceZone> mZoneList;
	
	public IndigoSprinklerDeviceZoneAdapter(Context context, List<IndigoSprinklerDeviceZone> zoneList)
	{
		this.mContext = context;
		this.mZoneList = zoneList;
	}
	
	@Override
	public int getCount()
	{
		return mZoneList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mZoneList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Positions double as row ids, so an id stays tied to a zone only while the list order is
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout zoneItemView = null;
		
		// Rows are reused without a view holder, so both text views are looked up again on every
		// bind.
		if (convertView == null)
		{
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			zoneItemView = (LinearLayout) layoutInflater.inflate(R.layout.listitem_indigo_devices_sprinklerzone, null,
					false);
		}
		else
		{
			zoneItemView = (LinearLayout) convertView;
		}

		IndigoSprinklerDeviceZone listItem = (IndigoSprinklerDeviceZone) getItem(position);

		TextView nameDisplayText = (TextView) zoneItemView.findViewById(R.id.sprinklerZoneListItem_ZoneName);
		// Numbering starts at 1: position 0 holding a zone named Front shows "1: Front".
		nameDisplayText.setText(String.format("%d: %s", position + 1, listItem.getZoneName()));

		// A running zone's name is bold italic, while its duration is only bold.
		nameDisplayText.setTypeface(null, (listItem.getIsRunning() ? Typeface.BOLD_ITALIC : Typeface.NORMAL));
		nameDisplayText.setTextColor(mContext.getResources().getColor(listItem.getIsZoneEnabled() ? R.color.indigoListItemName : R.color.indigoListItemName_Disabled));
		TextView timeRemainingDisplayText = (TextView) zoneItemView.findViewById(R.id.sprinklerZoneListItem_TimeRemaining);
		// Zero shows two dashes. Any other value shows two decimals in the default locale's
		// format, so 12.5 shows as 12.50.
		timeRemainingDisplayText.setText(listItem.getScheduledDuration() == 0 ? "--" : String.format("%.2f", listItem.getScheduledDuration()));

		timeRemainingDisplayText.setTypeface(null, (listItem.getIsRunning() ? Typeface.BOLD : Typeface.NORMAL));
		timeRemainingDisplayText.setTextColor(mContext.getResources().getColor(listItem.getIsZoneEnabled() ? R.color.indigoListItemName : R.color.indigoListItemName_Disabled));
				
		return zoneItemView;
	}
}
