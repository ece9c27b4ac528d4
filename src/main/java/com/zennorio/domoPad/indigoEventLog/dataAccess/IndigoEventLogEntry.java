/*
 * Holds one parsed event log entry: its message, colours, timestamp, type number and source text.
 * Colours arriving as space-separated hex parts are stored with spaces removed and a "#" prefix,
 * which isError relies on. The nested comparator sorts entries newest first by Indigo item id.
 */
package com.zennorio.domoPad.indigoEventLog.dataAccess;

import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoItemBase;

import java.util.Comparator;
import java.util.Date;

public class IndigoEventLogEntry extends IndigoItemBase {
	// Event Log entry properties
	private String logMessage;
	private String messageColor;
	private Date entryDateTime; 
	private int messageType;
	private String sourceType;
	private String messageTypeColor;
	
	public String getLogMessage() { return this.logMessage; }
	public String getMessageColor() { return messageColor; }
	public void setMessageColor(String messageColor) { 
		// Removes every space and prefixes "#", so "00 00 00" becomes "#000000".
		messageColor = "#" + messageColor.replace(" ","");
		this.messageColor = messageColor;
	}
	
	public Date getEntryDateTime() { return this.entryDateTime; }
	public void adjustDateByMS(long msToAdjust) {
		// Replaces the Date rather than changing it, shifting it by the given milliseconds; a
		// negative value moves it earlier.
		this.entryDateTime = new Date(entryDateTime.getTime() + msToAdjust);
	}
	public int getMessageType() { return this.messageType; }
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
	public String getMessageTypeColor() { return messageTypeColor; }
	public void setMessageTypeColor(String messageTypeColor) {
		messageTypeColor = "#" + messageTypeColor.replace(" ","");
		this.messageTypeColor = messageTypeColor;
	}
	
	public String getSourceType() { return this.sourceType; }
	
	public boolean isError() {
		// Any colour other than black counts as an error, matched case-insensitively against the
		// form setMessageColor produces.
		return !(messageColor.equalsIgnoreCase("#000000"));
	}
	
	public IndigoEventLogEntry(long indigoID, String logMessage, String logMessageColor, 
			Date entryDateTime, int messageType, String messageTypeColor, String sourceType){
		this.indigoItemId = indigoID;
		this.logMessage = logMessage;
		this.setMessageColor(logMessageColor);
		this.entryDateTime = entryDateTime;
		this.messageType = messageType;
		this.setMessageTypeColor(messageTypeColor);
		this.sourceType = sourceType;
	}

	/**
	 * Puts null entries first, then orders by descending Indigo item id; for example, ids 5 and 9
	 * sort as 9, 5.
	 */
	public static class EventLogSorter implements Comparator<IndigoEventLogEntry> {

		@Override
		public int compare(IndigoEventLogEntry lhs, IndigoEventLogEntry rhs) {
			if(lhs == null && rhs == null)
				return 0;
			if(lhs == null)
				return -1;
			if(rhs == null)
				return 1;

			if(lhs.getIndigoItemId() == rhs.getIndigoItemId())
				return 0;

			// Returns 1 when lhs has the smaller id, placing it after rhs.
			return (lhs.getIndigoItemId() < rhs.getIndigoItemId()) ? 1 : -1;
		}		
	}
}
