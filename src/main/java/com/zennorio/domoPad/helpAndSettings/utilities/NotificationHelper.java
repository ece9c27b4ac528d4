package com.zennorio.domoPad.helpAndSettings.utilities;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zennorio.domoPad.ApplicationLifecycleHandler;
import com.zennorio.domoPad.R;
import com.zennorio.domoPad.Services.PushNotifications.PushNotificationDismissedReceiver;
import com.zennorio.domoPad.dataAccessLayer.sqlLite.DomoPadSQLOpenHelper;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.homeDashboard.HomeDashboard;
import com.zennorio.domoPad.indigoActionGroups.dataAccess.IndigoActionGroup;
import com.zennorio.domoPad.indigoActionGroups.widgets.IndigoActionGroupWidgetExecutor;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageNativeDisplayActivity;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;
import com.zennorio.domoPad.notifications.activities.NotificationsListActivity;
import com.zennorio.domoPad.notifications.dataAccess.PushNotificationRow;
import com.zennorio.domoPad.notifications.dataAccess.PushNotificationTableHelper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Builds and posts the app's notifications. Untagged ids 1, 10 and 99 are fixed slots. Actionable
 * and control-page alerts are posted with a tag, so an id of 1 there does not replace the standard
 * alert.
 */
public class NotificationHelper {
	public static final String LOGCAT_TAG = "DP.NotificationHelper";

	//################################################################################
	// Message definitions
	//--------------------------------------------------------------------------------
	public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE = "NotificationType";

	/**
	 * Values expected in the NotificationType extra.
	 */
	public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ALERT = "Alert";

	public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_SHOWCP = "CPDisplayRequest";
	/**
	 * The _TAG values equal the tags passed to notify() for those alerts. Cancelling one needs
	 * both tag and id.
	 */
	public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_SHOWCP_TAG = "ControlPageAlert";
	public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_SHOWCP_ID = "ControlPageId";
	public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_SHOWCP_Name = "ControlPageName";

	public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT = "ActionAlert";
	public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT_TAG = "HousePadActionAlert";
	public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT_A1NAME = "Action1Name";
	public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT_A1GROUP = "Action1Group";
	public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT_A2NAME = "Action2Name";
	public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT_A2GROUP = "Action2Group";

	public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_STATUSREQUEST = "UpdateStatusRequest";

	public static final String DOMOPAD_GCM_EXTRA_DISMISS_MSGID = "NotificationDismissed";
	public static final String DOMOPAD_GCM_EXTRA_DISPLAYMSG = "IndigoAlert";

	/**
	 * Compared case-insensitively. Only "critical" changes behaviour (high priority, pulsing
	 * vibrate). "low" and "normal" are handled alike by this class.
	 */
	public static final String DOMOPAD_GCM_EXTRA_IMPORTANCELEVEL = "Importance";
	public static final String DOMOPAD_GCM_EXTRA_IMPORANCELEVEL_LOW = "low";
	public static final String DOMOPAD_GCM_EXTRA_IMPORANCELEVEL_MED = "normal";
	public static final String DOMOPAD_GCM_EXTRA_IMPORANCELEVEL_HIGH = "critical";

	//notification channel for actionable notifications
	public static final String NOTIFICATION_CHANNEL_ACTIONABLE = "DPACTIONABLE";
	//notification channel for the perpetual notification, which stays silent when it is updated
	public static final String NOTIFICATION_CHANNEL_STATUS = "DPSTATUS";

	public static final int NOTIFICATION_ID_ERROR = 10;            //notification ID for when we have an error that we need to present to the user
	public static final int NOTIFICATION_ID_PERPETUAL = 99;		//notification ID of the perpertual notification
	public static final int NOTIFICATION_ID = 1;                    //notification ID for typical indigo server originated notifications

	/**
	 * Any negative count, not just -1, makes createPerpetualNotification read the count from the
	 * database.
	 */
	public static final int UNSEEN_ALERT_COUNT_UNKNOWN = -1;        //used to indicate that we don't know how many unseen alerts there are


