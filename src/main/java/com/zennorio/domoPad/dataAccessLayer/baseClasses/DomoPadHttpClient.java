/*
 * Builds OkHttp clients for the configured Indigo server address, adding Digest or Basic
 * authentication when a username is set and, optionally, replacing the certificate and hostname
 * checks. sharedClient creates one client lazily from the stored address and returns that same
 * instance afterwards, so later changes to the address or credentials don't reach it.
 * createHttpClient builds a new client on every call.
 */
package com.zennorio.domoPad.dataAccessLayer.baseClasses;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class DomoPadHttpClient {

    private static String TAG = "DP.DomoPadHttpClient";
    private static OkHttpClient mSharedClient;

    /**
     * Synchronized so that concurrent first calls create only one client.
     */
    public static synchronized OkHttpClient sharedClient(Context context) {
        if(mSharedClient == null)
            mSharedClient = createHttpClient(
                    context,
                    SettingsHelper.getIndigoServerAddress(context)
            );

        return mSharedClient;
    }

    public static OkHttpClient createHttpClient(Context context, SettingsHelper.IndigoServerAddressStruct indigoAddress) {
        Log.d(TAG, "Generating new OkHttpClient...");

        String indigoPluginUsername, indigoPluginPassword;
        indigoPluginUsername = indigoAddress.username;
        indigoPluginPassword = indigoAddress.password;

        final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // With an empty or null username no authenticator is installed, and OkHttp returns 401
        // responses to the caller as they are.
        if(!TextUtils.isEmpty(indigoPluginUsername)) {
            Log.d(TAG, "Adding credentials from settings");

            final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();

            final Credentials credentials = new Credentials(indigoPluginUsername, indigoPluginPassword);
            final BasicAuthenticator basicAuthenticator = new BasicAuthenticator(credentials);
            final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(credentials);

            final DomoPadDispatchingAuthenticator authenticator = new DomoPadDispatchingAuthenticator.Builder()
                    .with("Digest", digestAuthenticator)
                    .with("Basic", basicAuthenticator)
                    .build();

            // The decorator stores the authenticator that answered a challenge in authCache, and
            // the interceptor uses that entry to add credentials to later requests before any
            // challenge, so both must share the same map.
            httpClient.addInterceptor(new AuthenticationCacheInterceptor(authCache));
            httpClient.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache));

        }

        // With allowAllSSL set, the trust manager below accepts any certificate chain and the
        // hostname verifier accepts every host.
        if(indigoAddress.allowAllSSL) {
            Log.d(TAG, "Creating new trust manager to accept all SSL certificates");

            final X509TrustManager trustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };

            try {
                // If the SSL context can't be set up, the error is logged and the client keeps
                // OkHttp's default certificate and hostname checks, because both setters come
                // after the failing calls.
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[] {trustManager} , new SecureRandom());
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                httpClient.sslSocketFactory(sslSocketFactory, trustManager);

                httpClient.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });

            } catch (Exception ex) {
                Log.e(TAG, "Error creating HttpClient", ex);
            }

        }

        return httpClient.build();

    }

}
