/*
 * Checks how brimeNoSoapService reports failed requests to its event handler. The handler records
 * each callback as a line in events; a test starts a request, waits for the line expected last,
 * then compares the whole sequence. A failed request reports "started", the exception, then
 * "ended"; for three of the four asynchronous calls here a final FinishedRequest with an empty
 * result follows, and the friends list ends without one. Blocking calls made without a handler
 * return an empty string or null.
 */
package com.brimeno.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brimeno.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** brimeNoSoapService's failures as its event handler sees them (the HTTPS stand-in answers on 127.0.0.1:8443). */
@RunWith(RobolectricTestRunner.class)
public class BrimeNoSoapServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the handler while the test polls it, so a copy-on-write list is used so that both
     * can touch it at once.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final brimeNoSoapService service = new brimeNoSoapService(new IBrimeNoSoapEvents() {
        public void StartedRequest() {
            events.add("started");
        }

        public void FinishedRequest(String methodName, Object data) {
            // The data is printed inside brackets, so an empty result shows as "[]".
            events.add(methodName + " [" + data + "]");
        }

        public void FinishedRequestWithException(Exception ex) {
            events.add(ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }

        public void EndedRequest() {
            events.add("ended");
        }

        public void EndedRequest(String result) {
            events.add("ended " + result);
        }
    });

    private void waitForEvent(String last) throws Exception {
        Fixtures.waitFor(() -> events.contains(last));
    }

    @Test
    public void refusedRequestIsReportedAndFinishesEmpty() throws Exception {
        // A phone number that is not a number makes the server answer Bad Request.
        service.requestCodeOnSMSAsync(app, "not-a-number", "", "", "", "1");
        waitForEvent("requestCodeOnSMS []");
        // The exception and "ended" both come before FinishedRequest.
        assertEquals(Arrays.asList("started", "IOException: Bad Request", "ended", "requestCodeOnSMS []"), events);
    }

    @Test
    public void serverThatIsDownIsReportedAndFinishesEmpty() throws Exception {
        // Kept so that finally can restore it: the default selector is JVM-wide and would break
        // later tests.
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() { // every connection goes to a port where nothing listens
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            service.verifyCodeAsync(app, "923001234567", "1234", "1");
            waitForEvent("verifyCode []");
        } finally {
            ProxySelector.setDefault(direct);
        }
        assertEquals(Arrays.asList("started", "ConnectException: Connection refused", "ended", "verifyCode []"), events);
    }

    @Test
    public void friendsListRefusedForAnUnknownTokenEndsWithoutResult() throws Exception {
        // The friends list gives no FinishedRequest, so the wait is on "ended".
        service.getFriendsListAsync(app, "no-such-token");
        waitForEvent("ended");
        assertEquals(Arrays.asList("started", "IOException: Unauthorized", "ended"), events);
    }

    @Test
    public void contactListRefusedForAnUnknownTokenIsReported() throws Exception {
        service.setContactListAsync(app, "1", new Vectorcontacts(), "92", "no-such-token");
        waitForEvent("setContactList []");
        assertEquals(Arrays.asList("started", "IOException: Unauthorized", "ended", "setContactList []"), events);
    }

    @Test
    public void blockingCallsWithoutAHandlerAnswerARefusalEmpty() {
        // Built without an event handler; failures show only in the return values.
        brimeNoSoapService blocking = new brimeNoSoapService();
        assertEquals("", blocking.requestCodeOnSMS(app, "not-a-number", "", "", "", "1"));
        assertNull(blocking.getFriendsList(app, "no-such-token"));
    }
}
