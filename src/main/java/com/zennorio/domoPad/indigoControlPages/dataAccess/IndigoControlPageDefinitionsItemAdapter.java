package com.zennorio.domoPad.indigoControlPages.dataAccess;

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
 * Adapter that understands how to create ListView item views for the
 * IndigoControlPageDefinition Object
 */

public class IndigoControlPageDefinitionsItemAdapter extends IndigoItemAdapterBase<IndigoControlPageDefinition> {

    public IndigoControlPageDefinitionsItemAdapter(Context context){
        super();

        this.mContext = context;
        // Message shown when the list has no items.
        this.mNoItemsFoundResId = R.string.indigoControlPages_listing_noControlPagesFound;
    }

    @Override
    public String getDirectoryName(IndigoControlPageDefinition parentDirectory) {
        return parentDirectory.getControlPageName();
    }

    @Override
    public View getIndigoItemView(int position, View convertView, ViewGroup parent) {
        ListItemViewHolder holder;

        // The holder is cached in the view's tag so findViewById runs once per inflated view, not
        // on every bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = (RelativeLayout)inflater.inflate(R.layout.listitem_indigo_itemcondensed, null, false);

            holder = new ListItemViewHolder();

            holder.listItemIconView = (ImageView)convertView.findViewById(R.id.indigoItemTypeIcon);
            holder.indigoItemNameView = (TextView)convertView.findViewById(R.id.indigoItemName);
            convertView.setTag(holder);
        }else{
            holder = (ListItemViewHolder)convertView.getTag();
        }

        IndigoControlPageDefinition currItem = mItemsList.get(position);

        // Both images are set on every bind because a recycled view still shows the previous item.
        // getListItemIcon also reads the preference and updates the item's type.
        holder.listItemIconView.setBackgroundResource(SettingsHelper.getAvatarListItemBackground(mContext));
        holder.listItemIconView.setImageResource(currItem.getListItemIcon(mContext));
        holder.indigoItemNameView.setText(currItem.getControlPageName());

        return convertView;
    }

    @Override
    public void sortItemCollection() {
        // Sorts mItemsList in place: folders first, then by name ignoring case.
        Collections.sort(mItemsList, new IndigoControlPageComparator());
    }

    /**
     * A custom comparator used to sort the item list.
     */
    private class IndigoControlPageComparator implements Comparator< IndigoControlPageDefinition> {
        /**
         * Example: folder "Zone", page "alpha" and folder "attic" sort as attic, Zone, alpha.
         */
        @Override
        public int compare(IndigoControlPageDefinition i1, IndigoControlPageDefinition i2) {
            if( i1.getIsDirectory() && !i2.getIsDirectory() ) {
                // If the first item is a directory and the second isn't, then the first is always "less than" the 2nd
                return -1;
            }else if( !i1.getIsDirectory() && i2.getIsDirectory() ) {
                // If the first item is not a directory and the second is, the first is always "greater than" the 2nd
                return 1;
            }else{
                // They're both the same item type: do a string comparison of the object names, ignoring case.
                return i1.getControlPageName().compareToIgnoreCase(i2.getControlPageName());
            }
        }
    }
}
