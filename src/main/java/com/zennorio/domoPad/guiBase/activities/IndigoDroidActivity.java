package com.zennorio.domoPad.guiBase.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennorio.domoPad.ApplicationStartupActivity;
import com.zennorio.domoPad.R;
import com.zennorio.domoPad.Services.BonjourListener.BonjourListenerResultsReceiver;
import com.zennorio.domoPad.Services.BonjourListener.BonjourListenerService;
import com.zennorio.domoPad.Services.PushNotifications.GCMNotificationListenerService;
import com.zennorio.domoPad.dataAccessLayer.sqlLite.DomoPadSQLOpenHelper;
import com.zennorio.domoPad.guiBase.fragments.DomoPadFragment;
import com.zennorio.domoPad.helpAndSettings.activities.SettingsActivity;
import com.zennorio.domoPad.helpAndSettings.utilities.LauncherShortcutsHelper;
import com.zennorio.domoPad.helpAndSettings.utilities.NotificationHelper;
import com.zennorio.domoPad.homeDashboard.activities.WelcomeScreenActivity;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageNativeDisplayActivity;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;
import com.zennorio.domoPad.notifications.activities.NotificationsListActivity;
import com.zennorio.domoPad.notifications.dataAccess.PushNotificationRow;
import com.zennorio.domoPad.notifications.dataAccess.PushNotificationTableHelper;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

/**
 * Base class that implements functionality common to IndigoDroid activities.
 */
