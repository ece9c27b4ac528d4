package com.zennorio.domoPad.indigoEventLog.dataAccess;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennorio.domoPad.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Backs the event log list view from its own copy of the entries.
 */
public class IndigoEventLogItemAdapter extends BaseAdapter {

    /**
     * Stays null until setItems runs. Until then the count is 0 and getItem returns null.
     */
    ArrayList<IndigoEventLogEntry> mEventLogList = null;

    public IndigoEventLogItemAdapter(Context context) {
        mContext = context;
    }



    @Override
    public int getCount() {
        return (mEventLogList == null) ? 0 : mEventLogList.size();
    }

    @Override
    public Object getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException.
        return (mEventLogList == null) ? null : mEventLogList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item ID is the Indigo ID, so a row keeps its ID when entries are added before it.
        return (mEventLogList == null) ? 0 : mEventLogList.get(position).getIndigoItemId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Create/populate the view for a particular
        // log entry at the requested position
        EventLogEntryViewHolder viewHolder = null;
        // Inflates a row only when no recycled view is given. The child lookups are done once and
        // kept in the tag.
        if(convertView == null) {
            // Construct the custom List View
            RelativeLayout eventView = (RelativeLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.listitem_indigo_eventlog, null, false);

            // Create the ViewHolder to hold individual controls
            viewHolder = new EventLogEntryViewHolder();
            viewHolder.timeStampView = (TextView)eventView.findViewById(R.id.indigoEventLogItemDateTime);
            viewHolder.logEntrySourceView = (TextView)eventView.findViewById(R.id.indigoEventLogItemSource);
            viewHolder.logEntryMessageView = (TextView)eventView.findViewById(R.id.indigoEventLogItemMessage);

            // Save the ViewHolder and point to that for this method
            eventView.setTag(viewHolder);
            convertView = eventView;
        } else {
            // We'll use the existing ViewHolder; it is configured
            // with an actual existing listview object
            viewHolder = (EventLogEntryViewHolder) convertView.getTag();
        }

        // Get this event log record
        IndigoEventLogEntry eventLogEntry = mEventLogList.get(position);

        // Populate the controls in the view
        viewHolder.timeStampView.setText(SimpleDateFormat.getDateTimeInstance().format(eventLogEntry.getEntryDateTime()) + " ");
        viewHolder.logEntrySourceView.setText(eventLogEntry.getSourceType());
        viewHolder.logEntryMessageView.setText(eventLogEntry.getLogMessage());
        // Entries with a non-black message color are drawn red and all others gray.
        viewHolder.logEntryMessageView.setTextColor(eventLogEntry.isError() ? Color.RED : Color.GRAY);

        return convertView;
    }

    /* Populates the data set from the outside */
    public void setItems(ArrayList results) {
        // The entries are copied into this adapter's list. Later changes to the passed list are
        // not shown until setItems is called again.
        if(mEventLogList == null)
            mEventLogList = new ArrayList<>();
        else
            mEventLogList.clear();

        // A null result leaves an empty list, so the view shows no rows.
        if(results != null)
            mEventLogList.addAll(results);

        // This must come after the list change so the view redraws with the new entries.
        this.notifyDataSetChanged();
    }

    /* View holder for this class to be held as a tag for the
    * view
    */
    static class EventLogEntryViewHolder {
        TextView timeStampView;
        TextView logEntrySourceView;
        TextView logEntryMessageView;
    }


    private Context mContext;
}
