package com.zennorio.domoPad.Services.BonjourListener;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Bonjour listener service
 *
 * This service scans the local network for Indigo servers broadcasting their names
 * (using DNS service discovery or Bonjour / ZeroConf)
 */
public class BonjourListenerService extends IntentService implements ServiceListener {

    /**
     * Class members
     */
    public static String TAG = "DP.Bonjour";
    public static final String MULTICAST_TAG_NAME = "BonjourListenerService";
    public static final String INDIGO_SERVERS_BROADCAST = "com.zennorio.domoPad.IndigoDiscovery.BROADCAST";
    public static final String INDIGO_SERVERS_BROADCAST_ARRAYKEY = "com.zennorio.domoPad.IndigoDiscovery.SERVERS";
    public static final String INDIGO_SERVICE_TYPE = "_http._tcp.local.";
    public static final String INDIGO_SERVICE_NAME_PREFIX = "Indigo - ";
    protected static final long DISCOVERY_RESOLVE_TIMEOUT = 1500;       //The amount of time to wait (in ms) for JmDNS to resolve remotely-discovered services
    protected static final long DISCOVERY_TIME_ALLOWED = 3000;          //The amount of time (in ms) after which we assume discovery has completed

    /**
     * Instance objects
     */
    private static ArrayList<BonjourIndigoEndpoint> mIndigoEndpoints;
    private JmDNS mJmDNS;
    private WifiManager.MulticastLock mMulticastLock;

