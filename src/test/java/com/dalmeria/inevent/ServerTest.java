package com.dalmeria.inevent;

import org.junit.After;
import org.junit.BeforeClass;

/** A test against the stand-in event server: started once for its class; each test ends as a new process would start. */
public abstract class ServerTest {

    @BeforeClass
    public static void startServer() {
        TestServer.start();
    }

    @After
    public void reset() throws Exception {
        TestServer.reset();
    }
}
