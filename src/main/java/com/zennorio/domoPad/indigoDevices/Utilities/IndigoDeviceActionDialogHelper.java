/*
 * Picks the action dialog fragment that matches a device's GUI type. Each createInstance call
 * creates a fragment of that type with the device attached. Types with no matching case get null,
 * so callers must check the result before showing a dialog.
 */
package com.zennorio.domoPad.indigoDevices.Utilities;

import com.zennorio.domoPad.guiBase.fragments.IndigoDeviceActionFragment;
import com.zennorio.domoPad.indigoDevices.actionDialogs.IndigoDeviceActionAndroidClientFragment;
import com.zennorio.domoPad.indigoDevices.actionDialogs.IndigoDeviceActionDimmerFragment;
import com.zennorio.domoPad.indigoDevices.actionDialogs.IndigoDeviceActionFanLincFragment;
import com.zennorio.domoPad.indigoDevices.actionDialogs.IndigoDeviceActionITunesFragment;
import com.zennorio.domoPad.indigoDevices.actionDialogs.IndigoDeviceActionOnOffFragment;
import com.zennorio.domoPad.indigoDevices.actionDialogs.IndigoDeviceActionRokuFragment;
import com.zennorio.domoPad.indigoDevices.actionDialogs.IndigoDeviceActionSprinklerFragment;
import com.zennorio.domoPad.indigoDevices.actionDialogs.IndigoDeviceActionThermostatFragment;
import com.zennorio.domoPad.indigoDevices.actionDialogs.IndigoDeviceActionTimerFragment;
import com.zennorio.domoPad.indigoDevices.actionDialogs.IndigoDeviceActionTivoFragment;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;

/**
 * Device action dialog helper for Indigo devices
 *
 */
public class IndigoDeviceActionDialogHelper 
{
  /**
   * Creates the appropriate Indigo device action fragment for the specified indigo device
   *
   * @param indigoDevice the device to return the fragment for
   * @return the device action fragment
   */
  public static IndigoDeviceActionFragment createDeviceActionFragment(IndigoDevice indigoDevice)
  {
    IndigoDeviceActionFragment newFragment=null;
    // indigoDevice must be non-null, and so must its GUI type, because a Java switch on a null
    // enum throws NullPointerException.
    switch(indigoDevice.getDeviceGUIType())
    {
      case AVDEVICE_ITUNES:
        newFragment=IndigoDeviceActionITunesFragment.createInstance(indigoDevice);
        break;
      
      case AVDEVICE_ROKU:
        newFragment=IndigoDeviceActionRokuFragment.createInstance(indigoDevice);
        break;
        
      case AVDEVICE_TIVO:
        newFragment=IndigoDeviceActionTivoFragment.createInstance(indigoDevice);
        break;
        
      case FANLINC:
        newFragment=IndigoDeviceActionFanLincFragment.createInstance(indigoDevice);
        break;
        
      // MILOCKCONTROLLER has no body of its own and falls through, so lock controllers use the
      // same on/off fragment as on/off lights.
      case MILOCKCONTROLLER:
      case LIGHT_ONOFF:
        newFragment=IndigoDeviceActionOnOffFragment.createInstance(indigoDevice);
        break;
        
      case LIGHT_DIMMER:
        newFragment=IndigoDeviceActionDimmerFragment.createInstance(indigoDevice);
        break;
        
      case REMOTECLIENT_ANDROID_DEVICE:
        newFragment=IndigoDeviceActionAndroidClientFragment.createInstance(indigoDevice);
        break;

      case SPRINKLER:
        newFragment=IndigoDeviceActionSprinklerFragment.createInstance(indigoDevice);
        break;
        
      case THERMOSTAT:
        newFragment=IndigoDeviceActionThermostatFragment.createInstance(indigoDevice);
        break;
        
      case TIMER:
        newFragment=IndigoDeviceActionTimerFragment.createInstance(indigoDevice);
        break;
        
      // Any type without a case above leaves newFragment as null.
      default:
        //no action fragment for other device types
        break;
    }
    // Returns null for unmatched types, for example a device whose GUI type has no case in the
    // switch.
    return newFragment;
  }
}
