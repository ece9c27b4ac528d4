/*
 * One Robolectric test of the WebView display. It checks that the page URL is built from the
 * server port and the page name. It checks that the WebViewClient answers a first HTTP auth
 * challenge with the stored user and password and cancels a repeated one. It also checks that
 * following a popupdevicepage link taken from the served HTML is intercepted and opens the
 * device's dialog. The client's callbacks are driven directly with hand-made HttpAuthHandler
 * objects, and the shadow WebView is only asked for the last URL it was told to load.
 */
package com.zennorio.domoPad.indigoControlPages;

import static com.zennorio.domoPad.testsupport.StandInTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.DomoPadHttpClient;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.indigoControlPages.activities.IndigoControlPageWebDisplayActivity;
import com.zennorio.domoPad.indigoControlPages.dataAccess.IndigoControlPageDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
@RunWith(RobolectricTestRunner.class)
public class ControlPageWebDisplayTest extends StandInServerTest {
    @Test
    public void webPageOpensWithTheServersCredentialsAndItsDeviceLinksPopUpTheDevice() throws Exception {
        Intent intent = new Intent().putExtra("CPDEFINITION", new IndigoControlPageDefinition(4001, false, "Main Page"));
        IndigoControlPageWebDisplayActivity activity = Robolectric.buildActivity(IndigoControlPageWebDisplayActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.indigoCPWebDisplayViewport);
        // The space in the page name is percent-encoded as %20 in the name query.
        String pageUrl = "http://127.0.0.1:" + server.getPort() + "/controlpage?name=Main%20Page";
        assertEquals(pageUrl, shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        String[] given = new String[2];
        // This handler returns true from useHttpAuthUsernamePassword, which the client treats as a
        // first challenge, and records what proceed receives.
        client.onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                return true;   // the first challenge
            }

            @Override
            public void proceed(String username, String password) {
                given[0] = username;
                given[1] = password;
            }
        }, "127.0.0.1", "Indigo Control Server");
        assertEquals("admin", given[0]);
        assertEquals("secret", given[1]);
        // a repeated challenge means the server refused them: the request is cancelled, not answered again
        boolean[] cancelled = new boolean[1];
        // This handler keeps the default useHttpAuthUsernamePassword, so the client must call
        // cancel instead of proceeding with the same credentials.
        client.onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, "127.0.0.1", "Indigo Control Server");
        assertTrue(cancelled[0]);

        // the page the WebView shows links its device elements to popupdevicepage; following one opens the device's dialog
        String html = DomoPadHttpClient.createHttpClient(activity, SettingsHelper.getIndigoServerAddress(activity))
                .newCall(new Request.Builder().url(pageUrl).build()).execute().body().string();
        // Captures the relative link from /popupdevicepage up to the closing quote. The assertion
        // message is the whole HTML, so a missing link shows what was served.
        Matcher link = Pattern.compile("href=\"(/popupdevicepage\\?name=[^\"]+)\"").matcher(html);
        assertTrue(html, link.find());
        // A true result means the client took the URL over instead of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:" + server.getPort() + link.group(1)));
        waitUntil(() -> {
            // The main looper is paused, so without advancing its clock on each poll the delayed
            // dialog task would never run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));   // the dialog opens 50 ms after the device arrives
            return activity.getSupportFragmentManager().findFragmentByTag("DevicePopupAction") != null;
        }, 10000);
    }
}
