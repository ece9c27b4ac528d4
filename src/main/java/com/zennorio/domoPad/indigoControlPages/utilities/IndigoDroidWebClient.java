/*
 * Controls a WebView that shows control pages. It supplies stored credentials, handles SSL errors
 * according to a flag, keeps links to the control-page host inside the view, and routes
 * device-popup and launch links to the host interface while handing other links to the system. It
 * also refreshes the activity's options menu after each page loads.
 */
package com.zennorio.domoPad.indigoControlPages.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class IndigoDroidWebClient extends WebViewClient {

    private DomoPadWebClientHost mInterfaceHost;

    private String mUsername;
    private String mPassword;
    private String mControlPageHost;
    private boolean mAllowAllSSL;
    public IndigoDroidWebClient(String username, String password, String controlPageHost, boolean allowAllSSL, DomoPadWebClientHost interfaceHost)
    {
        super();
        mUsername = username;
        mPassword = password;
        mControlPageHost = controlPageHost;
        mAllowAllSSL = allowAllSSL;
        mInterfaceHost = interfaceHost;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Credentials go only to the configured control-page host, compared ignoring case, and
        // only when the handler allows stored username and password; every other request is
        // cancelled.
        if (handler.useHttpAuthUsernamePassword() && host != null && host.equalsIgnoreCase(mControlPageHost))
            handler.proceed(mUsername, mPassword);
        else
            handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // A popupdevicepage link passes its name query parameter to the host; without a host it
        // falls through to the host check below.
        if (url.contains("popupdevicepage")) {
            //Look for an Action Exec override
            if (null != mInterfaceHost) {
                String overrideDeviceName = Uri.parse(url).getQueryParameter("name");
                mInterfaceHost.onDeviceActionRequested(overrideDeviceName);
                return true;
            }
        }

        String urlHost = Uri.parse(url).getHost();
        // Returning false lets the WebView load the page itself.
        if (urlHost != null && urlHost.equalsIgnoreCase(mControlPageHost)) {
            //same host as indigo: load in current webview
            return false;

        }
        else
        {
            if (url.startsWith("launch")) {

                String launchCommand = url.replace("launch://", "");
                mInterfaceHost.onLaunchApplicationRequested(launchCommand);
                return true;
            }
            else {

                //if it's not the indigo host let the system handle it (starts alternate intent, e.g. play store, video app, etc)
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                try {
                    // When no app handles the link it is dropped silently, but true is still
                    // returned so the WebView does not load it.
                    view.getContext().startActivity(i);
                } catch (ActivityNotFoundException e) {
                    //no installed app handles this link
                }
                return true;
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The cast requires the WebView to be created with an Activity context.
        Activity currentActivity = (Activity)view.getContext();

        //Refresh options menu now that the page has loaded
        currentActivity.invalidateOptionsMenu();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        // With mAllowAllSSL true the load continues despite any certificate error; otherwise it is
        // cancelled.
        if (mAllowAllSSL)
            handler.proceed();
        else
            handler.cancel();
    }

    /**
     * Callbacks the hosting screen implements for the links this client intercepts.
     */
    public interface DomoPadWebClientHost {
        void onDeviceActionRequested(String deviceName);
        void onLaunchApplicationRequested(String packageName);
    }
}