    /**
     * Constructor
     */
    public BonjourListenerService() {
        super("BonjourListenerService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Log service entry
        Log.d(TAG, "Bonjour Listener creating");

        // Create the server array
        mIndigoEndpoints = new ArrayList<>();
    }

    /**
     * On destroying the service, ensure the multicast lock is released
     */
    @Override
    public void onDestroy() {

        // Allow service to tear down
        super.onDestroy();

        // Log service entry
        Log.d(TAG, "Bonjour Listener destroying");

        // Release any existing multicast lock
        if (!(mMulticastLock == null) && mMulticastLock.isHeld()) {
            mMulticastLock.release();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Log entry
        Log.d(TAG, "Bonjour Listener intent received");

        // Each queued request reports only the servers found during its own discovery
        synchronized (mIndigoEndpoints) {
            mIndigoEndpoints.clear();
        }

        // Create an instance of JmDNS
        try {

            // Retrieve our current WiFi network's IP address
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int intaddr = wifiInfo.getIpAddress();
            byte[] byteaddr = new byte[]{(byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff)};
            InetAddress addrs = InetAddress.getByAddress(byteaddr);
            String hostname = InetAddress.getByName(addrs.getHostName()).toString();

            // Set up our multicast lock
            getWifiMulticastLock();

            // Create an instance of JmDNS to begin listening
            mJmDNS = JmDNS.create(addrs, hostname);

            // Log success
            Log.d(TAG, String.format("Bonjour Listener successfully created JmDNS service; IP: %s", addrs.getHostAddress()));

        } catch(IOException ex) {
            Log.d(TAG, "Error creating Bonjour Listener: " + ex.getMessage());
        }

        // Continue with service as long as we created the JmDNS object alright
        if (mJmDNS != null) {

			// Add listener for Indigo service type
            mJmDNS.addServiceListener(INDIGO_SERVICE_TYPE, this);

			// Wait for discovery to complete
			try {
				Thread.sleep(DISCOVERY_TIME_ALLOWED);
			} catch (Exception e) {
				// Squelch exception
			}
			Log.d(TAG, "Discovery time limit elapsed, shutting down discovery");

            // Remove the listener
            mJmDNS.removeServiceListener(INDIGO_SERVICE_TYPE, this);
            Log.d(TAG, "Listener removed");

            // Broadcast the retrieved services (or lack thereof) to the UI thread
            ArrayList<BonjourIndigoEndpoint> foundEndpoints;
            synchronized (mIndigoEndpoints) {
                foundEndpoints = new ArrayList<>(mIndigoEndpoints);
            }
            Intent serversBroadcast = new Intent(INDIGO_SERVERS_BROADCAST)
                    .putParcelableArrayListExtra(INDIGO_SERVERS_BROADCAST_ARRAYKEY, foundEndpoints);
            LocalBroadcastManager.getInstance(this).sendBroadcast(serversBroadcast);

            // Close the multicast sockets
            try {
                mJmDNS.close();
                Log.d(TAG, "JMDNS closed down successfully.");
            } catch(IOException ex) {
                Log.e(TAG, "Error closing JMDNS: " + ex.getMessage());
            }

            // Release the multicast lock
            mMulticastLock.release();
            mMulticastLock = null;
            Log.d(TAG, "Multicast lock released");

        } else {

            // Broadcast the retrieved services (or lack thereof) to the UI thread
            Intent serversBroadcast = new Intent(INDIGO_SERVERS_BROADCAST)
                    .putParcelableArrayListExtra(INDIGO_SERVERS_BROADCAST_ARRAYKEY, mIndigoEndpoints);
            LocalBroadcastManager.getInstance(this).sendBroadcast(serversBroadcast);
        }

        // The service stops itself once all queued discovery requests are handled
    }

    /**
     * Invoked when the JmDNS listener has found a service of the listened-for type
     */
    @Override
    public void serviceAdded(ServiceEvent serviceEvent) {

        // Log entry
        Log.d(TAG, "Service Found: Name=" + serviceEvent.getName());

        // Retrieve the resolved service info
        ServiceInfo serviceInfo = mJmDNS.getServiceInfo(serviceEvent.getType(), serviceEvent.getName(), DISCOVERY_RESOLVE_TIMEOUT);
        if (serviceInfo == null) {

            // Problem retrieving service info
            Log.e(TAG, "Failed to retrieve service info");
        } else {

            // Log service info retrieval
            Log.d(TAG, "Retrieved service info");

            // Only process services whose name marks them as Indigo servers
            if (serviceInfo.getName().startsWith(INDIGO_SERVICE_NAME_PREFIX)) {

                // Log success
                Log.d(TAG, "Processing service info for Indigo server");

                // Save the Indigo server endpoint information
                BonjourIndigoEndpoint endpoint = new BonjourIndigoEndpoint();
                endpoint.IndigoServerName = serviceInfo.getName().replace(INDIGO_SERVICE_NAME_PREFIX, "");
                endpoint.IndigoHostAddress = "";

                // IPv4 address pattern for matching
                Pattern ipv4Pattern = Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$");

                // Retrieve all IPv4 addresses for the discovered client
                String[] clientAddrs = serviceInfo.getHostAddresses();
                Log.d(TAG, String.format("Found %d addresses, looking for IPv4...", clientAddrs.length));
                for (int i = 0; i < clientAddrs.length; i++) {

                    // Check whether this address is an IPv4 address
                    Matcher ipv4Matcher = ipv4Pattern.matcher(clientAddrs[i]);
                    if ((ipv4Matcher != null) && ipv4Matcher.matches()) {
                        endpoint.IndigoHostAddress = clientAddrs[i];
                        Log.d(TAG, "Found address for server: " + clientAddrs[i]);
                    }
                }
                endpoint.IndigoHostPort = serviceInfo.getPort();

                // Add this client to our list
                synchronized (mIndigoEndpoints) {
                    mIndigoEndpoints.add(endpoint);
                }
            }
        }
    }

    @Override
    public void serviceRemoved(ServiceEvent serviceEvent) {

        // Log entry
        Log.d(TAG, "Service Lost: Name=" + serviceEvent.getName());
    }

    /**
     * Requests, acquires, and sets up the WI-FI multicast lock
     */
    private void getWifiMulticastLock() {
        WifiManager wifilock = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        mMulticastLock = wifilock.createMulticastLock(MULTICAST_TAG_NAME);
        mMulticastLock.setReferenceCounted(true);
        mMulticastLock.acquire();
    }

    @Override
    public void serviceResolved(ServiceEvent serviceEvent) {
    }
}
