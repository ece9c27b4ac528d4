/*
 * Presents a TiVo remote for one device, split into four sections (direction pad, media controls,
 * number pad and keyboard), each chosen by a selector icon. Button presses map to IR or teleport
 * command names, and characters typed into the number pad or keyboard entry fields map to IR key
 * names. Every command goes to mEventListener as an executePluginAction request for the device.
 * mSelectedSectionId records the open section so that selectionSection can close it before opening
 * the next; it is saved and restored across rotation along with the device. Server updates replace
 * the device and refresh the header and channel display.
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

public class IndigoDeviceActionTivoFragment
        extends IndigoDeviceActionFragment
        implements
        View.OnClickListener,
        TextWatcher
{

    private final static String ANALYTICS_NAME = "ActionDialog~TiVo";

    /**
     * View id of the selector icon for the open section, always one of the four sectionSelect ids.
     * It starts at the direction pad and is changed only inside selectionSection.
     */
    private int mSelectedSectionId;

    /**
     * Sets the device plus the same defaults the constructor already assigns.
     */
    public static IndigoDeviceActionTivoFragment createInstance(IndigoDevice device)
    {
        IndigoDeviceActionTivoFragment instance = new IndigoDeviceActionTivoFragment();

        instance.mIndigoDevice = device;
        instance.mPersistThroughActions = true;
        instance.mSelectedSectionId = R.id.devices_actions_avdevice_sectionSelect_dirPad;
        instance.mGoogleAnalyticsScreenName = ANALYTICS_NAME;

        return instance;
    }

    public IndigoDeviceActionTivoFragment()
    {

        mPersistThroughActions = true;
        mSelectedSectionId = R.id.devices_actions_avdevice_sectionSelect_dirPad;
        mGoogleAnalyticsScreenName = ANALYTICS_NAME;
        mDialogLayoutWidthResource = DomoPadDialogFragment.DIALOG_LAYOUT_WIDTH_IGNORE;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View returnView = inflater.inflate(
                R.layout.fragment_indigo_devices_action_tivo, container, false);

        //if we were provided state restore it. This usually happens when the device rotates
        if (savedInstanceState != null)
        {
            mIndigoDevice = savedInstanceState.getParcelable("mIndigoDevice");
        }

        // Section selectors get this fragment as their click listener directly; onClick routes
        // their ids to selectionSection.
        returnView.findViewById(R.id.devices_actions_avdevice_sectionSelect_dirPad).setOnClickListener(this);
        returnView.findViewById(R.id.devices_actions_avdevice_sectionSelect_media).setOnClickListener(this);
        returnView.findViewById(R.id.devices_actions_avdevice_sectionSelect_numberPad).setOnClickListener(this);
        returnView.findViewById(R.id.devices_actions_avdevice_sectionSelect_keyboard).setOnClickListener(this);

        //dir pad section
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceDirUp));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceDirRight));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceDirDown));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceDirLeft));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceOK));

        //media control face
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDevicePlay));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceFastForward));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDevicePause));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceRewind));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceTiVo));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceRecord));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceSlowMotion));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceReplay));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceNext));

        //channel rocker
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceChannelUp));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceChannelDown));

        //thumbs rocker
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceThumbsUp));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceThumbsDown));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceList));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceInfo));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceGuide));
        super.setupActionButtion(returnView.findViewById(R.id.devicesActionAVDeviceLiveTV));

        // Header and channel are filled in before a section is chosen.
        setGUItoDeviceState(returnView);

        ((EditText) returnView.findViewById(R.id.deviceActionAV_NumberPadEntryKeyIndicator)).addTextChangedListener(this);
        ((EditText) returnView.findViewById(R.id.deviceActionAV_KeyboardEntryKeyIndicator)).addTextChangedListener(this);

        // force is true so the starting section is drawn even when it equals mSelectedSectionId.
        // After a rotation, the new instance's field still holds the direction pad from the
        // constructor. For example, a saved keyboard section first hides the direction pad views
        // and then shows the keyboard ones.
        if (savedInstanceState != null)
        {
            selectionSection(savedInstanceState.getInt("mSelectedSectionId"), returnView, true);
        } else
        {
            selectionSection(mSelectedSectionId, returnView, true);
        }

        return returnView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {

        // Read back in onCreateView; the device key matches the one restored there.
        outState.putInt("mSelectedSectionId", mSelectedSectionId);
        outState.putParcelable("mIndigoDevice", mIndigoDevice);

    }

    @Override
    public void onClick(View view)
    {

        // At most one of these ends up set, and which one decides the actionId sent below.
        String irCommandSelect = null;
        String teleportCommandSelect = null;

        switch (view.getId())
        {
            case R.id.devicesActionAVDeviceDirUp:
                irCommandSelect = "UP";
                break;
            case R.id.devicesActionAVDeviceDirDown:
                irCommandSelect = "DOWN";
                break;
            case R.id.devicesActionAVDeviceDirLeft:
                irCommandSelect = "LEFT";
                break;
            case R.id.devicesActionAVDeviceDirRight:
                irCommandSelect = "RIGHT";
                break;
            case R.id.devicesActionAVDeviceOK:
                irCommandSelect = "SELECT";
                break;
            case R.id.devicesActionAVDeviceThumbsUp:
                irCommandSelect = "THUMBSUP";
                break;
            case R.id.devicesActionAVDeviceThumbsDown:
                irCommandSelect = "THUMBSDOWN";
                break;
            case R.id.devicesActionAVDeviceChannelDown:
                irCommandSelect = "CHANNELDOWN";
                break;
            case R.id.devicesActionAVDeviceChannelUp:
                irCommandSelect = "CHANNELUP";
                break;
            // Section selectors send no command; with force false, tapping the section that is
            // already open changes nothing.
            case R.id.devices_actions_avdevice_sectionSelect_dirPad:
            case R.id.devices_actions_avdevice_sectionSelect_media:
            case R.id.devices_actions_avdevice_sectionSelect_numberPad:
            case R.id.devices_actions_avdevice_sectionSelect_keyboard:
                selectionSection(view.getId(), getView(), false);
                break;
            case R.id.devicesActionAVDevicePlay:
                irCommandSelect = "PLAY";
                break;
            case R.id.devicesActionAVDevicePause:
                irCommandSelect = "PAUSE";
                break;
            case R.id.devicesActionAVDeviceFastForward:
                irCommandSelect = "FORWARD";
                break;
            case R.id.devicesActionAVDeviceRewind:
                irCommandSelect = "REVERSE";
                break;
            case R.id.devicesActionAVDeviceTiVo:
                irCommandSelect = "TIVO";
                break;
            case R.id.devicesActionAVDeviceRecord:
                irCommandSelect = "RECORD";
                break;
            case R.id.devicesActionAVDeviceSlowMotion:
                irCommandSelect = "SLOW";
                break;
            case R.id.devicesActionAVDeviceReplay:
                irCommandSelect = "REPLAY";
                break;
            case R.id.devicesActionAVDeviceNext:
                irCommandSelect = "ADVANCE";
                break;
            // List and Guide use the teleport action rather than an IR command.
            case R.id.devicesActionAVDeviceList:
                teleportCommandSelect = "NOWPLAYING";
                break;
            case R.id.devicesActionAVDeviceLiveTV:
                irCommandSelect = "LIVETV";
                break;
            case R.id.devicesActionAVDeviceInfo:
                irCommandSelect = "INFO";
                break;
            case R.id.devicesActionAVDeviceGuide:
                teleportCommandSelect = "GUIDE";
                break;
        }

        // Ids not matched above, including the section selectors, leave both values null, so
        // nothing is sent.
        if (irCommandSelect != null)
        {
            // actionProps is built as a string with single quotes; for example, PLAY gives
            // {'irCommandSelect':'PLAY'}.
            mEventListener.onDomoPadActionExecuted(mIndigoDevice,
                    false,
                    "executePluginAction",
                    "pluginId",
                    "com.zennorio.tivoNetworkRemote",
                    "deviceId",
                    Long.toString(mIndigoDevice.getIndigoItemId()),
                    "actionId",
                    "irCommandToTivo",
                    "actionProps",
                    "{'irCommandSelect':'" + irCommandSelect + "'}");

        } else if (teleportCommandSelect != null)
        {
            mEventListener.onDomoPadActionExecuted(mIndigoDevice,
                    false,
                    "executePluginAction",
                    "pluginId",
                    "com.zennorio.tivoNetworkRemote",
                    "deviceId",
                    Long.toString(mIndigoDevice.getIndigoItemId()),
                    "actionId",
                    "teleportCommandToTivo",
                    "actionProps",
                    "{'teleportCommandSelect':'" + teleportCommandSelect + "'}");

        }

    }

    @Override
    public void onDeviceUpdatedFromServer(IndigoDevice updatedDevice)
    {

        mIndigoDevice = updatedDevice;
        // Refreshes the header and channel against the current view, which setGUItoDeviceState
        // skips when it is null.
        setGUItoDeviceState(getView());

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

        // Only the inserted characters reported to onTextChanged are needed.
        return;
        //don't need to do anything with this
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

        // count is the number of characters just inserted. Deletions, including those made in
        // afterTextChanged, report zero and send nothing.
        if (count > 0)
        {
            // Takes the last inserted character, at index start + count - 1; typing 7 into an
            // empty field gives start 0, count 1 and key '7'.
            Character key = s.subSequence((start + count) - 1, start + count).charAt(0);
            String actionIndicator = null;

            // Digits become NUM followed by the digit (7 gives NUM7), letters become the letter
            // itself, and space, period, minus, equals and comma become their names. Any other
            // character sends nothing.
            if (Character.isDigit(key))
            {
                actionIndicator = String.format("NUM%c", key);
            } else if (Character.isLetter(key))
            {
                actionIndicator = String.format("%c", key);
            } else if (key == ' ')
            {
                actionIndicator = "SPACE";
            } else if (key == '.')
            {
                actionIndicator = "PERIOD";
            } else if (key == '-')
            {
                actionIndicator = "MINUS";
            } else if (key == '=')
            {
                actionIndicator = "EQUALS";
            } else if (key == ',')
            {
                actionIndicator = "COMMA";
            }

            if (actionIndicator != null)
            {
                // toUpperCase makes a typed a send A; the named keys are already upper case.
                mEventListener.onDomoPadActionExecuted(mIndigoDevice,
                        false,
                        "executePluginAction",
                        "pluginId",
                        "com.zennorio.tivoNetworkRemote",
                        "deviceId",
                        Long.toString(mIndigoDevice.getIndigoItemId()),
                        "actionId",
                        "irCommandToTivo",
                        "actionProps",
                        "{'irCommandSelect':'" + actionIndicator.toUpperCase() + "'}");
            }
        }

    }

    /**
     * Keeps each entry field down to the last accepted key, so the next key arrives as a fresh
     * one-character insert.
     */
    @Override
    public void afterTextChanged(Editable s)
    {

        // For example, typing 9 after 7 leaves "79", and deleting the first character leaves "9".
        // Editing s here runs this method again, which then reaches the one-character check below.
        if (s.length() > 1)
        {
            s.delete(0, s.length() - 1);
        } else if (s.length() == 1)
        {
            Character key = s.charAt(0);

            // Uses the same character set as onTextChanged; anything else is removed, so the field
            // only ever shows a key that was sent.
            if (!Character.isDigit(key) &&
                    !Character.isLetter(key) &&
                    key != ' ' &&
                    key != '.' &&
                    key != '-' &&
                    key != '=' &&
                    key != ',')
            {
                s.delete(0, 1);
            }
        }

    }

    /**
     * Moves the highlight and the visible controls from the section in mSelectedSectionId to
     * selectedSection. It runs only when the section changes or force is true. With a null
     * parentView nothing changes, including mSelectedSectionId.
     */
    private void selectionSection(int selectedSection, View parentView, boolean force)
    {

        int oldSection = mSelectedSectionId;

        if (selectedSection != oldSection || force)
        {
            //de-select old section
            if (parentView != null)
            {
                // The old section is turned off first: its selector loses its background, gets its
                // plain icon back, and has its containers hidden. When force repeats the same
                // section, the show step below makes it visible again.
                ImageView oldLabel = (ImageView) parentView.findViewById(oldSection);
                oldLabel.setBackgroundColor(Color.TRANSPARENT);

                ImageView newLabel = (ImageView) parentView.findViewById(selectedSection);
                newLabel.setBackgroundResource(R.drawable.border_left_heavyblue);

                if (mSelectedSectionId == R.id.devices_actions_avdevice_sectionSelect_dirPad)
                {
                    parentView.findViewById(R.id.deviceActionAV_DirectionPadSectionContainer).setVisibility(View.GONE);
                    parentView.findViewById(R.id.deviceActionAV_ThumbsRockerContainer).setVisibility(View.GONE);

                    oldLabel.setImageResource(R.drawable.button_icon_avdevice_section_direction);

                } else if (mSelectedSectionId == R.id.devices_actions_avdevice_sectionSelect_media)
                {
                    parentView.findViewById(R.id.deviceActionAV_MediaSectionContainer).setVisibility(View.GONE);
                    parentView.findViewById(R.id.deviceActionAV_ChannelRockerContainer).setVisibility(View.GONE);

                    oldLabel.setImageResource(R.drawable.button_icon_avdevice_section_player);

                } else if (mSelectedSectionId == R.id.devices_actions_avdevice_sectionSelect_numberPad)
                {
                    parentView.findViewById(R.id.deviceActionAV_NumberPadEntrySectionContainer).setVisibility(View.GONE);

                    // Leaving the number pad or keyboard hides the soft keyboard that was shown on
                    // entering it.
                    oldLabel.setImageResource(R.drawable.button_icon_avdevice_section_numpad);
                    ((InputMethodManager) (getActivity()).getSystemService(
                            Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                            getView().getWindowToken(), 0);

                } else if (mSelectedSectionId == R.id.devices_actions_avdevice_sectionSelect_keyboard)
                {
                    parentView.findViewById(R.id.deviceActionAV_KeyboardEntrySectionContainer).setVisibility(View.GONE);

                    oldLabel.setImageResource(R.drawable.button_icon_avdevice_section_keyboard);
                    ((InputMethodManager) (getActivity()).getSystemService(
                            Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                            getView().getWindowToken(), 0);
                }

                // Updated only after the old section's branch above has run, because that branch
                // still reads the old value.
                mSelectedSectionId = selectedSection;
                if (mSelectedSectionId == R.id.devices_actions_avdevice_sectionSelect_dirPad)
                {
                    // The direction pad moves focus onto its selector icon.
                    View focusView = parentView.findViewById(R.id.devices_actions_avdevice_sectionSelect_dirPad);
                    focusView.requestFocus();

                    parentView.findViewById(R.id.deviceActionAV_DirectionPadSectionContainer).setVisibility(View.VISIBLE);
                    parentView.findViewById(R.id.deviceActionAV_ThumbsRockerContainer).setVisibility(View.VISIBLE);

                    newLabel.setImageResource(R.drawable.button_icon_avdevice_section_direction_selected);

                } else if (mSelectedSectionId == R.id.devices_actions_avdevice_sectionSelect_media)
                {
                    parentView.findViewById(R.id.deviceActionAV_MediaSectionContainer).setVisibility(View.VISIBLE);
                    parentView.findViewById(R.id.deviceActionAV_ChannelRockerContainer).setVisibility(View.VISIBLE);

                    newLabel.setImageResource(R.drawable.button_icon_avdevice_section_player_selected);

                } else if (mSelectedSectionId == R.id.devices_actions_avdevice_sectionSelect_numberPad)
                {
                    parentView.findViewById(R.id.deviceActionAV_NumberPadEntrySectionContainer).setVisibility(View.VISIBLE);
                    newLabel.setImageResource(R.drawable.button_icon_avdevice_section_numpad_selected);

                    EditText keyIndicator = ((EditText) parentView.findViewById(R.id.deviceActionAV_NumberPadEntryKeyIndicator));

                    // Focuses the entry field before asking for the soft keyboard, so typed keys
                    // land in that field and reach the TextWatcher.
                    keyIndicator.requestFocus();
                    ((InputMethodManager) (getActivity()).getSystemService(
                            Context.INPUT_METHOD_SERVICE)).showSoftInput(keyIndicator, InputMethodManager.SHOW_IMPLICIT);

                } else if (mSelectedSectionId == R.id.devices_actions_avdevice_sectionSelect_keyboard)
                {
                    parentView.findViewById(R.id.deviceActionAV_KeyboardEntrySectionContainer).setVisibility(View.VISIBLE);
                    newLabel.setImageResource(R.drawable.button_icon_avdevice_section_keyboard_selected);

                    EditText keyIndicator = ((EditText) parentView.findViewById(R.id.deviceActionAV_KeyboardEntryKeyIndicator));

                    keyIndicator.requestFocus();
                    ((InputMethodManager) (getActivity()).getSystemService(
                            Context.INPUT_METHOD_SERVICE)).showSoftInput(keyIndicator, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    }

    private void setGUItoDeviceState(View parentView)
    {

        // getView() can be null here when no view exists, in which case there is nothing to
        // update.
        if (mIndigoDevice == null || parentView == null)
        {
            return;
        }

        //set name on action bar
        ImageView image = (ImageView) parentView.findViewById(R.id.indigoDeviceActionTypeIcon);
        image.setImageResource(mIndigoDevice.getListItemIcon());

        TextView text = (TextView) parentView.findViewById(R.id.indigoDeviceActionName);
        text.setText(mIndigoDevice.getDeviceName());

        text = (TextView) parentView.findViewById(R.id.indigoDeviceActionType);
        text.setText(mIndigoDevice.getDeviceTypeName());

        if (mIndigoDevice != null && parentView != null)
        {
            // Shows 0 when currentChannel is missing or not a number. For example, "702" shows
            // 702, while a null value or "abc" throws inside the try and leaves 0.
            int channel = 0;

            try
            {
                channel = Integer.parseInt((String) mIndigoDevice.getDeviceStates().get("currentChannel"));
            } catch (Exception e)
            {
            }

            TextView textView = (TextView) parentView.findViewById(R.id.devicesActionsAVDeviceChannelDisplay);
            textView.setText(String.format("%d", channel));
        }

    }
}
