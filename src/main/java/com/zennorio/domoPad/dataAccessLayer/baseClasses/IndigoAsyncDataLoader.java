/*
 * Runs one HTTP exchange with the configured server on a loader worker thread and turns the reply
 * into a typed response object. loadInBackground checks the stored address and packet, then builds
 * either a POST carrying the XML packet in a "rawxml" form field or a plain GET to a helper path.
 * Known failure bodies, status codes and exceptions become error responses through
 * getConfigurationErrorReturn, and any other body goes to getReturnObject. Subclasses parse bodies
 * with readControlPageElemList, which walks the "Packet" XML and calls the parseIndigoObjectXML,
 * handleUnknownXMLTag and setControlPageUpdateIsFullList hooks. Good results are cached in
 * returnData so the next request can send the shorter update packet, and reset clears that cache
 * and the change tracker.
 */
package com.zennorio.domoPad.dataAccessLayer.baseClasses;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import androidx.loader.content.AsyncTaskLoader;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.conn.ConnectTimeoutException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("JavaDoc")
public abstract class IndigoAsyncDataLoader<T extends IndigoResponse, I extends IndigoItemBase> extends AsyncTaskLoader<T> {
    protected static final String TAG = "DP.AsyncDataLoader";

    /**
     * Last non-error result; while it is non-null and an update packet is set, the next load sends
     * indigoUpdateCommPacket instead of the full packet. Cancel and reset clear it.
     */
    protected T returnData;
    /**
     * Created on the first load from the context and address, then reused by later loads of this
     * loader.
     */
    protected OkHttpClient mHttpClient;
    /**
     * Set to empty just before a request is built, so a failed call does not leave an earlier body
     * here.
     */
    private String mLastResponseReceived;

    /**
     * REQUEST and COMMAND post to /server/request or /server/command; IWSHELPERREQUEST issues a
     * GET whose last path segment is indigoFullCommPacket.
     */
    protected IndigoPacketType indigoPacketType = IndigoPacketType.REQUEST;
    /**
     * Read from settings in the constructor; cleanData is run on it at the start of each load.
     */
    protected SettingsHelper.IndigoServerAddressStruct indigoAddress;

    /**
     * XML body for REQUEST and COMMAND posts, or the path segment for IWSHELPERREQUEST; when
     * empty, the load returns a configuration error without sending anything.
     */
    protected String indigoFullCommPacket;

    /**
     * Sent in place of the full packet once returnData holds a result; onReset empties it.
     */
    protected String indigoUpdateCommPacket;
    /**
     * Latest ChangeCount value read while parsing; starts at 0 and returns to 0 on reset.
     */
    protected Long mLastControlPageTrackerId;

    //region Constructor
    public IndigoAsyncDataLoader(Context context) {
        super(context);
        indigoAddress = SettingsHelper.getIndigoServerAddress(context);
        mLastControlPageTrackerId = 0L;
    }

    //region Async Start Listener
    IndigoAsyncDataLoaderStartLoadListener mStartLoadListener;
    /**
     * Notified from onForceLoad only when a background load is actually started, not when a force
     * request is dropped.
     */
    public interface IndigoAsyncDataLoaderStartLoadListener {
        void onAsyncLoadStarting();
    }
    public void setStartLoadListener(IndigoAsyncDataLoaderStartLoadListener listener) {
        this.mStartLoadListener = listener;
    }

    /**
     * Empty when the latest request was sent but no body was read; configuration checks that fail
     * earlier leave the previous value in place.
     */
    public String getLastResponseReceived() { return mLastResponseReceived; }

