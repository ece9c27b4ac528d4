package com.zennorio.domoPad.Services.PushNotifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.display.DisplayManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;

import com.zennorio.domoPad.ApplicationLifecycleHandler;
import com.zennorio.domoPad.R;
import com.zennorio.domoPad.Services.StatusUpdater.StatusUpdaterReceiver;
import com.zennorio.domoPad.dataAccessLayer.sqlLite.DomoPadSQLOpenHelper;
import com.zennorio.domoPad.guiBase.activities.IndigoDroidActivity;
import com.zennorio.domoPad.helpAndSettings.utilities.NotificationHelper;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.indigoActionGroups.dataAccess.IndigoActionGroup;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageNativeDisplayActivity;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;
import com.zennorio.domoPad.notifications.dataAccess.PushNotificationRow;
import com.zennorio.domoPad.notifications.dataAccess.PushNotificationTableHelper;
import com.zennorio.domopad.backend.deviceRegistration.DeviceRegistration;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Locale;

/**
 * A {@link FirebaseMessagingService} implementation that listens to FCM registration token refresh
 * and data messages received from the messaging server.
 */
public class GCMNotificationListenerService extends FirebaseMessagingService {

    //region Private Members
    private static final String TAG = "DP.FCMListenerSrv";
    /**
     * Static, so one engine is shared across service instances. It is created lazily on the first
     * announcement and shut down only when its initialization fails.
     */
    protected static TextToSpeech mTextToSpeechService;
    private static boolean mTextToSpeechReady;
    private static final ArrayList<String> mPendingAnnouncements = new ArrayList<>();
    //endregion

    //region Service Constants
    public static final int NOTIFICATION_ID = 1;
    //endregion

    //region DomoPad GCM Constants
    public static final String DOMOPAD_GCM_EXTRA_DISPLAYMSG = "IndigoAlert";
    public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE = "NotificationType";
    public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ALERT = "Alert";
    public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT = "ActionAlert";
    public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT_A1NAME = "Action1Name";
    public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT_A1GROUP = "Action1Group";
    public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT_A2NAME = "Action2Name";
    public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT_A2GROUP = "Action2Group";
    public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_SHOWCP = "CPDisplayRequest";
    public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_STATUSREQUEST = "UpdateStatusRequest";
    public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_SHOWCP_ID = "ControlPageId";
    public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_SHOWCP_Name = "ControlPageName";
    public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ANNOUNCETEXT = "AnnounceText";
    public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ANNOUNCETEXT_TEXT = "MessageText";
    public static final String DOMOPAD_GCM_EXTRA_IMPORTANCELEVEL = "Importance";
    public static final String DOMOPAD_GCM_EXTRA_IMPORANCELEVEL_LOW = "low";
    public static final String DOMOPAD_GCM_EXTRA_IMPORANCELEVEL_MED = "normal";
    public static final String DOMOPAD_GCM_EXTRA_IMPORANCELEVEL_HIGH = "critical";

    public static final String DOMOPAD_GCM_EXTRA_DISMISS_MSGID = "NotificationDismissed";

    public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT_TAG = "HousePadActionAlert";
    public static final String DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_SHOWCP_TAG = "ControlPageAlert";
    //endregion

    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from Firebase Cloud Messaging.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Every branch keys off the NotificationType value. A message without it is dropped
        // silently, and an unrecognised type matches no branch and does nothing.
        Map<String, String> data = message.getData();

        //region Extract message parameters from the GCM Intent
        //Extract the message type from the intent
        String msgType = data.get(DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE);

        //Validate data was received
        if (msgType == null)
            return;
        //endregion

        //region Process the message with the GCM receiver intent

