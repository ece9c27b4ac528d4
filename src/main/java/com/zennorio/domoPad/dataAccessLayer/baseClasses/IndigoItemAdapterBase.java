package com.zennorio.domoPad.dataAccessLayer.baseClasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennorio.domoPad.R;

/**
 * Shows a placeholder row for an empty list, folder rows for directory items, and subclass rows
 * for everything else.
 */
public abstract class IndigoItemAdapterBase<T extends IndigoItemBase> extends DomoPadArrayAdapter<T> {
    private static final int VIEWTYPE_NOITEMSFOUND = 0;
    private static final int VIEWTYPE_FOLDER = 1;
    private static final int VIEWTYPE_ITEM = 2;

    @Override
    public int getViewTypeCount() {
        // Must match the VIEWTYPE constants, which run from 0 to 2.
        return 3; //support 3 view types: noitemsfound, folder rows, and device (or other item) rows
    }

    protected int mNoItemsFoundResId = 0;

    @Override
    public int getItemViewType(int position) {
        // position is not read when the list is null or empty.
        if(mItemsList == null || mItemsList.size() == 0) {
            return VIEWTYPE_NOITEMSFOUND;
        } else if(mItemsList.get(position).getIsDirectory()) {
            return VIEWTYPE_FOLDER;
        } else {
            return VIEWTYPE_ITEM;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when there is no list and -1 for the placeholder row.
        if(mItemsList == null) {
            return 0;
        }
        else if(mItemsList.size() == 0){
            return -1; //placeholder row id when there are no items
        }
        else {
            return mItemsList.get(position).getIndigoItemId();
        }
    }

    /**
     * Gets a View that displays the data at the specified position in the
     * data set.
     *
     * @param position    The position of the item within the adapter's data set
     *                    of the item whose view we want.
     * @param convertView The old view to reuse, if possible. You should check
     *                    that this view is non-null and of an appropriate type before
     *                    using. If it is not possible to convert this view to display
     *                    the correct data, this method can create a new view.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        switch(getItemViewType(position)) {
            case VIEWTYPE_NOITEMSFOUND:
                return getNoItemsFoundView(position, convertView, parent);
            case VIEWTYPE_FOLDER:
                return getFolderView(position, convertView, parent);
            default:
                return getIndigoItemView(position, convertView, parent);
        }
    }

    public View getNoItemsFoundView(int position, View convertView, ViewGroup parent) {
        FrameLayout rowLayout;

        // The list recycles views only within one view type, so convertView here is always a
        // placeholder row and the cast holds.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowLayout = (FrameLayout) li.inflate(R.layout.listitem_noindigoitemsfound, null, false);
        } else {
            rowLayout = (FrameLayout) convertView;
        }

        TextView tv = rowLayout.findViewById(R.id.noIndigoItemsFound);
        // Subclasses must set mNoItemsFoundResId to a valid string resource before this row is
        // shown.
        tv.setText(mNoItemsFoundResId);

        return rowLayout;
    }

    public View getFolderView(int position, View convertView, ViewGroup parent) {
        LinearLayout rowLayout;

        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowLayout = (LinearLayout) li.inflate(R.layout.listitem_folder, null, false);
        } else {
            rowLayout = (LinearLayout) convertView;
        }

        TextView deviceLayout = rowLayout.findViewById(R.id.folderName);
        deviceLayout.setText(getDirectoryName(mItemsList.get(position)));

        return rowLayout;

    }

    /**
     * Subclasses override this; the default shows an empty folder name.
     */
    public String getDirectoryName(T directory) {
        return "";
    }

    /**
     * Subclasses override this to build item rows; the default returns no view.
     */
    public View getIndigoItemView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
