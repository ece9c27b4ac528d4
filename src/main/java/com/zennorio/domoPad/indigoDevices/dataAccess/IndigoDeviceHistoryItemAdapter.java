/*
 * Backs a list of one device's state history. Each row shows the value of one chosen state and the
 * time it changed, or a single row with the no-history message when the loaded list is empty.
 * setItems loads the records and setDisplayStateName picks which state key is shown. Both trigger
 * a redraw through notifyDataSetChanged. Until setItems has been called, getCount is 0, so the
 * list never asks for a view.
 */
package com.zennorio.domoPad.indigoDevices.dataAccess;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennorio.domoPad.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class IndigoDeviceHistoryItemAdapter extends BaseAdapter
{

	private Context mContext;
	/**
	 * Stays null until the first setItems call. Null means nothing has been loaded yet, while an
	 * empty list means a load found no history.
	 */
	ArrayList<IndigoDeviceHistoryRecord> mDeviceHistoryList = null;
	private String mDisplayStateName;
	
	public IndigoDeviceHistoryItemAdapter(Context context)
	{
		this.mContext = context;
	}
	
	/**
	 * Returns 0 before any load. After a load, an empty list still yields 1 row for the
	 * placeholder, and 3 records yield 3 rows.
	 */
	public int getCount()
	{
		
		if(mDeviceHistoryList == null)
		{
			return 0;
		}
		else
		{		
			return java.lang.Math.max(1, mDeviceHistoryList.size());//ensures at least 1 item, either the 'no items found' 
																//message	or the item(s)
		}
	}

	public Object getItem(int pos)
	{
		
		if(mDeviceHistoryList == null || mDeviceHistoryList.size() == 0)
		{
			return null;
		}
		else
		{
			return mDeviceHistoryList.get(pos);
		}
		
	}

	/**
	 * Returns 0 before loading and -1 for the placeholder row. Otherwise the record's historical
	 * change id serves as the row id.
	 */
	public long getItemId(int pos)
	{
		if(mDeviceHistoryList == null)
		{
			return 0;
		}
		else if (mDeviceHistoryList.size() == 0)
		{
			return -1;
		}
		else
		{
			return ((IndigoDeviceHistoryRecord)mDeviceHistoryList.get(pos)).getHistoricalChangeId();
		}
	}
	
	/**
	 * Keeps the three row text views in the row's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	static class ItemHistoryViewHolder
	{
		TextView valueDisplay;
		TextView timeStampDisplay;
		TextView noHistoryFoundDisplay;
	}
	
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		IndigoDeviceHistoryRecord deviceHistoryItem = null;
		ItemHistoryViewHolder holder;
		
		if (convertView == null)
		{
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.listitem_indigo_devices_statehistory, null, false);

			holder = new ItemHistoryViewHolder();
			holder.valueDisplay = (TextView) convertView.findViewById(R.id.indigoDeviceHistoryItemStateValue);
			holder.timeStampDisplay = (TextView) convertView.findViewById(R.id.indigoDeviceHistoryItemChangeStamp);	
			holder.noHistoryFoundDisplay = (TextView) convertView.findViewById(R.id.indigoDeviceHistoryItemNoItemsFound);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ItemHistoryViewHolder) convertView.getTag();

		}
		
		// This is reached only after setItems, since getCount is 0 before it. With an empty list,
		// position 0 is the placeholder row.
		if (mDeviceHistoryList.size() == 0)
		{
			deviceHistoryItem = null;
		}
		else
		{
			deviceHistoryItem = mDeviceHistoryList.get(pos);
		}
		
		// A recycled row may have been the placeholder or a record row, so both branches must set
		// all three visibilities.
		if (deviceHistoryItem == null)
		{
			holder.valueDisplay.setVisibility(View.GONE);
			holder.timeStampDisplay.setVisibility(View.GONE);
			holder.noHistoryFoundDisplay.setVisibility(View.VISIBLE);
		}
		else
		{
			// Only the value stored under mDisplayStateName in the record's state map is shown.
			// The time uses the default locale's date-time format.
			holder.valueDisplay.setText(deviceHistoryItem.getStateValues().get(mDisplayStateName));
			holder.timeStampDisplay.setText(SimpleDateFormat.getDateTimeInstance().format(deviceHistoryItem.getChangeTimeStamp()));
			
			holder.valueDisplay.setVisibility(View.VISIBLE);
			holder.timeStampDisplay.setVisibility(View.VISIBLE);
			holder.noHistoryFoundDisplay.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Reuses the same internal list by clearing it and adding the given records. A null argument
	 * leaves it empty, which shows the placeholder row.
	 */
	public void setItems(ArrayList items)
	{
		if (mDeviceHistoryList == null)
		{
			mDeviceHistoryList = new ArrayList<IndigoDeviceHistoryRecord>();
		}
		else
		{
			mDeviceHistoryList.clear();
		}
		
		if (items != null)
		{
			mDeviceHistoryList.addAll(items);
		}

		// Notify observers that the device history list has changed
		notifyDataSetChanged();
	}
	
	/**
	 * Redraws only when record rows are showing, because the placeholder row does not use the
	 * state name.
	 */
	public void setDisplayStateName(String displayStateName)
	{
		mDisplayStateName = displayStateName;
		
		if (mDeviceHistoryList != null)
		{
			if (mDeviceHistoryList.size() > 0)
			{
				notifyDataSetChanged();
			}
		}
	}
}
