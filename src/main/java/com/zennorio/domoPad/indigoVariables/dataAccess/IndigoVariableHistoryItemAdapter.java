/*
 * Shows variable history records in a list, one row per record with its value and formatted
 * timestamp. setItems copies the given records into the adapter's own list and refreshes the view.
 * Until setItems is first called, the list is null and the adapter reports no rows.
 */
package com.zennorio.domoPad.indigoVariables.dataAccess;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennorio.domoPad.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class IndigoVariableHistoryItemAdapter extends BaseAdapter {
    ArrayList<IndigoVariableHistory> mVariableHistoryList = null;
    private Context mContext;

    public IndigoVariableHistoryItemAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return (mVariableHistoryList == null ? 0 : mVariableHistoryList.size());
    }

    @Override
    public Object getItem(int i) {
        return (mVariableHistoryList == null ? null : mVariableHistoryList.get(i));
    }

    @Override
    public long getItemId(int i) {
        // The row id is the record's change id rather than its position.
        return (mVariableHistoryList == null ? 0 : mVariableHistoryList.get(i).getHistoricalChangeId());
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        VariableHistoryViewHolder holder;

        // New rows are inflated once, with their text views cached in a holder stored as the tag;
        // recycled rows reuse the holder instead of searching the layout again.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listitem_indigo_historyrecord, null,false);

            holder = new VariableHistoryViewHolder();
            holder.valueDisplay =(TextView) view.findViewById(R.id.indigoVariableHistoryItemVariableValue);
            holder.timeStampDisplay =(TextView) view.findViewById(R.id.indigoVariableHistoryItemChangeStamp);

            view.setTag(holder);
        } else {
            holder = (VariableHistoryViewHolder)view.getTag();
        }

        // No null check is needed here, because with a null list getCount is 0 and no rows are
        // requested.
        IndigoVariableHistory variableHistoryItem = mVariableHistoryList.get(i);
        holder.valueDisplay.setText(variableHistoryItem.getVariableValue());
        // Formats with the default date and time style of the device locale.
        holder.timeStampDisplay.setText(SimpleDateFormat.getDateTimeInstance().format(variableHistoryItem.getChangeTimeStamp()));

        return view;
    }

    /**
     * A null argument leaves an empty list, and any earlier records are cleared first.
     */
    public void setItems(ArrayList variableHistoryList){
        if (mVariableHistoryList == null)
            mVariableHistoryList = new ArrayList<IndigoVariableHistory>();
        else
            mVariableHistoryList.clear();

        if (variableHistoryList != null)
            mVariableHistoryList.addAll(variableHistoryList);

        notifyDataSetChanged();
    }

    static class VariableHistoryViewHolder {
        TextView valueDisplay;
        TextView timeStampDisplay;
    }
}
