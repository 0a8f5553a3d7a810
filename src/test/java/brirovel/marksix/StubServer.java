/*
 * A JUnit rule that starts a new ResultsServer before each test and stops it after, and gives
 * access to the URLs it received.
 */
package brirovel.marksix;

import org.junit.rules.ExternalResource;

import stubserver.ResultsServer;

/** Runs the replacement results server (stubs/server) for each test. */
public class StubServer extends ExternalResource {
    /**
     * Null after stop(), so a stopped server is never stopped twice.
     */
    private ResultsServer server;

    @Override
    public void before() throws Exception {
        server = new ResultsServer();
    }

    @Override
    protected void after() {
        stop();
    }

    /**
     * Returns the server's own list, so clear() by a test empties the log itself; stop() nulls the
     * server, so calling this after stop() throws a NullPointerException.
     */
    public java.util.List<String> requests() {
        return server.requests;
    }

    /**
     * Tests may call this early to simulate an outage; after() calls it again, and the null check
     * makes that second call do nothing.
     */
    public void stop() {
        if (server != null)
            server.stop();
        server = null;
    }
}
