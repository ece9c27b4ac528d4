package com.zennorio.domoPad.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.HttpResponseException;
import com.zennorio.domoPad.Services.PushNotifications.GCMNotificationListenerService;
import com.zennorio.domoPad.helpAndSettings.utilities.SettingsHelper;
import com.zennorio.domoPad.testsupport.StandInTestSupport;
import com.zennorio.domopad.backend.messaging.Messaging;
import com.zennorio.domopad.backend.pushmessaging.Pushmessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.backend.BackendStandInServer;

@RunWith(RobolectricTestRunner.class)
public class MessagingClientsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void messagingClientsSendEachMessageToARegisteredDeviceOnly() throws Exception {
        BackendStandInServer backend = StandInTestSupport.startBackend();
        try {
            Robolectric.buildService(GCMNotificationListenerService.class).create().get().onNewToken("token-1");
            String pairingId = SettingsHelper.getDomoPadPairingId(context);

            Messaging messaging = new Messaging.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null)
                    .setRootUrl(SettingsHelper.getBackendRootUrl(context, Messaging.DEFAULT_ROOT_URL)).build();
            messaging.sendPushNotification(pairingId, "Front door opened", "Alert", "normal").execute();
            messaging.sendActionablePushNotification(pairingId, "Motion", "ActionAlert", "critical").setAction1Name("Lights On").setAction1Group("201").execute();
            messaging.sendAnnounceTextRequest(pairingId, "Dinner is ready").execute();
            messaging.sendControlPageDisplayRequest(pairingId, "Kitchen", 500L).execute();
            messaging.sendDeviceStatusUpdateRequest(pairingId).execute();

            Pushmessaging pushmessaging = new Pushmessaging.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null)
                    .setRootUrl(SettingsHelper.getBackendRootUrl(context, Pushmessaging.DEFAULT_ROOT_URL)).build();
            pushmessaging.sendPushNotification(pairingId, "Garage left open", "Alert", "low").execute();
            pushmessaging.sendActionablePushNotification(pairingId, "Leak", "ActionAlert", "normal").execute();
            pushmessaging.sendControlPageDisplayRequest(pairingId, "Cinema", 600L).execute();
            pushmessaging.sendDeviceStatusUpdateRequest(pairingId).execute();

            // Five Messaging sends plus four Pushmessaging sends give 9, kept in send order: index
            // 1 is the actionable alert carrying action1Group 201, index 2 is the announcement,
            // and index 8 is the last Pushmessaging call.
            List<BackendStandInServer.Message> messages = backend.getMessages(pairingId);
            assertEquals(9, messages.size());
            assertEquals("201", messages.get(1).parameters.get("action1Group"));
            assertEquals("Dinner is ready", messages.get(2).parameters.get("message"));
            assertEquals("pushmessaging", messages.get(8).service);
            assertEquals("sendDeviceStatusUpdateRequest", messages.get(8).method);

            try {
                messaging.sendPushNotification("unknown-device", "Hello", "Alert", "normal").execute();
                // fail throws an AssertionError, which the HttpResponseException catch below does
                // not intercept, so a send that succeeds fails the test.
                fail("an unknown pairing id is not found");
            } catch (HttpResponseException ex) {
                assertEquals(404, ex.getStatusCode());
            }
        } finally {
            backend.stop();
        }
    }
}
