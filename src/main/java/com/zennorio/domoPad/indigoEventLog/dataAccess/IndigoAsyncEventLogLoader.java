package com.zennorio.domoPad.indigoEventLog.dataAccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncDataLoader;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoItemBase;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoAsyncDeviceLoader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads Indigo event log entries in batches and pages newer or older from the change counts of the
 * last non-empty batch.
 */
public class IndigoAsyncEventLogLoader extends IndigoAsyncDataLoader<IndigoResponse<IndigoEventLogEntry>, IndigoItemBase> {
	public enum RetrievalDirection {
		NewerEntries,
		OlderEntries
	}
	
	public IndigoAsyncEventLogLoader(Context context) {
		super(context);
		
		// Load some user preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// A stored value that is not a whole number throws NumberFormatException here. The default
		// "30" asks for 30 entries per request.
		mRecordsPerRequest = Integer.parseInt(
			prefs.getString("prefKey_dataLoadingCategory_indigoLogRecordCount", "30"));
		
		mLogFilter = "";
		mRetrievalDirection = RetrievalDirection.NewerEntries;
		// Zero means no batch has set a bound yet, so the first request sends ChangeCount 0.
		mNewestEntry = 0;
		mOldestEntry = 0;
		
		indigoPacketType = IndigoAsyncDataLoader.IndigoPacketType.REQUEST;
		indigoUpdateCommPacket = "";
		// The first packet is built here. After this, setCommandPacket only runs after a non-empty
		// batch.
		setCommandPacket();
	}

	@Override
	protected IndigoResponse<IndigoEventLogEntry> getConfigurationErrorReturn(int errID, int errStrID) {
		return new IndigoResponse<IndigoEventLogEntry> (errID, errStrID, null);
	}

	@Override
	protected Boolean isErrorObject(IndigoResponse<IndigoEventLogEntry> response) {
		// The version-check return below carries code 200 but a nonzero message id, so it still
		// counts as an error.
		return (response.getRequestResponseCode() != 200) || (response.getErrorMessageResourceId() != 0);
	}

	@Override
	protected IndigoResponse<IndigoEventLogEntry> getReturnObject(int errID, String results) {
		ArrayList<IndigoEventLogEntry> logEntries = null;
		try {
			// This is checked before parsing, because that reply holds no log entries.
			if(results.contains("no command handler found for GetNewerLogEntries")) {
				// Indigo needs to be a certain version to support
				// this request
				return getConfigurationErrorReturn(200, R.string.standardText_version_indigo61Required);
			}
			
			// While parsing, handleUnknownXMLTag reads the server TimeCount into mLastServerDate,
			// which the time-stamp adjustment below uses.
			logEntries = super.readControlPageElemList(results, false);
			
			// Add each log entry to the list for return 
			// to the user. We need to adjust each time
			// stamp in relation to how the time is reported
			// on the Indigo server
			adjustTimeStampsForTimeZone(logEntries);

			// Sort the entries by their Indigo ID, newest first
			Collections.sort(logEntries, new IndigoEventLogEntry.EventLogSorter());
			
			// An empty batch leaves both bounds and the packet unchanged, so the next call repeats
			// the same request.
			if(logEntries.size() > 0) {
				if(mRetrievalDirection == RetrievalDirection.NewerEntries) {
					// Adjust the next request to start from the newest entry
					// in this set
					mNewestEntry = logEntries.get(0).getIndigoItemId();
				}
				// A zero mOldestEntry means it was never set, so the first NewerEntries batch also
				// sets it.
				if(mRetrievalDirection == RetrievalDirection.OlderEntries || mOldestEntry == 0) {
					// Adjust the next request to start from the oldest entry
					// in this set
					mOldestEntry = logEntries.get(logEntries.size()-1).getIndigoItemId();
				}
				
				// Adjust the command packet for the next call
				setCommandPacket();
			}
		
			// On the first load, the total and the batch count are the same list and size.
			if(this.returnData == null){
				// There isn't an existing return object, so we'll
				// return the one we created here
				return new IndigoResponse<IndigoEventLogEntry>(errID, 0, logEntries, logEntries.size());
			}
			
			// There is an existing return object.  Add the
			// new event log entries to the current list.
			// The direction of the new list depends on whether we're
			// getting newer or older entries
			ArrayList<IndigoEventLogEntry> entryData = (ArrayList<IndigoEventLogEntry>) this.returnData.getDataObjects();
			
			// The existing list is changed in place. Newer entries go in front, older ones at the
			// end. The count passed on is only this batch's size.
			if(entryData == null) {
				// No data was previously loaded
				entryData = logEntries;
			} else {
				// There was previous data.  Insert the
				// new data in the correct direction.
				if(mRetrievalDirection == RetrievalDirection.NewerEntries)
					entryData.addAll(0, logEntries);
				else
					entryData.addAll(logEntries);
			}
			
			// These are logs to display; build and return
			// a return object
			return new IndigoResponse<IndigoEventLogEntry>(errID, 0, entryData, logEntries.size());
		} catch (Exception e) {
			// Call Crashlytics to log the error
			FirebaseCrashlytics.getInstance().log(String.format("Last Response: %s", getLastResponseReceived()));
			// Any exception ends here, including a number-format failure in a tag value. The data
			// is null and the message is the unknown-error string.
			FirebaseCrashlytics.getInstance().recordException(e);
			return new IndigoResponse<IndigoEventLogEntry> (errID,
				R.string.indigoAsyncLoader_errorMessages_unknown,
				null);
		}
	}

