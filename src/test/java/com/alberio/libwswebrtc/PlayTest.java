/*
 * Robolectric tests of playback and signalling. A normal play must reach the first frame at the
 * stream's size. Three signalling failures must each end in exactly one ERR_CODE_WEBRTC_DISCONN,
 * and HttpRequest must turn an error status into onPostError.
 */
package com.alberio.libwswebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alberio.libwswebrtc.client.HttpRequest;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    @Test
    public void playsToTheFirstFrameAtTheStreamsSize() throws Exception {
        try (Player player = new Player(640, 360, 25).start()) {
            assertTrue(player.waitFor(5000, () -> player.has("size 640x360")));
            assertEquals(1, player.count("connected"));
            // Both first-packet events, told apart by their logged argument, must appear.
            assertTrue(player.has("first packet 0"));
            assertTrue(player.has("first packet 1"));
            assertTrue(player.has("first frame"));
        }
    }

    /** Refused and unreachable: one retry, then the error; an unexpected answer: the error at once. */
    @Test
    public void signallingErrorsStopThePlayer() throws Exception {
        int closedPort;
        // Binding to port 0 picks a free port, and closing the socket leaves a port with nothing
        // listening, which gives the unreachable case.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String[] urls = {"/live/none", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/live/cam", "/live/cam"};
        // The expected number of offers for each case: the unknown path is refused and retried
        // once (2), the closed port never takes one (0), and the unexpected answer fails at once
        // (1).
        int[] offers = {2, 0, 1};
        for (int i = 0; i < urls.length; i++) {
            try (Player player = new Player(640, 360, 25)) {
                player.params.setStreamUrl(urls[i].startsWith("/") ? player.server.url(urls[i]) : urls[i]);
                player.params.setRetryTimes(1);
                player.params.setRetryIntervalInMs(100);
                // Only the third case gets a raw answer body; the other cases set it to null.
                player.server.rawAnswer = i == 2 ? "{\"message\":\"success\"}" : null;
                player.start();
                assertTrue(urls[i], player.waitFor(5000, () -> player.has("error ERR_CODE_WEBRTC_DISCONN")));
                // The extra time lets a late retry or a duplicate error show up before counting.
                player.play(300);
                assertEquals(urls[i], offers[i], player.server.offers.size());
                assertEquals(1, player.count("error ERR_CODE_WEBRTC_DISCONN"));
            }
        }
    }

    @Test
    public void anHttpErrorStatusIsAnError() throws Exception {
        try (Player player = new Player(640, 360, 25)) {
            List<String> results = new CopyOnWriteArrayList<>();
            // A body that is not JSON must lead to onPostError with status 400, never to a
            // response.
            new HttpRequest("POST", player.params.getStreamUrl(), "not json", new HttpRequest.HttpCallback() {
                @Override
                public void onPostError(String errMsg) {
                    results.add("error " + errMsg);
                }

                @Override
                public void onPostResponse(String response) {
                    results.add("response " + response);
                }
            }).a();
            assertTrue(player.waitFor(5000, () -> !results.isEmpty()));
            // The "HTTP " prefix matches the message send() builds for a status outside 2xx.
            assertTrue(results.get(0), results.get(0).startsWith("error HTTP 400"));
        }
    }
}