    //region Async Load
    //This method will send the request to the Indigo server, and get the response
    private boolean mIsBackgroundRunning = false;
    /**
     * Failures are returned, not thrown: validation errors, a 401, an empty body and recognised
     * error bodies or codes go through getConfigurationErrorReturn with a string resource id, and
     * caught exceptions are mapped to a message id with code 0.
     */
    @Override
    public T loadInBackground() {
        try {
            // onForceLoad reads this flag to drop overlapping force requests; the finally block
            // clears it on every exit from the try.
            mIsBackgroundRunning = true;

            indigoAddress.cleanData();

            if (TextUtils.isEmpty(indigoAddress.serverHostAddress)) {
                return getConfigurationErrorReturn(0, R.string.indigoAsyncLoader_errorMessages_NoServerSpecified);
            }

            // Only TCP ports 1 to 65535 are accepted.
            if (indigoAddress.serverPort < 1 || indigoAddress.serverPort > 65535) {
                return getConfigurationErrorReturn(0, R.string.indigoAsyncLoader_errorMessages_NoPortSpecified);
            }

            if (TextUtils.isEmpty(this.indigoFullCommPacket)) {
                return getConfigurationErrorReturn(0, R.string.indigoAsyncLoader_errorMessages_NoPacketDefined);
            }

            mLastResponseReceived = "";

            String urlFormat = "";
            String finalURL = "";
            if(indigoPacketType == IndigoPacketType.REQUEST || indigoPacketType == IndigoPacketType.COMMAND) {
                urlFormat = "%s://%s:%d/server%s";
                // Locale.US keeps the port digits in ASCII whatever the device locale.
                finalURL = String.format(Locale.US, urlFormat, indigoAddress.serverProtocol, indigoAddress.serverHostAddress,
                        indigoAddress.serverPort, (indigoPacketType == IndigoPacketType.REQUEST ? "request" : "command"));
            } else {
                urlFormat = "%s://%s:%d/AndroidClientHelper/%s";
                finalURL = String.format(Locale.US, urlFormat, indigoAddress.serverProtocol, indigoAddress.serverHostAddress,
                        indigoAddress.serverPort, this.indigoFullCommPacket);
            }
            if (indigoAddress.serverHostAddress.endsWith(".goprism.com")) {
                // the explicit :443 port is left out of the URL for goprism hosts
                finalURL =  finalURL.replace(":443", "");
            }

            Request request;
            URL url = new URL(finalURL);
            // Helper requests carry everything in the URL path, so they go out as a GET with no
            // body.
            if (indigoPacketType == IndigoPacketType.IWSHELPERREQUEST) {
                request = new Request.Builder()
                        .url(url)
                        .build();
            } else {
                // The XML is sent form-encoded under the single field "rawxml".
                FormBody.Builder reqFormBuilder = new FormBody.Builder();
                String indigoUpdateData;
                if (returnData == null || TextUtils.isEmpty(indigoUpdateCommPacket)) {
                    // no previous data or no update packet, so the full packet is sent
                    indigoUpdateData = this.indigoFullCommPacket;
                } else {
                    indigoUpdateData = indigoUpdateCommPacket;
                }
                reqFormBuilder.add("rawxml", indigoUpdateData);
                request = new Request.Builder()
                        .url(finalURL)
                        .post(reqFormBuilder.build())
                        .build();
            }

            if (mHttpClient == null) {
                mHttpClient = DomoPadHttpClient.createHttpClient(super.getContext(), indigoAddress);
            }
            // execute blocks this worker thread until a reply arrives or an IOException is thrown.
            Response response = mHttpClient.newCall(request).execute();

            int cpReturnCode = response.code();
            // A 401 ends the load before the body is read, so the body is closed here to release
            // the connection; a failure while closing is only logged.
            if (cpReturnCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                try {
                    response.body().close();
                } catch(Throwable e) {
                    Log.w(TAG, "Error closing response body: " + e.getMessage());
                }
                return getConfigurationErrorReturn(cpReturnCode, R.string.indigoAsyncLoader_errorMessages_401Unauthorized);
            }

            // string() reads the whole body and closes it, so the body is read once and kept in
            // mLastResponseReceived.
            mLastResponseReceived = response.body().string();
            if(TextUtils.isEmpty(mLastResponseReceived))
            {
                return getConfigurationErrorReturn(cpReturnCode, R.string.indigoAsyncLoader_errorMessages_ServerReturnedEmpty);
            }

            // map known error responses and status codes to error messages
            if (mLastResponseReceived.trim().equalsIgnoreCase("internal server error")
                || mLastResponseReceived.trim().equalsIgnoreCase("error")
                || mLastResponseReceived.trim().startsWith("Proxy Error")
                || cpReturnCode == HttpURLConnection.HTTP_INTERNAL_ERROR
                || cpReturnCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                // Reached for 500, 504 or the listed bodies; because this branch is tested first,
                // a 500 whose body is "404 Not Found" lands here and not in the invalid-URL
                // branch.
                return getConfigurationErrorReturn(cpReturnCode, R.string.indigoAsyncLoader_errorMessages_ServerReturnedUnknown);
            } else if (mLastResponseReceived.trim().equalsIgnoreCase("Reflector connection is currently down.")){
                return getConfigurationErrorReturn(cpReturnCode, R.string.indigoAsyncLoader_errorMessages_ReflectorDown);
            } else if (cpReturnCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
                    || mLastResponseReceived.trim().equalsIgnoreCase("timed out")
                    || mLastResponseReceived.trim().equalsIgnoreCase("408 request timeout")
                    || cpReturnCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT){
                // Body texts are compared after trimming and ignoring case, so " TIMED OUT " also
                // matches.
                return getConfigurationErrorReturn(cpReturnCode, R.string.indigoAsyncLoader_errorMessages_ServerTimedOut);
            } else if (mLastResponseReceived.trim().equalsIgnoreCase("[Errno 61] Connection refused")
                    || cpReturnCode == HttpURLConnection.HTTP_FORBIDDEN){
                // A 403 status is reported the same way as a refused connection.
                return getConfigurationErrorReturn(cpReturnCode, R.string.indigoAsyncLoader_errorMessages_ConnectionRefused);
            } else if (cpReturnCode == HttpURLConnection.HTTP_NOT_FOUND
                    || mLastResponseReceived.trim().equalsIgnoreCase("404 Not Found")){
                return getConfigurationErrorReturn(cpReturnCode, R.string.indigoAsyncLoader_errorMessages_InvalidURLSpecified);
            } else {
                // Any other status, including codes not listed above, with a non-empty body is
                // passed to the subclass as-is.
                return getReturnObject(cpReturnCode, mLastResponseReceived);
            }

        } catch (MalformedURLException e) {
            Log.e(TAG, "Load error: " + e.getMessage());
            return getConfigurationErrorReturn(0, R.string.indigoAsyncLoader_errorMessages_InvalidURLSpecified);
        } catch (UnsupportedEncodingException e) {
            return getConfigurationErrorReturn(0, 0);
        } catch (UnknownHostException e) {
            // this can happen if there is no connection to the network
            Log.e(TAG, "Load error: " + e.getMessage());
            return getConfigurationErrorReturn(0, R.string.indigoAsyncLoader_errorMessages_UnknownHost);
        } catch (SSLHandshakeException e) {
            // SSLHandshakeException and SSLPeerUnverifiedException extend SSLException, and these,
            // the socket exceptions and the timeout exception are all IOExceptions, so the
            // specific handlers must come before the general IOException one.
            Log.e(TAG, "Load error: " + e.getMessage());
            return getConfigurationErrorReturn(0, R.string.indigoAsyncLoader_errorMessages_SSLInvalidCertificate);
        } catch (SSLPeerUnverifiedException e) {
            Log.e(TAG, "Load error: " + e.getMessage());
            return getConfigurationErrorReturn(0, R.string.indigoAsyncLoader_errorMessages_SSLInvalidCertificate);
        } catch (SSLException e) {
            Log.e(TAG, "Load error: " + e.getMessage());
            return getConfigurationErrorReturn(0, R.string.indigoAsyncLoader_errorMessages_IOException);
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "Load error: " + e.getMessage());
            return getConfigurationErrorReturn(0, R.string.indigoAsyncLoader_errorMessages_IOException);
        } catch (ConnectException e) {
            Log.e(TAG, "Load error: " + e.getMessage());
            return getConfigurationErrorReturn(0, R.string.indigoAsyncLoader_errorMessages_IOException);
        } catch (SocketException e) {
            Log.e(TAG, "Load error: " + e.getMessage());
            return getConfigurationErrorReturn(0, R.string.indigoAsyncLoader_errorMessages_IOException);
        } catch (IOException e) {
            Log.e(TAG, "Load error: " + e.getMessage());
            return getConfigurationErrorReturn(0, R.string.indigoAsyncLoader_errorMessages_IOException);
        } catch (Exception e) {
            // Any other exception, such as a runtime exception from getReturnObject, gives the
            // generic unknown message.
            return getConfigurationErrorReturn(0, R.string.indigoAsyncLoader_errorMessages_unknown);

        } finally {
            mIsBackgroundRunning = false;
        }
    }

    //region Delivering Results
    @Override
    public void deliverResult(T data) {
            // Error results skip the cache and are delivered even when the loader is stopped, so a
            // failed refresh leaves returnData holding the last good result.
            if (isReset()) {
                // The Loader has been reset; ignore the result and invalidate the data.
                returnData = null;
                return;
            }

            // Hold the new data
            if(isErrorObject(data)) {
                super.deliverResult(data);
            } else {
                // Cached so that onStartLoading can redeliver it at once and the next load can
                // send the update packet.
                this.returnData = data;
                if (isStarted()) {
                    // If the Loader is in a started state, deliver the results to the
                    // client. The superclass method does this for us.
                    super.deliverResult(data);
                }
            }
        }

    //region Task Lifecycle Methods
        @Override
        protected void onStartLoading() {
            // Redelivers the cached result straight away and then always forces a new load, so a
            // restarted client first sees the old data and later the new reply.
            if (returnData != null ) {
                deliverResult(returnData);
            }
            forceLoad();
        }

    @Override
    protected void onForceLoad() {
        // Force requests are dropped while loadInBackground runs, unless that load is being
        // cancelled (its result goes to onCanceled), and the listener fires only when a load
        // really starts.
        if (!mIsBackgroundRunning || isLoadInBackgroundCanceled()) {
            if(mStartLoadListener != null)
                mStartLoadListener.onAsyncLoadStarting();

            super.onForceLoad();

        }
    }

    @Override
        protected void onStopLoading() {
            // Cancels the pending or running load; if a running load is cancelled, onCanceled
            // receives its result and clears returnData.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            // stop loading as well
            onStopLoading();

            if (returnData != null) {
                returnData = null;
            }

            // With returnData also cleared, the first load after a reset sends the full packet and
            // the change tracker starts again from 0.
            indigoUpdateCommPacket = "";
            mLastControlPageTrackerId = 0L;
        }

        @Override
        public void onCanceled(T data) {
            super.onCanceled(data);

            // Dropping the cache makes the next load send the full packet rather than an update.
            returnData = null;
        }

        //region Parsing Methods
    protected ArrayList readControlPageElemList(String xmlString) throws Exception {
        // The shorter overloads pass readData false and no extra tag name to match.
        return readControlPageElemList(xmlString, false);
    }
    protected ArrayList readControlPageElemList(String xmlString, boolean readData) throws Exception {
        return readControlPageElemList(xmlString, readData, null);
    }
    /**
     * Parses a reply whose root is Packet into a raw list of objects built by
     * parseIndigoObjectXML. containingLayerCount counts container elements entered but not
     * consumed, so the loop stops only at the END_TAG that closes Packet. parseIndigoObjectXML,
     * and handleUnknownXMLTag when it returns true, must leave the parser on the END_TAG of the
     * element they were given, or the count goes out of step.
     */
    protected ArrayList readControlPageElemList(String xmlString, boolean readData, String matchTagName) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xmlString));
        parser.nextTag();

        ArrayList pageElemsList = new ArrayList();
        // Throws XmlPullParserException unless the root element nextTag reached is Packet.
        parser.require(XmlPullParser.START_TAG, null, "Packet");
        int containingLayerCount = 0;
        // Example: for <Packet><PageElemList><PageElem/></PageElemList></Packet>, PageElemList
        // raises the count to 1, PageElem is parsed, the closing PageElemList lowers it to 0, and
        // the closing Packet then ends the loop.
        while (parser.next() != XmlPullParser.END_TAG || containingLayerCount > 0) {
            if (parser.getEventType() == XmlPullParser.END_TAG) {
                containingLayerCount--;
                continue;
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String elemName = parser.getName();

            // get pagelements list
            if (elemName.equalsIgnoreCase("ChangeCount")) {
                // readXmlTagValue leaves the parser on ChangeCount's END_TAG; empty or non-numeric
                // text makes Long.parseLong throw NumberFormatException, which reaches the caller.
                setControlPageChangeTrackerId(Long.parseLong(readXmlTagValue(parser, "ChangeCount")));
            }
            else if (elemName.equalsIgnoreCase("PageElem") || (matchTagName != null && elemName.equalsIgnoreCase(matchTagName))) {
                // A PageElem, or an element whose name matches matchTagName ignoring case, is
                // handed whole to the subclass.
                pageElemsList.add(parseIndigoObjectXML(parser));
            }
            else if (elemName.equalsIgnoreCase("ControlPage")) {
                // A ControlPage wrapper marks the update as a full list, and its children are then
                // read as those of a container.
                setControlPageUpdateIsFullList();
                containingLayerCount++;
            }
            else if (elemName.equalsIgnoreCase("Data") && readData) {
                // With readData true, Data elements are parsed as items instead of being descended
                // into.
                pageElemsList.add(parseIndigoObjectXML(parser));
            }
            // container tags are descended into
            else if (elemName.equalsIgnoreCase("Data") || elemName.equalsIgnoreCase("PageElemList")
                    || elemName.equalsIgnoreCase("NewerLogEntries") || elemName.equalsIgnoreCase("OlderLogEntries"))
            {
                // Containers are entered without consuming them; their END_TAG later lowers the
                // count.
                containingLayerCount++;
            }
            else if (handleUnknownXMLTag(parser, elemName, pageElemsList)) {
                // started and ended the tag already
            }
            else {
                // Unrecognised elements are skipped with all their children, which leaves the
                // parser on their END_TAG.
                skipXmlTag(parser);
            }
        }
        return pageElemsList;
    }

    /**
     * Hook; returns null here, so a subclass that does not override it adds null entries to the
     * list.
     */
    protected Object parseIndigoObjectXML(XmlPullParser parser) throws XmlPullParserException, IOException { return null; }

    /**
     * Hook called for each ControlPage element; does nothing here.
     */
    protected void setControlPageUpdateIsFullList() {}

    /**
     * Returning true means the subclass consumed the tag through its END_TAG and may have added to
     * data; false makes the caller skip the tag.
     */
    protected boolean handleUnknownXMLTag(XmlPullParser parser, String tagName, ArrayList data) throws XmlPullParserException, IOException{ return false;}

    protected void setControlPageChangeTrackerId(Long changeTrackerId) {
        mLastControlPageTrackerId = changeTrackerId;
    }

    /**
     * Replaces each original item with the updated item that has the same id, keeping the original
     * order and length; updates whose id is not in the original list are dropped, and for
     * duplicate update ids the later one wins. Example: originals 1,2,3 and updates 2,4 give 1,
     * updated 2, 3. A null list on either side returns the other one unchanged.
     */
    protected ArrayList<I> getItemListWithUpdates(ArrayList<I> originalList, ArrayList<I> updatedList) {
        if (originalList == null) {
            return updatedList;
        }

        if (updatedList == null) {
            return originalList;
        }

        HashMap<Long, I> updatedObjectsLookup = new HashMap<>();
        for (int listItemInc = 0; listItemInc < updatedList.size(); listItemInc++) {
            updatedObjectsLookup.put(updatedList.get(listItemInc).getIndigoItemId(), updatedList.get(listItemInc));
        }

        ArrayList<I> newItemList = new ArrayList<>();
        for (int listItemInc = 0; listItemInc < originalList.size(); listItemInc++) {
            newItemList.add(updatedObjectsLookup.containsKey(originalList.get(listItemInc).getIndigoItemId()) ?
                    updatedObjectsLookup.get(originalList.get(listItemInc).getIndigoItemId()) :
                    originalList.get(listItemInc));
        }

        return newItemList;
    }

    /**
     * Builds the success result; it is called only for non-empty bodies that matched none of the
     * error checks.
     */
    abstract protected T getReturnObject(int responseCode, String responseString);
    /**
     * deliverResult uses this to decide whether to cache the result and whether to deliver it
     * while the loader is stopped.
     */
    abstract protected Boolean isErrorObject(T returnObject);
    //endregion

    //region Shared Helper Methods
    abstract protected T getConfigurationErrorReturn(int responseCode, int messageResId);

    /**
     * Selects the endpoint path and the HTTP method in loadInBackground.
     */
    public enum IndigoPacketType {
        REQUEST,
        COMMAND,
        IWSHELPERREQUEST
    }

    /**
     * Must start on a START_TAG; counts nested start and end tags until the matching END_TAG,
     * where the parser is left. Example: on <a><b/></a>, depth goes from 1 to 2 at b, back to 1 at
     * /b and to 0 at /a.
     */
    protected static void skipXmlTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Checks that both the start and end tags carry tagName; an empty element gives "".
     */
    protected static String readXmlTagValue(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, tagName);
        String valueString = readXmlTagText(parser);
        parser.require(XmlPullParser.END_TAG, null, tagName);
        return valueString;
    }

    /**
     * Advances once; on text it keeps the text and moves to the next tag. If a child element comes
     * first, it returns "" with the parser on that child's start tag.
     */
    protected static String readXmlTagText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String retValString = "";
        if (parser.next() == XmlPullParser.TEXT) {
            retValString = parser.getText();
            parser.nextTag();
        }
        return retValString;
    }

    //endregion

    public static Date dateFromIndigoEpoch(long secondsSinceIndigoEpoch) {
        /* Indigo server sets its epoch to 1/1/2000, 12:00am -- i.e. 946684800 from unix epoch... */
        /* therefore we always have to add this to the value when converting */
        long INDIGO_EPOCH_ADJUST = 946684800L;
        // Example: 0 becomes 946684800 Unix seconds, which gives 946684800000 ms.
        long unixEpochTimeInSeconds = secondsSinceIndigoEpoch + INDIGO_EPOCH_ADJUST;
        // Date takes milliseconds, hence the factor of 1000.
        return new Date(unixEpochTimeInSeconds * 1000);
    }
}
