/*
 * Checks Requester.put against the loopback HTTPS server. An error status becomes a RestException,
 * and an extra header lets the upload through. Also checks the header text of three Authentication
 * forms.
 */
package com.ralrelix.logging.capture.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import logserver.LogServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RequesterTest {
    @Rule
    public final LogServerRule logServer = new LogServerRule();

    @Test
    public void putSendsTheFileAndErrorStatusThrows() throws Exception {
        File body = File.createTempFile("body", ".txt");
        Files.write(body.toPath(), "some log text\n".getBytes("UTF8"));
        String url = "https://localhost:" + logServer.server.getPort() + "/log/app/req/";
        Requester requester = new Requester();
        // The server answers 401 when the token header is missing, and put reports this as a
        // RestException carrying that status.
        try {
            requester.put(url, body, "text/plain");
            fail("no token was sent");
        } catch (RestException e) {
            assertEquals(401, e.getStatusCode());
        }

        // setExtraHeader adds the token header to later requests, so this put is stored as one
        // file whose bytes equal the body file.
        requester.setExtraHeader("token", "secret");
        requester.put(url, body, "text/plain");
        File[] stored = new File(logServer.received, "app/req").listFiles();
        assertEquals(1, stored.length);
        assertEquals("some log text\n", new String(Files.readAllBytes(stored[0].toPath()), "UTF8"));
    }

    @Test
    public void authenticationHeaderForms() {
        // The Token and Basic forms put a scheme word before the value; the Google form is
        // key=value.
        assertEquals("Token abc", new Authentication.TokenAuthentication("abc").getAuthHeader());
        assertEquals("key=abc", new Authentication.GoogleAuthentication("abc").getAuthHeader());
        assertEquals("Basic YTpi", new Authentication.PasswordAuthentication("a", "b").getAuthHeader());
    }
}
