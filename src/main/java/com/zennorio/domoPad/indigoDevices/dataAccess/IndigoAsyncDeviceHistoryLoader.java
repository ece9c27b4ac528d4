package com.zennorio.domoPad.indigoDevices.dataAccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncDataLoader;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a device's history one page at a time. Each successful page moves the full packet's
 * startId to the last record read and appends the new rows to the list already held.
 */
public class IndigoAsyncDeviceHistoryLoader extends IndigoAsyncDataLoader<IndigoResponse<IndigoDeviceHistoryRecord>, IndigoDevice>{

    private long mDeviceId;

    // Maximum number of history records to retrieve on each call.  We'll get these one page at a time, rather than getting all data immediately
    private int mMaxRecordCount;

    public IndigoAsyncDeviceHistoryLoader(Context context, long deviceId) {
        super(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        mDeviceId = deviceId;
        // The preference is stored as a string, so a non-numeric value throws
        // NumberFormatException here. With the default "10", each page asks for at most 10
        // records.
        mMaxRecordCount = Integer.parseInt(prefs.getString("prefKey_dataLoadingCategory_historicalRecordCount", "10"));

        // Setup the full and update communication packets for the entire load process.
        indigoPacketType = IndigoPacketType.IWSHELPERREQUEST;
        // For example, device 42 with the default count gives
        // "getDeviceHistory?deviceId=42&maxRecords=10".
        indigoFullCommPacket = String.format(Locale.US, "getDeviceHistory?deviceId=%d&maxRecords=%d", mDeviceId, mMaxRecordCount);
        indigoUpdateCommPacket = "";
    }
    @Override
    protected IndigoResponse<IndigoDeviceHistoryRecord> getConfigurationErrorReturn(int requestResponseCode, int errorMessageResourceId) {
        return new IndigoResponse<>(requestResponseCode, errorMessageResourceId, null);
    }

    /**
     * The response counts as an error when the HTTP code isn't 200, or when building the return
     * set a message resource id.
     */
    @Override
    protected Boolean isErrorObject(IndigoResponse<IndigoDeviceHistoryRecord> responseObject) {
        // Check for a server error
        if (responseObject.getRequestResponseCode() != 200) {
            return true;
        }

        // Check for non-server (parsing/error) errors found during return generation
        if (responseObject.getErrorMessageResourceId() != 0)
        {
            return true;
        }

        return false;
    }

    @Override
    protected IndigoResponse<IndigoDeviceHistoryRecord> getReturnObject(int responseHttpCode, String webServiceResponse) {

        // This is a two step process. First, read the web service response (json) into something more manageable
        //   Second, iterate through the data and populate the ArrayList of IndigoDeviceHistoryRecord objects with
        //   the data from those rows.

        // Check for Historian plugin not being found in the return
        if (webServiceResponse.isEmpty() || webServiceResponse.contains("undefined page requested")) {
            // An empty response is caught here before it reaches the JSON parser, which would
            // reject it.
            return getConfigurationErrorReturn(responseHttpCode, R.string.indigoDevices_history_error_noPluginFound);
        }

        // Check for device not being found in the history records (i.e. hasn't been configured in the Historian plugin
        if (webServiceResponse.contains("Table does not exist") || webServiceResponse.trim().startsWith("ERROR 99: SQL Logger not configured")) {
            return getConfigurationErrorReturn(responseHttpCode, R.string.indigoDevices_history_error_sqlLoggerNotFound);
        }

        // Step 1: Create the three json arrays from the text response representing [Row Names], [Field Types], [Field Values]
        ArrayList<IndigoDeviceHistoryRecord> deviceHistoryList = new ArrayList<>();
        try
        {
            // First of all, this an array of arrays
            JSONArray jsonHistoryArray     = new JSONArray(webServiceResponse);
            JSONArray jsonHistoryColumns   = jsonHistoryArray.getJSONArray(0);
            JSONArray jsonHistoryDataTypes = jsonHistoryArray.getJSONArray(1);
            JSONArray jsonHistoryValues    = jsonHistoryArray.getJSONArray(2);
            // A date that doesn't match this pattern throws ParseException, which returns the date
            // parsing error instead of a partial list.
            SimpleDateFormat jsonDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DateFormat localDateFormat = DateFormat.getDateTimeInstance();

            // Step 2: Iterate through the field values (more than one row returned).  Use these to create the array of IndigoDeviceHistoryRecord objects
            for(int rowIndex = 0; rowIndex < jsonHistoryValues.length(); rowIndex++)
            {
                // For each record, get the object at the index (object containing field name values)
                JSONObject historyRecord = jsonHistoryValues.getJSONObject(rowIndex);

                // Represents the records field values.  Start by reading the Json array values for this record, and then populate
                //   a map of field values for the device history record.
                HashMap<String, String> deviceFieldValuesList = new HashMap<>();
                // These defaults stay when a row has no id or ts column: the id is -1 and the date
                // is null.
                long recordId = -1;
                Date recordDate = null;

                // Column names and column types are matched by index, so the two arrays must be
                // the same length and in the same order.
                for(int fieldIndex = 0; fieldIndex < jsonHistoryColumns.length(); fieldIndex++) {

                    if (jsonHistoryColumns.getString(fieldIndex).equalsIgnoreCase("id"))
                    {
                        // For ID, track it outside of the historian deviceFieldValuesList (it's always there, so shouldn't be another instance
                        //     of a field named id as part of the device values
                        recordId = historyRecord.getLong("id");
                    }
                    else if (jsonHistoryColumns.getString(fieldIndex).equalsIgnoreCase("ts"))
                    {
                        // Get the ts as a date object (track outside of the deviceFieldValuesList)
                        recordDate = jsonDateFormat.parse(historyRecord.getString("ts"));
                    }
                    else if (jsonHistoryDataTypes.getString(fieldIndex).startsWith("timestamp"))
                    {
                        // Special case - the generic history loader picks up all fields from the SQL Logger log.  Dates come
                        //   across in a JSON specific format and need to be converted for user display.
                        deviceFieldValuesList.put(jsonHistoryColumns.getString(fieldIndex).toLowerCase(),
                                localDateFormat.format(
                                    jsonDateFormat.parse(
                                        historyRecord.getString(jsonHistoryColumns.getString(fieldIndex)))));

                    } else {

                        // Generic history field (a column in the log).  For these, just put the value into the map
                        deviceFieldValuesList.put(jsonHistoryColumns.getString(fieldIndex).toLowerCase(), historyRecord.getString(jsonHistoryColumns.getString(fieldIndex)));
                    }
                }

                // Keys in the field map are lower-cased, while id and ts are kept only in the
                // record's own fields.
                deviceHistoryList.add(new IndigoDeviceHistoryRecord(
                        recordId,           // The record ID
                        recordDate,         // The record ts
                        deviceFieldValuesList));  // The map of field values (i.e. column values from the row)
            }

            // Update the full packet to start after the last row we've processed
            if (deviceHistoryList.size() > 0) {
                // The next page starts after this page's last record. For example, a last id of
                // 517 gives "...&maxRecords=10&startId=517". An empty page leaves the packet
                // unchanged.
                indigoFullCommPacket  = String.format(Locale.US, "getDeviceHistory?deviceId=%d&maxRecords=%d&startId=%d", mDeviceId, mMaxRecordCount, deviceHistoryList.get(deviceHistoryList.size() - 1).getHistoricalChangeId());
            }
        }
        catch (ParseException formatException)
        {
            // The raw response is logged with the exception so parse failures can be traced.
            FirebaseCrashlytics.getInstance().log(String.format("Last Response: %s", getLastResponseReceived()));
            FirebaseCrashlytics.getInstance().recordException(formatException);
            return getConfigurationErrorReturn(responseHttpCode, R.string.indigoDevices_history_error_parsingDate);
        }
        catch (JSONException jsonException)
        {
            FirebaseCrashlytics.getInstance().log(String.format("Last Response: %s", getLastResponseReceived()));
            FirebaseCrashlytics.getInstance().recordException(jsonException);
            return getConfigurationErrorReturn(responseHttpCode, R.string.indigoDevices_history_error_jsonParseError);
        }

        // New rows are appended in place to the list held by the previous return. The last
        // argument counts only this page's rows, not the combined list.
        if (returnData != null && returnData.getDataObjects() != null){
            ArrayList<IndigoDeviceHistoryRecord> fullHistoryList = returnData.getDataObjects();
            fullHistoryList.addAll(deviceHistoryList);

            return new IndigoResponse<>(responseHttpCode, 0, fullHistoryList, deviceHistoryList.size());
        } else {
            return new IndigoResponse<>(responseHttpCode, 0, deviceHistoryList, deviceHistoryList.size());
        }

    }
}