	/**
	 * Creates the perpetual notification (on systems that are configured to support notification shade access
	 * @param alreadyKnownMessageCount the unread message count, or a negative value to read it from the database
	 */
	public static void createPerpetualNotification(Context context, long alreadyKnownMessageCount) {
		//get some settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Does nothing unless shade access is enabled, so callers may invoke it unconditionally.
		if (prefs.getBoolean("prefKey_guiOptionsCategory_useNotificationShadeAccess", false)) {

			//get the notification manager
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			//create the "intent complete" intent
			Intent intent = new Intent(context, HomeDashboard.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);

			//get message count (if unknown)
			long messageCount;
			// A negative count means unknown. For example, -1 triggers a query of unread rows,
			// while 0 is used as given.
			if (alreadyKnownMessageCount < 0) {
				DomoPadSQLOpenHelper dbHelper = new DomoPadSQLOpenHelper(context);
				try {
					SQLiteDatabase db = dbHelper.getReadableDatabase();
					messageCount = PushNotificationTableHelper.getUnreadNotificationCount(db);
				} finally {
					dbHelper.close();
				}
			} else
				messageCount = alreadyKnownMessageCount;

			//create/show the notification
			String contentTitle = context.getString(R.string.app_notificationShadeId);
			// Shows the server name if set, else the server host address, else an empty line.
			String contentText = "";
			String serverName = prefs.getString("prefKey_connectionCategory_indigoServerName", "");
			if (!TextUtils.isEmpty(serverName)) {
				contentText = serverName;
			} else {
				SettingsHelper.IndigoServerAddressStruct serverAddressStruct = SettingsHelper.getIndigoServerAddress(context);
				if (serverAddressStruct != null && !TextUtils.isEmpty(serverAddressStruct.serverHostAddress)) {
					contentText = serverAddressStruct.serverHostAddress;
				}
			}
			// The small icon switches to the message variant for any non-zero count. Content info
			// shows the count, e.g. "3".
			NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context).setContentTitle(contentTitle)
				.setContentText(contentText)
				.setAutoCancel(false)
				.setSmallIcon(messageCount == 0 ? R.drawable.ic_notificationbar : R.drawable.ic_notificationbar_message)
				.setContentInfo(String.format("%d", messageCount))
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notificationbar_large))
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setCategory(NotificationCompat.CATEGORY_STATUS)
				.setChannelId(NOTIFICATION_CHANNEL_STATUS);
			notificationCompatBuilder.setContentIntent(pendingIntent);

			// The fixed id makes each call replace the previous perpetual notification. Ongoing
			// and not auto-cancelled, it stays until cancelled by this id.
			notificationManager.notify(NOTIFICATION_ID_PERPETUAL, notificationCompatBuilder.build());
		}
	}

	/**
	 * Dismisses the perpetual notification (if it exists)
	 */
	public static void dismissPerpetualNotification(Context context) {
		//get the notification manager
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Must use the same id as createPerpetualNotification.
		notificationManager.cancel(NOTIFICATION_ID_PERPETUAL);
	}
	
	/**
	 * Used to notify the user of an error executing a tool initiated command
	 */
	public static void notifyUserOfExecuteError(Context context, String title, String text) {
		//get the notification manager
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		//create the "intent complete" intent
		Intent intent = new Intent(context, HomeDashboard.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		//start building
		NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context).setContentTitle(title)
			.setContentText(text)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.ic_notificationbar_error)
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notificationbar_error_large))
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setCategory(NotificationCompat.CATEGORY_ERROR)
			.setChannelId(NOTIFICATION_CHANNEL_ACTIONABLE);

		//set standard notification settings and add intent
		configureStandardNotificationSettings(context, notificationCompatBuilder, DOMOPAD_GCM_EXTRA_IMPORANCELEVEL_HIGH);
		// Posted under the fixed error id, so a new error replaces the previous one instead of
		// stacking.
		notificationCompatBuilder.setContentIntent(pendingIntent);

		//release notification
		notificationManager.notify(NOTIFICATION_ID_ERROR, notificationCompatBuilder.build());
	}

	/**
	 * Creates an on-delete intent
	 * @param context the context
	 * @param messageId the message that is being dismissed: NOTIFICATION_ID for the standard alert, else the row id of a tagged alert
	 * @return the PendingIntent
	 */
	private static PendingIntent createOnDismissedIntent(Context context, int messageId) {
		// The receiver marks all plain messages seen for the standard alert (NOTIFICATION_ID) and
		// only the given row for a tagged alert.
		Intent intent = new Intent(context, PushNotificationDismissedReceiver.class);
		intent.putExtra(DOMOPAD_GCM_EXTRA_DISMISS_MSGID, messageId);
		// The request code is the message id, so dismiss intents for different ids are separate
		// PendingIntents. Extras alone would not separate them.
		return PendingIntent.getBroadcast(context.getApplicationContext(), messageId, intent, PendingIntent.FLAG_IMMUTABLE);
	}
	
	
	/**
	 * Dismisses the active message notification
	 * @param context the context
	 */
	public static void dismissActiveMessageNotifications(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only the untagged standard alert. Tagged actionable and control-page alerts
		// stay.
		try {
			//cancel any active notifications with the indicated id
			notificationManager.cancel(NOTIFICATION_ID);
		} catch(Exception ex) {
			Log.e(LOGCAT_TAG, "Error dismissing active notification: " + ex.getMessage());
		}
	}

	/**
	 * Posts a notification to notify the user that we have received a standard device notification from the indigo server
	 * @param context the context
	 * @param unseenAlertCount the number of unseen alerts (this is what will show in the notification bar
	 * @param pushNotifications the push notifications (this should be all unseen push notifications)
	 * @param importancelevel	the importance level of the most recent message
	 */
	public static void postDeviceNotification(Context context, long fromMessageId, long unseenAlertCount, ArrayList<PushNotificationRow>pushNotifications, String messageText, String importancelevel) {

		//see if we're displaying an activity that derives from our activity that can handle the notification
		Activity currentActivity;
		// While an IndigoDroidActivity is in front, the activity handles the message and only
		// sound and vibration play. No system notification is posted and the perpetual one is not
		// refreshed. Otherwise the perpetual notification is updated with unseenAlertCount, so no
		// database read happens.
		if (ApplicationLifecycleHandler.isApplicationVisible())
			currentActivity = ApplicationLifecycleHandler.getCurrentActivity();
		else
			currentActivity = null;
		if (currentActivity != null && currentActivity instanceof IndigoDroidActivity) {
			PushNotificationRow msg = null;
			// msg stays null when no row has fromMessageId, and the activity receives null. If
			// several rows match, the last one wins.
			for(int i=0; i<pushNotifications.size(); i++) {
				if (pushNotifications.get(i).getPushNotificationId() == fromMessageId) {
					msg = pushNotifications.get(i);
				}
			}
			((IndigoDroidActivity)currentActivity).onNotificationReceived(msg);
			playNotificationSound(context, importancelevel);
			return;
		}

		//get the notification manager
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		//create the "intent complete" intent
		Intent intent = new Intent(context, NotificationsListActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);

		//figure out the title
		String contentTitle;
		// One row gives the default title, any other count the formatted title, e.g. 3 rows gives
		// the format filled with 3. More than one row swaps the text for a generic line. Collapsed
		// text keeps at most 59 characters: a 75-character message shows its first 59.
		contentTitle = pushNotifications.size() == 1 ? context.getString(R.string.pushNotifications_message_defaultTitle) :
													   String.format(context.getString(R.string.pushNotifications_messages_titleFormat), pushNotifications.size());

		//figure out the expanded message text:
		String notificationMsgText = pushNotifications.size() > 1 ? context.getString(R.string.pushNotifications_messages_textFormat) :
																	 messageText;

		//create/show the notification
		NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context).setContentTitle(contentTitle)
			.setContentText(notificationMsgText.length() >= 60 ? notificationMsgText.substring(0, 59) : notificationMsgText)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.ic_notificationbar_message)
			.setContentInfo(String.format("%d", unseenAlertCount))
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notificationbar_message_large))
			.setCategory(NotificationCompat.CATEGORY_MESSAGE)
			.setChannelId(NotificationHelper.NOTIFICATION_CHANNEL_ACTIONABLE)
			.setDeleteIntent(createOnDismissedIntent(context, NotificationHelper.NOTIFICATION_ID));

		//set the style
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		// The inbox style lists at most the first five rows in list order. For example, 8 unseen
		// rows show 5 lines.
		for (int row = 0; row < 5 && row < pushNotifications.size(); row++) {
			inboxStyle.addLine(pushNotifications.get(row).getMessageText());
		}
		notificationCompatBuilder.setStyle(inboxStyle);

		//set priority
		if (importancelevel.equalsIgnoreCase(NotificationHelper.DOMOPAD_GCM_EXTRA_IMPORANCELEVEL_HIGH))
			notificationCompatBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		else
			notificationCompatBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

		//set standard notification settings and add intent
		configureStandardNotificationSettings(context, notificationCompatBuilder, importancelevel);
		// Tapping opens the notifications list.
		notificationCompatBuilder.setContentIntent(pendingIntent);

		//release notification
		notificationManager.notify(NOTIFICATION_ID, notificationCompatBuilder.build());

		//create/update perpetual notification
		createPerpetualNotification(context, unseenAlertCount);
	}


	/**
	 * Posts a notification to notify the user that we have received an actionable push notification, allowing them to trigger
	 * up to 2 action groups from the drop-down notification
	 *
	 * @param context        the context
	 * @param notificationId the unique ID of the notification
	 * @param messageText    the message to display in the notification
	 * @param action1        the first action
	 * @param action2        the second action
	 * @param importancelevel the importance level (one of the DOMOPAD_GCM_EXTRA_IMPORTANCELEVEL_xxx values
	 */
	public static void postDeviceActionableNotification(Context context, int notificationId, String messageText, IndigoActionGroup action1, IndigoActionGroup action2, String importancelevel) {
		// Same value as DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT_TAG. The alert is identified
		// by this tag plus notificationId.
		String contentName = "HousePadActionAlert";

		//get the notification manager
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


		//create the "intent complete" intent
		Intent intent = new Intent(context, NotificationsListActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);

		//create/show the notification
		NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context).setContentTitle(context.getString(R.string.pushNotifications_message_defaultTitle))
			.setContentText(messageText.length() >= 60 ? messageText.substring(0, 59) : messageText)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.ic_notificationbar_message)
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notificationbar_message_large))
			.setDeleteIntent(createOnDismissedIntent(context, notificationId))
			.setCategory(NotificationCompat.CATEGORY_MESSAGE)
			.setChannelId(NotificationHelper.NOTIFICATION_CHANNEL_ACTIONABLE);

		//figure out the intent for the first action (if available)
		if (action1 != null) {
			Intent actionIntent = new Intent(context, IndigoActionGroupWidgetExecutor.class);
			actionIntent.putExtra("IndigoActionGroup", action1);
			// These extra keys are what IndigoActionGroupWidgetExecutor receives. Each button gets
			// its own action group.
			actionIntent.putExtra("SourceNotificationId", notificationId);
			// The request code is unique to this alert's button, so each alert's buttons keep
			// their own extras.
			PendingIntent pIntent = PendingIntent.getService(context, notificationId * 2, actionIntent, PendingIntent.FLAG_IMMUTABLE);
			notificationCompatBuilder.addAction(0, action1.getActionGroupName(), pIntent);
		}

		//figure out the intent for the second action (if available)
		if (action2 != null) {
			Intent actionIntent = new Intent(context, IndigoActionGroupWidgetExecutor.class);
			actionIntent.putExtra("IndigoActionGroup", action2);
			actionIntent.putExtra("SourceNotificationId", notificationId);
			// The request code differs from the first action's. Intents matching apart from extras
			// would otherwise resolve to one PendingIntent, and both buttons would run the same
			// action.
			PendingIntent pIntent = PendingIntent.getService(context, notificationId * 2 + 1, actionIntent, PendingIntent.FLAG_IMMUTABLE);
			notificationCompatBuilder.addAction(0, action2.getActionGroupName(), pIntent);
		}

		//set priority
		if (importancelevel.equalsIgnoreCase(NotificationHelper.DOMOPAD_GCM_EXTRA_IMPORANCELEVEL_HIGH))
			notificationCompatBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		else
			notificationCompatBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

		//set standard notification settings and add intent
		configureStandardNotificationSettings(context, notificationCompatBuilder, importancelevel);
		// The perpetual refresh below passes -1, so the unread count is re-read from the database.
		notificationCompatBuilder.setContentIntent(pendingIntent);

		//release notification
		notificationManager.notify(contentName, notificationId, notificationCompatBuilder.build());

		//create/update perpetual notification
		createPerpetualNotification(context, -1);
	}


	/**
	 * Posts a notification to notify the user that we have received a notification from the server to show a contorl page
	 *
	 * @param context        the context
	 * @param notificationId the unique ID of the notification
	 * @param controlPage    the control page that is being requested
	 */
	public static void postControlPageRequestNotification(Context context, long notificationId, IndigoControlPageDefinition controlPage) {
		// Same value as DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_SHOWCP_TAG. The long id is cast to int
		// for notify and the dismiss intent, so ids beyond int range wrap, e.g. 4294967297 becomes
		// 1.
		String contentName = "ControlPageAlert";
		String contentText = controlPage.getControlPageName();
		String messageText = String.format(context.getString(R.string.pushNotifications_messages_cpRequest), contentText);

		//figure out the intent
		Intent intent = new Intent(context, IndigoControlPageNativeDisplayActivity.class);
		intent.putExtra("CPDEFINITION", controlPage);
		// The request code is the alert's own, so each alert opens its own page.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) notificationId, intent, PendingIntent.FLAG_IMMUTABLE);

		//get the notification manager
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		//create/show the notification
		NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context).setContentTitle(context.getString(R.string.pushNotifications_message_defaultTitle))
			.setContentText(messageText.length() >= 60 ? messageText.substring(0, 59) : messageText)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.ic_notificationbar_message)
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notificationbar_message_large))
			.setDeleteIntent(createOnDismissedIntent(context, (int) notificationId))
			.setCategory(NotificationCompat.CATEGORY_MESSAGE)
			.setPriority(NotificationCompat.PRIORITY_DEFAULT)
			.setChannelId(NotificationHelper.NOTIFICATION_CHANNEL_ACTIONABLE);
		// Always treated as normal importance: the standard vibrate preference applies, never the
		// pulsing pattern.
		configureStandardNotificationSettings(context, notificationCompatBuilder, NotificationHelper.DOMOPAD_GCM_EXTRA_IMPORANCELEVEL_MED);
		notificationCompatBuilder.setContentIntent(pendingIntent);

		//release notification
		notificationManager.notify(contentName, (int) notificationId, notificationCompatBuilder.build());

		//create/update perpetual notification
		createPerpetualNotification(context, -1);
	}


	/**
	 * Configures a notification builder with standard settings for pushing a notification to the user
	 * @param notificationBuilder the builder
	 */
	public static void configureStandardNotificationSettings(Context context, NotificationCompat.Builder notificationBuilder, final String importancelevel) {
		//get some settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		//deal with light
		notificationBuilder.setLights(Color.parseColor(prefs.getString("prefKey_pushNotificationsCategory_ledColor", "MAGENTA")), 300, 1000);

		//see if a custom ringtone has been supplied for text
		String ringtone = prefs.getString("prefKey_pushNotificationsCategory_ringtone", null);
		// An unset or empty ringtone falls back to the default sound. Otherwise the stored string
		// is parsed as a URI. On Android 8.0+ the channel's settings decide sound, vibration and
		// lights instead of these builder values.
		if (ringtone == null || ringtone.equalsIgnoreCase("")) {
			notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
		} else {
			notificationBuilder.setSound(Uri.parse(ringtone));
		}

		//setup vibrate
		if (importancelevel.equalsIgnoreCase(DOMOPAD_GCM_EXTRA_IMPORANCELEVEL_HIGH)) {
			//pulsing vibrate for high priority messages
			notificationBuilder.setVibrate(new long[] {50, 500, 250, 1000});
		} else {
			// High importance always vibrates: wait 50 ms, on 500, off 250, on 1000. Others
			// vibrate 400 ms after 50 ms only if the preference is on, which it is when never set.
			if (prefs.getBoolean("prefKey_pushNotificationsCategory_vibrateOnNotify", true)) {
				notificationBuilder.setVibrate(new long[] {50, 400});
			}
		}
	}

	/**
	 * Creates the notification channel(s) on Android 8.0 or higher
	 * @param context the context
	 */
	public static void createNotificationChannels(Context context) {
		// Channels exist only from API 26. Recreating an existing channel only updates its name
		// and description, so calling this on every start keeps user-changed importance.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			//create the actionable notification channel
			NotificationChannel actionableNotificationChannel = new NotificationChannel(NotificationHelper.NOTIFICATION_CHANNEL_ACTIONABLE,
				context.getString(R.string.pushNotifications_channels_actionable_name), NotificationManager.IMPORTANCE_DEFAULT);
			actionableNotificationChannel.setDescription(context.getString(R.string.pushNotifications_channels_actionable_desc));
			notificationManager.createNotificationChannel(actionableNotificationChannel);

			//create the status notification channel
			notificationManager.createNotificationChannel(new NotificationChannel(NotificationHelper.NOTIFICATION_CHANNEL_STATUS,
				context.getString(R.string.pushNotifications_channels_status_name), NotificationManager.IMPORTANCE_LOW));
		}
	}
	
	/**
	 * Plays the notification sound (for use with apps running in the foreground)
	 * @param importancelevel	the importance level of the most recent message
	 */
	private static void playNotificationSound(Context context, String importancelevel) {
		//get some settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		//see if a custom ringtone has been supplied for text
		String ringtonePrefs = prefs.getString("prefKey_pushNotificationsCategory_ringtone", null);
		Uri soundURI;
		// Must follow the same ringtone rule as configureStandardNotificationSettings: empty or
		// unset means the default notification sound.
		if (ringtonePrefs != null && !ringtonePrefs.equalsIgnoreCase(""))
			soundURI = Uri.parse(ringtonePrefs);
		else
			soundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		//play the sound
		MediaPlayer mediaPlayer = new MediaPlayer();
		// Playback errors are printed and swallowed, so the vibration below still runs.
		try {
		    mediaPlayer.setDataSource(context, soundURI);
		    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		    mediaPlayer.prepare();
		    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The player is referenced nowhere else, so it is released here once playback
					// ends.
					mp.release();
				}
			});
		    mediaPlayer.start();
		} catch (IllegalArgumentException e) {
		    e.printStackTrace();
		    mediaPlayer.release();
		} catch (SecurityException e) {
		    e.printStackTrace();
		    mediaPlayer.release();
		} catch (IllegalStateException e) {
		    e.printStackTrace();
		    mediaPlayer.release();
		} catch (IOException e) {
		    e.printStackTrace();
		    mediaPlayer.release();
		}
		
		//implement vibrate
		long[] vibratePattern = null;
		if (importancelevel.equalsIgnoreCase(DOMOPAD_GCM_EXTRA_IMPORANCELEVEL_HIGH)) {
			//pulsing vibrate for high priority messages
			vibratePattern = new long[] {50, 500, 250, 1000};
		} else {
			if (prefs.getBoolean("prefKey_pushNotificationsCategory_vibrateOnNotify", true)) {
				//standard vibrate
				vibratePattern = new long[] {50, 400};
			}
		}
		if (vibratePattern != null) {
			Vibrator vibratorSvc = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// Repeat index -1 plays the pattern once. The patterns mirror
			// configureStandardNotificationSettings.
			if (vibratorSvc != null && vibratorSvc.hasVibrator())
				vibratorSvc.vibrate(vibratePattern, -1);		
		}
	}


}
