/*
 * Fetches a variable's recorded value changes page by page over a helper request. The constructor
 * builds the first request from the variable id and a page size read from default shared
 * preferences. Each response is checked for known error texts and then parsed as a JSON array of
 * id, ts and value records. After a non-empty page, the full request is rewritten to start at the
 * last record's id, and the new records are appended to those of the previous result held in
 * returnData.
 */
package com.zennorio.domoPad.indigoVariables.dataAccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncDataLoader;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndigoAsyncVariableHistoryLoader extends IndigoAsyncDataLoader<IndigoResponse<IndigoVariableHistory>, IndigoVariable> {
    private long mVariableId;
    private int mMaxRecordCount;

    public IndigoAsyncVariableHistoryLoader(Context context, long variableId) {
        super(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        mVariableId = variableId;
        // The page size is stored as a string preference, so it is parsed here; when the key is
        // absent, 10 records per request are used.
        mMaxRecordCount = Integer.parseInt(prefs.getString("prefKey_dataLoadingCategory_historicalRecordCount","10"));

        indigoPacketType = IndigoPacketType.IWSHELPERREQUEST;
        // Locale.US keeps the numbers as plain digits, so variable 42 with 10 records gives
        // getVariableHistory?variableId=42&maxRecords=10.
        indigoFullCommPacket = String.format(Locale.US, "getVariableHistory?variableId=%d&maxRecords=%d",mVariableId,mMaxRecordCount);
        indigoUpdateCommPacket = "";
    }

    @Override
    protected IndigoResponse<IndigoVariableHistory> getConfigurationErrorReturn(int requestResponseCode, int errorMessageResourceId) {
        return new IndigoResponse<IndigoVariableHistory>(requestResponseCode, errorMessageResourceId, null);
    }

    @Override
    protected Boolean isErrorObject(IndigoResponse<IndigoVariableHistory> returnObject) {
        // A result counts as an error when the code is not 200 or an error resource id is set. The
        // second test matters because the parse errors below keep the original response code.
        return returnObject.getRequestResponseCode() != 200 || returnObject.getErrorMessageResourceId()!= 0;
    }

    @Override
    protected IndigoResponse<IndigoVariableHistory> getReturnObject(int requestResponseCode, String responseDataString) {
        // An empty body or the unknown-page text is reported with the no-plugin message.
        if (responseDataString.isEmpty() || responseDataString.contains("undefined page requested"))
        {
            return getConfigurationErrorReturn(requestResponseCode,R.string.indigoVariableHistory_error_noPluginFound);
        }
        else if (responseDataString.contains("Table does not exist") || responseDataString.trim().startsWith("ERROR 99: SQL Logger not configured"))
        {
            return getConfigurationErrorReturn(requestResponseCode,R.string.indigoVariableHistory_error_sqlLoggerNotFound);
        }
        else
        {
            ArrayList<IndigoVariableHistory> historyList = new ArrayList<IndigoVariableHistory>();

            try
            {
                JSONArray jData = new JSONArray(responseDataString);
                // Timestamps must arrive as yyyy-MM-dd HH:mm:ss. Any other form raises
                // ParseException, and the whole page is rejected.
                SimpleDateFormat tsParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                for (int i = 0; i < jData.length(); i++)
                {
                    JSONObject jHistory = jData.getJSONObject(i);
                    historyList.add(new IndigoVariableHistory(jHistory.getLong("id"),tsParser.parse(jHistory.getString("ts")),jHistory.getString("value")));
                }

                //Setup our next communication packet
                if (historyList.size() > 0) {
                    // The next full request continues from the last record's id: a page ending at
                    // id 5310 makes the next call add startEntryId=5310. An empty page leaves the
                    // request unchanged.
                    indigoFullCommPacket = String.format(Locale.US, "getVariableHistory?variableId=%d&maxRecords=%d&startEntryId=%d", mVariableId, mMaxRecordCount, historyList.get(historyList.size()-1).getHistoricalChangeId());
                }
            }
            catch (ParseException e)
            {
                FirebaseCrashlytics.getInstance().log(String.format("Last Response: %s",getLastResponseReceived()));
                FirebaseCrashlytics.getInstance().recordException(e);
                return getConfigurationErrorReturn(requestResponseCode,R.string.indigoVariableHistory_error_parsingDate);
            }
            catch (JSONException e)
            {
                FirebaseCrashlytics.getInstance().log(String.format("Last Response: %s",getLastResponseReceived()));
                FirebaseCrashlytics.getInstance().recordException(e);
                return getConfigurationErrorReturn(requestResponseCode,R.string.indigoVariableHistory_error_jsonParseError);
            }

            // The count passed last is the size of this page only, while the list holds every page
            // so far: two pages of 10 give a list of 20 and a count of 10.
            if (returnData == null)
            {
                return new IndigoResponse<IndigoVariableHistory>(requestResponseCode, 0, historyList, historyList.size());
            }
            else
            {
                ArrayList<IndigoVariableHistory> returnList = returnData.getDataObjects();
                returnList.addAll(historyList);
                return new IndigoResponse<IndigoVariableHistory>(requestResponseCode, 0, returnList, historyList.size());
            }
        }
    }
}
