/*
 * Each test sets the app's connection settings, sometimes starting a local server first, then runs
 * both request paths against the configured address: a server-info load and a raw command. Each
 * resulting error is rendered on its own HomeDashboard, and the snackbar texts are compared with a
 * pair of expected strings, loader first and command second. Servers that must outlive their setup
 * line are registered in mStops and stopped after the test.
 */
package com.zennorio.domoPad.dataAccessLayer;

import static com.zennorio.domoPad.testsupport.StandInTestSupport.pointAppAt;
import static com.zennorio.domoPad.testsupport.StandInTestSupport.startIndigo;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zennorio.domoPad.R;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoAsyncCommand;
import com.zennorio.domoPad.dataAccessLayer.baseClasses.IndigoResponse;
import com.zennorio.domoPad.dataAccessLayer.indigoServers.IndigoServerInfo;
import com.zennorio.domoPad.dataAccessLayer.indigoServers.IndigoServerInfoLoader;
import com.zennorio.domoPad.homeDashboard.HomeDashboard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import standin.indigo.IndigoStandInServer;

/**
 * What a screen shows when a load or a command fails: no server set, a stopped server, a server
 * that refuses the credentials, and an address that answers 404. Commands report their failures
 * as "RESMSG:<string id>", ids pinned in res/values/public.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerErrorMessagesTest {
    /**
     * The command body sent on every check; it asks the server to execute action group 301.
     */
    private static final String COMMAND = "<Packet type=\"dict\"><Type type=\"string\">Command</Type><Target type=\"string\">Server</Target>"
            + "<Name type=\"string\">ExecuteActionGroup</Name><Data type=\"dict\"><ID type=\"integer\">301</ID></Data></Packet>";
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Stop actions collected during a test, so a failing assertion does not leave a port bound.
     */
    private final List<Runnable> mStops = new ArrayList<>();

    @After
    public void stopServers() {
        for (Runnable stop : mStops) stop.run();
    }

    /** The messages a screen shows for a server-info load and for a command sent to the set address. */
    private List<String> shownMessages() {
        // Both calls run synchronously on the test thread. The loader result carries a string
        // resource id and an HTTP code, while the command hands back its failure as an Exception.
        IndigoResponse<IndigoServerInfo> loaded = new IndigoServerInfoLoader(mContext).loadInBackground();
        Exception commandError = new IndigoAsyncCommand(mContext, null).executeSynchronously(COMMAND);
        List<String> shown = new ArrayList<>();
        // A fresh activity for each message keeps the lookup in snackbarText from finding an
        // earlier snackbar.
        HomeDashboard screen = Robolectric.buildActivity(HomeDashboard.class).setup().get();
        screen.showDataCommandErrorMessage(loaded.getErrorMessageResourceId(), loaded.getRequestResponseCode());
        shown.add(snackbarText(screen));
        screen = Robolectric.buildActivity(HomeDashboard.class).setup().get();
        screen.showDataCommandErrorMessage(commandError);
        shown.add(snackbarText(screen));
        return shown;
    }

    private static String snackbarText(HomeDashboard screen) {
        // Runs pending main-looper tasks so the posted snackbar is attached before its text view
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) screen.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /**
     * Order matches shownMessages: the loader message, then the command message.
     */
    private List<String> expected(int loaderMessage, int commandMessage) {
        return List.of(mContext.getString(loaderMessage), mContext.getString(commandMessage));
    }

    @Test
    public void noServerAddress() {
        // The internal address is then blanked, so both paths report that no server is specified
        // even though port 8176 is set.
        pointAppAt(8176, null, null);
        // An away address keeps the screen from sending the user to the welcome wizard
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("prefKey_connectionCategory_internalIP", "")
                .putString("prefKey_connectionCategory_externalIP", "indigo.example").commit();
        assertEquals(expected(R.string.indigoAsyncLoader_errorMessages_NoServerSpecified, R.string.indigoAsyncLoader_errorMessages_NoServerSpecified), shownMessages());

        // 70000 lies above the TCP maximum of 65535, and both paths are expected to report that no
        // port is specified.
        pointAppAt(70000, null, null);
        assertEquals(expected(R.string.indigoAsyncLoader_errorMessages_NoPortSpecified, R.string.indigoAsyncLoader_errorMessages_NoPortSpecified), shownMessages());
    }

    @Test
    public void stoppedServer() throws Exception {
        // The server is stopped at once, and no pointAppAt follows, so the test relies on the
        // address left by startIndigo. Here the two paths differ: the loader reports an
        // IOException, while the command gets the generic unknown message.
        startIndigo(null, null).stop();
        assertEquals(expected(R.string.indigoAsyncLoader_errorMessages_IOException, R.string.indigoAsyncLoader_errorMessages_unknown), shownMessages());
    }

    @Test
    public void refusedCredentials() throws Exception {
        IndigoStandInServer server = startIndigo("owner", "s3cret");
        mStops.add(server::stop);
        // The server expects owner with s3cret, so the wrong password and, below, no credentials
        // at all must both yield the 401 message on both paths.
        pointAppAt(server.getPort(), "owner", "wrong");
        assertEquals(expected(R.string.indigoAsyncLoader_errorMessages_401Unauthorized, R.string.indigoAsyncLoader_errorMessages_401Unauthorized), shownMessages());

        pointAppAt(server.getPort(), null, null);
        assertEquals(expected(R.string.indigoAsyncLoader_errorMessages_401Unauthorized, R.string.indigoAsyncLoader_errorMessages_401Unauthorized), shownMessages());
    }

    @Test
    public void addressWithoutAnIndigoServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress before
        // pointing the app at it.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 404 with a plain HTML page, which both paths map to the invalid-URL
        // message.
        other.createContext("/", exchange -> {
            byte[] page = "<html><body>Not Found</body></html>".getBytes();
            exchange.sendResponseHeaders(404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        // stop(0) shuts the server down without waiting for open exchanges.
        mStops.add(() -> other.stop(0));
        pointAppAt(other.getAddress().getPort(), null, null);
        assertEquals(expected(R.string.indigoAsyncLoader_errorMessages_InvalidURLSpecified, R.string.indigoAsyncLoader_errorMessages_InvalidURLSpecified), shownMessages());
    }
}
