package logserver;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.file.Files;

/**
 * Runs the stand-in LogServer on a free loopback port for one test, storing uploads in a new
 * temporary folder.
 */
public class LogServerRule extends ExternalResource {
    public LogServer server;
    public File received;

    @Override
    protected void before() throws Exception {
        received = Files.createTempDirectory("received").toFile();
        // Port 0 lets the system pick a free port, read back through getPort; the keystore path is
        // relative to the working directory.
        server = new LogServer(0, received, new File("stubs/localhost.p12"));
    }

    @Override
    protected void after() {
        server.stop();
    }
}
