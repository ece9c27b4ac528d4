/*
 * Sends one GetServerInfo request to the address held in indigoAddress and turns the reply into an
 * IndigoResponse that carries the server's IndigoServerInfo. The base loader hands the HTTP code
 * and body to getReturnObject, and isErrorObject then decides whether that result is a failure.
 * The reply body is parsed through readControlPageElemList, and parseIndigoObjectXML supplies how
 * the Data element is read. Call setIndigoServerAddress before a load so that it uses the new
 * address and credentials.
 */
package com.zennorio.domoPad.dataAccessLayer.indigoServers;

import android.content.Context;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncDataLoader;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Asks a server for its information (GetServerInfo); the reply's Data element is the one
 * IndigoServerInfo. Used to check an address and its credentials before they are saved.
 */
public class IndigoServerInfoLoader extends IndigoAsyncDataLoader<IndigoResponse<IndigoServerInfo>, IndigoServerInfo> {

    public IndigoServerInfoLoader(Context context)
    {
        super(context);
        this.indigoPacketType = IndigoPacketType.REQUEST;
        // Only the full request exists: every load asks again.
        this.indigoFullCommPacket = "<Packet type=\"dict\"><Type type=\"string\">Request</Type><Target type=\"string\">Server</Target><Name type=\"string\">GetServerInfo</Name></Packet>";
        this.indigoUpdateCommPacket = "";
    }

    /**
     * Points the loader at another server (plain http, certificates checked). The HTTP client is
     * dropped, since it holds the previous credentials.
     */
    public void setIndigoServerAddress(String serverHostAddress, int serverPort, String username, String password) {
        // A fresh struct is built here rather than an existing one edited, and no default port is
        // filled in, so the port is used exactly as the caller passed it.
        SettingsHelper.IndigoServerAddressStruct address = new SettingsHelper.IndigoServerAddressStruct();
        address.serverHostAddress = serverHostAddress;
        address.serverPort = serverPort;
        address.serverProtocol = "http";
        address.allowAllSSL = false;
        address.username = username;
        address.password = password;
        this.indigoAddress = address;
        this.mHttpClient = null;
    }

    @Override
    protected IndigoResponse<IndigoServerInfo> getConfigurationErrorReturn(int httpResponseCode, int errorResourceId) {
        // A configuration error carries no server info, only the HTTP code and the message
        // resource to show.
        return new IndigoResponse<>(httpResponseCode, errorResourceId, null);
    }

    @Override
    protected Boolean isErrorObject(IndigoResponse<IndigoServerInfo> data) {
        // Success needs both a 200 code and a zero message id, so a 200 reply with an empty parse
        // result (see getReturnObject) still counts as an error.
        return !(data.getRequestResponseCode() == 200 && data.getErrorMessageResourceId() == 0);
    }

    @Override
    protected IndigoResponse<IndigoServerInfo> getReturnObject(int httpResponseCode, String responseString) {
        if (httpResponseCode != 200) {
            // Any code other than 200, for example 401, gets the generic unknown-reply message,
            // and the code itself is kept in the response.
            return new IndigoResponse<>(httpResponseCode, R.string.indigoAsyncLoader_errorMessages_ServerReturnedUnknown, null);
        }
        try {
            ArrayList<IndigoServerInfo> serverInfo = super.readControlPageElemList(responseString, true);
            // An empty parse result is reported with code 200 but a nonzero message id, which is
            // what makes isErrorObject flag it.
            if (serverInfo.isEmpty()) {
                return new IndigoResponse<>(httpResponseCode, R.string.indigoAsyncLoader_errorMessages_ServerReturnedUnknown, null);
            }
            return new IndigoResponse<>(httpResponseCode, 0, serverInfo, serverInfo.size());
        }
        catch (Exception e) {
            // The raw reply is logged before the exception is recorded, so the crash report shows
            // the text that failed to parse.
            FirebaseCrashlytics.getInstance().log(String.format("Last Response: %s", this.getLastResponseReceived()));
            FirebaseCrashlytics.getInstance().recordException(e);
            return new IndigoResponse<>(httpResponseCode, R.string.indigoAsyncLoader_errorMessages_unknown, null);
        }
    }

    @Override
    protected Object parseIndigoObjectXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        // This throws unless the parser is on the Data start tag, so the caller must position it
        // there first.
        parser.require(XmlPullParser.START_TAG, null, "Data");
        String prismReflectorName = "";
        // The loop ends at the next END_TAG that parser.next() returns, so readXmlTagValue or
        // skipXmlTag has to consume each child through its own end tag for that END_TAG to be the
        // one that closes Data.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("PrismReflectorName")) {
                prismReflectorName = readXmlTagValue(parser, "PrismReflectorName");
            }
            else {
                skipXmlTag(parser);
            }
        }
        // A reply without a PrismReflectorName child keeps the empty name set above.
        return new IndigoServerInfo(prismReflectorName);
    }
}
