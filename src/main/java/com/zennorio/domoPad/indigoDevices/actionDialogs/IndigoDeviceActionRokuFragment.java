/*
 * Acts as a Roku remote: navigation, playback and OK controls, and a keyboard section, all sent as
 * actions to the Roku network-remote plugin through mEventListener.onDomoPadActionExecuted. Two
 * section selectors switch between the media controls and the keyboard entry field, with
 * mSelectedSectionId tracking which one is shown. Typing in the one-character field sends each new
 * letter or digit as a keyboard action, and afterTextChanged trims the field back to a single
 * accepted character. The device and the selected section are saved in onSaveInstanceState and
 * read back in onCreateView.
 */
package com.zennorio.domoPad.indigoDevices.actionDialogs;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.guiBase.fragments.DomoPadDialogFragment;
import com.zennorio.domoPad.guiBase.fragments.IndigoDeviceActionFragment;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;

/**
 * Fragment to show taking action on a Roku device
 * 
 */
public class IndigoDeviceActionRokuFragment extends IndigoDeviceActionFragment implements View.OnClickListener, TextWatcher {
	private static final String ANALYTICS_NAME = "ActionDialog~Roku";
	
	/**
	 * Always holds one of the two section-selector image ids. setSelectedSection looks up this id
	 * as the previous section's image, so any other value would fail there.
	 */
	private int mSelectedSectionId = R.id.devices_actions_avdevice_sectionSelect_media;	
	
	public IndigoDeviceActionRokuFragment() {
		mPersistThroughActions = true;
		mGoogleAnalyticsScreenName = ANALYTICS_NAME;
		mDialogLayoutWidthResource = DomoPadDialogFragment.DIALOG_LAYOUT_WIDTH_IGNORE;
	}
	
	/**
	 * Create instance of Roku action fragment with specified devices 
	 * @param device
	 */
	public static IndigoDeviceActionRokuFragment createInstance(IndigoDevice device) {
		IndigoDeviceActionRokuFragment fragment = new IndigoDeviceActionRokuFragment();
		fragment.mIndigoDevice = device;
		fragment.mPersistThroughActions = true;
		fragment.mSelectedSectionId = R.id.devices_actions_avdevice_sectionSelect_media;
		fragment.mGoogleAnalyticsScreenName = ANALYTICS_NAME;
		return fragment;
	}
	
	/**
	 *  This fragment is used when a Roku device is selected 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View hostingView = inflater.inflate(R.layout.fragment_indigo_devices_action_roku, container, false);
		
		// Restored before setGUItoDeviceState and before any button can send the device id.
		if (savedInstanceState != null) {
			mIndigoDevice = savedInstanceState.getParcelable("mIndigoDevice");
		}

		// The selectors use this fragment directly as their listener, and onClick routes them to
		// setSelectedSection.
		hostingView.findViewById(R.id.devices_actions_avdevice_sectionSelect_media).setOnClickListener(this);
		hostingView.findViewById(R.id.devices_actions_avdevice_sectionSelect_keyboard).setOnClickListener(this);
		
		super.setupActionButtion(hostingView.findViewById(R.id.devicesActionAVDeviceBack));
		super.setupActionButtion(hostingView.findViewById(R.id.devicesActionAVDeviceHome));
		super.setupActionButtion(hostingView.findViewById(R.id.devicesActionAVDeviceDirUp));
		super.setupActionButtion(hostingView.findViewById(R.id.devicesActionAVDeviceDirRight));
		super.setupActionButtion(hostingView.findViewById(R.id.devicesActionAVDeviceDirDown));
		super.setupActionButtion(hostingView.findViewById(R.id.devicesActionAVDeviceDirLeft));
		super.setupActionButtion(hostingView.findViewById(R.id.devicesActionAVDeviceRewind));
		super.setupActionButtion(hostingView.findViewById(R.id.devicesActionAVDevicePlayPause));
		super.setupActionButtion(hostingView.findViewById(R.id.devicesActionAVDeviceFastForward));
		super.setupActionButtion(hostingView.findViewById(R.id.devicesActionAVDeviceOK));
		
		// Watch for edits to the Keyboard entry block
		((EditText) hostingView.findViewById(R.id.deviceActionAV_KeyboardEntryKeyIndicator)).addTextChangedListener(this);
		
		// Called with forceRebuild true, so containers are shown or hidden even when the requested
		// section equals the field's default (media). After recreation with the keyboard saved,
		// the field still holds media, so media is hidden and the keyboard is shown.
		setGUItoDeviceState(hostingView);
		
		if (savedInstanceState != null) {
			setSelectedSection(savedInstanceState.getInt("mSelectedSectionId"), hostingView, true);
		} else {
			setSelectedSection(R.id.devices_actions_avdevice_sectionSelect_media, hostingView, true);
		}
		
		return hostingView;
	}

	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys match those read in onCreateView.
		outState.putInt("mSelectedSectionId", mSelectedSectionId);
		outState.putParcelable("mIndigoDevice", mIndigoDevice);
	}



	/**
	 * Shows the device icon, name and type
	 */
	private void setGUItoDeviceState(View hostingView) {
		((ImageView) hostingView.findViewById(R.id.indigoDeviceActionTypeIcon)).setImageResource(mIndigoDevice.getListItemIcon());
		((TextView) hostingView.findViewById(R.id.indigoDeviceActionName)).setText(mIndigoDevice.getDeviceName());
		((TextView) hostingView.findViewById(R.id.indigoDeviceActionType)).setText(mIndigoDevice.getDeviceTypeName());
	}
	
