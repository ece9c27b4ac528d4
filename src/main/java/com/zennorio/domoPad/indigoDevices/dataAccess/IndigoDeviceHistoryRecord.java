/*
 * Holds one historical change of a device: its change id, the time of the change, and a map from
 * state name to value. The history adapter reads these to fill a row.
 */
package com.zennorio.domoPad.indigoDevices.dataAccess;

import java.util.Date;
import java.util.HashMap;

public class IndigoDeviceHistoryRecord
{
	private long   historicalChangeId;
	private Date   changeTimeStamp;
	/**
	 * The getter returns this map as stored, so callers share it.
	 */
	private HashMap<String, String> stateValues;
	
	public long getHistoricalChangeId()
	{
		return historicalChangeId;
	}
	
	public Date getChangeTimeStamp()
	{
		return changeTimeStamp;
	}
	
	public HashMap<String, String> getStateValues()
	{
		return stateValues;
	}
	
	public IndigoDeviceHistoryRecord(long stateHistoryId, Date changeTimeStamp, HashMap<String, String> stateValues)
	{
		this.historicalChangeId = stateHistoryId;
		this.changeTimeStamp = changeTimeStamp;
		this.stateValues = stateValues;
	}
}
