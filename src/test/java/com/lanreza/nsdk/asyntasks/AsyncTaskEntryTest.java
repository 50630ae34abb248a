/*
 * Tests AsyncTaskEntry against a local HttpServer that records each request and replies with two
 * lines, with status 404 for /missing and 200 otherwise. Recorder collects delegate callbacks;
 * idleUntil pumps the main looper while the server answers on its own threads. The tests fix how
 * results arrive: lines joined, "-1" as the success message for an error status or an unreachable
 * host, and at most AsyncTaskEntryManager.MAX_CONNECTIONS running requests with later ones queued
 * in order, held back through the held latch.
 */
package com.lanreza.nsdk.asyntasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskEntryTest {
    private HttpServer server;
    private String url;
    /** What arrived: "METHOD uri body|Authorization" per request. */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** The server answers once this is released; released from the start unless a test holds it. */
    private CountDownLatch held = new CountDownLatch(0);

    /** Records the events of one request. */
    private static class Recorder implements AsyncTaskEntryDelegate {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onStart(int idRequest) {
            events.add("start " + idRequest);
        }

        @Override
        public void onSuccess(int idRequest, String msg) {
            events.add("success " + msg);
        }

        @Override
        public void onFailure(int idRequest, String msg) {
            events.add("failure " + msg);
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url then records.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + "|"
                    + exchange.getRequestHeaders().getFirst("Authorization"));
            try {
                held.await();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            byte[] reply = "line 1\nline 2".getBytes(StandardCharsets.UTF_8);
            // Only the exact path /missing gets 404, whatever its query.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        // Each exchange runs on its own thread, so handlers blocked on held do not stop later
        // requests from arriving.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void idleUntil(List<?> list, int size) throws InterruptedException {
        // Up to 2000 rounds with 5 ms sleeps; the exact-size assert also fails if more events came
        // than expected.
        for (int i = 0; i < 2000 && list.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(size, list.size());
    }

    @Test
    public void getSendsTheBearerTokenAndHandsOnTheBody() throws Exception {
        Recorder ok = new Recorder();
        AsyncTaskEntry get = new AsyncTaskEntry(ok);
        get.setContentAuthorization("token-1");
        get.executeGet(7, url + "/userinfo", "a=1&b=2");
        idleUntil(ok.events, 2);
        // For GET the lines are joined with no separator.
        assertEquals(Arrays.asList("start 7", "success line 1line 2"), ok.events);
        assertEquals("GET /userinfo?a=1&b=2 |Bearer token-1", received.get(0));

        Recorder missing = new Recorder();
        // A 404 is still reported through onSuccess, with "-1".
        new AsyncTaskEntry(missing).executeGet(8, url + "/missing", "");
        idleUntil(missing.events, 2);
        assertEquals("success -1", missing.events.get(1));
    }

    @Test
    public void eachMethodGoesOutWithItsOwnBody() throws Exception {
        Recorder recorder = new Recorder();
        new AsyncTaskEntry(recorder).executePost(1, url, "a=1");
        new AsyncTaskEntry(recorder).executePut(2, url, "b=2");
        new AsyncTaskEntry(recorder).executeDelete(3, url);
        new AsyncTaskEntry(recorder).executeDeletewithbody(4, url, "c=3");
        idleUntil(recorder.events, 8);
        assertEquals(Arrays.asList("POST / a=1|null", "PUT / b=2|null", "DELETE / |null",
                "DELETE / c=3|null"), received);
        // The last event is the success of one of the four requests; for these methods each line
        // is followed by "\r".
        assertEquals("success line 1\rline 2\r", recorder.events.get(7));
    }

    @Test
    public void aServerThatCannotBeReachedGivesMinusOne() throws Exception {
        int closedPort;
        // The socket is closed at once, leaving a port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Recorder recorder = new Recorder();
        new AsyncTaskEntry(recorder).executePost(1, "http://localhost:" + closedPort, "a=1");
        idleUntil(recorder.events, 2);
        assertEquals("success -1", recorder.events.get(1));
    }

    @Test
    public void atMostTwentyRequestsRunAndTheRestWaitInOrder() throws Exception {
        // Set before any request so every response waits until countDown.
        held = new CountDownLatch(1);
        List<Recorder> requests = new ArrayList<>();
        for (int i = 0; i < AsyncTaskEntryManager.MAX_CONNECTIONS + 1; i++) {
            Recorder recorder = new Recorder();
            requests.add(recorder);
            new AsyncTaskEntry(recorder).executePost(i, url, "n=" + i);
        }
        // Checked without idling: request 19 has already reported its start, while request 20
        // waits in the queue.
        assertEquals(1, requests.get(19).events.size());
        assertEquals(0, requests.get(20).events.size());

        // Released responses complete the running requests, and a completion starts the queued
        // one.
        held.countDown();
        idleUntil(requests.get(20).events, 2);
        assertEquals("start 20", requests.get(20).events.get(0));
        for (Recorder recorder : requests) {
            idleUntil(recorder.events, 2);
        }
    }
}
