package com.zennorio.domoPad.indigoDevices.actionDialogs;

import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoDevice;

/**
 * Interface defining the action dialog callback functions
 *
 */
public interface IndigoDeviceActionDialogListener 
{
  /**
   * Called when the action dialog is canceled
   * @param device the indigo device for the dialog
   */
  public void onActionCanceled(IndigoDevice device);
  
  /**
   * Call when the dialog has an action to execute
   * @param device the indigo device for the dialog
   * @param commandPayload command payload in JSON
   */
  public void onActionExecuted(IndigoDevice device, String commandPayload);
  
  /**
   * Call when the dialog has an action to execute on the DomoPad installation
   * @param device the indigo device for the dialog
   * @param runServerCommand true to run the command on the server
   * @param actionParams the action command followed by extra parameters in key,value format
   */
  public void onDomoPadActionExecuted(IndigoDevice device, boolean runServerCommand, String ...actionParams);
}
