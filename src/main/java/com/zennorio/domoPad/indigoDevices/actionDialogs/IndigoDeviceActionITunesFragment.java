/*
 * Shows an iTunes device's current track, album and artist with shuffle and repeat icons, and
 * turns each control press into an Indigo plugin action. onCreateView restores the device from
 * saved state if present, fills the GUI, then registers each control through the base-class
 * helper. onClick maps the pressed control to an action id and an action-properties string and
 * passes them to mEventListener.onDomoPadActionExecuted as key/value pairs. Server updates replace
 * mIndigoDevice and redraw only while a view exists, so mIndigoDevice is the one piece of state
 * every method reads.
 */
package com.zennorio.domoPad.indigoDevices.actionDialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.IndigoDeviceActionFragment;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;

/**
 * Fragment to show taking action on an iTunes device
 * 
 */
public class IndigoDeviceActionITunesFragment extends IndigoDeviceActionFragment implements View.OnClickListener {
	private static final String ANALYTICS_NAME = "ActionDialog~iTunes";
	
	/**
	 * The no-argument constructor sets the same flags as createInstance, so an instance the
	 * framework recreates on its own still carries them.
	 */
	public IndigoDeviceActionITunesFragment() {
		mPersistThroughActions = true;
		mGoogleAnalyticsScreenName = ANALYTICS_NAME;
	}
	
	/**
	 * Create instance of ITunes action fragment with specified devices 
	 * @param device
	 */
	public static IndigoDeviceActionITunesFragment createInstance(IndigoDevice device) {
		IndigoDeviceActionITunesFragment fragment = new IndigoDeviceActionITunesFragment();
		// The device is kept only in the field, not in the fragment arguments. After recreation it
		// comes back only through the "mIndigoDevice" entry read in onCreateView.
		fragment.mIndigoDevice = device;
		fragment.mPersistThroughActions = true;
		fragment.mGoogleAnalyticsScreenName = ANALYTICS_NAME;
		return fragment;
	}
	
	/**
	 *  This fragment is used when a device of an iTunes device is selected 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View hostingView = inflater.inflate(R.layout.fragment_indigo_devices_action_itunes, container, false);
		
		// The device must be restored before configureGUIForDevice runs, because that method
		// dereferences mIndigoDevice straight away.
		if (savedInstanceState != null) {
			mIndigoDevice = savedInstanceState.getParcelable("mIndigoDevice");
		}
		configureGUIForDevice(hostingView);
		
		// Each control id set up here has a matching case in onClick.
		super.setupActionButtion(hostingView.findViewById(R.id.deviceActionPrevTrack));
		super.setupActionButtion(hostingView.findViewById(R.id.deviceActionRestartTrack));
		super.setupActionButtion(hostingView.findViewById(R.id.deviceActionPlay));
		super.setupActionButtion(hostingView.findViewById(R.id.deviceActionPause));
		super.setupActionButtion(hostingView.findViewById(R.id.deviceActionNextTrack));
		super.setupActionButtion(hostingView.findViewById(R.id.deviceActionShuffle));
		super.setupActionButtion(hostingView.findViewById(R.id.deviceActionRepeat));
		
		return hostingView;
	}
	

	/**
	 * Handle onClick events (press and release) for clkicable objects
	 */
	@Override
	public void onClick(View v) {
		// A control id with no case keeps action empty and props "{}", and the dispatch at the end
		// still runs with those values.
		String actionProps = "{}";
		String action = "";
		switch (v.getId()) {
		case R.id.deviceActionPrevTrack:
			action = "prevTrack";
			break;
			
		case R.id.deviceActionRestartTrack:
			action = "restartTrack";
			break;
			
		case R.id.deviceActionNextTrack:
			action = "nextTrack";
			break;
			
			
		case R.id.deviceActionPlay:
			action = "play";
			break;
			
		case R.id.deviceActionPause:
			action = "pause";
			break;

		case R.id.deviceActionRepeat: {
			// The "repeat" state must be present, or the equalsIgnoreCase call throws a
			// NullPointerException. A current "song" sends 2, "playlist" sends 0 and any other
			// value sends 1. For example, a device reporting "Playlist" matches case-insensitively
			// and sends "0".
			String deviceValue = (String) mIndigoDevice.getDeviceStates().get("repeat");
			String repeatState = 
					deviceValue.equalsIgnoreCase("song") ? "2" :
					deviceValue.equalsIgnoreCase("playlist") ? "0" :
					"1";
			action = "setRepeat";
			// The value goes in unquoted, giving for example {'repeat': 2}.
			actionProps = String.format("{'repeat': %s}", repeatState);
			}
			break;
			
		case R.id.deviceActionShuffle: {
			String deviceValue = (String) mIndigoDevice.getDeviceStates().get("shuffle");
			// Sends the opposite of the current state: "yes" (any case) sends False and anything
			// else sends True, written unquoted as a capitalized word, e.g. {'shuffle': False}. A
			// missing "shuffle" state throws.
			String shuffleState = deviceValue.equalsIgnoreCase("yes") ? "False" : "True";
			action = "setShuffle";
			actionProps = String.format("{'shuffle': %s}", shuffleState);
			}
			break;
			
		default:
			break;
		}
		
		
		// The arguments after the command name are read in pairs: pluginId, deviceId, actionId and
		// actionProps, each followed by its value.
		mEventListener.onDomoPadActionExecuted(mIndigoDevice, false, "executePluginAction",
				"pluginId", "com.perceptiveautomation.indigoplugin.itunes",
				"deviceId", Long.toString(mIndigoDevice.getIndigoItemId()),
				"actionId", action,
				"actionProps", actionProps);
	}
	

