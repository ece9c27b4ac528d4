/*
 * Base list adapter that keeps its own copy of the items passed to setItems, has the subclass sort
 * it through sortItemCollection, and tells attached views to refresh after each change.
 */
package com.zennorio.domoPad.dataAccessLayer.baseClasses;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class DomoPadArrayAdapter<T> extends BaseAdapter {

    protected ArrayList<T> mItemsList = null;
    protected Context mContext;
    protected int domoPadPrimaryColor = -1;

    @Override
    public int getCount() {
        // A null list means no rows. A list that is set but empty still reports one row, and
        // getItem returns null for that row.
        if(mItemsList == null)
            return 0;
        else
            return Math.max(1, mItemsList.size());    //Report at least one row once a list has been set
    }

    @Override
    public Object getItem(int position) {
        if(mItemsList == null || mItemsList.size() == 0)
            return null;
        else
            return mItemsList.get(position);
    }

    public void setItems(ArrayList items) {
        if(items == null) {
            mItemsList = null;

        } else if(mItemsList == null) {
            mItemsList = new ArrayList();

        } else {
            mItemsList.clear();

        }

        if(items != null) {
            mItemsList.addAll(items);
            sortItemCollection();
        }

        this.notifyDataSetChanged();
    }

    public abstract void sortItemCollection();

}
