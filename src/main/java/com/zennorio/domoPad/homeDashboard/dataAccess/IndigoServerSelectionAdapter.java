package com.zennorio.domoPad.homeDashboard.dataAccess;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.uiViews.RobotoTextView;

import java.util.ArrayList;

/**
 * Lists server names using the listitem_indigo_server layout. It keeps its lookups in a ViewHolder
 * stored in the row's tag.
 */
public class IndigoServerSelectionAdapter extends ArrayAdapter<String> {
    public IndigoServerSelectionAdapter(Context context, ArrayList<String> names) {
        super(context, R.layout.listitem_indigo_server, names);

    }

    //view lookup cache stored in tag
    private static class ViewHolder {
        ImageView serverIcon;
        RobotoTextView serverName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        String serverName = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflating against the parent without attaching applies the layout's own parameters.
            // ListView attaches the row itself.
            convertView = inflater.inflate(R.layout.listitem_indigo_server, parent, false);
            viewHolder.serverIcon = (ImageView) convertView.findViewById(R.id.indigoServerIcon);
            viewHolder.serverName = (RobotoTextView) convertView.findViewById(R.id.indigoServerName);

            result = convertView;

            // Recycled rows are expected to carry this tag. The cast in the other branch relies on
            // every row coming from this branch.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }


        // The icon is hidden on every bind, so only the name shows, even on reused rows.
        viewHolder.serverIcon.setVisibility(View.GONE);
        viewHolder.serverName.setText(serverName);

        // Return the completed view to render on screen
        return result;
    }
}