	@Override
	protected Object parseIndigoObjectXML(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Read a single Log Entry record
		String logMessage = "";
		// Black "00 00 00" becomes "#000000" in the entry, which isError does not treat as an
		// error.
		String messageColor = "00 00 00";
		String messageTypeStr = "";
		// Without a TimeCount tag, the entry keeps the device's current time, and that time is
		// still shifted later.
		Date logEntryDateTime = new Date();
		int logEntryType = 0;
		String logEntryTypeColor = "00 00 00";
		// Without a ChangeCount tag, the entry's Indigo ID stays 0.
		long indigoChangeCount = 0;
		
		int level = 0;
		// Reads child elements until the end tag closing this LogEntry. readXmlTagValue consumes
		// known children and skipXmlTag consumes others.
		while(parser.next() != XmlPullParser.END_TAG || level > 0) {
			if(parser.getEventType() == XmlPullParser.END_TAG) {
				level--;
				continue;
			}
			
			if(parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String elementName = parser.getName();
			
			// Check for the known tags of a log entry
			if(elementName.equalsIgnoreCase("ChangeCount")) {
				indigoChangeCount = Long.parseLong(
					IndigoAsyncEventLogLoader.readXmlTagValue(parser, "ChangeCount"));
			} else if(elementName.equalsIgnoreCase("Message")) {
				logMessage = IndigoAsyncEventLogLoader.readXmlTagValue(parser, "Message");
			} else if(elementName.equalsIgnoreCase("MessageColor")) {
				messageColor = IndigoAsyncEventLogLoader.readXmlTagValue(parser, "MessageColor");
			} else if(elementName.equalsIgnoreCase("TimeCount")) {
				logEntryDateTime = IndigoAsyncDeviceLoader.dateFromIndigoEpoch(
					Long.parseLong(IndigoAsyncEventLogLoader.readXmlTagValue(parser, "TimeCount")));
			} else if(elementName.equalsIgnoreCase("TimeMillisecs")){
				// This value is parsed but ignored
				@SuppressWarnings("unused")
				int milliseconds = Integer.parseInt(
					IndigoAsyncEventLogLoader.readXmlTagValue(parser, "TimeMillisecs"));
			} else if(elementName.equalsIgnoreCase("Type")) {
				logEntryType = Integer.parseInt(
					IndigoAsyncEventLogLoader.readXmlTagValue(parser, "Type"));
			} else if(elementName.equalsIgnoreCase("TypeColor")) {
				logEntryTypeColor = IndigoAsyncEventLogLoader.readXmlTagValue(parser, "TypeColor");
			} else if(elementName.equalsIgnoreCase("TypeStr")) {
				messageTypeStr = IndigoAsyncEventLogLoader.readXmlTagValue(parser, "TypeStr");
			} else {
				// Unrecognized XML tag
				IndigoAsyncEventLogLoader.skipXmlTag(parser);
			}
		}
		
		return new IndigoEventLogEntry(
			indigoChangeCount,
			logMessage,
			messageColor,
			logEntryDateTime,
			logEntryType,
			logEntryTypeColor,
			messageTypeStr);
	}
	
	@Override
	protected boolean handleUnknownXMLTag(XmlPullParser parser,
			String elementName, ArrayList dataObject)
			throws XmlPullParserException, IOException {
		// Handle unexpected tags here
		if(elementName.equalsIgnoreCase("LogEntry")) {
			// Each LogEntry element adds one entry to the caller's list.
			dataObject.add(parseIndigoObjectXML(parser));
			return true;
		} else if(elementName.equalsIgnoreCase("TimeCount")) {
			// This tag is the server's date/time.  
			// We'll keep it to correct the logs in the local
			// device's time zone
			mLastServerDate = IndigoAsyncDeviceLoader.dateFromIndigoEpoch(
				Long.parseLong(IndigoAsyncEventLogLoader.readXmlTagValue(parser, "TimeCount")));
			// Returning true tells the caller the tag was consumed. Returning false below leaves
			// it to the caller.
			return true;
		}
		
		return false;
	}
	
	protected void setCommandPacket() {
		// Build the request packet for the next batch of log entries
		if(mRetrievalDirection == RetrievalDirection.NewerEntries) {
			// Example: with mNewestEntry 1500 and 30 records per request, this asks for up to 30
			// entries after change count 1500.
			indigoFullCommPacket = String.format(Locale.US,
				"<Packet type=\"dict\"><Type type=\"string\">Request</Type><Target type=\"string\">Server</Target>"
				+ "<Name type=\"string\">GetNewerLogEntries</Name>"
				+ "<Data type=\"dict\"><ChangeCount type=\"integer\">%d</ChangeCount><MaxToRetrieve type=\"integer\">%d</MaxToRetrieve></Data></Packet>",
				mNewestEntry, mRecordsPerRequest);
		} else {
			indigoFullCommPacket = String.format(Locale.US,
				"<Packet type=\"dict\"><Type type=\"string\">Request</Type><Target type=\"string\">Server</Target>"
				+ "<Name type=\"string\">GetOlderLogEntries</Name>"
				+ "<Data type=\"dict\"><ChangeCount type=\"integer\">%d</ChangeCount><MaxToRetrieve type=\"integer\">%d</MaxToRetrieve></Data></Packet>",
				mOldestEntry, mRecordsPerRequest);
		}
	}
	
	protected void adjustTimeStampsForTimeZone(ArrayList<IndigoEventLogEntry> logEntries) {
		Date deviceDate = new Date();
		// This is device time minus server time. For example, a device 1 h 5 s ahead gives
		// +3,605,000 ms added to each entry.
		long msDifference = deviceDate.getTime() - ((mLastServerDate == null) ? 0 : mLastServerDate.getTime());
		
		for(int i = 0; i<logEntries.size();++i) {
			logEntries.get(i).adjustDateByMS(msDifference);
		}
	}
	
	/**
	 * Stores the direction and rebuilds the packet for it, from the bounds of the batches so far.
	 */
	public void setLoaderDirection(RetrievalDirection direction) {
		mRetrievalDirection = direction;
		setCommandPacket();
	}
	
	private Date mLastServerDate;
	private int mRecordsPerRequest;
	private String mLogFilter;
	private RetrievalDirection mRetrievalDirection;
	
	private long mNewestEntry;
	private long mOldestEntry;
}
