package com.zennorio.domoPad.indigoPlugins.dataAccess;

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

import java.util.Collections;
import java.util.Comparator;

/**
 * List adapter for plugins. It shows an enabled or disabled icon, the name, and the version.
 */
public class IndigoPluginItemAdapter extends IndigoItemAdapterBase<IndigoPlugin> {


    public IndigoPluginItemAdapter(Context context) {
        mContext = context;
        mNoItemsFoundResId = R.string.indigoPlugins_listing_noPluginsFound;
    }


    @Override
    public View getIndigoItemView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given. The inflated layout's root must be a
        // RelativeLayout for this cast to hold.
        RelativeLayout row = (RelativeLayout)convertView;
        ListItemViewHolder listItemHolder;

        // Check if we have a ListItem already created
        if(row == null)
        {
            // If our row is null we have to create it, populate it, and add the holder
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The parent is null and attachToRoot is false, so the list view attaches the row
            // itself.
            row = (RelativeLayout)vi.inflate(R.layout.listitem_indigo_itemsmall, null, false);

            // The holder is kept in the row tag, so a recycled row skips the findViewById lookups.
            listItemHolder = new ListItemViewHolder();
            listItemHolder.listItemIconView = (ImageView)row.findViewById(R.id.indigoItemTypeIcon);
            listItemHolder.indigoItemNameView = (TextView)row.findViewById(R.id.indigoItemName);
            listItemHolder.subTitleDisplayView = (TextView)row.findViewById(R.id.indigoItemDetailsDisplay);
            listItemHolder.detailsButton = (ImageView)row.findViewById(R.id.detailsButton);

            // Assign the ListItem to our Holder
            row.setTag(listItemHolder);

        }
        else
        {
            // If our row is not null we just have to assign the holder
            listItemHolder = (ListItemViewHolder)row.getTag();
        }

        // Gather the current plugin to populate the values
        IndigoPlugin currentItem;
        // The position must be within mItemsList.
        currentItem = this.mItemsList.get(position);

        // Populate the ListItem values with the plugin values
        listItemHolder.listItemIconView.setBackgroundResource(SettingsHelper.getAvatarListItemBackground(mContext));
        if (currentItem.getIsEnabled()) {
            listItemHolder.listItemIconView.setImageResource(R.drawable.listitem_icon_plugin_enabled);
        } else {
            listItemHolder.listItemIconView.setImageResource(R.drawable.listitem_icon_plugin_disabled);
        }
        listItemHolder.indigoItemNameView.setText(currentItem.getPluginName());
        // For example, version 1.0.1 is shown as "v1.0.1".
        listItemHolder.subTitleDisplayView.setText(String.format("v%s", currentItem.getPluginVersion()));
        // Plugins have no details screen, so the details button is hidden.
        listItemHolder.detailsButton.setVisibility(View.GONE);


        // Return the list item
        return row;
    }


    @Override
    public void sortItemCollection() {
        // Sorts mItemsList in place.
        Collections.sort(mItemsList, new IndigoPluginComparator());
    }


    // The Plugin comparator class
    private class IndigoPluginComparator implements Comparator<IndigoPlugin> {
        /**
         * Directories come first, then names in ascending order, ignoring case. Plugins built here
         * are never directories, so in practice this is a name sort.
         */
        @Override
        public int compare(IndigoPlugin lhs, IndigoPlugin rhs) {

            // Check if the left is a directory and right is not
            if (lhs.getIsDirectory() && !rhs.getIsDirectory()) {

                // return negative value indicating that left (directory) should go first
                return -1;

            } else if (!lhs.getIsDirectory() && rhs.getIsDirectory()) {

                // return positive value indicating that right (directory) should go first
                return 1;

            } else  {

                // They both should be directories or neither should be, compare their names (ascending order)
                return lhs.getPluginName().compareToIgnoreCase(rhs.getPluginName());
            }
        }
    }


}
