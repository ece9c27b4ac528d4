package com.zennorio.domoPad.helpAndSettings.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zennorio.domoPad.R;
import com.zennorio.domoPad.upgradeApp.utilities.Inventory;
import com.zennorio.domopad.backend.discountCode.DiscountCode;
import com.zennorio.domoPad.uiViews.NotificationToastView;

import java.util.UUID;

/**
 * Reads and writes the app's settings (the default SharedPreferences): the Indigo server address
 * for the current location, the licence level bought in the app store, the pairing id, the
 * per-widget configuration and the one-time UI hints.
 */
public class SettingsHelper {

	public static final String DEMO_SERVER_HOST = "demo.indigodomo.net";
	public static final String LOCATION_HOME = "HOME";
	public static final String LOCATION_AWAY = "AWAY";

	private static final int DEFAULT_HTTP_PORT = 8176;
	private static final int DEFAULT_HTTPS_PORT = 443;
	private static final String UIHINT_KEY_PREFIX = "pref_uiHints_";
	private static final String APPUPGRADE_KEY_PREFIX = "prefKey_appUpgrade_has";

	/** The app's editions, each including the ones before it. */
	public enum AppVersionLevel { Advanced, Professional, Ultimate }

	/** The roles the setup wizard offers; each gets its own default settings. */
	public enum DefaultSettingsUsageType { PrimaryPhone, AtHomeTablet, ConsoleApplication }

	/** The address, protocol and credentials used to reach an Indigo server. */
	public static class IndigoServerAddressStruct {
		public String serverHostAddress;
		public int serverPort;
		public String serverProtocol;
		public boolean allowAllSSL;
		public String username;
		public String password;

		/**
		 * Normalises the values before use: trims the host and takes a scheme typed in front of it as
		 * the protocol, and gives an unset port the protocol's default.
		 */
		public void cleanData() {
			serverHostAddress = serverHostAddress == null ? "" : serverHostAddress.trim();
			if (serverHostAddress.toLowerCase().startsWith("https://")) {
				serverProtocol = "https";
				serverHostAddress = serverHostAddress.substring(8);
			} else if (serverHostAddress.toLowerCase().startsWith("http://")) {
				serverProtocol = "http";
				serverHostAddress = serverHostAddress.substring(7);
			}
			while (serverHostAddress.endsWith("/")) {
				serverHostAddress = serverHostAddress.substring(0, serverHostAddress.length() - 1);
			}
			if (!"https".equalsIgnoreCase(serverProtocol)) serverProtocol = "http";
			serverProtocol = serverProtocol.toLowerCase();
			if (serverPort == 0) serverPort = "https".equals(serverProtocol) ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT;
			if (username == null) username = "";
			if (password == null) password = "";
		}

		public boolean isDemoServer() {
			return serverHostAddress != null && DEMO_SERVER_HOST.equalsIgnoreCase(serverHostAddress.trim());
		}
	}

	private static int sAvatarListItemBackground;

	/** The server address of the current location (HOME uses the internal address, AWAY the external one). */
	public static IndigoServerAddressStruct getIndigoServerAddress(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefix = LOCATION_AWAY.equals(prefs.getString("prefKey_connectionCategory_currentServerLocation", LOCATION_HOME)) ? "external" : "internal";
		IndigoServerAddressStruct address = new IndigoServerAddressStruct();
		address.serverHostAddress = prefs.getString("prefKey_connectionCategory_" + prefix + "IP", "");
		try {
			address.serverPort = Integer.parseInt(prefs.getString("prefKey_connectionCategory_" + prefix + "Port", "").trim());
		} catch (NumberFormatException ex) {
			address.serverPort = 0;
		}
		address.serverProtocol = prefs.getBoolean("prefKey_connectionCategory_" + prefix + "HTTPS", false) ? "https" : "http";
		address.allowAllSSL = prefs.getBoolean("prefKey_connectionCategory_allowSelfSignedSSL", false);
		address.username = prefs.getString("prefKey_connectionCategory_username", "");
		address.password = prefs.getString("prefKey_connectionCategory_password", "");
		return address;
	}