        //region Alert Message
        //Handle alert message
        if (msgType.equalsIgnoreCase(DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ALERT)) {
            String indigoAlertMsg = data.get(DOMOPAD_GCM_EXTRA_DISPLAYMSG);
            String indigoImportance = data.get(DOMOPAD_GCM_EXTRA_IMPORTANCELEVEL);

            //Save the message to the local push notification store
            long newId;
            long unreadCount;
            ArrayList<PushNotificationRow> activeNotifications;

            DomoPadSQLOpenHelper dbHelper = new DomoPadSQLOpenHelper(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // The fourth argument is 0 for plain alerts and announcements and 1 for actionable and
            // control-page rows. The row id is later narrowed to int for the notification id, and
            // ids above 2,147,483,647 would wrap.
            newId = PushNotificationTableHelper.insertRow(db, indigoImportance, indigoAlertMsg, 0, 0, 0);
            // The count and the active list are read after the insert, so both already include the
            // new row.
            unreadCount = PushNotificationTableHelper.getUnreadNotificationCount(db);
            activeNotifications = PushNotificationTableHelper.getActiveMessageNotifications(db);

            // Closed before posting. The count and list are already loaded into local variables.
            db.close();

            //Create a device notification with the event information
            NotificationHelper.postDeviceNotification(this, (int)newId, unreadCount, activeNotifications, indigoAlertMsg, indigoImportance);
        }
        //endregion

        //region Actionable Alert Message
        //Handle Actionable alert message
        else if (msgType.equalsIgnoreCase(DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT)) {

            String indigoAlertMsg = data.get(DOMOPAD_GCM_EXTRA_DISPLAYMSG);
            String indigoImportance = data.get(DOMOPAD_GCM_EXTRA_IMPORTANCELEVEL);
            IndigoActionGroup action1 = null;
            IndigoActionGroup action2 = null;

            String act1Name = data.get(DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT_A1NAME);
            String act1Group = data.get(DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT_A1GROUP);
            String act2Name = data.get(DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT_A2NAME);
            String act2Group = data.get(DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ACTIONALERT_A2GROUP);

            // An action is built only when both name and group id are present. A non-numeric group
            // id throws NumberFormatException, which this branch does not catch, so nothing is
            // stored or posted.
            if (!TextUtils.isEmpty(act1Name) && !TextUtils.isEmpty(act1Group))
                action1 = new IndigoActionGroup(Long.parseLong(act1Group), act1Name, false);
            if (!TextUtils.isEmpty(act2Name) && !TextUtils.isEmpty(act2Group))
                action2 = new IndigoActionGroup(Long.parseLong(act2Group), act2Name, false);

            //Save the message to the local push notification store
            long newId;

            DomoPadSQLOpenHelper dbHelper = new DomoPadSQLOpenHelper(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            newId = PushNotificationTableHelper.insertRow(db, indigoImportance, indigoAlertMsg, 1, 0, 0);

            db.close();

            //Create a device notification with the event information
            NotificationHelper.postDeviceActionableNotification(this, (int) newId, indigoAlertMsg, action1, action2, indigoImportance);
        }
        //endregion

        //region Control Page display message
        //Handle Control Page display message
        else if (msgType.equalsIgnoreCase(DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_SHOWCP)) {

            try {
                // A missing or non-numeric id throws here. The catch at the end of this branch
                // swallows it, so the request is dropped without a notification.
                long cpId = Long.parseLong(data.get(DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_SHOWCP_ID));
                String cpName = data.get(DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_SHOWCP_Name);

                IndigoControlPageDefinition cpDefinition = new IndigoControlPageDefinition(cpId,false, cpName);

                //Retrieve the user's preference for how to handle control page pushes
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // "NEVER" drops the request and "ALWAYS" may launch the display activity. Any
                // other value, including the default "DIMMED", only lets a visible
                // IndigoDroidActivity take the request.
                String controlPageSwitchType = sp.getString("prefKey_controlPagesCategory_indigoControl_switchType", "DIMMED");

                //If switching is disabled then don't take any action
                if (controlPageSwitchType.equalsIgnoreCase("NEVER")) return;

                //Device screen is turned on, see if the app is running to display a control page
                if(isScreenOn(this)) {

                    //Get the current activity (if available) to switch the CP
                    Activity currentActivity = null;
                    // The current activity is consulted only while the app is visible.
                    if(ApplicationLifecycleHandler.isApplicationVisible())
                        currentActivity = ApplicationLifecycleHandler.getCurrentActivity();

                    // If the visible activity declines the change by returning false, control
                    // falls through to the stored notification below. The ALWAYS launch in the
                    // else branch is tried only when no IndigoDroidActivity is in front.
                    if (currentActivity != null && currentActivity instanceof IndigoDroidActivity) {
                        if (((IndigoDroidActivity) currentActivity).onControlPageChangeRequest(controlPageSwitchType, cpDefinition)) {
                            return;
                        }
                    }

                    //Request couldn't be handled, app isn't active to handle it
                    //Control pages are allowed to be switched regardless of app state, launch the app if it isn't active
                    else {
                        if (controlPageSwitchType.equalsIgnoreCase("ALWAYS")) {
                            Intent intent = new Intent(this, IndigoControlPageNativeDisplayActivity.class);
                            intent.putExtra("CPDEFINITION", cpDefinition);
                            // A Service context has no task of its own, so the activity must be
                            // started in a new task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.startActivity(intent);
                            return;
                        }
                    }
                }

                //If control page failed to be handled from running app, create a device notification for this
                //Save the message to the local push notification store
                long newId;

                DomoPadSQLOpenHelper dbHelper = new DomoPadSQLOpenHelper(this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // The control page name fills the format placeholder in the string resource.
                String cpMessage = String.format(this.getString(R.string.pushNotifications_messages_cpRequest), cpName);
                // Control-page requests are always stored at "normal" importance. The message does
                // not supply an Importance for them.
                newId = PushNotificationTableHelper.insertRow(db, DOMOPAD_GCM_EXTRA_IMPORANCELEVEL_MED, cpMessage, 1, 0, 0);
                db.close();

                //Create a device notification
                NotificationHelper.postControlPageRequestNotification(this, newId, cpDefinition);

            } catch (Exception ex) {
                Log.e(TAG, "Failed to handle control page display request", ex);
            }
        }
        //endregion

        //region Status Update Request handler
        //Handle Status Update Request handler
        else if (msgType.equalsIgnoreCase(DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_STATUSREQUEST)) {

            //Create an intent for the status update broadcast receiver
            Log.d(TAG, "Received status update request notification");

            //Check user preferences to ensure updater is enabled
            Context context = this;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            //If enabled, dispatch the intent
            if (sp.getBoolean("prefKey_statusUpdater_enabled", false)) {
                Log.d(TAG, "Updater is enabled, dispatching intent to update status now...");

                // This explicit broadcast is sent only when prefKey_statusUpdater_enabled is true,
                // which defaults to false.
                Intent msgIntent = new Intent(context, StatusUpdaterReceiver.class);
                msgIntent.setAction(StatusUpdaterReceiver.UPDATESTATUS_INTENT);
                context.sendBroadcast(msgIntent);
            }
        }
        //endregion

        //region Announce Text Handler
        //Handle Announcement Text notifications
        else if (msgType.equalsIgnoreCase(DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ANNOUNCETEXT)) {

            //Extract the message text received
            String messageText = data.get(DOMOPAD_GCM_EXTRA_DOMOPADMSGTYPE_ANNOUNCETEXT_TEXT);

            //Device screen is turned on, see if the app is running to display the received message
            if (isScreenOn(this)) {

                //Get the current activity (if available) to display the message
                Activity currentActivity = null;
                if (ApplicationLifecycleHandler.isApplicationVisible())
                    currentActivity = ApplicationLifecycleHandler.getCurrentActivity();

                // With the screen on, the text is shown by a visible IndigoDroidActivity or
                // otherwise spoken. Neither path writes it to the notification store.
                if (currentActivity != null && currentActivity instanceof IndigoDroidActivity) {

                    ((IndigoDroidActivity) currentActivity).onAnnounceMessageReceived(messageText);
                    return;
                }

                //Request couldn't be handled by a running app activity
                //Speak the message through the text-to-speech service
                else {
                    playAnnouncementText(messageText);
                    return;
                }
            }

            //Screen is off, create a device notification for this
            //Save the message to the local push notification store
            long newId;
            long unreadCount;
            ArrayList<PushNotificationRow> activeNotifications;

            DomoPadSQLOpenHelper dbHelper = new DomoPadSQLOpenHelper(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Only announcements that arrive with the screen off are stored, and always at
            // "critical" importance whatever the message carried.
            newId = PushNotificationTableHelper.insertRow(db,
                    DOMOPAD_GCM_EXTRA_IMPORANCELEVEL_HIGH, messageText, 0, 0, 0);
            unreadCount = PushNotificationTableHelper.getUnreadNotificationCount(db);
            activeNotifications = PushNotificationTableHelper.getActiveMessageNotifications(db);

            db.close();

            //Create a device notification with the event information
            NotificationHelper.postDeviceNotification(this, (int) newId, unreadCount, activeNotifications, messageText, DOMOPAD_GCM_EXTRA_IMPORANCELEVEL_HIGH);
        }
        //endregion
        //endregion
    }

    /**
     * Called when the Firebase Cloud Messaging ID is updated (such as the client app
     * being re-install or updated to a new version.). Used to update the preferences and
     * notify the host server that the device information has changed.
     *
     * @param token New FCM registration token.
     */
    @Override
    public void onNewToken(String token) {

        super.onNewToken(token);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        //Stash the registration ID in our preferences so the rest of the app can access it
        try {
            SettingsHelper.storeGCMRegistrationId(this, token);
            sendRegistrationToServer(this, token);
            // sendRegistrationToServer catches its own exceptions, so this flag records that the
            // token was stored locally, not that the server accepted it.
            sp.edit().putBoolean("gcmRegistrationSent", true).apply();
        } catch (Exception ex) {
            Log.d(TAG, "Failed to complete token refresh", ex);
            sp.edit().putBoolean("gcmRegistrationSent", false).apply();
        }
    }

    /**
     * Determines if the current host device screen is turned ON.
     *
     * @param context Context used to get a handle to the device's display services.
     * @return Indicates if the screen is turned on or off.
     */
    public boolean isScreenOn(Context context) {

        // The screen counts as on if any display, secondary ones included, is in a state other
        // than STATE_OFF. For example, STATE_DOZE counts as on.
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        boolean screenOn = false;
        for (Display display : dm.getDisplays()) {
            if (display.getState() != Display.STATE_OFF) {
                screenOn = true;
            }
        }
        return screenOn;
    }

    /**
     * Retrieves the Firebase Cloud Messaging ID for this device and re-registers it with the server endpoint.
     *
     * @param context Context of the calling activity.
     */
    public static void updateGCMRegistrationRecord(final Context context) {
        // Only devices that already have a pairing id re-register. The token fetch is
        // asynchronous, so this method returns before the server call, and fetch failures are
        // logged in the listener.
        try {
            //Get the PairingID from the SettingsHelper Class
            String pairingId = SettingsHelper.getDomoPadPairingId(context);

            //If the device is already under a pairing ID, update the messaging service
            if (!TextUtils.isEmpty(pairingId)) {

                //Ask FirebaseMessaging for the latest token; the listener registers it over the network, so it runs off the UI thread
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(AsyncTask.THREAD_POOL_EXECUTOR, new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        //Log the failure and stop
                        if (!task.isSuccessful()) {
                            Log.d(TAG, "Failed to retrieve Firebase Instance ID to re-register with messaging server.");
                            return;
                        }

                        //Get the token and re-register it with the server
                        String token = task.getResult();
                        sendRegistrationToServer(context, token);
                    }
                });
            }
        } catch (Exception ex) {
            Log.d(TAG, "Failed to update push notification service", ex);
        }
    }

    /**
     * Registers the Firebase Cloud Messaging ID retrieved from the Registration service with the endpoint server.
     *
     * @param context Context of the calling activity.
     * @param token   New Firebase Cloud Messaging ID registration token.
     */
    private static void sendRegistrationToServer(Context context, String token) {

        // If the version lookup fails, an empty string is sent as the version.
        String appVersion = "";

        //Get the application version
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28 (P); older releases use the int versionCode.
            // For example, versionName "3.2" with code 45 gives "v3.2 r45".
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                appVersion = String.format(Locale.US, "v%s r%d", packageInfo.versionName, packageInfo.getLongVersionCode());
            else
                appVersion = String.format(Locale.US, "v%s r%d", packageInfo.versionName, packageInfo.versionCode);
        } catch (Exception ignored) {
        }

        //Send the registration to our host server
        try {
            //Assign the device to a pairing ID
            String pairingId = SettingsHelper.getDomoPadPairingId(context);

            // An empty pairing id gets a new one created before registering, so the first
            // registration also establishes the pairing.
            if ("".equals(pairingId))
                pairingId = SettingsHelper.createNewDomoPadPairingId(context);

            //Build and execute the registration code
            DeviceRegistration.Builder builder = new DeviceRegistration.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null);

            builder.setRootUrl(SettingsHelper.getBackendRootUrl(context, DeviceRegistration.DEFAULT_ROOT_URL));
            builder.setGoogleClientRequestInitializer(new GoogleClientRequestInitializer() {
                @Override
                public void initialize(AbstractGoogleClientRequest<?> abstractGoogleClientRequest) throws IOException {
                    // Request bodies from this client are sent without gzip compression.
                    abstractGoogleClientRequest.setDisableGZipContent(true);
                }
            });

            DeviceRegistration myDeviceReg = builder.build();
            // execute() performs the call synchronously. Errors are logged and not rethrown, so
            // callers cannot tell whether registration succeeded.
            myDeviceReg.register(pairingId, token, appVersion, android.os.Build.MODEL).execute();

        } catch (Exception ex) {
            Log.e(TAG, "An error occurred while registering the GCM token and pairing ID with the app server");
        }
    }

    /**
     * Announces a text message using the incorporated Android Text-to-Speech service.
     *
     * @param message The text message to speak.
     */
    protected void playAnnouncementText(final String message) {

        // The first call creates the engine and queues messages until onInit reports SUCCESS, then
        // speaks them. If init fails, the queued messages are only logged and not spoken, and the
        // engine is released so a later call can try again.
        synchronized (mPendingAnnouncements) {
            if (mTextToSpeechService == null) {
                mPendingAnnouncements.add(message);
                TextToSpeech engine = new TextToSpeech(getApplicationContext(), createInitListener());
                // An engine that can't be bound reports its failure from inside the constructor,
                // which has then already dropped the queued message; a later call tries again.
                if (!mPendingAnnouncements.isEmpty())
                    mTextToSpeechService = engine;
            } else if (!mTextToSpeechReady) {
                mPendingAnnouncements.add(message);
            } else {
                // QUEUE_ADD appends, so an announcement arriving while another is speaking plays after
                // it rather than cutting it off.
                mTextToSpeechService.speak(message, TextToSpeech.QUEUE_ADD, null, null);
            }
        }
    }

    private static TextToSpeech.OnInitListener createInitListener() {
        return new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                synchronized (mPendingAnnouncements) {
                    // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR
                    if (status == TextToSpeech.SUCCESS) {
                        mTextToSpeechReady = true;
                        for (String pending : mPendingAnnouncements)
                            mTextToSpeechService.speak(pending, TextToSpeech.QUEUE_ADD, null, null);
                    } else {
                        Log.e("TTS", "Text-to-Speech initialization failed.");
                        if (mTextToSpeechService != null)
                            mTextToSpeechService.shutdown();
                        mTextToSpeechService = null;
                    }
                    mPendingAnnouncements.clear();
                }
            }
        };
    }

}