	/**
	 * Selected section within the card.  Highlight selections and display/hide appropriate
	 * additional controls based upon which "section" is selected
	 * 
	 * @param newSectionId
	 */
	private void setSelectedSection(int newSectionId, View hostingView, boolean forceRebuild) {
		// Captured before the field changes, because both the un-highlight step and the switch-off
		// step need the old section.
		final int prevSectionId = mSelectedSectionId;
		
		// If current already selected, dont do anything
		if (newSectionId == prevSectionId && forceRebuild == false) return;
		if (hostingView == null) return;
		
		// Remove background from current selected item, assign background to the new selection
		ImageView currentSectionImage = (ImageView) hostingView.findViewById(prevSectionId);
		currentSectionImage.setBackgroundColor(Color.TRANSPARENT);
		ImageView newSectionImage = (ImageView) hostingView.findViewById(newSectionId);
		newSectionImage.setBackgroundResource(R.drawable.border_left_heavyblue);
		
		// Switch off what was previous
		switch (mSelectedSectionId) {
		case R.id.devices_actions_avdevice_sectionSelect_media:
			
			hostingView.findViewById(R.id.deviceActionAV_MediaSectionContainer).setVisibility(View.GONE);
			hostingView.findViewById(R.id.deviceActionAV_ChannelRockerContainer).setVisibility(View.GONE);
			currentSectionImage.setImageResource(R.drawable.button_icon_avdevice_section_player);
			
			break;
			
		case R.id.devices_actions_avdevice_sectionSelect_keyboard:

			hostingView.findViewById(R.id.deviceActionAV_KeyboardEntrySectionContainer).setVisibility(View.GONE);
			currentSectionImage.setImageResource(R.drawable.button_icon_avdevice_section_keyboard);
			
			// Make sure that any soft keyboard currently visible is hidden
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the fragment's current view token to close any soft keyboard opened for the
			// entry field.
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			
			break;
		}
		
		// Set new section and switch on 
		mSelectedSectionId = newSectionId;
		switch (mSelectedSectionId) {
		case R.id.devices_actions_avdevice_sectionSelect_media:
			
			hostingView.findViewById(R.id.deviceActionAV_MediaSectionContainer).setVisibility(View.VISIBLE);
			hostingView.findViewById(R.id.deviceActionAV_ChannelRockerContainer).setVisibility(View.VISIBLE);
			newSectionImage.setImageResource(R.drawable.button_icon_avdevice_section_player_selected);
			
			break;
			
		case R.id.devices_actions_avdevice_sectionSelect_keyboard:

			hostingView.findViewById(R.id.deviceActionAV_KeyboardEntrySectionContainer).setVisibility(View.VISIBLE);
			newSectionImage.setImageResource(R.drawable.button_icon_avdevice_section_keyboard_selected);
			
			// Apply focus to the edit area 
			EditText deviceActionAV_KeyboardEntryKeyIndicator = (EditText) hostingView.findViewById(R.id.deviceActionAV_KeyboardEntryKeyIndicator);
			// The field takes focus first so that the implicit show request has a target.
			deviceActionAV_KeyboardEntryKeyIndicator.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(deviceActionAV_KeyboardEntryKeyIndicator, InputMethodManager.SHOW_IMPLICIT);
			break;
		}
	}
	