	/**
	 * If states changed for the device, re-configure the GUI
	 */
	@Override
	public void onDeviceUpdatedFromServer(IndigoDevice updatedDevice) {
		// The device is stored even when there is no view, so the next onCreateView draws the
		// latest states.
		mIndigoDevice = updatedDevice;
		
		View updatedView = getView();
		// getView() is null before onCreateView and after the view is destroyed, so the redraw is
		// skipped then.
		if (updatedView != null) {
			configureGUIForDevice(updatedView);
		}
	}
	
	/**
	 * Configure the GUI variables for the iTunes device 
	 * @param hostingView
	 */
	protected void configureGUIForDevice(View hostingView) {
		((ImageView) hostingView.findViewById(R.id.indigoDeviceActionTypeIcon)).setImageResource(mIndigoDevice.getListItemIcon());
		((TextView) hostingView.findViewById(R.id.indigoDeviceActionName)).setText(mIndigoDevice.getDeviceName());
		((TextView) hostingView.findViewById(R.id.indigoDeviceActionType)).setText(mIndigoDevice.getDeviceTypeName());
		
		
		
		// Extract the values to place on the GUI
		String currentTrack = (String) mIndigoDevice.getDeviceStates().get("track");
		String currentAlbum = (String) mIndigoDevice.getDeviceStates().get("album");
		String currentArtist = (String) mIndigoDevice.getDeviceStates().get("artist");
		
		
		// If all three values are null or empty, the album row shows the "no current track" text
		// and the other two rows are cleared. Otherwise each value gets a trailing space and null
		// becomes empty: track "Intro", album null and artist "" show "Intro ", " " and " ".
		if (TextUtils.isEmpty(currentTrack) && TextUtils.isEmpty(currentAlbum) && TextUtils.isEmpty(currentArtist)) {
			((TextView) hostingView.findViewById(R.id.deviceActionITunesCurrentTrack)).setText("");
			((TextView) hostingView.findViewById(R.id.deviceActionITunesCurrentAlbum)).setText(getString(R.string.indigoDevices_actions_itunes_noCurrentTrack));
			((TextView) hostingView.findViewById(R.id.deviceActionITunesCurrentArtist)).setText("");
		} else {
			((TextView) hostingView.findViewById(R.id.deviceActionITunesCurrentTrack)).setText(String.format("%s ", currentTrack == null ? "" : currentTrack));
			((TextView) hostingView.findViewById(R.id.deviceActionITunesCurrentAlbum)).setText(String.format("%s ", currentAlbum == null ? "" : currentAlbum));
			((TextView) hostingView.findViewById(R.id.deviceActionITunesCurrentArtist)).setText(String.format("%s ", currentArtist == null ? "" : currentArtist));
		}
		
		
		// The icon is on only for "yes", in any case, matching the toggle rule in onClick. A null
		// state throws here.
		String shuffle = (String) mIndigoDevice.getDeviceStates().get("shuffle");
		((ImageView) hostingView.findViewById(R.id.deviceActionShuffle)).setImageDrawable(getActivity().getResources().getDrawable(
				shuffle.equalsIgnoreCase("yes") ?
						R.drawable.button_icon_sprinkler_shuffle_on :
						R.drawable.button_icon_sprinkler_shuffle_off));
		
		ImageView repeatIcon = (ImageView) hostingView.findViewById(R.id.deviceActionRepeat);
		String repeat = (String) mIndigoDevice.getDeviceStates().get("repeat");
		// Uses the same song/playlist/other split as the repeat case in onClick, so the icon and
		// the next action stay in step.
		int repeatIconResource = 
				repeat.equalsIgnoreCase("song") ? R.drawable.button_icon_sprinkler_repeat_track :
				repeat.equalsIgnoreCase("playlist") ? R.drawable.button_icon_sprinkler_repeat_playlist :
				R.drawable.button_icon_sprinkler_repeat_none;
		repeatIcon.setImageDrawable(getActivity().getResources().getDrawable(repeatIconResource));
	}


}
