package com.zennorio.domoPad.dataAccessLayer.baseClasses;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import java.util.Locale;

/**
 * Posts one raw XML server command and reports only success or failure. doInBackground returns
 * null on a 200 and an Exception otherwise, and never returns a response body.
 */
public class IndigoAsyncCommand extends AsyncTask<String, Void, Exception>
{

    private static String TAG = "DP.AsyncCommand";
    IndigoAsyncCommandListener        mEventListener;       // The event listener to trigger events on
    OkHttpClient                      mHttpClient;          // http client to use to send commands on
    SettingsHelper.IndigoServerAddressStruct indigoAddress; // Access info for the indigo server
    protected long    mCommandDelayMS   = 0;                  // The number of ms to wait before calling the command


    /**
     * IndigoAsyncCommand - constructor for the IndigoAsyncCommand object
     *
     * @param context
     * @param eventListener - The event listener to trigger events on
     */
    public IndigoAsyncCommand(Context context, IndigoAsyncCommandListener eventListener)
    {
        this(context, eventListener, 0);
    }

    /**
     * IndigoAsyncCommand - constructor for the IndigoAsyncCommand object
     *
     * @param context
     * @param eventListener - The event listener to trigger events on
     * @param commandDelayMS - delay in milliseconds to wait before executing command; zero for no delay
     */
    public IndigoAsyncCommand(Context context, IndigoAsyncCommandListener eventListener, long commandDelayMS)
    {
        // Set up the connection info for the indigo server
        indigoAddress = SettingsHelper.getIndigoServerAddress(context);
        mCommandDelayMS = commandDelayMS;
        mEventListener = eventListener;
        // Settings are read once in this constructor, so changes saved later do not affect this
        // instance.
        mHttpClient = DomoPadHttpClient.createHttpClient(context, indigoAddress);
    }

    @Override
    protected Exception doInBackground(String... commandParams)
    {
        Response commandResponse = null;
        try
        {
            // Validate server address and port
            indigoAddress.cleanData();
            if (TextUtils.isEmpty(indigoAddress.serverHostAddress)) //No server address
            {
                return new Exception("RESMSG:2131886269");
            }
            if ((indigoAddress.serverPort < 1) || (indigoAddress.serverPort > 65535)) //invalid server port
            {
                return new Exception("RESMSG:2131886268");
            }
            // Server address and port settings are valid so try to send the command to the specified server
            // Create the Url to call
			// Expects one command to be passed in as raw XML
            String strUrl = String.format(Locale.US, "%s://%s:%d/servercommand", indigoAddress.serverProtocol, indigoAddress.serverHostAddress, indigoAddress.serverPort);

            // goprism.com hosts are addressed without the explicit :443 port
            if (indigoAddress.serverHostAddress.endsWith(".goprism.com"))
            {
                strUrl = strUrl.replace(":443", "");
            }
            URL commandUrl = new URL(strUrl);

            FormBody.Builder  formBody = new FormBody.Builder();
            // commandParams[0] is required, and an empty call throws an exception that the general
            // catch returns. Any further params are ignored.
            formBody.add("rawxml", commandParams[0]);

            // The request is built before the delay, so a malformed URL fails at once instead of
            // after the sleep.
            Request request = new Request.Builder()
                                              .url(commandUrl)
                                              .post(formBody.build())
                                              .build();

            // If a command delay was set then wait that many ms before continuing
            if (mCommandDelayMS > 0)
            {
                // cancel(true) interrupts this sleep, and the general catch returns the
                // InterruptedException rather than the cancelled code.
                Thread.sleep(mCommandDelayMS, 0);
            }

            // Check if task was canceled during the sleep period; if so exit
            if (isCancelled())
            {
                return new Exception("RESMSG:2131886259");          // Command operation cancelled
            }
            commandResponse = mHttpClient.newCall(request).execute();

            // check the response code
            int responseCode = commandResponse.code();
            switch (responseCode)
            {
                // The body is never read. The finally block closes it to release the connection.
                case HttpURLConnection.HTTP_OK: // Successful call; exit with no error (return null)
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:    // Received we don't have access response from server
                    return new Exception("RESMSG:2131886261");
                // Every other code, 404 included, maps to this one result.
                default:
                    return new Exception("RESMSG:2131886276");
            }
        }
        catch (MalformedURLException e)
        {
            return e;
        }
        catch (UnsupportedEncodingException e)
        {
            return e;
        }
        catch (SSLHandshakeException ex)
        {
            return ex;
        }
        catch (SSLPeerUnverifiedException ex)
        {
            return ex;
        }
        catch (UnknownHostException ex)
        {
            return ex;
        }
        catch (ConnectException ex)
        {
            return ex;
        }
        catch (SocketException ex)
        {
            return ex;
        }
        catch (IOException ex)
        {
            return ex;
        }
        catch (Exception ex)
        {
            return ex;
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
        return null;    // No errors for command
    }

    @Override
    protected void onPostExecute(Exception error)
    {
        // Not called if the task was cancelled, because AsyncTask calls onCancelled instead.
        if (mEventListener != null)
        {
            // Check if  the command generated an error; if so return that as an exception, else trigger successful completion event
            if (error == null)
            {
                mEventListener.OnCommandCompletion();
            }
            else
            {
                mEventListener.OnCommandError(error);
            }
        }
    }

    /**
     * Runs the command on the calling thread.
     */
    public Exception executeSynchronously(String... commandParams)
    {
        // Never calls the listener. On the main thread Android rejects the network call, and that
        // comes back as the returned exception.
        return doInBackground(commandParams);
    }


    /**
     * IndigoAsyncCommandListener - Call back interface for IndigoAsyncCommand class
     */
    public interface IndigoAsyncCommandListener
    {
        /**
         * event triggered when requested command completes
         */
        public void OnCommandCompletion();

        /**
         * event for errors during sending the command to the server
         *
         * @param ex the exception that was generated by the command
         */
        public void OnCommandError(Exception ex);
    }
}
