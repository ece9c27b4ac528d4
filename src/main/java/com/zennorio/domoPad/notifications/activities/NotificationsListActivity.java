/*
 * Hosts the notifications list fragment in the shared list layout and forwards two events to it:
 * an arriving push notification, which it relays onto the UI thread, and the clear-all menu item.
 * The fragment is looked up by its tag each time rather than kept in a field, so a fragment the
 * fragment manager restores after recreation is still reached.
 */
package com.zennorio.domoPad.notifications.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.activities.NavDrawerActivity;
import com.zennorio.domoPad.notifications.dataAccess.PushNotificationRow;
import com.zennorio.domoPad.notifications.fragments.NotificationsListFragment;

/**
 * Lists the push notifications received, with a menu item that clears them all.
 */
public class NotificationsListActivity extends NavDrawerActivity {
    private static final String NOTIFICATIONS_LIST_FRAGMENT_TAG = "NotificationsListFragment";

    public NotificationsListActivity() {
        mOptionsMenuId = R.menu.notifications_list;
        mStartFragmentTags.add(NOTIFICATIONS_LIST_FRAGMENT_TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indigo_listactivity);

        // Only on a fresh start: after recreation the fragment manager restores the fragment under
        // the same tag, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.indigoListMainContent, new NotificationsListFragment(), NOTIFICATIONS_LIST_FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * May return null, for example before the add transaction has run.
     */
    private NotificationsListFragment getListFragment() {
        return (NotificationsListFragment) getSupportFragmentManager().findFragmentByTag(NOTIFICATIONS_LIST_FRAGMENT_TAG);
    }

    /**
     * Push messages arrive on the messaging service's thread; the list is updated on the UI thread.
     */
    @Override
    public void onNotificationReceived(PushNotificationRow notification) {
        super.onNotificationReceived(notification);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NotificationsListFragment listFragment = getListFragment();
                // The fragment can exist without a view, either not yet created or already torn
                // down, and the refresh is skipped in that case.
                if (listFragment != null && listFragment.getView() != null) {
                    listFragment.onNotificationReceived();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.notifications_menu_clearAll) {
            NotificationsListFragment listFragment = getListFragment();
            if (listFragment != null) {
                listFragment.requestClearAllNotifications();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
