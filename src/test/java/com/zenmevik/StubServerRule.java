package com.zenmevik;

import org.junit.rules.ExternalResource;

/** Starts the stub server on a free loopback port around a test class and points the app at it. */
public class StubServerRule extends ExternalResource {
    public stub.StubServer server;

    @Override
    protected void before() {
        server = stub.StubServer.start(0);
        System.setProperty("zenmevik.server", server.url());
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("zenmevik.server");
    }
}
