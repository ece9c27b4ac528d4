/*
 * Exercises the app's upgrade paths under Robolectric: the in-app billing flow with BillingStandIn
 * bound as the store's billing service, the inventory service the app starts, the discount-code
 * dialog against a local backend server, and the screens gated by edition. Paid levels are set
 * directly as preference flags, and the purchase tests check that a store purchase alone leaves
 * the level unchanged. Each test starts from configured(), which clears static state such as the
 * time of the last inventory query. The helpers hostBillingService and runStartedInventoryQueries
 * do the work Android and the store would do: binding the billing Intent and running
 * IabLoaderService whenever the app starts it.
 */
package com.zennorio.domoPad.upgradeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.Services.IabLoader.IabLoaderService;
import com.zennorio.domoPad.helpAndSettings.activities.SettingsSubScreenActivity;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.homeDashboard.HomeDashboard;
import com.zennorio.domoPad.homeDashboard.dataAccess.DashboardItem;
import com.zennorio.domoPad.indigoEventLog.activities.IndigoEventLogActivity;
import com.zennorio.domoPad.indigoPlugins.IndigoPluginsListActivity;
import com.zennorio.domoPad.indigoSchedules.activities.IndigoSchedulesListActivity;
import com.zennorio.domoPad.testsupport.StandInTestSupport;
import com.zennorio.domoPad.upgradeApp.activities.UpgradeAppActivity;
import com.zennorio.domoPad.upgradeApp.fragments.UpgradeAppHomeFragment;
import com.zennorio.domoPad.upgradeApp.fragments.UpgradeRequiredFragment;
import com.zennorio.domoPad.upgradeApp.utilities.IabHelper;
import com.zennorio.domoPad.upgradeApp.utilities.IabResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendStandInServer;
import standin.billing.BillingStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpgradeAppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void configured() {
        prefs.edit().putString("prefKey_connectionCategory_internalIP", "127.0.0.1").apply();
        // Clears mIabInvLastRequested among other fields, so the first screen in each test starts
        // a new inventory query and is not held off by an earlier test's query time.
        StandInTestSupport.forgetEarlierTests();
    }

    /** The host's part: the store's billing service answers the billing Intent. */
    private void hostBillingService() {
        // Binds the billing Intent (action plus package) to a BillingStandIn, so an app bind to
        // that Intent is answered by this object. Tests that skip this step find no billing
        // service, which is the store-error case.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IabHelper.BILLING_SERVICE_ACTION).setPackage(IabHelper.BILLING_SERVICE_PACKAGE),
                new ComponentName(IabHelper.BILLING_SERVICE_PACKAGE, BillingStandIn.class.getName()), new BillingStandIn(context));
    }

    /** The host's part: runs the inventory service the app started; returns how many ran. */
    private int runStartedInventoryQueries() {
        int ran = 0;
        Intent started;
        // Drains every started service and drops those not for IabLoaderService, so each call
        // leaves the queue empty and a later call counts only new starts.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(IabLoaderService.class.getName())) {
                // Runs the service's command on the test thread with start id 1, using the very
                // Intent the app started.
                Robolectric.buildService(IabLoaderService.class, started).create().startCommand(0, 1);
                ran++;
            }
        }
        // Gives the results time to reach the screens through the main looper before the caller
        // checks them.
        StandInTestSupport.runFor(300);
        return ran;
    }

    private static String text(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void unpaidAppOffersTheUpgradeAtTheStorePricesAndAPurchaseEndsUnpaid() {
        hostBillingService();
        HomeDashboard dashboard = Robolectric.buildActivity(HomeDashboard.class).setup().get();
        GridView tiles = dashboard.findViewById(R.id.dashboardLayout);
        int upgradeTile = -1;
        // Picks the last tile whose icon identifier is 4; if none matches, upgradeTile stays -1
        // and the click goes to position -1.
        for (int i = 0; i < tiles.getAdapter().getCount(); i++)
            if (((DashboardItem) tiles.getAdapter().getItem(i)).getIconIdentifier() == 4) upgradeTile = i;
        tiles.performItemClick(null, upgradeTile, 0);
        assertEquals(UpgradeAppActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // Built directly rather than from the started intent; the inventory query run next
        // supplies the store prices shown on the three buttons.
        UpgradeAppActivity activity = Robolectric.buildActivity(UpgradeAppActivity.class).setup().get();
        runStartedInventoryQueries();
        assertEquals("Free", text(activity, R.id.upgradeCurrentEditionValue));
        assertEquals("Upgrade for $2.99", text(activity, R.id.upgradePurchaseAdvanced));
        assertEquals("Upgrade for $5.99", text(activity, R.id.upgradePurchaseProfessional));
        assertEquals("Upgrade for $9.99", text(activity, R.id.upgradePurchaseUltimate));

        activity.findViewById(R.id.upgradePurchaseProfessional).performClick();
        StandInTestSupport.runFor(100);
        // The purchase click starts the store's purchase screen for a result, and its sku extra
        // names the product.
        ShadowActivity.IntentForResult storeScreen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("professional_version", storeScreen.intent.getStringExtra("sku"));
        // Answers that screen with the result code and data from BillingStandIn, as the store
        // would on finishing.
        shadowOf(activity).receiveResult(storeScreen.intent, BillingStandIn.PURCHASE_RESULT_CODE, BillingStandIn.purchaseResult());
        StandInTestSupport.runFor(100);

        // Once the purchase ends, the loading indicator is gone, no new inventory query starts,
        // and the edition still reads Free: the returned purchase does not raise the stored level.
        assertEquals(View.GONE, activity.findViewById(R.id.gsmLoadingIndicator).getVisibility());
        assertEquals(0, runStartedInventoryQueries());
        assertFalse(SettingsHelper.checkAppVersionLevel(context, SettingsHelper.AppVersionLevel.Advanced));
        assertEquals("Free", text(activity, R.id.upgradeCurrentEditionValue));
    }

    @Test
    public void inventoryRefreshFromADrawerScreenStoresTheStoresLevelsAtMostEveryFiveMinutes() {
        hostBillingService();
        // Professional is set before the dashboard starts; after the query the Advanced check
        // fails, so the stored levels now follow what the store reported.
        prefs.edit().putBoolean("prefKey_appUpgrade_hasProfessional", true).apply();
        List<Intent> results = new ArrayList<>();
        // Registered before any screen exists so the results broadcast from the first query is
        // caught.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(IabLoaderService.IABRESULTS_RECEIVED_ACTION));

        Robolectric.buildActivity(HomeDashboard.class).setup();
        // The first dashboard starts exactly one inventory query, and its broadcast reports
        // success.
        assertEquals(1, runStartedInventoryQueries());
        assertEquals(IabLoaderService.IABRESULTS_RECEIVED_STATUS_SUCCESS, results.get(0).getIntExtra(IabLoaderService.IABRESULTS_RECEIVED_STATUSEXTRA, -1));
        assertFalse(SettingsHelper.checkAppVersionLevel(context, SettingsHelper.AppVersionLevel.Advanced));

        Robolectric.buildActivity(HomeDashboard.class).setup();
        // A second dashboard straight after starts no query, because the last query time set by
        // the first is still recent.
        assertEquals(0, runStartedInventoryQueries());
    }

    @Test
    public void withoutABillingServiceTheUpgradeScreenShowsTheStoreError() {
        // hostBillingService is skipped here, so the app finds no billing service.
        UpgradeAppActivity activity = Robolectric.buildActivity(UpgradeAppActivity.class).setup().get();
        runStartedInventoryQueries();
        assertEquals("Unavailable", text(activity, R.id.upgradePurchaseAdvanced));
        assertFalse(activity.findViewById(R.id.upgradePurchaseAdvanced).isEnabled());
        // The Advanced button shows Unavailable and is disabled, and the newest dialog is titled
        // Store Unavailable.
        assertEquals("Store Unavailable", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void discountCodeDialogChecksItsFieldsAndTheBackendRefusesTheCode() throws Exception {
        BackendStandInServer backend = StandInTestSupport.startBackend();
        try {
            UpgradeAppActivity activity = Robolectric.buildActivity(UpgradeAppActivity.class).setup().get();
            // The menu item opens the DiscountCodeEntryFragment dialog; runFor lets the fragment
            // transaction run before the dialog is looked up.
            shadowOf(activity).clickMenuItem(R.id.upgradeApp_menu_discountCode);
            StandInTestSupport.runFor(50);
            View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DiscountCodeEntryFragment")).getView();
            EditText email = dialog.findViewById(R.id.discountCodeEmailEntry);
            EditText code = dialog.findViewById(R.id.discountCodeUUIDEntry);

            // With both fields empty, validating sets an error on the email field and sends
            // nothing, so the field check runs before any request.
            dialog.findViewById(R.id.discountCodeEntryValidateButton).performClick();
            assertEquals("Please enter your email address.", email.getError().toString());
            assertTrue(backend.getDiscountCodeRequests().isEmpty());

            email.setText("owner@example.com");
            code.setText("SPRING-2024");
            dialog.findViewById(R.id.discountCodeEntryValidateButton).performClick();
            // The refusal comes back from the backend, so waitUntil idles the looper until the
            // code field shows an error.
            StandInTestSupport.waitUntil(() -> code.getError() != null, 5000);
            assertEquals("This discount code is not valid.", code.getError().toString());
            // The backend saw a single request whose path holds the email and the code.
            assertEquals(List.of("validateDiscountCode/owner@example.com/SPRING-2024"), backend.getDiscountCodeRequests());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void aValidatedCodeShowsDiscountedRatesAndAPaidPurchaseMarksTheCodeUsed() throws Exception {
        hostBillingService();
        BackendStandInServer backend = StandInTestSupport.startBackend();
        try {
            UpgradeAppActivity activity = Robolectric.buildActivity(UpgradeAppActivity.class).setup().get();
            runStartedInventoryQueries();
            // Calls the dialog's callback directly; the inventory query that follows shows
            // Advanced at $0.00 while Ultimate keeps $9.99.
            activity.onDiscountCodeValidated("owner@example.com", "SPRING-2024");
            runStartedInventoryQueries();
            assertEquals("Upgrade for $0.00", text(activity, R.id.upgradePurchaseAdvanced));
            assertEquals("Upgrade for $9.99", text(activity, R.id.upgradePurchaseUltimate));

            activity.findViewById(R.id.upgradePurchaseAdvanced).performClick();
            StandInTestSupport.runFor(100);
            // With a validated code, the Advanced purchase asks the store for the
            // advanced_version_free sku.
            assertEquals("advanced_version_free", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("sku"));

            // A paid purchase, which the store stand-in never reports, set by this test alone
            UpgradeAppHomeFragment home = (UpgradeAppHomeFragment) activity.getSupportFragmentManager().findFragmentByTag("UpgradeAppHomeFragment");
            // Reads the home fragment's purchase listener by reflection and calls it with an OK
            // result and a null purchase.
            IabHelper.OnIabPurchaseFinishedListener purchaseListener = ReflectionHelpers.getField(home, "mIABPurchaseFinishedListener");
            purchaseListener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), null);
            // The listener reports the code as taken to the backend; waitUntil waits for that
            // single request.
            StandInTestSupport.waitUntil(() -> backend.getDiscountCodeRequests().size() == 1, 5000);
            assertEquals("markDiscountCodeTaken/owner@example.com/SPRING-2024", backend.getDiscountCodeRequests().get(0));
        } finally {
            backend.stop();
        }
    }

    private static <T extends FragmentActivity> T created(Class<T> activityClass) {
        T activity = Robolectric.buildActivity(activityClass).create().get();
        // Only create() runs, so the screen is never started or resumed;
        // executePendingTransactions runs the fragment transactions from onCreate so shownFragment
        // finds the fragment at once.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity;
    }

    private static Fragment shownFragment(FragmentActivity activity) {
        // The first fragment the manager holds; each screen checked here shows one fragment.
        return activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void freeAppGatesSettingsAndProfessionalScreens() {
        // Opens the notifications preference screen through the PreferencesResId extra.
        SettingsSubScreenActivity settings = Robolectric.buildActivity(SettingsSubScreenActivity.class,
                new Intent(context, SettingsSubScreenActivity.class).putExtra("PreferencesResId", R.xml.preferences_notifications)).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.advancedVersionRequiredLabel).getVisibility());
        androidx.preference.PreferenceFragmentCompat preferences = (androidx.preference.PreferenceFragmentCompat) shownFragment(settings);
        // With no paid level the label shows and the first preference is disabled.
        assertFalse(preferences.getPreferenceScreen().getPreference(0).isEnabled());

        // Each of the three screens shows UpgradeRequiredFragment in place of its content, and its
        // upgradeNow button starts UpgradeAppActivity.
        for (Class<? extends FragmentActivity> gated : List.of(IndigoSchedulesListActivity.class, IndigoPluginsListActivity.class, IndigoEventLogActivity.class)) {
            FragmentActivity activity = Robolectric.buildActivity(gated).setup().get();
            assertTrue(gated.getSimpleName(), shownFragment(activity) instanceof UpgradeRequiredFragment);
            activity.findViewById(R.id.upgradeNow).performClick();
            assertEquals(UpgradeAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void paidLevelsSetByTheTestOpenTheGatesAndTheDemoServerPreviewsProfessionalScreens() {
        prefs.edit().putBoolean("prefKey_appUpgrade_hasAdvanced", true).apply();
        SettingsSubScreenActivity settings = Robolectric.buildActivity(SettingsSubScreenActivity.class,
                new Intent(context, SettingsSubScreenActivity.class).putExtra("PreferencesResId", R.xml.preferences_notifications)).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.advancedVersionRequiredLabel).getVisibility());
        assertTrue(((androidx.preference.PreferenceFragmentCompat) shownFragment(settings)).getPreferenceScreen().getPreference(0).isEnabled());
        // Advanced alone opens the settings screen but still leaves the plugins screen gated.
        assertTrue(shownFragment(created(IndigoPluginsListActivity.class)) instanceof UpgradeRequiredFragment);

        prefs.edit().putBoolean("prefKey_appUpgrade_hasProfessional", true).apply();
        IndigoSchedulesListActivity schedules = created(IndigoSchedulesListActivity.class);
        assertFalse(shownFragment(schedules) instanceof UpgradeRequiredFragment);
        // Professional opens the schedules screen, with the professional-edition label hidden.
        assertEquals(View.GONE, schedules.findViewById(R.id.professionalEditionRequiredLabel).getVisibility());

        prefs.edit().putBoolean("prefKey_appUpgrade_hasAdvanced", false).putBoolean("prefKey_appUpgrade_hasProfessional", false).apply();
        // Both flags are cleared first, so only the demo server settings can explain the previews
        // that follow.
        SettingsHelper.createSettingsForDemoServer(context);
        for (Class<? extends FragmentActivity> previewed : List.of(IndigoSchedulesListActivity.class, IndigoPluginsListActivity.class, IndigoEventLogActivity.class)) {
            FragmentActivity activity = created(previewed);
            assertFalse(previewed.getSimpleName(), shownFragment(activity) instanceof UpgradeRequiredFragment);
            // With the demo server settings, each screen shows its content and also shows
            // professionalEditionRequiredLabel.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.professionalEditionRequiredLabel).getVisibility());
        }
    }
}
