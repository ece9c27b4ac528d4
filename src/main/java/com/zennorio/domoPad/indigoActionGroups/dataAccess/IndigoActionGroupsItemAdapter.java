package com.zennorio.domoPad.indigoActionGroups.dataAccess;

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
 * List Adapter class to display list of Indigo Action Groups contained in current filter directory.
 */
public class IndigoActionGroupsItemAdapter extends IndigoItemAdapterBase<IndigoActionGroup>
{
  /**
   * Function to get the name of the directory.  Necessary for inheriting class to provide figure out
   * which base class property to use as the directory name.
   *
   * @param item The item for which to retrieve a name.
   */
  @Override
  public String getDirectoryName(IndigoActionGroup item)
  {
    // Folder entries use the action group name as their directory name.
    return item.getActionGroupName();
  }

  /**
   * Constructor
   *
   * @param context The context to which the adapter belongs.  Used for instantiating reused items.
   */
  public IndigoActionGroupsItemAdapter(Context context)
  {
    mContext = context;
    mNoItemsFoundResId = R.string.indigoActionGroups_list_noItemsFoundMessage;
  }

  /**
   * Get View function to display the IndigoActionGroup at the specified position
   *
   * @param position    The position in the list to retrieve an instance of the IndigoActionGroup view.
   * @param convertView The view that was providing the list item if one was previously instantiated.
   * @param parent      The list view to which this list item view belongs.
   * @return The view of the list item to be displayed on the screen.
   */
  @Override
  public View getIndigoItemView(int position, View convertView, ViewGroup parent)
  {
    // If the view has not been created, create one.
    if (convertView == null)
    {
      // Get the layout to be used for the item and create one.
      LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The cast assumes the root of the layout is a RelativeLayout. With a null parent, the
      // root's layout parameters from XML are not applied.
      RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.listitem_indigo_itemcondensed, null, false);

      // Need to get all the fields to make up the list item view as well as cache them for reuse.
      ListItemViewHolder viewHolder = new ListItemViewHolder();
      viewHolder.listItemIconView = (ImageView) layout.findViewById(R.id.indigoItemTypeIcon);
      viewHolder.indigoItemNameView = (TextView) layout.findViewById(R.id.indigoItemName);
      // The holder is stored as the tag so recycled rows skip findViewById. The getTag cast below
      // assumes every convertView was built by this branch.
      layout.setTag(viewHolder);

      // Set the reference back to the layout item
      convertView = layout;
    }

    // Get the cached fields of the list item.
    ListItemViewHolder viewHolder = (ListItemViewHolder) convertView.getTag();

    // Get the item we are to display
    IndigoActionGroup currentItem = mItemsList.get(position);

    // Set the avatar icon
    viewHolder.listItemIconView.setBackgroundResource(SettingsHelper.getAvatarListItemBackground(mContext));
    // Background and image are set on every call, including recycled rows, so a reused row never
    // keeps an earlier item's icon. The background follows the current settings.
    viewHolder.listItemIconView.setImageResource(R.drawable.listitem_icon_actiongroup);

    // Set the action group name.
    viewHolder.indigoItemNameView.setText(currentItem.getActionGroupName());

    return convertView;
  }

  /**
   * Sort the list of indigo action groups in the adapter underlying list.
   */
  @Override
  public void sortItemCollection()
  {
    // Sorts the backing list in place: folders first, then by name ignoring case.
    Collections.sort(mItemsList, new IndigoActionGroupComparator());
  }

  /**
   * IndigoActionGroupComparator for putting list items in sort order.  Implements the Comparator interface
   */
  private class IndigoActionGroupComparator implements Comparator<IndigoActionGroup>
  {
    /**
     * Names that differ only in case, such as lamp and Lamp, compare as equal, and
     * Collections.sort keeps their current relative order. A null name on the left side throws
     * NullPointerException.
     */
    @Override
    public int compare(IndigoActionGroup lhs, IndigoActionGroup rhs)
    {
      // List All Directory items before displayable items
      if (lhs.getIsDirectory() && !rhs.getIsDirectory())
        return -1;
      else if (!lhs.getIsDirectory() && rhs.getIsDirectory())
        return 1;

      // Compare the items based on the name of the Action Group
      return lhs.getActionGroupName().compareToIgnoreCase(rhs.getActionGroupName());
    }
  }
}
