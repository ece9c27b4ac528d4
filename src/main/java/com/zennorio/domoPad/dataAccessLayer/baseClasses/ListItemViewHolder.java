/*
 * Holder for one list row's icon, item name, subtitle, last-updated text and details button views.
 */
package com.zennorio.domoPad.dataAccessLayer.baseClasses;

import android.widget.ImageView;
import android.widget.TextView;

public class ListItemViewHolder {
    public ImageView listItemIconView;
    public TextView subTitleDisplayView;
    public TextView indigoItemNameView;
    public TextView lastUpdatedView;

    public ImageView detailsButton;
}
