/*
 * Holds one sprinkler zone's name, scheduled duration, running flag and enabled flag, all set in
 * the constructor. The zone list adapter reads them to label and style each row.
 */
package com.zennorio.domoPad.indigoDevices.dataAccess;

public class IndigoSprinklerDeviceZone
{
	private String mZoneName;
	/**
	 * The zone adapter shows a value of 0 as two dashes instead of a number.
	 */
	private float  mScheduledDuration;
	private boolean mIsRunning;
	private boolean mIsZoneEnabled;

	public String getZoneName()
	{
		return mZoneName;
	}
	
	public float getScheduledDuration()
	{
		return mScheduledDuration;
	}

	public boolean getIsRunning()
	{
		return mIsRunning;
	}
	
	public boolean getIsZoneEnabled()
	{
		return mIsZoneEnabled;
	}
	
	public IndigoSprinklerDeviceZone(String zoneName, float scheduledDuration, boolean IsRunning, boolean IsZoneEnabled)
	{
		this.mZoneName = zoneName;
		this.mScheduledDuration = scheduledDuration;
		this.mIsRunning = IsRunning;
		this.mIsZoneEnabled = IsZoneEnabled;
	}
	
}
