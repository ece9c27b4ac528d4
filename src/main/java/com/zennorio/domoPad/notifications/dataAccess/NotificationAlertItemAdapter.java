/*
 * Binds PushNotificationRow items to list rows for the notifications screen. getItemViewType
 * chooses between two layouts: the placeholder when the list is null or empty, and a small item
 * row otherwise. getView builds or reuses the matching view. insertAtFront and remove change the
 * backing list in place, and remove lets callers hold back the change notification. The rows
 * arrive already ordered from the database, so nothing is sorted here.
 */
package com.zennorio.domoPad.notifications.dataAccess;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.DomoPadArrayAdapter;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.ListItemViewHolder;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * List adapter for the stored push notifications, newest first. When the backing list is empty
 * it shows a single "no notifications" row.
 */
public class NotificationAlertItemAdapter extends DomoPadArrayAdapter<PushNotificationRow> {

	private	static final int VIEWTYPE_NOITEMSFOUND = 0;
	private	static final int VIEWTYPE_NOTIFICATIONITEM = 1;

	public NotificationAlertItemAdapter(Context context) {
		super();

		mContext = context;
	}

	/**
	 * Every position gets the same type, decided by whether the whole list is null or empty, not
	 * by the position.
	 */
	public int getItemViewType(int position) {
		return (mItemsList == null || mItemsList.size() == 0) ? VIEWTYPE_NOITEMSFOUND : VIEWTYPE_NOTIFICATIONITEM;
	}

	/**
	 * A null list yields 0 and an empty list yields -1; otherwise the notification's database id.
	 */
	public long getItemId(int position) {
		if (mItemsList == null) {
			return 0;
		}
		else if (mItemsList.size() == 0) {
			return -1;
		}
		return mItemsList.get(position).getPushNotificationId();
	}

	/**
	 * Passing false lets a caller remove several rows and then call notifyDataSetChanged once at
	 * the end.
	 */
	public void remove(PushNotificationRow notification, boolean notifyChanged) {
		mItemsList.remove(notification);
		if (notifyChanged) notifyDataSetChanged();
	}

	/**
	 * Puts newer notifications, themselves newest first, in front of the ones shown.
	 */
	public void insertAtFront(ArrayList<PushNotificationRow> notifications) {
		if (mItemsList == null) mItemsList = new ArrayList<PushNotificationRow>();
		// Index 0 keeps the argument's own order ahead of the existing rows: shown [5, 4] plus new
		// [7, 6] gives [7, 6, 5, 4].
		mItemsList.addAll(0, notifications);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == VIEWTYPE_NOITEMSFOUND) {
			FrameLayout itemLayout;
			// Because getViewTypeCount reports two types, the list only hands back a convertView
			// built for the same type, so the FrameLayout cast matches the placeholder layout.
			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemLayout = (FrameLayout) layoutInflater.inflate(R.layout.listitem_noindigoitemsfound, null, false);
			}
			else {
				itemLayout = (FrameLayout) convertView;
			}
			((TextView) itemLayout.findViewById(R.id.noIndigoItemsFound)).setText(R.string.notifications_listing_noNotificationsFound);
			return itemLayout;
		}

		View itemLayout = convertView;
		ListItemViewHolder myView;
		if (itemLayout == null) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemLayout = layoutInflater.inflate(R.layout.listitem_indigo_itemsmall, parent, false);

			// The holder keeps the child views found once per inflated row, so recycled rows skip
			// the findViewById lookups.
			myView = new ListItemViewHolder();
			myView.listItemIconView = (ImageView) itemLayout.findViewById(R.id.indigoItemTypeIcon);
			myView.indigoItemNameView = (TextView) itemLayout.findViewById(R.id.indigoItemName);
			myView.subTitleDisplayView = (TextView) itemLayout.findViewById(R.id.indigoItemDetailsDisplay);
			myView.detailsButton = (ImageView) itemLayout.findViewById(R.id.detailsButton);
			itemLayout.setTag(myView);
		}
		else {
			myView = (ListItemViewHolder) itemLayout.getTag();
		}

		PushNotificationRow currItem = mItemsList.get(position);
		myView.listItemIconView.setBackgroundResource(SettingsHelper.getAvatarListItemBackground(mContext));
		// Only a "critical" type, in any letter case, gets the error icon; "low", "normal" and any
		// other value show the message icon.
		myView.listItemIconView.setImageResource("critical".equalsIgnoreCase(currItem.getMessageType()) ? R.drawable.ic_notificationbar_error : R.drawable.ic_notificationbar_message);
		myView.indigoItemNameView.setText(currItem.getMessageText());
		// Rows not yet read in the app stand out in bold
		myView.indigoItemNameView.setTypeface(null, currItem.getIsRead() ? Typeface.NORMAL : Typeface.BOLD);
		DateFormat dateTimeFormatter = SimpleDateFormat.getDateTimeInstance();
		// A creation date the table helper could not parse arrives as null and leaves the subtitle
		// blank; other dates use the default locale's date and time style.
		myView.subTitleDisplayView.setText(currItem.getCreatedDate() == null ? "" : dateTimeFormatter.format(currItem.getCreatedDate()));
		myView.detailsButton.setVisibility(View.GONE);
		return itemLayout;
	}

	public int getViewTypeCount() { return 2; }

	public void sortItemCollection() {
		// The SQLite query returns the rows newest first.
	}
}
