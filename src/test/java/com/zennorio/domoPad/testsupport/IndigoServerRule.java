package com.zennorio.domoPad.testsupport;

import android.preference.PreferenceManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.indigo.IndigoStandInServer;

/**
 * Starts the Indigo stand-in for each test and points the app at it, with this version's "what's
 * new" message already seen so no dialog covers the screens; stops the stand-in afterwards.
 */
public class IndigoServerRule extends ExternalResource {
    private IndigoStandInServer mServer;

    @Override
    protected void before() throws Throwable {
        mServer = StandInTestSupport.startIndigo(null, null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_help_updateMessage_lastVersionShown", "1").apply();
    }

    @Override
    protected void after() {
        mServer.stop();
    }

    public IndigoStandInServer server() {
        return mServer;
    }
}