	/**
	 * Handle onClick events (press and release) for clkicable objects
	 */
	@Override
	public void onClick(View v) {
		
		// Stays null for the section selectors and any unmatched id, and then nothing is sent.
		String rokuButtonId = null;
		switch (v.getId()) {
		case R.id.devicesActionAVDeviceBack:
			rokuButtonId = "Back";
			break;
			
		case R.id.devicesActionAVDeviceHome:
			rokuButtonId = "Home";
			break;
			
		case R.id.devicesActionAVDeviceDirUp:
			rokuButtonId = "Up";
			break;
			
		case R.id.devicesActionAVDeviceDirRight:
			rokuButtonId = "Right";
			break;

		case R.id.devicesActionAVDeviceDirDown:
			rokuButtonId = "Down";
			break;
			
		case R.id.devicesActionAVDeviceDirLeft:
			rokuButtonId = "Left";
			break;

		case R.id.devicesActionAVDeviceRewind:
			rokuButtonId = "Rev";
			break;

		case R.id.devicesActionAVDevicePlayPause:
			// The single play/pause control sends the plugin's "Play" button name.
			rokuButtonId = "Play";
			break;

		case R.id.devicesActionAVDeviceFastForward:
			rokuButtonId = "Fwd";
			break;

		case R.id.devicesActionAVDeviceOK:
			rokuButtonId = "Select";
			break;
			
			
		case R.id.devices_actions_avdevice_sectionSelect_media:
		case R.id.devices_actions_avdevice_sectionSelect_keyboard:
			setSelectedSection(v.getId(), getView(), false);
			break;			
		}

		// The props name one button, e.g. {'buttonSelect':'Home'}.
		if (rokuButtonId != null) {
			mEventListener.onDomoPadActionExecuted(mIndigoDevice, false, "executePluginAction",
					"pluginId", "com.zennorio.rokuNetworkRemote",
					"deviceId", Long.toString(mIndigoDevice.getIndigoItemId()),
					"actionId", "remoteButtonToRoku",
					"actionProps", "{'buttonSelect':'" + rokuButtonId + "'}");
		}
	}
	

	/**
	 * Keep the updated device
	 */
	@Override
	public void onDeviceUpdatedFromServer(IndigoDevice updatedDevice) {
		// Only stored. Nothing here depends on changing device states beyond the id and header.
		mIndigoDevice = updatedDevice;
	}
	
	
	// Support TextWatcher interface and captures when the keyboard key is pressed
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// count is greater than zero only when characters were inserted. Deletions, including the
		// trimming done in afterTextChanged, send nothing.
		if (count > 0) {
			String keyPressed = null;
			// Takes the last inserted character. Typing "a" into an empty field gives start 0 and
			// count 1, so the character is at index 0.
			Character newCharacter = s.subSequence(start + count - 1, start + count).charAt(0);

			if (Character.isDigit(newCharacter)){
				// Digits become "NUM" plus the digit, and letters pass as they are. Both are
				// lowercased when sent, so "7" sends "num7" and "A" sends "a". Any other character
				// sends nothing.
				keyPressed = String.format("NUM%c", newCharacter);
			} else if (Character.isLetter(newCharacter)) {
				keyPressed = String.format("%c", newCharacter);
			}
			
			if (keyPressed != null) {
				mEventListener.onDomoPadActionExecuted(mIndigoDevice, false, "executePluginAction",
						"pluginId", "com.zennorio.rokuNetworkRemote",
						"deviceId", Long.toString(mIndigoDevice.getIndigoItemId()),
						"actionId", "sendKeyboardString",
						"actionProps", "{'rokuKeyboardText':'" + keyPressed.toLowerCase() + "'}");
			}
		}
	}
	@Override
	public void afterTextChanged(Editable s) {
		// Keeps only the last character: "ab" becomes "b". That delete re-enters the watcher as a
		// deletion, so nothing extra is sent.
		if (s.length() > 1) {
			// Delete so only 1 character remains
			s.delete(0, s.length() - 1);
		} else if (s.length() == 1) {
			Character newCharacter = s.charAt(0);
			// A lone character that is neither letter nor digit is removed, so the field shows
			// only the last key that was sent.
			if (!Character.isDigit(newCharacter) && !Character.isLetter(newCharacter)) {
				// Removed non-handled character (i.e. special characters)
				s.delete(0, 1);
			}
		}
	}


}
