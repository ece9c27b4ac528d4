package com.zennorio.domoPad.dataAccessLayer.baseClasses;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends one command to the DomoPad plugin on the configured server and returns the reply body as a
 * String. Errors come back in the same String: "MSG:" carries an exception message and "RESMSG:"
 * one of the fixed codes below. Any other value is the server's body.
 */
public class DomoPadPluginAsyncCommand extends AsyncTask<String, Void, String>
{

    private static String TAG = "DP.AsyncPluginCommand";
    DomoPadPluginAsyncCommandListener mEventListener;       // The event listener to trigger events on
    OkHttpClient                      mHttpClient;          // http client to use to send commands on
    SettingsHelper.IndigoServerAddressStruct indigoAddress; // Access info for the indigo server
    protected long    mCommandDelayMS            = 0;       // The number of ms to wait before calling the command
    protected boolean mConfirmSuccessfulCommand;

    public DomoPadPluginAsyncCommand(Context context, DomoPadPluginAsyncCommandListener eventListener)
    {
        this(context, eventListener, 0, false);
    }

    /**
     * DomoPadPluginAsyncCommand - constructor for the DomoPadPluginAsyncCommand object
     *
     * @param context
     * @param eventListener - The event listener to trigger events on
     * @param commandDelayMS - delay in milliseconds to wait before executing command; zero for no delay
     */
    public DomoPadPluginAsyncCommand(Context context, DomoPadPluginAsyncCommandListener eventListener, long commandDelayMS, boolean confirmSuccessfulCommand)
    {
        // Set up the connection info for the indigo server
        indigoAddress = SettingsHelper.getIndigoServerAddress(context);
        mCommandDelayMS = commandDelayMS;
        mConfirmSuccessfulCommand = confirmSuccessfulCommand;
        mEventListener = eventListener;
        // Settings are read once in this constructor, so changes saved later do not affect this
        // instance.
        mHttpClient = DomoPadHttpClient.createHttpClient(context, indigoAddress);
    }

    @Override
    protected String doInBackground(String... commandParams)
    {
        Response commandResponse = null;
        String responseBody = "";
        try
        {
            // Validate server address and port
            indigoAddress.cleanData();
            // cleanData runs before these checks so that they test the cleaned values.
            if (TextUtils.isEmpty(indigoAddress.serverHostAddress)) //No server address
            {
                return "RESMSG:2131886269";
            }
            if ((indigoAddress.serverPort < 1) || (indigoAddress.serverPort > 65535)) //invalid server port
            {
                return "RESMSG:2131886268";
            }
            // Server address and port settings are valid so try to send the command to the specified server
            // Create the Url to call
            // commandParams[0] contains the command to send; all the rest of the parameters should be in name, value pairs
            String strUrl = String.format(Locale.US, "%s://%s:%d/message/com.zennorio.domoPadMobileClient/%s", indigoAddress.serverProtocol, indigoAddress.serverHostAddress, indigoAddress.serverPort, commandParams[0]);

            // goprism.com hosts are addressed without the explicit :443 port
            if (indigoAddress.serverHostAddress.endsWith(".goprism.com"))
            {
                strUrl = strUrl.replace(":443", "");
            }
            URL commandUrl = new URL(strUrl);
            Log.d(TAG, String.format("Command URL Created: %s", strUrl));

            // Populate the parameter name/value lists
            List<String> names = new ArrayList<>();
            List<String> values = new ArrayList<>();
            // Add all the rest of the command params (which should be in name, value,  name, value format)
            for (int i = 1; i < commandParams.length; i += 2)
            {
                names.add(commandParams[i]);
                values.add(commandParams[i+1]);
            }

            MediaType form = MediaType.parse("application/x-www-form-urlencoded");

            FormBody body =  new FormBody(names, values);

            // If a command delay was set then wait that many ms before continuing
            if (mCommandDelayMS > 0)
            {
                // cancel(true) interrupts this sleep, and the InterruptedException lands in the
                // general catch as a "MSG:" result.
                Thread.sleep(mCommandDelayMS, 0);
            }

            // Check if task was canceled during the sleep period; if so exit
            if (isCancelled())
            {
                return "RESMSG:2131886259";   // Command operation cancelled
            }

            Request request = new Request.Builder()
                                              .url(commandUrl)
                                              .post(body)
                                              .build();
            commandResponse = mHttpClient.newCall(request).execute();

            // check the response code
            int responseCode = commandResponse.code();
            Log.d(TAG, String.format("Command response code: %d", responseCode));
            switch (responseCode)
            {
                case HttpURLConnection.HTTP_OK:
                        // Only a 200 yields a body. Every other code returns a fixed code, and the
                        // finally block still closes the response.
                        responseBody = commandResponse.body().string();
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:    // Received we don't have access response from server
                    return "RESMSG:2131886261";
                case HttpURLConnection.HTTP_NOT_FOUND: // Received invalid url response from server
                    return "RESMSG:2131886276";
                default:
                    return "RESMSG:2131886260";
            }
        }
        catch (MalformedURLException e)
        {
            return "MSG:"+e.getMessage();
        }
        catch (UnsupportedEncodingException e)
        {
            return "MSG:"+e.getMessage();
        }
        catch (IOException e)
        {
            return "MSG:"+e.getMessage();
        }
        catch (Exception e)
        {
            return "MSG:"+e.getMessage();
        }
        finally
        {
            // be sure to release the connection
            if (commandResponse != null)
            {
                try
                {
                    commandResponse.body().close();
                }
                catch (Throwable cex)
                {
                    Log.w(TAG, "Error closing response body: " + cex.getMessage());
                }
            }
        }
        return responseBody;
    }

    /**
     * Runs on the calling thread and never calls the listener. Android rejects network calls on
     * the main thread, and that failure comes back as a "MSG:" result.
     */
    public String executeSynchronously(String... commandParams)
    {
        return doInBackground(commandParams);
    }

    @Override
    protected void onPostExecute(String result)
    {
        // Not called if the task was cancelled, because AsyncTask calls onCancelled instead.
        if (mEventListener != null)
        {
            // Check if  the command generated an error; if so return that as an exception, else trigger successful completion event with server response
            if (result.startsWith("MSG"))
            {
                mEventListener.OnCommandError(new Exception(result.replace("MSG:", "")));
            }
            else if (result.startsWith("RESMSG"))
            {
                mEventListener.OnCommandError(new Exception(result));
            }
            else
                mEventListener.OnCommandCompletion(result, mConfirmSuccessfulCommand);
        }
    }

    /**
     * DomoPadPluginAsyncCommandListener - Call back interface for DomoPadPluginAsyncCommand class
     */
    public interface DomoPadPluginAsyncCommandListener
    {
        /**
         * event triggered when requested command completes
         *
         * @param response The response returned by the remote server
         * @param confirmSuccess - whether a successful command should be confirmed
         */
        public void OnCommandCompletion(String response, boolean confirmSuccess);

        /**
         * event for errors during sending the command to the server
         *
         * @param ex the exception that was generated by the command
         */
        public void OnCommandError(Exception ex);
    }
}
