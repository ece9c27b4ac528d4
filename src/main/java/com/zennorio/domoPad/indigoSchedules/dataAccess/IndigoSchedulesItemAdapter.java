/*
 * Turns the loaded schedules into compact list rows showing an icon for the enabled state, the
 * name, and either the next actual trigger time or a disabled message. Rows are recycled: each
 * inflated row stores a view holder in its tag, so later calls reuse the cached child views.
 * Sorting places directories first and then orders by name, ignoring case.
 */
package com.zennorio.domoPad.indigoSchedules.dataAccess;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoItemAdapterBase;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.ListItemViewHolder;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

public class IndigoSchedulesItemAdapter extends IndigoItemAdapterBase<IndigoSchedule> {

    //region Constructors
    public IndigoSchedulesItemAdapter(Context context) {
        super();
        mContext = context;
        // Stores the schedules' no-items message resource for the base class.
        mNoItemsFoundResId = R.string.indigoSchedules_listing_noItemsFoundMessage;
    }
    //endregion

    public String getDirectoryName(IndigoSchedule indigoItem) {
        return indigoItem.getScheduleName();
    }

    public View getIndigoItemView(int position, View convertView, ViewGroup parent) {
        RelativeLayout itemLayout;
        ListItemViewHolder viewHolder;
        // Only a missing convertView leads to inflation; the else branch casts the tag to the
        // holder, so every row passed back in must have been made by this branch.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // No parent is given and attachToRoot is false, so the row is returned unattached for
            // the list to place.
            itemLayout = (RelativeLayout) mInflater.inflate(R.layout.listitem_indigo_itemsmall, null, false);
            viewHolder = new ListItemViewHolder();
            viewHolder.listItemIconView = (ImageView) itemLayout.findViewById(R.id.indigoItemTypeIcon);
            viewHolder.indigoItemNameView = (TextView) itemLayout.findViewById(R.id.indigoItemName);
            viewHolder.lastUpdatedView = (TextView) itemLayout.findViewById(R.id.indigoItemDetailsDisplay);
            viewHolder.detailsButton = (ImageView) itemLayout.findViewById(R.id.detailsButton);
            itemLayout.setTag(viewHolder);
        } else {
            itemLayout = (RelativeLayout) convertView;
            viewHolder = (ListItemViewHolder) itemLayout.getTag();
        }

        // populate the item
        IndigoSchedule schedule = mItemsList.get(position);
        // Each field is reset on every call, because a recycled row still shows the previous
        // schedule's icon, text and button state.
        viewHolder.listItemIconView.setBackgroundResource(SettingsHelper.getAvatarListItemBackground(mContext));
        viewHolder.listItemIconView.setImageResource((schedule.getIsEnabled() ? R.drawable.listitem_icon_schedule_enabled : R.drawable.listitem_icon_schedule_disabled));
        viewHolder.indigoItemNameView.setText(schedule.getScheduleName());
        if (schedule.getIsEnabled()) {
            // format in GMT so that no time zone offset is applied to the trigger time
            DateFormat df = SimpleDateFormat.getDateTimeInstance();
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            // A schedule parsed without a NextTriggerActual tag keeps the loader's Date(0), which
            // displays as midnight on 1 January 1970.
            viewHolder.lastUpdatedView.setText(df.format(schedule.getNextTriggerActual()));
        } else {
            viewHolder.lastUpdatedView.setText(R.string.indigoSchedules_listing_disabledNextExec);
        }
        // The details button is hidden on every schedule row.
        viewHolder.detailsButton.setVisibility(View.GONE);
        return itemLayout;
    }

    public void sortItemCollection() {
        Collections.sort(mItemsList, new IndigoScheduleComparator());
    }

    /**
     * Mixed pairs put the directory first, so a directory named "Zeta" precedes a schedule named
     * "alpha"; otherwise names compare ignoring case, so "alarm" comes before "Backup".
     */
    private class IndigoScheduleComparator implements Comparator<IndigoSchedule> {
        public int compare(IndigoSchedule i1, IndigoSchedule i2) {
            // Directories are always first
            if (i1.getIsDirectory() && !i2.getIsDirectory()) {
                return -1;
            }
            if (!i1.getIsDirectory() && i2.getIsDirectory()) {
                return 1;
            }
            // both are of the same type (dir vs schedule), so sort by name
            return i1.getScheduleName().compareToIgnoreCase(i2.getScheduleName());
        }
    }
}
