/*
 * Turns a list of GeoFenceRow items into list-row views: either a single placeholder row or one
 * row per fence. A null or empty list switches every position to the placeholder type, so
 * getItemViewType, getItemId and getView all branch on the list's state rather than on the
 * position. Fence rows reuse recycled views through a ListItemViewHolder kept in the view tag.
 * Each fence row shows the name, an enabled or disabled icon and the time of the latest enter or
 * exit.
 */
package com.zennorio.domoPad.geoFencing.dataAccess;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.DomoPadArrayAdapter;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.ListItemViewHolder;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GeoFenceItemAdapter extends DomoPadArrayAdapter<GeoFenceRow> {

	/**
	 * getViewTypeCount must keep returning the number of these constants, because Android recycles
	 * views separately for each type index.
	 */
	private	static final int VIEWTYPE_NOITEMSFOUND = 0;
	private	static final int VIEWTYPE_GEOFENCEITEM = 1;
	
	public GeoFenceItemAdapter(Context context) {
		super();
		
		mContext = context;
	}
	
	public int getItemViewType(int position) {
		// Position is ignored: with no items, any position reports the placeholder type.
		return (mItemsList == null || mItemsList.size() == 0) ? VIEWTYPE_NOITEMSFOUND : VIEWTYPE_GEOFENCEITEM; 
	}
	
	public long getItemId(int position) {
		// A null list gives id 0 and an empty list gives -1, so neither case calls get(position)
		// on a list that has no such index.
		if (mItemsList == null) {
			return 0;
		}
		else if (mItemsList.size() == 0) {
			return -1;
		}
		
		GeoFenceRow itemRow = mItemsList.get(position);
		return itemRow.getGeoFenceId();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		
		if (viewType == VIEWTYPE_NOITEMSFOUND) {
			FrameLayout itemLayout = null;
			
		    // A non-null convertView here came from this same branch, since the list recycles only
		    // within one view type, and that is what the FrameLayout cast relies on.
		    if (convertView == null) {
		    	LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        itemLayout = (FrameLayout) layoutInflater.inflate(R.layout.listitem_noindigoitemsfound, null, false);
		    }
		    else {
		    	itemLayout = (FrameLayout) convertView;
		    }
		    
			TextView noIndigoItemsFoundTextView = (TextView) itemLayout.findViewById(R.id.noIndigoItemsFound);
			noIndigoItemsFoundTextView.setText(R.string.geoFencing_listing_noFencesFound);
			
			return itemLayout;
		}
		else {
			View itemLayout = convertView;
			ListItemViewHolder myView = null;
			
		    if (itemLayout == null) {
		    	LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemLayout = layoutInflater.inflate(R.layout.listitem_indigo_itemsmall, parent, false);
				
				myView = new ListItemViewHolder();
				myView.listItemIconView = (ImageView) itemLayout.findViewById(R.id.indigoItemTypeIcon);
				myView.indigoItemNameView = (TextView) itemLayout.findViewById(R.id.indigoItemName);
				myView.subTitleDisplayView = (TextView) itemLayout.findViewById(R.id.indigoItemDetailsDisplay);
				myView.detailsButton = (ImageView) itemLayout.findViewById(R.id.detailsButton);
				itemLayout.setTag(myView);
			}
			else {
				// A recycled fence row already carries the holder built in the inflate branch, so
				// the findViewById lookups run once per view.
				myView = (ListItemViewHolder) itemLayout.getTag();
			}
		    
			GeoFenceRow currItem = mItemsList.get(position);

			myView.listItemIconView.setBackgroundResource(SettingsHelper.getAvatarListItemBackground(mContext));
			myView.listItemIconView.setImageResource(currItem.getIsEnabled() ? R.drawable.listitem_geofence_enabled : R.drawable.listitem_geofence_disabled);

			myView.indigoItemNameView.setText(currItem.getFenceName());
			
			// The subtitle for a GeoFence is the most recent transition TS, whether Enter or Exit
			Date fenceTriggeredTS = currItem.getLastEnterTransition();
			// Picks the later of the two times. An enter at 10:00 and an exit at 10:05 shows the
			// exit. If only one time is set, that one is used. If neither is set the value stays
			// null and the never-triggered text is shown.
			if (currItem.getLastExitTransition() != null && (fenceTriggeredTS == null || currItem.getLastExitTransition().after(fenceTriggeredTS))) {
				fenceTriggeredTS = currItem.getLastExitTransition();
			}
			
		    DateFormat dateTimeFormatter = SimpleDateFormat.getDateTimeInstance();
		    String lastTriggeredText = (fenceTriggeredTS == null) ? mContext.getString(R.string.geoFencing_listing_item_summaryNeverTriggered) : dateTimeFormatter.format(fenceTriggeredTS);
			myView.subTitleDisplayView.setText(String.format(mContext.getString(R.string.geoFencing_listing_item_summaryFormat), lastTriggeredText));
			
			// Set on every bind so a recycled row also keeps the button hidden.
			myView.detailsButton.setVisibility(View.GONE);
			
			return itemLayout;
		}
	}
	
	public int getViewTypeCount() { return 2; }
	
	public void sortItemCollection() {
		// All sorting is handled by the SQLite Query, so we don't need to do anything here.		
	}
}
