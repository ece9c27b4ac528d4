/*
 * Shows variables and folders in a list through the shared item adapter base, which holds
 * mItemsList and mContext. Each row shows a read-only or editable icon, the variable name and its
 * current value, and its details button forwards to the row's long click. Items sort with folders
 * first, then by name ignoring case.
 */
package com.zennorio.domoPad.indigoVariables.dataAccess;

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

public class IndigoVariablesItemAdapter extends IndigoItemAdapterBase<IndigoVariable> {
    public IndigoVariablesItemAdapter(Context context) {
        mContext = context;
        mNoItemsFoundResId = R.string.indigoVariables_list_noVariablesFound;
    }

    @Override
    public String getDirectoryName(IndigoVariable item){
        // A folder's display name is its variable name.
        return item.getIndigoVariableName();
    }

    @Override
    public void sortItemCollection() {
        Collections.sort(mItemsList,new IndigoVariableComparator());
    }

    @Override
    public View getIndigoItemView(int i, View view, ViewGroup viewGroup) {
        ListItemViewHolder holder;
        final RelativeLayout indigoVariablesItemView;

        // A new row is inflated and its views cached in the tag; a recycled row takes them back
        // from the tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listitem_indigo_itemsmall, null,false);
            indigoVariablesItemView = (RelativeLayout) view;

            holder = new ListItemViewHolder();
            holder.listItemIconView = (ImageView) view.findViewById(R.id.indigoItemTypeIcon);
            holder.indigoItemNameView = (TextView) view.findViewById(R.id.indigoItemName);
            holder.lastUpdatedView =(TextView) view.findViewById(R.id.indigoItemDetailsDisplay);
            holder.detailsButton =(ImageView) view.findViewById(R.id.detailsButton);

            view.setTag(holder);
        } else {
            indigoVariablesItemView = (RelativeLayout) view;
            holder = (ListItemViewHolder) indigoVariablesItemView.getTag();
        }

        IndigoVariable thisVariable = mItemsList.get(i);
        holder.listItemIconView.setBackgroundResource(SettingsHelper.getAvatarListItemBackground(mContext));
        // Read-only and editable variables get different icons, and the icon background comes from
        // SettingsHelper for the current context.
        holder.listItemIconView.setImageResource(thisVariable.getIsReadOnly() ? R.drawable.listitem_icon_variable_readonly : R.drawable.listitem_icon_variable_editable);

        holder.indigoItemNameView.setText(thisVariable.getIndigoVariableName());
        // The details line shows the variable's current value.
        holder.lastUpdatedView.setText(thisVariable.getVariableValue());

        // A listener is set on every bind so it refers to the row now shown; tapping details acts
        // like a long press on that row.
        holder.detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                indigoVariablesItemView.performLongClick();
            }
        });

        return indigoVariablesItemView;
    }

    /**
     * Folders sort before variables, and within each group names compare ignoring case. For
     * example, folder Zone precedes variable alpha, and variable Alpha precedes beta.
     */
    private class IndigoVariableComparator implements Comparator<IndigoVariable> {
        @Override
        public int compare(IndigoVariable variable1, IndigoVariable variable2) {
            if (variable1.getIsDirectory() && !variable2.getIsDirectory())
                return -1;
            else if (!variable1.getIsDirectory() && variable2.getIsDirectory())
                return 1;
            else
                return variable1.getIndigoVariableName().compareToIgnoreCase(variable2.getIndigoVariableName());
        }
    }
}