	/**
	 * Writes the current location. An empty location switches between HOME and AWAY.
	 * @return true if the stored location changed
	 */
	public static boolean setCurrentLocation(Context context, String location) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String current = prefs.getString("prefKey_connectionCategory_currentServerLocation", LOCATION_HOME);
		String newLocation = TextUtils.isEmpty(location) ? (LOCATION_AWAY.equals(current) ? LOCATION_HOME : LOCATION_AWAY) : location;
		if (newLocation.equals(current)) return false;
		prefs.edit().putString("prefKey_connectionCategory_currentServerLocation", newLocation).apply();
		return true;
	}

	//region Licence level
	public static boolean checkAppVersionLevel(Context context, AppVersionLevel level) {
		return checkAppVersionLevel(PreferenceManager.getDefaultSharedPreferences(context), level);
	}

	/** True when an edition at or above the given level was bought. */
	public static boolean checkAppVersionLevel(SharedPreferences prefs, AppVersionLevel level) {
		for (AppVersionLevel owned : AppVersionLevel.values()) {
			if (owned.compareTo(level) >= 0 && prefs.getBoolean(APPUPGRADE_KEY_PREFIX + owned.name(), false)) {
				return true;
			}
		}
		return false;
	}

	/** Stores the editions that the store's inventory holds purchases of. */
	public static void processIabInventory(Context context, Inventory inventory) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(APPUPGRADE_KEY_PREFIX + AppVersionLevel.Advanced.name(), inventory.hasPurchase("advanced_version") || inventory.hasPurchase("advanced_version_free"))
				.putBoolean(APPUPGRADE_KEY_PREFIX + AppVersionLevel.Professional.name(), inventory.hasPurchase("professional_version") || inventory.hasPurchase("professional_version_free"))
				.putBoolean(APPUPGRADE_KEY_PREFIX + AppVersionLevel.Ultimate.name(), inventory.hasPurchase("ultimate_version"))
				.apply();
	}

	/**
	 * The public key that purchases are signed with. It is the store account's own and is not part
	 * of this source, so no purchase verifies against it.
	 */
	public static String getIabPublicKey() {
		return "";
	}

	public static DiscountCode createDiscountCodeService(Context context) {
		return new DiscountCode.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null)
				.setRootUrl(getBackendRootUrl(context, DiscountCode.DEFAULT_ROOT_URL)).build();
	}

	/**
	 * The root URL of the app's backend (device registration, messaging, discount codes): the
	 * prefKey_backend_rootUrl setting, or, while it is not set, the root the calling client names.
	 */
	public static String getBackendRootUrl(Context context, String defaultRootUrl) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("prefKey_backend_rootUrl", defaultRootUrl);
	}
	//endregion

	//region Pairing id and push registration
	public static String getDomoPadPairingId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("prefKey_domoPadPairingId", "");
	}

	public static String createNewDomoPadPairingId(Context context) {
		String pairingId = UUID.randomUUID().toString();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefKey_domoPadPairingId", pairingId).apply();
		return pairingId;
	}

	public static void storeGCMRegistrationId(Context context, String registrationId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefKey_gcmRegistrationId", registrationId).apply();
	}

	public static boolean checkGooglePlayServicesNoUI(Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	/** Labels crash reports with the identifier the user chose and this device's pairing id. */
	public static void updateCrashlyticsCustomData(Context context) {
		// Returns the app that FirebaseInitProvider set up, or sets it up where no provider ran
		FirebaseApp.initializeApp(context);
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		crashlytics.setUserId(PreferenceManager.getDefaultSharedPreferences(context).getString("prefKey_errorReportingCategory_uniqueIdentifier", ""));
		crashlytics.setCustomKey("pairingId", getDomoPadPairingId(context));
	}
	//endregion

	//region Default settings
	/**
	 * Writes the default settings of a role.
	 * @param isDemoServer true when the app is set up for the demo server, whose devices this phone
	 *                     does not report its status to
	 */
	public static void createDefaultSettings(Context context, DefaultSettingsUsageType usageType, boolean isDemoServer) {
		boolean isPhone = usageType == DefaultSettingsUsageType.PrimaryPhone;
		boolean isConsole = usageType == DefaultSettingsUsageType.ConsoleApplication;
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("prefKey_guiOptionsCategory_defaultScreen", isConsole ? "CONTROLPAGE" : "DASHBOARD")
				.putBoolean("prefKey_guiOptionsCategory_useNotificationShadeAccess", isPhone)
				.putBoolean("prefKey_guiOptionsCategory_fullScreenControlPages", !isPhone)
				.putBoolean("prefKey_controlPagesCategory_keepScreenAwake", !isPhone)
				.putBoolean("prefKey_guiOptionsCategory_dimScreenOnInactivity", !isPhone)
				.putString("prefKey_controlPagesCategory_indigoControl_switchType", isPhone ? "APPOPEN" : "ALWAYS")
				.putBoolean("prefKey_statusUpdater_enabled", isPhone && !isDemoServer)
				.putLong("prefKey_statusUpdater_interval", 900000L)
				.apply();
	}

	/** Points the HOME connection at the demo server. */
	public static void createSettingsForDemoServer(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("prefKey_connectionCategory_indigoServerName", context.getString(R.string.preferences_connectionCategory_indigoServerName_demoServerEntry))
				.putString("prefKey_connectionCategory_username", "")
				.putString("prefKey_connectionCategory_password", "")
				.putString("prefKey_connectionCategory_internalIP", DEMO_SERVER_HOST)
				.putString("prefKey_connectionCategory_internalPort", "")
				.putBoolean("prefKey_connectionCategory_internalHTTPS", true)
				.putString("prefKey_connectionCategory_externalIP", "")
				.putString("prefKey_connectionCategory_currentServerLocation", LOCATION_HOME)
				.apply();
	}
	//endregion

	//region UI
	/**
	 * Shows the hint stored under the given key once: the hint slides in over the activity's content
	 * and the key is set so that it does not show again.
	 */
	public static void showUIHint(Activity activity, String prefKey, int durationMs) {
		if (activity == null || activity.isFinishing()) return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (prefs.getBoolean(prefKey, false)) return;
		int hintLayout;
		if (prefKey.contains("devices")) hintLayout = R.layout.uihint_devices;
		else if (prefKey.contains("variables")) hintLayout = R.layout.uihint_variables;
		else if (prefKey.contains("controlPages")) hintLayout = R.layout.uihint_controlpages;
		else if (prefKey.contains("notifications")) hintLayout = R.layout.uihint_notifications;
		else return;
		ViewGroup content = activity.findViewById(android.R.id.content);
		NotificationToastView hint = (NotificationToastView) activity.getLayoutInflater().inflate(hintLayout, content, false);
		content.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		hint.setDisplayTime(durationMs);
		hint.showNotificationToast();
		prefs.edit().putBoolean(prefKey, true).apply();
	}

	public static void resetAllUIHints(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith(UIHINT_KEY_PREFIX)) editor.remove(key);
		}
		editor.apply();
	}

	/** Drops the drawables chosen for the previous theme. */
	public static void currentThemeChanged() {
		sAvatarListItemBackground = 0;
	}

	/** The background drawn behind list items' icons for the chosen theme. */
	public static int getAvatarListItemBackground(Context context) {
		if (sAvatarListItemBackground == 0) {
			sAvatarListItemBackground = R.drawable.listitem_avatar_background;
		}
		return sAvatarListItemBackground;
	}
	//endregion

	//region Widgets
	public static String getWidgetConfiguration(Context context, int appWidgetId) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("prefKey_widgetConfiguration_" + appWidgetId, null);
	}

	public static void setWidgetConfiguration(Context context, int appWidgetId, String configuration) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefKey_widgetConfiguration_" + appWidgetId, configuration).apply();
	}

	public static void deleteWidgetConfiguration(Context context, int appWidgetId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("prefKey_widgetConfiguration_" + appWidgetId).apply();
	}
	//endregion
}
