/*
 * Fills the device list. Each row shows the device's icon, name, state summary and last-change
 * time, coloured by whether the device is enabled or in an error state. For some devices, tapping
 * the icon sends a toggle or play/pause command. The class extends the shared item adapter base:
 * the constructor sets the context and the no-items message id, and the class supplies the row
 * view, the per-item name and the sort order over the inherited mItemsList. Binding reads only the
 * device at the given position, so every view property that varies by device is reset on each bind
 * for recycled rows.
 */
package com.zennorio.domoPad.indigoDevices.dataAccess;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.DomoPadPluginAsyncCommand;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncCommand;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoItemAdapterBase;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.ListItemViewHolder;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class IndigoDevicesItemAdapter extends IndigoItemAdapterBase<IndigoDevice>
{

	public IndigoDevicesItemAdapter(Context context)
	{
		super();
		this.mContext = context;
		mNoItemsFoundResId = R.string.indigoDevices_list_noItemsFoundMessage;
	}

	@Override
	public String getDirectoryName(IndigoDevice indigoItem)
	{
		return indigoItem.getDeviceName();
	}

	@Override
	public View getIndigoItemView(int pos, View convertView, ViewGroup parent)
	{
		RelativeLayout indigoDeviceItemView;
		ListItemViewHolder holder = null;

		if (convertView == null)
		{
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			indigoDeviceItemView = (RelativeLayout) layoutInflater.inflate(R.layout.listitem_indigo_item, null, false);

			holder = new ListItemViewHolder();
			holder.listItemIconView = (ImageView) indigoDeviceItemView.findViewById(R.id.indigoItemTypeIcon);
			holder.indigoItemNameView = (TextView) indigoDeviceItemView.findViewById(R.id.indigoItemName);
			holder.subTitleDisplayView = (TextView) indigoDeviceItemView.findViewById(R.id.indigoItemDetailsDisplay);
			holder.lastUpdatedView = (TextView) indigoDeviceItemView.findViewById(R.id.indigoItemDetailsLastUpdate);
			holder.detailsButton = (ImageView) indigoDeviceItemView.findViewById(R.id.detailsButton);

			indigoDeviceItemView.setTag(holder);
		}
		else
		{
			indigoDeviceItemView = (RelativeLayout) convertView;
			holder = (ListItemViewHolder) indigoDeviceItemView.getTag();
		}

		IndigoDevice device = ((IndigoDevice) mItemsList.get(pos));
		
		// Sample devices count as enabled even when communication is off, so they render and
		// respond like live ones.
		boolean deviceIsEnabled = (device.getIsIndigoCommunicationEnabled() || device.getIsSampleDevice());

		holder.listItemIconView.setBackgroundResource(SettingsHelper.getAvatarListItemBackground(mContext));
		
		int iconResourceId = device.getListItemIcon();
		holder.listItemIconView.setImageResource(iconResourceId);
		
		// The icon is dimmed to 15% opacity when the device is disabled or has the unknown-device
		// icon. An enabled device with any other icon is fully opaque.
		holder.listItemIconView.setAlpha((iconResourceId != R.drawable.listitem_icon_unknowndevice) && (deviceIsEnabled) ? 1.0f : .15f);
		
		// Clears any listener left over from a recycled row before deciding whether this device's
		// icon is clickable.
		holder.listItemIconView.setOnClickListener(null);
		if (device.supportsToggleCommand() && deviceIsEnabled)
		{
			holder.listItemIconView.setClickable(true);
			
			final IndigoDevice.DeviceCommand tempCommandID = IndigoDevice.DeviceCommand.TOGGLEONOFF;
			// The toggle payload is built at bind time and captured by the listener, so a tap
			// sends the payload from when the row was last drawn.
			final String toggleCommand = device.getDeviceCommandPayload(tempCommandID);
			 
			holder.listItemIconView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The command is sent only when the hosting context implements the listener,
					// which receives the result. Otherwise a tap does nothing.
					if(mContext instanceof IndigoAsyncCommand.IndigoAsyncCommandListener)
					{
						IndigoAsyncCommand tempAsyncTask = new IndigoAsyncCommand(mContext, (IndigoAsyncCommand.IndigoAsyncCommandListener)mContext);
						tempAsyncTask.execute(toggleCommand);
					}
				}
			});
		}
		else if (device.getDevicePluginID().equalsIgnoreCase("com.perceptiveautomation.indigoplugin.itunes") && deviceIsEnabled)
		{
			// iTunes plugin devices get a play/pause plugin action instead of a toggle, addressed
			// by the device id.
			holder.listItemIconView.setClickable(true);
						
			//Pass via a final variable to the listener
			final long actionDeviceId = device.getIndigoItemId();
			holder.listItemIconView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(mContext instanceof DomoPadPluginAsyncCommand.DomoPadPluginAsyncCommandListener)
					{
						
						DomoPadPluginAsyncCommand tempPlugInCommand = new DomoPadPluginAsyncCommand(mContext, (DomoPadPluginAsyncCommand.DomoPadPluginAsyncCommandListener)mContext, 0, true);
						// After the method name, the arguments alternate key then value, ending
						// with empty action properties.
						tempPlugInCommand.execute(new String[] {"executePluginAction",
																"pluginId",
																"com.perceptiveautomation.indigoplugin.itunes",
																"deviceId", 
																Long.toString(actionDeviceId),
																"actionId",
																"playPause", 
																"actionProps",
																"{}"});
					}	
				}
			});
			
		}
		else
		{
			// Icons with neither action are made non-clickable, undoing a clickable state left on
			// a recycled row.
			holder.listItemIconView.setClickable(false);
		}		
			
		holder.indigoItemNameView.setText(device.getDeviceName());
		// The disabled colour takes priority over the error colour, so a disabled device in error
		// still shows grey.
		if(!deviceIsEnabled)
		{
			holder.indigoItemNameView.setTextColor(mContext.getResources().getColor(R.color.indigoListItemName_Disabled));
		}
		else
		{
			if(device.getIsInErrorState())
			{
				holder.indigoItemNameView.setTextColor(mContext.getResources().getColor(R.color.listItemErrorState));
			}
			else
			{
				holder.indigoItemNameView.setTextColor(mContext.getResources().getColor(R.color.indigoListItemName));
			}
		}

		// When the interface isn't running, its status message replaces the state line. Sample
		// devices skip this check.
		if (!device.getIsInterfaceRunning() && !device.getIsSampleDevice())
		{
			holder.subTitleDisplayView.setText(device.getInterfaceStatusMessage());
		}
		else
		{
			// Lock controllers and devices with empty state text show the no-status message
			// instead of a state.
			if (TextUtils.isEmpty(device.getDeviceStateDisplay()) || device.getDeviceGUIType() == IndigoDevice.DeviceGUIType.MILOCKCONTROLLER)
			{
				holder.subTitleDisplayView.setText(mContext.getString(R.string.indigoDevices_list_noStatusReport));
			}
			else
			{
				StringBuilder subTitleDisplay = new StringBuilder();

				subTitleDisplay.append(mContext.getString(R.string.indigoDevices_list_currentState_prefix));

				subTitleDisplay.append(device.getListItemStateDisplay());

				holder.subTitleDisplayView.setText(subTitleDisplay.toString());
			}
		}

		// The subtitle is greyed whenever the state text is empty, even for an enabled device, to
		// match the no-status message.
		if (!deviceIsEnabled || TextUtils.isEmpty(device.getDeviceStateDisplay()))
		{
			holder.subTitleDisplayView.setTextColor(mContext.getResources().getColor(R.color.indigoListItemName_Disabled));
		}
		else
		{
			if (device.getIsInErrorState())
			{
				holder.subTitleDisplayView.setTextColor(mContext.getResources().getColor(R.color.listItemErrorState));
			}
			else
			{
				holder.subTitleDisplayView.setTextColor(mContext.getResources().getColor(R.color.listItemSubTitle));
			}
		}

		// Disabled devices show a fixed message instead of a time. Enabled ones show the prefix
		// followed by the time or the unknown text.
		if (!deviceIsEnabled)
		{
			holder.lastUpdatedView.setText(R.string.indigoDevices_list_lastUpdated_disabledDevice);
			holder.lastUpdatedView.setTextColor(mContext.getResources().getColor(R.color.indigoListItemName_Disabled));
		}
		else
		{
			Date lastChanged = device.getDeviceLastChanged();
			
			if (lastChanged == null)
			{
				holder.lastUpdatedView.setText(String.format("%s %s ", mContext.getString(R.string.indigoDevices_list_lastUpdated_prefix),
						mContext.getString(R.string.indigoDevices_list_lastUpdated_unknown)));
			}
			else
			{
				// A new formatter with the locale's default pattern is created on each bind.
				SimpleDateFormat sdf = new SimpleDateFormat();
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));// times are shown in GMT

				holder.lastUpdatedView.setText(String.format("%s %s ", mContext.getString(R.string.indigoDevices_list_lastUpdated_prefix),
						sdf.format(lastChanged)));
			}
			
			holder.lastUpdatedView.setTextColor(mContext.getResources().getColor(device.getIsInErrorState() ? R.color.listItemErrorState : R.color.listItemSubTitle));
		}

		// The details button forwards to the row's own long click, so it runs whatever the list
		// does on a long press.
		holder.detailsButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				indigoDeviceItemView.performLongClick();
			}
		});

		return indigoDeviceItemView;
	}

	@Override
	public void sortItemCollection()
	{
		Collections.sort(mItemsList, new IndigoDeviceComparator());
	}
	
	/**
	 * Directories sort before devices, and within each group names compare case-insensitively. For
	 * example, a directory named Zone precedes a device named Alarm, and alarm precedes Bedroom.
	 */
	private class IndigoDeviceComparator implements Comparator<IndigoDevice>
	{
		@Override
		public int compare(IndigoDevice lhs, IndigoDevice rhs)
		{
			if(lhs.getIsDirectory() && !rhs.getIsDirectory())
			{
				return -1;
			}
			else if (!lhs.getIsDirectory() && rhs.getIsDirectory())
			{
				return 1;
			}
			else
			{
				return lhs.getDeviceName().compareToIgnoreCase(rhs.getDeviceName());
			}
				
			
		}
		
	}

}
