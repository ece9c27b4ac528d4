package com.zennorio.domoPad.indigoDevices.actionDialogs;

import androidx.fragment.app.Fragment;

import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;

// SHELL: to be written in full (issue 5)
public class IndigoDeviceActionVideoFeed extends Fragment {
    public static IndigoDeviceActionVideoFeed createInstance(IndigoDevice device) { return new IndigoDeviceActionVideoFeed(); }

    public static IndigoDeviceActionVideoFeed createInstance(String videoUri) { return new IndigoDeviceActionVideoFeed(); }
}
