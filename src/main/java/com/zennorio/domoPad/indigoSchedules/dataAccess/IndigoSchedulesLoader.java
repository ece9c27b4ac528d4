/*
 * Requests the server's event schedule list with one fixed request packet and turns the XML reply
 * into IndigoSchedule objects. When a response arrives, getReturnObject asks the base class's list
 * reader for TDTrigger elements, and parseIndigoObjectXML builds one schedule from a single
 * TDTrigger element, using defaults for absent children. Only schedules of type 0 are returned.
 * Parse failures are logged with the raw response and come back as a response with the
 * unknown-error message and no items, which isErrorObject then flags.
 */
package com.zennorio.domoPad.indigoSchedules.dataAccess;

import android.content.Context;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncDataLoader;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.zennorio.domoPad.indigoDevices.dataAccess.IndigoAsyncDeviceLoader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IndigoSchedulesLoader extends IndigoAsyncDataLoader<IndigoResponse<IndigoSchedule>, IndigoSchedule> {
    //region Constructors and Initializers
    public IndigoSchedulesLoader(Context context, long folderId)
    {
        super(context);
        // The full packet is a request, not a command, so the server replies with data.
        this.indigoPacketType = IndigoPacketType.REQUEST;

        // set our filter properties
        mFilterFolderId = folderId;
        this.indigoFullCommPacket = "<Packet type=\"dict\"><Type type=\"string\">Request</Type><Target type=\"string\">Server</Target><Name type=\"string\">GetEventScheduleList</Name></Packet>";
        // No update packet is defined; only the full list request is sent.
        this.indigoUpdateCommPacket = "";
    }
    //endregion

    //region Helper Methods
    @Override
    protected IndigoResponse<IndigoSchedule> getConfigurationErrorReturn(int httpResponseCode, int errorResourceId) {
        // Configuration errors carry the code and message resource but a null item list.
        return new IndigoResponse<>(httpResponseCode, errorResourceId, null);
    }

    @Override
    protected Boolean isErrorObject(IndigoResponse<IndigoSchedule> data) {
        // Only HTTP 200 with no error resource counts as success: 200 with a message set, or any
        // other code such as 404, is an error.
        return !(data.getRequestResponseCode() == 200 && data.getErrorMessageResourceId() == 0);
    }

    @Override
    protected IndigoResponse<IndigoSchedule> getReturnObject(int httpResponseCode, String responseString) {
        try {
            // go get our schedules
            ArrayList<IndigoSchedule> schedules = super.readControlPageElemList(responseString, false, "TDTrigger");
            ArrayList<IndigoSchedule> schedulesForReturn = new ArrayList<IndigoSchedule>();
            for(IndigoSchedule is : schedules) {
                // Only type 0 is kept; if parsed triggers have types 0, 1 and 0, two schedules are
                // returned and the count is 2.
                if(is.getScheduleType() == 0) { schedulesForReturn.add(is); }
            }
            return new IndigoResponse<IndigoSchedule>(httpResponseCode, 0, schedulesForReturn, schedulesForReturn.size());
        }
        catch(Exception e) {
            // log what response we received for later posterity
            FirebaseCrashlytics.getInstance().log(String.format("Last Response: %s", this.getLastResponseReceived()));
            FirebaseCrashlytics.getInstance().recordException(e);
            return new IndigoResponse<IndigoSchedule>(httpResponseCode, R.string.indigoAsyncLoader_errorMessages_unknown, null);
        }
    }

    @Override
    protected Object parseIndigoObjectXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Throws XmlPullParserException unless the parser sits on a TDTrigger start tag; the null
        // namespace matches any namespace.
        parser.require(XmlPullParser.START_TAG, null, "TDTrigger");
        Boolean invisible = false;
        // Each default survives when its child element is absent: dates at Date(0), id 0, empty
        // name, type 0 and enabled.
        Date nextTriggerActual = new Date(0);
        Date nextTriggerBase = new Date(0);
        long indigoId = 0;
        String scheduleName = "";
        int scheduleType = 0;
        boolean isEnabled = true;
        // The loop stops at the first end tag, which is TDTrigger's own only while each branch
        // consumes its child element through that child's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and whitespace between child elements are passed over.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("ID")) {
                indigoId = Long.parseLong(readXmlTagValue(parser, "ID"));
            }
            else if(name.equalsIgnoreCase("Name")) {
                scheduleName = readXmlTagValue(parser, "Name");
            }
            else if(name.equalsIgnoreCase("NextTriggerActual")) {
                // The value is a number in the server's epoch, converted by dateFromIndigoEpoch;
                // non-numeric text throws NumberFormatException out of this method.
                nextTriggerActual = IndigoAsyncDeviceLoader.dateFromIndigoEpoch(Long.parseLong(readXmlTagValue(parser, "NextTriggerActual")));
            }
            else if(name.equalsIgnoreCase("NextTriggerBase")) {
                nextTriggerBase = IndigoAsyncDeviceLoader.dateFromIndigoEpoch(Long.parseLong(readXmlTagValue(parser, "NextTriggerBase")));
            }
            else if(name.equalsIgnoreCase("Enabled")) {
                // Only "True", in any letter case, enables; "false", "1" or empty text all give a
                // disabled schedule.
                isEnabled = readXmlTagValue(parser, "Enabled").equalsIgnoreCase("True");
            }
            else if(name.equalsIgnoreCase("Type")) {
                scheduleType = Integer.parseInt(readXmlTagValue(parser, "Type"));
            }
            else {
                // Unrecognised child elements are skipped whole, so extra fields in the reply do
                // not break parsing.
                skipXmlTag(parser);
            }
        }
        return new IndigoSchedule(indigoId, scheduleName, nextTriggerActual, nextTriggerBase, scheduleType, isEnabled);
    }
    //endregion

    //region Member Variables and Properties
    private long mFilterFolderId;
    //endregion
}