public class IndigoDroidActivity
    extends AppCompatActivity
    implements DialogInterface.OnClickListener
{
    /**
     * Passed as the second argument of createPerpetualNotification on a launcher start;
     * onNotificationReceived passes the unread count in that same argument.
     */
    private static final int PERPETUALNOTIFICATION_ID = -1;

    //region public members
    public static int BONJOUR_DISCOVERY_IMMEDIATE = 0;
    /**
     * Minimum minutes between Bonjour discovery requests, as read by requestBonjourDiscovery.
     * IMMEDIATE (0) always sends.
     */
    public static int BONJOUR_DISCOVERY_SHORTDELAY = 2;
    public static int BONJOUR_DISCOVERY_STANDARD = 6;
    //endregion public members

    //region protected members
    protected int mLoaderIdCounter = 100; //the counter is used to assign unique IDs to new loaders each time one is created
    /**
     * True between onResume and onPause only.
     */
    protected boolean mIsActivityForeground;
    protected int mOptionsMenuId = 0;
    protected boolean mSupportsDebugOperations = false;
    protected boolean mSetupActionBarBackNavigation = false;
    protected boolean mAllowShowWelcomeMessage = false;
    protected boolean mBypassWelcomeMessage = false;
    protected BonjourListenerResultsReceiver mBonjourDiscoveryReceiver;
    protected static Date mBonjourDiscoveryLastRequested; //static field; value is shared with all instances of IndigoDroidActivity
    protected TextToSpeech mTextToSpeechService = null;
    private boolean mTextToSpeechReady = false;
    private final ArrayList<String> mPendingAnnouncements = new ArrayList<>();
    //endregion protected members

    //region members
    Snackbar mActiveSnackbar;
    AlertDialog mCurrentDialog;
    //endregion members

    protected ArrayList<String> mStartFragmentTags = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both reads use the app-wide default preferences file, so values written in
        // SettingsActivity are seen here.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String themePref = sharedPreferences.getString("prefKey_guiOptionsCategory_themeSelection", "DEFAULT");

        //Restore the loader id counter that would otherwise be lost, i.e. when a device is rotated
        if(savedInstanceState != null) {
            // onSaveInstanceState always writes this key, so a restored bundle carries the
            // counter. Loader IDs keep climbing after rotation instead of restarting at 100.
            mLoaderIdCounter = savedInstanceState.getInt("mLoaderIdCounter");
        }

        Intent intent = this.getIntent();
        // A missing intent and a null action are both skipped by the isEmpty check below.
        String strIntentAction = intent == null ? "" : intent.getAction();
        if(!TextUtils.isEmpty(strIntentAction)) {
            if (strIntentAction.equals(Intent.ACTION_MAIN)) {
                //This intent is triggered when the app is launched from the app drawer/desktop icon
                NotificationHelper.createPerpetualNotification(this, PERPETUALNOTIFICATION_ID);
                LauncherShortcutsHelper.postLauncherShortcuts(this);
            }
        }
    }

    /**
     * Set up the action bar and other components that can only be set up after onCreate().
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.domoPadActionBar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Read here, so a subclass must set the flag before onPostCreate runs.
        if(mSetupActionBarBackNavigation) {
            //Set activity to display parent activities in action bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        //Register the Bonjour discovery message receiver
        if(mBonjourDiscoveryReceiver == null) {
            mBonjourDiscoveryReceiver = new BonjourListenerResultsReceiver();
        }
        IntentFilter bonjourFilter = new IntentFilter("com.zennorio.domoPad.IndigoDiscovery.BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBonjourDiscoveryReceiver, bonjourFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActivityForeground = true;

        // When set, neither the welcome redirect nor the upgrade message runs.
        if(!mBypassWelcomeMessage) {
            //Check if an IP address is configured.  If not, redirect to the welcome screen
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String internalIP = settings.getString("prefKey_connectionCategory_internalIP", "");
            String externalIP = settings.getString("prefKey_connectionCategory_externalIP", "");
            boolean showWelcomeScreen = true;
            // The welcome screen is needed only when both internal and external addresses are
            // empty. One configured address is enough.
            if (!internalIP.equalsIgnoreCase("") || !externalIP.equalsIgnoreCase("")) {
                showWelcomeScreen = false;
            }

            if (showWelcomeScreen ) {
                //Connection settings not configured.  Redirect user to the welcome activity.
                if (!mAllowShowWelcomeMessage) {
                    Intent welcomeActivity = new Intent(this, WelcomeScreenActivity.class);
                    startActivity(welcomeActivity);
                    // Finishing keeps Back from returning to an unconfigured screen.
                    this.finish();
                }
            } else {

                /* If a new version is installed, show the version update message dialog */
                try {
                    // The version code is compared as text, e.g. 42 becomes "42" and is matched
                    // against the stored string.
                    final int versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionCode;
                    final String version = String.format("%d",versionCode);
                    if(!version.equalsIgnoreCase(settings.getString("pref_help_updateMessage_lastVersionShown", ""))) {
                        //Update the registration record in the Indigo plugin (as appropriate)
                        GCMNotificationListenerService.updateGCMRegistrationRecord(this);

                        AlertDialog.Builder alertBuilder = this.createHTMLDialog(
                                R.drawable.ic_launcher,
                                R.string.homeDashboard_upgradeMessage_Title,
                                R.raw.home_upgrademessage_body);
                        alertBuilder.setNegativeButton(R.string.homeDashboard_upgradeMessage_CloseButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //Update version pref to ensure this message is not displayed again
                                SharedPreferences.Editor sharedPrefEditor = settings.edit();
                                // Only this button records the version. A dialog dismissed any
                                // other way, including by onPause, shows again on the next resume.
                                sharedPrefEditor.putString("pref_help_updateMessage_lastVersionShown", version);
                                sharedPrefEditor.apply();
                            }
                        });

                        mCurrentDialog = alertBuilder.create();
                        // A dialog must not be shown on an activity that is already finishing.
                        if(!this.isFinishing()) {
                            mCurrentDialog.show();
                        }
                    }
                }
                catch(Exception ex) {
                    //Suppress any error
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActivityForeground = false;
        // Only the upgrade dialog is stored in mCurrentDialog. The help dialog is not dismissed
        // here.
        if(mCurrentDialog != null) {
            mCurrentDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so broadcasts reach only started activities.
        super.onStop();

        //Unregister the Bonjour discovery message receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBonjourDiscoveryReceiver);
    }

    @Override
    protected void onDestroy() {
        if(mTextToSpeechService != null) {
            mTextToSpeechService.shutdown();
            mTextToSpeechService = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onCreate.
        outState.putInt("mLoaderIdCounter", mLoaderIdCounter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 0 means the subclass has no options menu.
        if(mOptionsMenuId > 0) {
            //Inflate the option menu's items into the action bar
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(mOptionsMenuId, menu);

            //If present, display the number of unread notifications
            MenuItem alertMenuItem = menu.findItem(R.id.actionBar_item_alertIndicator);
            if(alertMenuItem != null) {
                // The read-only connection is opened just for the count and closed straight after.
                SQLiteDatabase db = DomoPadSQLOpenHelper.getReadOnlyDB(this);
                long numberOfNewNotifications =
                        PushNotificationTableHelper.getUnreadNotificationCount(db);
                db.close();

                //Update icon in menu bar
                RelativeLayout actionView = (RelativeLayout) alertMenuItem.getActionView();
                // The action view layout must contain both IDs. Clicks on a custom action view do
                // not reach onOptionsItemSelected, so a separate listener opens the list.
                ImageView alertIcon = actionView.findViewById(R.id.actionBarAlertItemIcon);
                TextView alertBadge = actionView.findViewById(R.id.actionBarAlertItemBadge);
                if(numberOfNewNotifications > 0) {
                    alertIcon.setImageDrawable(getResources().getDrawable(R.drawable.actionbar_icon_alert_enabled));
                    alertBadge.setVisibility(View.VISIBLE);
                    // A count of 3 shows "3". The badge hides at 0.
                    alertBadge.setText(String.format("%d", numberOfNewNotifications));
                }
                else {
                    alertIcon.setImageDrawable(getResources().getDrawable(R.drawable.actionbar_icon_alert_disabled));
                    alertBadge.setVisibility(View.INVISIBLE);
                }

                //Set action for button
                alertIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent notificationsListIntent = new Intent(view.getContext(), NotificationsListActivity.class);
                        startActivity(notificationsListIntent);
                    }
                });
            }
        }

        // invalidateOptionsMenu, e.g. from onNotificationReceived, rebuilds the menu through this
        // method and refreshes the badge.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and help fall through to super.onOptionsItemSelected. Refresh and the alert item
        // return without calling super.
        switch(item.getItemId()) {
            case android.R.id.home:
                //Back button logic
                onBackPressed();
                break;
            case R.id.actionbar_item_dataScreen_refresh:
                //This action is specially reserved for the main data display screens (control pages, variables, etc.) to allow activities to implement their own custom refresh action.
                //If the subclass supports this action, it should return true so the superclass doesn't try to process this action any further.
                return onActionBarRefreshClicked();
            case R.id.actionBar_item_alertIndicator:
                Intent notificationsListIntent = new Intent(this, NotificationsListActivity.class);
                startActivity(notificationsListIntent);
                return true;
            case R.id.actionBar_item_help:
                showHelpDialog();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the help dialog, from the action bar's help item or the navigation drawer's help row.
     */
    public void showHelpDialog() {
        //This help shows generic help options
        AlertDialog.Builder alertBuilder = createHTMLDialog(
                R.drawable.ic_launcher,
                R.string.help_popupDialog_title,
                mSupportsDebugOperations ? R.raw.default_helpdialog_withdebug : R.raw.default_helpdialog);
        alertBuilder.setPositiveButton(R.string.help_popupDialog_forumButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse("http://forums.indigodomo.com/viewforum.php?f=73"));
                startActivity(webIntent);
                // This activity finishes once the browser is opened.
                finish();
            }
        });
        if(mSupportsDebugOperations) {
            alertBuilder.setNeutralButton(R.string.help_popupDialog_debugButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Call createDebugPayload() of all child fragments associated with this activity
                    IndigoDroidActivity.this.createDebugPayload();

                    //Record a non-fatal report so the debug data is sent
                    FirebaseCrashlytics.getInstance().recordException(new Exception("User-Requested Debug Report"));

                    //Display snack bar with an action that restarts the application
                    Snackbar bar = Snackbar.make(IndigoDroidActivity.this.findViewById(R.id.contentCoordinatorLayout), R.string.help_popupDialog_debugSendingMessage, Snackbar.LENGTH_LONG);
                    bar.setAction(R.string.help_popupDialog_debugSendingMessage_Action, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Context appContext = getApplicationContext();
                            Intent intent = new Intent(appContext, ApplicationStartupActivity.class);
                            // FLAG_CANCEL_CURRENT drops any earlier pending intent with
                            // the same request code. FLAG_IMMUTABLE is required by newer
                            // platform versions.
                            PendingIntent restartIntent = PendingIntent.getActivity(appContext, 1291977, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            AlarmManager manager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
                            // RTC does not wake the device. The alarm fires about 100 ms
                            // later and launches ApplicationStartupActivity in a new
                            // process, after System.exit(0) ends this one.
                            manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);
                            System.exit(0);
                        }
                    });

                    //Display the snack bar
                    bar.show();
                }
            });
        }
        // A null listener just dismisses the dialog.
        alertBuilder.setNegativeButton(R.string.help_popupDialog_closeButton, null);

        AlertDialog alert = alertBuilder.create();
        // Not kept in mCurrentDialog, so onPause leaves it open.
        alert.show();
    }

    /**
     * Shows an error message indicating that a data load operation (i.e. getting data from the server) failed.
     * Converts known error message identifier codes such as "RESMSG:12345" to the appropriate string and then calls the homolog method.
     * @param exception Exception that occurred during the load process (if available)
     */
    public void showDataCommandErrorMessage(Exception exception) {

        // "RESMSG:12345" becomes 12345, which is used as a string resource ID. Anything else,
        // including a null exception, falls back to the generic message.
        if(exception != null && !TextUtils.isEmpty(exception.getMessage()) && exception.getMessage().startsWith("RESMSG:")) {
            showDataCommandErrorMessage(Integer.parseInt(exception.getMessage().replace("RESMSG:", "")), 0);
        }
        else {
            //Unknown error
            showDataCommandErrorMessage(0, 0);
        }
    }

    /**
     * Shows an error message indicating that a data load operation (i.e. getting data from the server) failed.
     * @param errorMessageId String resource Id for error message to display.  If no ID is specified a general error message is shown.
     * @param statusCode Http status code, or 0 if non-Http status code
     */
    public void showDataCommandErrorMessage(int errorMessageId, int statusCode) {
        // Connection failures trigger rediscovery, in case the server address changed. The
        // 2-minute throttle applies.
        if(errorMessageId == R.string.indigoAsyncLoader_errorMessages_HttpConnectError || errorMessageId == R.string.indigoAsyncLoader_errorMessages_IOException) {
            requestBonjourDiscovery(BONJOUR_DISCOVERY_SHORTDELAY);
        }

        // Errors shown through this path never persist.
        showDataCommandErrorMessage(this, errorMessageId, statusCode, false);
    }

    /**
     * Shows an error message indicating that a data load operation (i.e. getting data from the server) failed.
     * @param activity Parent activity this call originated from to use when calling showMessageSnackbar()
     * @param errorMessageId String resource Id for error message to display.  If no ID is specified a general error message is shown.
     * @param statusCode Http status code, or 0 if non-Http status code
     */
    public static void showDataCommandErrorMessage(final Context activity, final int errorMessageId, int statusCode, final boolean persistMessage) {
        // The context must be an IndigoDroidActivity, or null; both branches cast it. An ID of 0
        // is replaced by a generic message.
        int messageToShowId = errorMessageId;

        //If an invalid resource id is specified, use an appropriate generic error
        if(errorMessageId == 0) {
            // A 401 status is reported as unauthorized only when no specific message ID was given.
            if(statusCode == 401) {
                messageToShowId = R.string.indigoAsyncLoader_errorMessages_401Unauthorized;
            }
            else {
                messageToShowId = R.string.indigoAsyncLoader_errorMessages_unknown;
            }
        }

        //Show the message (if possible)
        if(Looper.myLooper() == Looper.getMainLooper()) {
            //Foreground thread - can show message immediately
            IndigoDroidActivity indigoDroidActivity = (IndigoDroidActivity) activity;
            if (indigoDroidActivity != null) {
                // LENGTH_INDEFINITE stays until dismissed, e.g. by clearDataCommandError or a
                // later snackbar action.
                indigoDroidActivity.showMessageSnackbar(messageToShowId, persistMessage ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
            }
        }
        else {
            //Background thread - must use a handler to show the message
            final IndigoDroidActivity indigoDroidActivity = (IndigoDroidActivity) activity;
            final int finalMessageToShowId = messageToShowId;
            // Snackbars must be created on the main thread, so background callers post to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (indigoDroidActivity != null) {
                        indigoDroidActivity.showMessageSnackbar(finalMessageToShowId, persistMessage ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
                    }
                }
            });
        }
    }

    /**
     * Displays a message to the user via a SnackBar.
     */
    public void showMessageSnackbar(int messageToShowId, int duration) {
        //Only show the message if no snack bar is currently displayed
        if(mActiveSnackbar == null || !mActiveSnackbar.isShown()) {
            // Only one snackbar at a time. A message arriving while one is visible is dropped, not
            // queued.
            View content = findViewById(R.id.contentCoordinatorLayout);
            if(content == null) {
                //Fall back in case the id is not found
                Toast.makeText(this, getString(messageToShowId), Toast.LENGTH_LONG).show();
            }
            else {
                // Kept so clearDataCommandError and the check above can find it.
                mActiveSnackbar = Snackbar.make(findViewById(R.id.contentCoordinatorLayout), messageToShowId, duration);
                mActiveSnackbar.show();
            }
        }
    }

    /**
     * Clears any displayed data command error.  Use this method when a "retry"/"try again" operation is successfully processed.
     */
    public void clearDataCommandError() {
        // Dismisses only a visible snackbar. A toast fallback cannot be cleared.
        if(mActiveSnackbar != null && mActiveSnackbar.isShown()) {
            mActiveSnackbar.dismiss();
        }
    }

    /**
     * Shows a message indicating that a data command has successfully been processed.
     * @param messageId String resource Id for confirmation message to display.
     */
    public void showSuccessfulCommandMessage(int messageId) {
        // 0 means no confirmation is shown.
        if(messageId != 0) {
            Toast.makeText(this, getString(messageId), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Utility method to create an AlertDialog.Builder instance with an HTML-based message display.
     * @param alertTitleIconResource Resource id of alert icon to show.  Specify 0 for no icon.
     * @param alertTitleStringResource String resource id of alert title.
     * @param alertMessageHtmlRawResource Raw resource id containing HTML for message to display.
     * @return AlertDialog.Builder to complete creating and show alert, or null if the HTML could not be read
     */
    @SuppressLint("SetJavaScriptEnabled")
    public AlertDialog.Builder createHTMLDialog(int alertTitleIconResource, int alertTitleStringResource, int alertMessageHtmlRawResource) {
        // Returns null when the raw HTML cannot be read, so callers that chain on the builder need
        // the resource to exist.
        try {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

            //Title
            if(alertTitleIconResource > 0) {
                alertBuilder.setIcon(alertTitleIconResource);
            }
            alertBuilder.setTitle(alertTitleStringResource);

            //HTML message display
            final float fiveDp = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics());
            WebView webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            // The HTML is loaded with no base URL, so relative links inside it do not resolve.
            webView.loadDataWithBaseURL(null, loadRawResourceString(this.getResources(), alertMessageHtmlRawResource), "text/html", "utf-8", null);
            // Only top padding is added: 16 dp converted to pixels, e.g. 32 px at density 2.0.
            alertBuilder.setView(webView, 0, (int)fiveDp, 0, 0);

            return alertBuilder;
        }
        catch(IOException ioEx) {
            return null;
        }
    }

    /**
     * Reads the whole resource with the default charset, 1024 chars per read. A 2500-char file
     * takes reads of 1024, 1024 and 452 before -1.
     */
    public static String loadRawResourceString(Resources resources, int resourceID) throws IOException {

        final int bufferSize = 1024;
        final char[] buffer = new char[bufferSize];
        final StringBuilder out = new StringBuilder();
        InputStream inputStream = resources.openRawResource(resourceID);
        InputStreamReader inReader = new InputStreamReader( inputStream );
        int charactersRead;
        try {
            while (( charactersRead = inReader.read( buffer ) ) != -1 ) {
                out.append( buffer, 0, charactersRead );
            }
        }
        finally {
            inReader.close();
        }

        return out.toString();
    }

    /**
     * The timestamp is static, so a request from any activity restarts the window for all. With
     * STANDARD, 6 × 60000 = 360000 ms: a request at minute 0 sends, at minute 4 it is skipped, at
     * minute 7 it sends.
     */
    public void requestBonjourDiscovery(int minutesBetweenDiscoveryRequests) {
        //Verify if discovery message has been sent recently (avoid flooding network with discovery requests)
        if(mBonjourDiscoveryLastRequested == null ||
                minutesBetweenDiscoveryRequests == IndigoDroidActivity.BONJOUR_DISCOVERY_IMMEDIATE ||
                mBonjourDiscoveryLastRequested.before(new Date(System.currentTimeMillis() - (minutesBetweenDiscoveryRequests * 60000)))
        ) {
            //Reset the field to the current date/time
            mBonjourDiscoveryLastRequested = new Date();

            //Start the service that sends the discovery request
            this.startService(new Intent(this, BonjourListenerService.class));
        }
    }

    /**
     * Utility method to show a dialog while optionally keeping the activity's system UI visibility.
     * Useful as this prevents the navigation bar from hiding.
     * @param dialogFragment DialogFragment to show
     * @param tag String tag used to identify the dialog fragment
     * @param disableImmersiveFlag True if the dialog should copy the activity's system UI visibility
     */
    protected void showFullScreenEnabledDialog(DialogFragment dialogFragment, String tag, boolean disableImmersiveFlag) {
        //Displays the dialog (and invalidates the main activity's UI)
        dialogFragment.show(this.getSupportFragmentManager(), tag);

        //Force dialog display to complete so we can modify the results of the dialog's layout changes
        this.getSupportFragmentManager().executePendingTransactions();

        // getDialog() is non-null here only because executePendingTransactions ran just above.
        // Reordering these steps breaks both window calls.
        if(disableImmersiveFlag) {
            //Copy the system UI visibility of the main activity's window
            dialogFragment.getDialog().getWindow().getDecorView().setSystemUiVisibility(this.getWindow().getDecorView().getSystemUiVisibility());
        }

        //Allow the dialog window to take focus
        dialogFragment.getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * IDs are unique within this activity's counter only. A fresh start hands out 100, 101, 102…
     */
    public int createUniqueLoaderId() {
        // Post-increment returns the current value and then advances.
        return mLoaderIdCounter++;
    }

    protected void playAnnouncementText(final String message) {
        // The first call creates the engine and queues messages until a successful init speaks
        // them. A failed init drops them and releases the engine, so a later call tries again.
        if(mTextToSpeechService == null) {
            mPendingAnnouncements.add(message);
            TextToSpeech engine = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        //Speak the queued announce messages
                        mTextToSpeechReady = true;
                        for (String pending : mPendingAnnouncements)
                            mTextToSpeechService.speak(pending, TextToSpeech.QUEUE_ADD, null, null);
                    } else {
                        //Initialization failed
                        Log.e("TTS", "Text-to-Speech initialization failed.");
                        if (mTextToSpeechService != null)
                            mTextToSpeechService.shutdown();
                        mTextToSpeechService = null;
                    }
                    mPendingAnnouncements.clear();
                }
            });
            // An engine that can't be bound reports its failure from inside the constructor
            if(!mPendingAnnouncements.isEmpty())
                mTextToSpeechService = engine;
        }
        else if(!mTextToSpeechReady) {
            mPendingAnnouncements.add(message);
        }
        else {
            // QUEUE_ADD appends, so announcements play in order without cutting each other off.
            mTextToSpeechService.speak(message, TextToSpeech.QUEUE_ADD, null, null);
        }
    }

    /**
     * Also refreshes the perpetual notification with the new unread count.
     */
    public void onNotificationReceived(PushNotificationRow notification) {
        //Re-draw the options menu if current activity supports notifications.
        //This will trigger a redraw of the notification icon, so events like new notifications appearing or dismissing an old notification will cause the
        //  icon to be redrawn appropriately
        this.invalidateOptionsMenu();

        //Redraw the perpetual notification with the updated count
        DomoPadSQLOpenHelper dbHelper = new DomoPadSQLOpenHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        long newNotificationCount =
                PushNotificationTableHelper.getUnreadNotificationCount(db);
        dbHelper.close();
        NotificationHelper.createPerpetualNotification(this, newNotificationCount);
    }

    /**
     * Only "ALWAYS" and "APPOPEN" (any case) open the page. Any other action returns false,
     * leaving it to subclasses.
     */
    public boolean onControlPageChangeRequest(String action, IndigoControlPageDefinition pageDefinition) {
        //Handle control page actions (default handler is to show the control page)
        if(action.equalsIgnoreCase("ALWAYS") || action.equalsIgnoreCase("APPOPEN")) {
            //Show the requested control page
            Intent cpIntent = new Intent(this, IndigoControlPageNativeDisplayActivity.class);
            cpIntent.putExtra("CPDEFINITION", pageDefinition);
            startActivity(cpIntent);

            return true;
        }

        //Did not take action on page change
        return false;
    }

    public void onAnnounceMessageReceived(String message) {
        playAnnouncementText(message);
    }

    /**
     * Default reports the refresh as unhandled. onOptionsItemSelected returns this value directly.
     */
    protected boolean onActionBarRefreshClicked() {
        return false;
    }

    /**
     * Asks the DomoPadFragments of this activity to create their debug payloads.
     */
    protected void createDebugPayload() {
        //Call createDebugPayload() of all child fragments associated with this activity (DomoPadFragments only).

        FragmentManager fragmentManager = getSupportFragmentManager();

        //Parse any fragments in the back stack
        int fragmentCounter = 0;
        // Back stack entry names are used as fragment tags, so only fragments added with matching
        // name and tag are found.
        while(fragmentCounter < fragmentManager.getBackStackEntryCount()) {
            Fragment childFragment = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentCounter).getName());
            if(childFragment != null && childFragment.isAdded() && childFragment instanceof DomoPadFragment) {

                DomoPadFragment domoPadChildFragment = (DomoPadFragment) childFragment;
                domoPadChildFragment.createDebugPayload();
            }

            fragmentCounter++;
        }

        //Parse any "normal" fragments
        if(mStartFragmentTags != null) {
            fragmentCounter = 0;
            while (fragmentCounter < mStartFragmentTags.size()) {
                Fragment childFragment = fragmentManager.findFragmentByTag(mStartFragmentTags.get(fragmentCounter));
                if (childFragment != null && childFragment.isAdded() && childFragment instanceof DomoPadFragment) {

                    DomoPadFragment domoPadChildFragment = (DomoPadFragment) childFragment;
                    domoPadChildFragment.createDebugPayload();
                }

                fragmentCounter++;
            }
        }
    }

    //region OnClickListener Members
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The intro flag is written for any button, including negative and neutral.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("pref_help_introMessages_shown", true);
        editor.apply();

        //Process response
        if(which == AlertDialog.BUTTON_POSITIVE) {
            //Positive implies user wants to configure the connection.  Direct user to the Settings screen
            Intent intent = new Intent(this, SettingsActivity.class);
            // Only the positive button leads to the settings screen.
            startActivity(intent);
        }
    }
    //endregion OnClickListener Members
}
