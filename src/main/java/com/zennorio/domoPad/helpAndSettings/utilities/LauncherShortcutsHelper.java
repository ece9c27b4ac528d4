/*
 * Publishes three launcher shortcuts that open the devices, action groups and control pages
 * activities through ACTION_MAIN intents. The single static method checks the API level, asks the
 * ShortcutManager for the current dynamic shortcuts, and sets all three only when none exist.
 * Failures are logged rather than thrown.
 */
package com.zennorio.domoPad.helpAndSettings.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.indigoActionGroups.activities.IndigoActionGroupsActivity;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageListActivity;
import com.zennorio.domoPad.indigoDevices.activities.IndigoDevicesActivity;

import java.util.LinkedList;
import java.util.List;

public class LauncherShortcutsHelper {
	public static final String LOGCAT_TAG = "DP.Shortcuts";
	
	/**
	 * These ids are how the launcher tells each shortcut apart, so renaming one makes it a
	 * separate shortcut rather than an update of the old one.
	 */
	public static final String SHORTCUTID_DEVICES            = "DPSC_Devices";
	public static final String SHORTCUTID_ACTIONGROUPS      = "DPSC_ActionGroups";
	public static final String SHORTCUTID_CONTROLPAGES      = "DPSC_ControlPages";
	
	/**
	 * Posts launcher shortcuts if we're running an API that supports them (API level 25 or higher)
	 */
	public static void postLauncherShortcuts(Context context) {
		// ShortcutManager and ShortcutInfo exist only from API 25, so older devices return here
		// before any of those classes are touched.
		if (Build.VERSION.SDK_INT < 25) {
			Log.d(LOGCAT_TAG, "Skipping launcher shortcuts - API level too low");
			return;
		}

		Log.d(LOGCAT_TAG, "Checking launcher shortcuts...");
		ShortcutManager shortcutManager;

		try {
			shortcutManager = context.getSystemService(ShortcutManager.class);
			List<ShortcutInfo> currentShortcuts = shortcutManager.getDynamicShortcuts();
			// Shortcuts are published only when the list is null or empty, so once any dynamic
			// shortcut exists, later calls reapply nothing, and edits to labels, icons or targets
			// here never reach it.
			if (currentShortcuts == null || currentShortcuts.size() == 0) {
				List<ShortcutInfo> shortcutInfoList = new LinkedList<>();

				// The list order (devices, action groups, control pages) is the order handed to
				// setDynamicShortcuts.
				shortcutInfoList.add(
					new ShortcutInfo.Builder(context, SHORTCUTID_DEVICES)
						.setShortLabel(context.getString(R.string.homeDashboard_iconDefinitions_devices))
						.setLongLabel(context.getString(R.string.homeDashboard_iconDefinitions_devices))
						.setIcon(Icon.createWithResource(context, R.drawable.navigationdrawer_icon_devices))
						.setIntent(
							new Intent(Intent.ACTION_MAIN, Uri.EMPTY, context, IndigoDevicesActivity.class))
						.build());

				shortcutInfoList.add(
					new ShortcutInfo.Builder(context, SHORTCUTID_ACTIONGROUPS)
						.setShortLabel(context.getString(R.string.homeDashboard_iconDefinitions_actions_short))
						.setLongLabel(context.getString(R.string.homeDashboard_iconDefinitions_actions))
						.setIcon(Icon.createWithResource(context, R.drawable.navigationdrawer_icon_actions))
						.setIntent(
							new Intent(Intent.ACTION_MAIN, Uri.EMPTY, context, IndigoActionGroupsActivity.class))
						.build());

				shortcutInfoList.add(
					new ShortcutInfo.Builder(context, SHORTCUTID_CONTROLPAGES)
						.setShortLabel(context.getString(R.string.homeDashboard_iconDefinitions_controlPages_short))
						.setLongLabel(context.getString(R.string.homeDashboard_iconDefinitions_controlPages))
						.setIcon(Icon.createWithResource(context, R.drawable.navigationdrawer_icon_controlpages))
						.setIntent(
							new Intent(Intent.ACTION_MAIN, Uri.EMPTY, context, IndigoControlPageListActivity.class))
						.build());

				// setDynamicShortcuts returns false when the call is rate-limited, and that is
				// reported here rather than retried.
				if (shortcutManager.setDynamicShortcuts(shortcutInfoList)) {
					Log.d(LOGCAT_TAG, "Successfully added launcher shortcuts");
				} else {
					Log.e(LOGCAT_TAG, "Failed to add launcher shortcuts.");
				}
			}
		} catch (Exception ex) {
			// Only the message is logged and nothing is rethrown, so callers cannot tell whether
			// shortcuts were posted.
			Log.e(LOGCAT_TAG, "Error setting launcher shortcuts: " + ex.getMessage());
		}
	}

}
