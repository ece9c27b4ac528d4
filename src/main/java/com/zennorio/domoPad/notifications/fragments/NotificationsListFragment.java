/*
 * Shows the stored push notifications in a swipe-to-dismiss list and keeps the database in step
 * with it. onCreateView installs an empty adapter and loads every row on a background AsyncTask,
 * marking them all read and seen. onNotificationReceived adds only rows newer than the first list
 * item, onDismiss deletes swiped rows, and requestClearAllNotifications wipes the table. The
 * mCanDismissListItems flag is shared by these paths and gates swipes through canDismiss.
 */
package com.zennorio.domoPad.notifications.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.sqlLite.DomoPadSQLOpenHelper;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.helpAndSettings.utilities.NotificationHelper;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.notifications.dataAccess.NotificationAlertItemAdapter;
import com.zennorio.domoPad.notifications.dataAccess.PushNotificationRow;
import com.zennorio.domoPad.notifications.dataAccess.PushNotificationTableHelper;
import com.zennorio.domoPad.uiViews.SwipeDismissListViewTouchListener;

import java.util.ArrayList;

public class NotificationsListFragment extends DomoPadFragment implements SwipeDismissListViewTouchListener.DismissCallbacks {

	private SwipeDismissListViewTouchListener mSwipeListener;
	/**
	 * Starts false, so no row can be swiped until a load has produced at least one notification.
	 */
	boolean mCanDismissListItems = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notifications_list, container, false);
		// Populate the list
		final ListView displayView = (ListView)view.findViewById(R.id.notificationsListView);
		// The adapter starts empty and is filled in onPostExecute, so the list appears at once
		// while the query runs.
		displayView.setAdapter(new NotificationAlertItemAdapter(getActivity()));
		new AsyncTask<Void, Void, ArrayList<PushNotificationRow>>(){
			@Override
			protected ArrayList<PushNotificationRow> doInBackground(Void... params) {
				FragmentActivity activity = getActivity();
				// The fragment may already be detached when the task runs; then an empty list is
				// returned and no rows are marked.
				if(activity != null){
					// Rows are read before they are marked, so the list is loaded first and only
					// afterwards flagged as seen and read.
					SQLiteDatabase db = new DomoPadSQLOpenHelper(activity).getReadableDatabase();
					// First, grab the notifications
					ArrayList<PushNotificationRow> notifications = PushNotificationTableHelper.getAllNotifications(db);
					// Now mark all notifications as seen and read
					PushNotificationTableHelper.markAllMessageNotificationsAsSeen(db);
					PushNotificationTableHelper.markAllNotificationsAsRead(db);
					// After everything is marked read, the ongoing notification is rebuilt with 0L
					// and the active message notifications are cleared, so the status bar matches
					// the list.
					NotificationHelper.createPerpetualNotification(activity, 0L);
					NotificationHelper.dismissActiveMessageNotifications(activity);
					db.close();
					return notifications;
				}
				return new ArrayList<PushNotificationRow>();
			}
			@Override
			protected void onPostExecute(ArrayList<PushNotificationRow> notifications) {
				((NotificationAlertItemAdapter)displayView.getAdapter()).setItems(notifications);
				// Runs on the UI thread; an empty result keeps swipes disabled.
				mCanDismissListItems = notifications.size() > 0;
			}
		}.execute(null, null, null);

		// The fragment itself is the DismissCallbacks, so swipes reach canDismiss and onDismiss
		// below; the listener is kept in a field so its scroll listener can be attached next.
		displayView.setOnTouchListener(mSwipeListener = new SwipeDismissListViewTouchListener(displayView, this));
		displayView.setOnScrollListener(mSwipeListener.makeScrollListener());

        SettingsHelper.showUIHint(getActivity(), "pref_uiHints_notifications_dismiss_shown", 7000);
		return view;
	}

	@Override
	public boolean canDismiss(int position) {
		// The answer is the same for every position: either all rows are swipeable or none are.
		return mCanDismissListItems;
	}

	@Override
	public void onDismiss(ListView listView, int[] reverseSortedPositions) {
		NotificationAlertItemAdapter adapter = (NotificationAlertItemAdapter)listView.getAdapter();
		final ArrayList<Long> ids = new ArrayList<Long>();
		// Positions arrive highest first, so removing one item never shifts the index of those
		// still to come; for example, [5, 2] removes index 5 and then index 2.
		for (int position : reverseSortedPositions) {
			PushNotificationRow notification = (PushNotificationRow)adapter.getItem(position);
			ids.add(notification.getPushNotificationId());
			adapter.remove(notification, false);
		}
		// Re-derived from the id of the first remaining item after the removals.
		mCanDismissListItems = adapter.getItemId(0) > 0;
		// Each removal is made with false, and the list is refreshed once here after the whole
		// batch.
		adapter.notifyDataSetChanged();

		// The ids are copied out for the background delete because the adapter items are already
		// gone.
		Long[] notificationRowIds = ids.toArray(new Long[ids.size()]);
		new AsyncTask<Long[], Void, Void>(){
			@Override
			protected Void doInBackground(Long[]... params) {
				Long[] rowIds = params[0];
				FragmentActivity activity = getActivity();
				if(activity != null){
					SQLiteDatabase db = DomoPadSQLOpenHelper.getWritableDB(activity);
					PushNotificationTableHelper.deleteRows(db, rowIds);
					db.close();
				}
				return null;
			}
		}.execute(notificationRowIds, null, null);
	}

	public void onNotificationReceived(){
		ListView notificationList = (ListView)(getView().findViewById(R.id.notificationsListView));
		// The id at position 0 is the marker passed to getNewNotifications, so only rows beyond it
		// are fetched.
		final Long lastNotificationId = notificationList.getAdapter().getItemId(0);

		new AsyncTask<Long, Void, ArrayList<PushNotificationRow>>(){
			@Override
			protected ArrayList<PushNotificationRow> doInBackground(Long... params) {
				FragmentActivity activity = getActivity();
				if(activity == null){
					return new ArrayList<PushNotificationRow>();
				}
				SQLiteDatabase db = new DomoPadSQLOpenHelper(activity).getReadableDatabase();
				ArrayList<PushNotificationRow> items =  PushNotificationTableHelper.getNewNotifications(db, params[0]);
				// Everything is read, and everything is seen
				PushNotificationTableHelper.markAllNotificationsAsRead(db);
				PushNotificationTableHelper.markAllMessageNotificationsAsSeen(db);
				db.close();
				return items;
			}
			protected void onPostExecute(ArrayList<PushNotificationRow> items) {
				if(items != null && items.size() > 0){
					// The view is looked up again because the fragment may have lost its view
					// while the query ran.
					View currentView = getView();
					if(currentView != null){
						ListView notificationList = (ListView)(currentView.findViewById(R.id.notificationsListView));
						if(notificationList != null){
							((NotificationAlertItemAdapter)notificationList.getAdapter()).insertAtFront(items);
						}
					}
				}
				// Once enabled, swiping stays enabled; new rows can only turn it on.
				mCanDismissListItems = mCanDismissListItems || items.size() > 0;
			}
		}.execute(new Long[] {lastNotificationId, null, null});
	}

	public void requestClearAllNotifications(){
		// Runs on the calling thread: all rows are deleted before the on-screen list is emptied.
		SQLiteDatabase db = DomoPadSQLOpenHelper.getWritableDB(getActivity());
		PushNotificationTableHelper.deleteAllRows(db);
		db.close();

		View currentView = getView();
		if(currentView != null){
			ListView notificationList = (ListView)(currentView.findViewById(R.id.notificationsListView));
			if(notificationList != null){
				NotificationAlertItemAdapter adapter = (NotificationAlertItemAdapter)notificationList.getAdapter();
				if(adapter != null){
					// Replaces the items with an empty list instead of removing them one by one.
					adapter.setItems(new ArrayList<PushNotificationRow>());
				}
			}
		}
	}

}
