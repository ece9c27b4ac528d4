/*
 * Exercises each kind of device dialog against a fresh server started with no user or password.
 * Each test taps a row, finds the fragment tagged "DeviceActionPopup", presses its controls and
 * waits for the server's device state to change. openFolder waits until a named row shows, and
 * dialog taps a device and returns the popup's view. expectState and expectRow poll the server or
 * the list row for up to 5 seconds, since commands and refreshes arrive asynchronously. tearDown
 * closes the opened lists before stopping the server, so their auto-refresh ends first.
 */
package com.zennorio.domoPad.indigoDevices;

import static com.zennorio.domoPad.indigoDevices.DevicesTestSupport.*;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.startIndigo;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.indigoControlPages.fragments.IndigoControlPageNativeDisplayPopup;
import com.zennorio.domoPad.indigoDevices.activities.IndigoDevicesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.indigo.IndigoStandInServer;

/** Job 3: tapping a device opens the dialog of its kind, and each control changes the stand-in's device. */
@RunWith(RobolectricTestRunner.class)
public class IndigoDeviceActionDialogsTest {
    private IndigoStandInServer mServer;
    private IndigoDevicesActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Null user and password start the server without sign-in.
        mServer = startIndigo(null, null);
        // openDevices returns only once the root folder shows more than one row.
        mActivity = openDevices();
    }

    @After
    public void tearDown() {
        closeDevices();
        mServer.stop();
    }

    /**
     * Opening a folder replaces the list and loads its rows asynchronously. Later taps find rows
     * by name, so the helper waits for firstItem to appear.
     */
    private void openFolder(String folder, String firstItem) {
        tap(mActivity, folder);
        waitUntil(() -> position(mActivity, firstItem) >= 0, 5000);
    }

    /** Taps the device and returns the view of the dialog it opens. */
    private View dialog(String device) {
        tap(mActivity, device);
        // Only the ordinary device dialog uses this tag. A device that opens its own control page
        // must be read through "DeviceCPActionPopup" instead, as the last test does.
        Fragment popup = mActivity.getSupportFragmentManager().findFragmentByTag("DeviceActionPopup");
        return popup.getView();
    }

    private void click(View dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /**
     * Calling equals on the expected value lets a null state from the server simply keep the poll
     * going.
     */
    private void expectState(String device, String state, String value) {
        waitUntil(() -> value.equals(mServer.getDeviceState(device, state)), 5000);
    }

    /**
     * rowState rebuilds the row from the adapter on each poll, so list refreshes are seen.
     */
    private void expectRow(String device, String text) {
        waitUntil(() -> rowState(mActivity, device).equals(text), 5000);
    }

    @Test
    public void onOffAndLock() {
        View hall = dialog("Hall Light");
        assertEquals("on", ((TextView) hall.findViewById(R.id.deviceActionOnOffDeviceValueDisplay)).getText().toString());
        click(hall, R.id.deviceActionOnOffDeviceTurnOff);
        expectState("Hall Light", "onOffState", "off");
        // Pressing an on/off button closes the dialog, so no fragment with the tag remains.
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("DeviceActionPopup"));

        openFolder("Downstairs", "Front Door Lock");
        View lock = dialog("Front Door Lock");
        // A lock uses the on/off dialog with its on button labelled Lock, and pressing it sets
        // onOffState to on.
        Button lockButton = lock.findViewById(R.id.deviceActionOnOffDeviceTurnOn);
        assertEquals("Lock", lockButton.getText().toString());
        lockButton.performClick();
        expectState("Front Door Lock", "onOffState", "on");
    }

    @Test
    public void dimmerSliderAndButtons() {
        openFolder("Downstairs", "Kitchen");
        openFolder("Kitchen", "Kitchen Dimmer");
        SeekBar slider = dialog("Kitchen Dimmer").findViewById(R.id.deviceActionDimmerSlider);
        // The slider opens at the dimmer's current brightness, 55.
        assertEquals(55, slider.getProgress());
        slider.setProgress(30);
        // setProgress alone sends nothing, because the value goes out when touch tracking stops.
        // The listener's stop callback is therefore called directly.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        expectState("Kitchen Dimmer", "brightnessLevel", "30");

        // The list row follows once its refresh sees brightness 30.
        expectRow("Kitchen Dimmer", "State: 30");
        click(dialog("Kitchen Dimmer"), R.id.deviceActionDimmerTurnOff);
        expectState("Kitchen Dimmer", "brightnessLevel", "0");
    }

    @Test
    public void fanLincSpeed() {
        openFolder("Downstairs", "Ceiling Fan");
        click(dialog("Ceiling Fan"), R.id.deviceActionFanLincSpeedHigh);
        // The High button sets speedIndex to 3.
        expectState("Ceiling Fan", "speedIndex", "3");
    }

    @Test
    public void thermostatSetPointsModeAndFan() {
        openFolder("Downstairs", "Living Room Thermostat");
        View thermostat = dialog("Living Room Thermostat");
        // The expected set-points are the server's values after one press of heat-up and one of
        // cool-down.
        click(thermostat, R.id.devicesActionThermostatHeatUp);
        expectState("Living Room Thermostat", "setpointHeat", "69");
        click(thermostat, R.id.devicesActionThermostatCoolDown);
        expectState("Living Room Thermostat", "setpointCool", "75");
        click(thermostat, R.id.devicesActionThermostatModeCool);
        // Cool mode shows on the server as hvacOperationMode 2, and the always-on fan as
        // hvacFanMode 1.
        expectState("Living Room Thermostat", "hvacOperationMode", "2");
        click(thermostat, R.id.devicesActionThermostatFanModeAlwaysOn);
        expectState("Living Room Thermostat", "hvacFanMode", "1");
        TextView heat = thermostat.findViewById(R.id.devicesActionThermostatHeatSetPoint);
        // The dialog's own display catches up with the server and shows the set-point with a
        // degree sign.
        waitUntil(() -> heat.getText().toString().equals("69°"), 5000);
    }

    @Test
    public void sprinklerScheduleAndZones() {
        openFolder("Outside", "Garden Sprinklers");
        View sprinkler = dialog("Garden Sprinklers");
        ImageButton run = sprinkler.findViewById(R.id.deviceActionSprinklerRunSchedule);
        // Running the schedule starts zone 1, and next and previous then step the active zone up
        // and back.
        run.performClick();
        expectState("Garden Sprinklers", "activeZone", "1");
        click(sprinkler, R.id.deviceActionSprinklerNextZone);
        expectState("Garden Sprinklers", "activeZone", "2");
        click(sprinkler, R.id.deviceActionSprinklerPrevZone);
        expectState("Garden Sprinklers", "activeZone", "1");

        // the run button pauses once the dialog has heard that a zone runs, and resumes once it has heard of the pause
        waitUntil(() -> shadowOf(run.getDrawable()).getCreatedFromResId() == R.drawable.button_icon_sprinkler_pause, 5000);
        run.performClick();
        // Pausing stores the running zone, 1, in PauseScheduleZoneIndex, and the icon then returns
        // to play.
        waitUntil(() -> "1".equals(mServer.getDeviceProperty("Garden Sprinklers", "PauseScheduleZoneIndex")), 5000);
        waitUntil(() -> shadowOf(run.getDrawable()).getCreatedFromResId() == R.drawable.button_icon_sprinkler_play, 5000);
        // Pressing play while paused resumes at the stored zone 1, and Stop then sets activeZone
        // to 0.
        run.performClick();
        expectState("Garden Sprinklers", "activeZone", "1");
        click(sprinkler, R.id.deviceActionSprinklerStopSchedule);
        expectState("Garden Sprinklers", "activeZone", "0");

        ListView zones = sprinkler.findViewById(R.id.deviceActionSprinklerZoneList);
        zones.performItemClick(null, 2, 2);
        zones.performItemClick(null, 1, 1);
        expectState("Garden Sprinklers", "activeZone", "2");
    }

    @Test
    public void iTunesTransportShuffleAndRepeat() {
        // Music Library sits in the root folder, so no folder is opened first.
        View iTunes = dialog("Music Library");
        click(iTunes, R.id.deviceActionPlay);
        expectState("Music Library", "playState", "playing");
        click(iTunes, R.id.deviceActionNextTrack);
        expectState("Music Library", "track", "Autumn Leaves");
        click(iTunes, R.id.deviceActionShuffle);
        expectState("Music Library", "shuffle", "yes");
        click(iTunes, R.id.deviceActionRepeat);
        expectState("Music Library", "repeat", "song");
        TextView track = iTunes.findViewById(R.id.deviceActionITunesCurrentTrack);
        // The current-track text has a trailing space after the name, so the comparison includes
        // it.
        waitUntil(() -> track.getText().toString().equals("Autumn Leaves "), 5000);
    }

    @Test
    public void rokuAndTivoButtonsAndTypedKeys() {
        openFolder("Downstairs", "Living Room Roku");
        View roku = dialog("Living Room Roku");
        click(roku, R.id.devicesActionAVDeviceDirUp);
        expectState("Living Room Roku", "lastCommand", "Up");
        // The keyboard section sends each typed character as a command. "5" reaches the Roku as
        // num5, and "a" reaches the TiVo as A.
        click(roku, R.id.devices_actions_avdevice_sectionSelect_keyboard);
        ((EditText) roku.findViewById(R.id.deviceActionAV_KeyboardEntryKeyIndicator)).append("5");
        expectState("Living Room Roku", "lastCommand", "num5");
        ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("DeviceActionPopup")).dismiss();
        mActivity.getSupportFragmentManager().executePendingTransactions();

        View tivo = dialog("Den TiVo");
        click(tivo, R.id.devicesActionAVDeviceChannelUp);
        // Channel up moves the TiVo to channel 206.
        expectState("Den TiVo", "currentChannel", "206");
        click(tivo, R.id.devicesActionAVDeviceGuide);
        expectState("Den TiVo", "lastCommand", "GUIDE");
        click(tivo, R.id.devices_actions_avdevice_sectionSelect_keyboard);
        ((EditText) tivo.findViewById(R.id.deviceActionAV_KeyboardEntryKeyIndicator)).append("a");
        expectState("Den TiVo", "lastCommand", "A");
    }

    @Test
    public void timerStartPauseResumeStopRestart() {
        openFolder("Downstairs", "Kitchen");
        openFolder("Kitchen", "Laundry Timer");
        click(dialog("Laundry Timer"), R.id.deviceActionTimerStart);
        expectState("Laundry Timer", "timerStatus", "running");
        click(dialog("Laundry Timer"), R.id.deviceActionTimerPause);
        expectState("Laundry Timer", "timerStatus", "paused");
        // After the pause, the row's state line reads "State: paused".
        expectRow("Laundry Timer", "State: paused");
        click(dialog("Laundry Timer"), R.id.deviceActionTimerStart);
        // Start on a paused timer resumes it. The only check is that the newest server log message
        // names resumeTimer.
        waitUntil(() -> mServer.getLogMessages().get(mServer.getLogMessages().size() - 1).contains("resumeTimer"), 5000);
        click(dialog("Laundry Timer"), R.id.deviceActionStopTimer);
        expectState("Laundry Timer", "timerStatus", "stopped");
        click(dialog("Laundry Timer"), R.id.deviceActionRestartTimer);
        expectState("Laundry Timer", "timerStatus", "running");
    }

    @Test
    public void androidClientRegistersAndUnregistersThisPhone() {
        View client = dialog("Pixel Phone");
        assertEquals("Not registered", ((TextView) client.findViewById(R.id.deviceActionAndroidClientRegistrationStatus)).getText().toString());
        click(client, R.id.deviceActionAndroidClientRegister);
        // Register stores this app's pairing id as the device's deviceRegistrationId, and a
        // "Command sent" toast follows.
        waitUntil(() -> !mServer.getDeviceProperty("Pixel Phone", "deviceRegistrationId").isEmpty(), 5000);
        assertEquals(SettingsHelper.getDomoPadPairingId(mActivity), mServer.getDeviceProperty("Pixel Phone", "deviceRegistrationId"));
        waitUntil(() -> "Command sent".equals(ShadowToast.getTextOfLatestToast()), 5000);

        // The dialog is reopened only after the list's copy of the device carries the id, so its
        // status reads as registered.
        waitUntil(() -> !device(mActivity, "Pixel Phone").getDevicePropertyOrDefault("deviceRegistrationId", "").isEmpty(), 5000);
        client = dialog("Pixel Phone");
        assertEquals("Registered to this device", ((TextView) client.findViewById(R.id.deviceActionAndroidClientRegistrationStatus)).getText().toString());
        click(client, R.id.deviceActionAndroidClientUnregister);
        // Unregister clears the property to an empty value.
        waitUntil(() -> mServer.getDeviceProperty("Pixel Phone", "deviceRegistrationId").isEmpty(), 5000);
    }

    @Test
    public void aDeviceWithItsOwnControlPageOpensThatPage() {
        // Garage Door has its own control page, so the tap opens
        // IndigoControlPageNativeDisplayPopup instead of the device dialog.
        openFolder("Outside", "Garage Door");
        tap(mActivity, "Garage Door");
        Fragment popup = mActivity.getSupportFragmentManager().findFragmentByTag("DeviceCPActionPopup");
        assertTrue(popup instanceof IndigoControlPageNativeDisplayPopup);
        // Once the loading indicator is gone, the page has drawn and its elements can be found.
        waitUntil(() -> popup.getView().findViewById(R.id.cpLoadingIndicator).getVisibility() == View.GONE, 5000);
        // Element 0 carries a server action that turns the door on.
        popup.getView().findViewById(R.id.indigoCPNativeViewElementHost).findViewWithTag("0").performClick();
        expectState("Garage Door", "onOffState", "on");
    }
}
