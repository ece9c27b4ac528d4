package com.zennorio.domoPad.indigoControlPages;

import static com.zennorio.domoPad.testsupport.StandInTestSupport.startIndigo;

import org.junit.After;
import org.junit.Before;

import standin.indigo.IndigoStandInServer;

/** Runs each test against its own Indigo stand-in, signed in with a user and password. */
public abstract class StandInServerTest {
    protected IndigoStandInServer server;

    @Before
    public void startServer() throws Exception {
        server = startIndigo("admin", "secret");
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
