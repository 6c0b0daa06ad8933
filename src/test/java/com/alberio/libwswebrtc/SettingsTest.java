/*
 * Checks that parameters reach the wire and the observer. The audio format and DTLS setting shape
 * the offer the server records. The SEI switch decides whether SEI sent by the server becomes a
 * callback. The logging level decides what the injected loggable hears. Each case runs on its own
 * Player, closed before the next one starts.
 */
package com.alberio.libwswebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** The offer's audio m-line keeps only the chosen codec; without DTLS it has no fingerprint. */
    @Test
    public void theOfferCarriesTheAudioFormatAndDtls() throws Exception {
        int[] formats = {WsWebRTCParameters.OPUS, WsWebRTCParameters.AAC_LATM, WsWebRTCParameters.AAC_ADTS};
        String[] codecs = {"opus", "MP4A-LATM", "MP4A-ADTS"};
        for (int i = 0; i < formats.length; i++) {
            try (Player player = new Player(640, 360, 25)) {
                player.params.setAudioFormat(formats[i]);
                // Only the AAC_ADTS run turns DTLS off, so that one run covers an offer with no
                // fingerprint.
                player.params.disableDTLS(i == 2);
                player.start();
                assertTrue(codecs[i], player.waitFor(5000, () -> player.has("connected")));
                String offer = player.server.offers.get(0);
                for (int c = 0; c < codecs.length; c++) {
                    // Each name is sought as " name/", its rtpmap form; for i = 1, only "
                    // MP4A-LATM/" may appear.
                    assertEquals(codecs[c], c == i, offer.contains(" " + codecs[c] + "/"));
                }
                // (?s) lets . cross lines; the audio m-line must end in exactly one payload number
                // before CRLF.
                assertTrue(offer, offer.matches("(?s).*\r\nm=audio 9 [A-Z/]+ \\d+\r\n.*"));
                assertEquals(i != 2, offer.contains("a=fingerprint:"));
            }
        }
    }

    @Test
    public void seiReachesTheObserverOnlyWhenEnabled() throws Exception {
        for (boolean enabled : new boolean[]{true, false}) {
            try (Player player = new Player(640, 360, 25)) {
                player.params.enableSEICallback(enabled);
                player.start();
                assertTrue(player.waitFor(5000, () -> player.has("first frame")));
                player.server.attachSei("hello".getBytes(StandardCharsets.UTF_8));
                // The result is ignored: with SEI off, this waits the full second before the
                // check.
                player.waitFor(1000, () -> player.has("sei hello"));
                assertEquals(enabled, player.has("sei hello"));
            }
        }
    }

    /** Lines reach the loggable from its level up; at LOG_NONE nothing does. */
    @Test
    public void theLoggableGetsTheClientsLinesFromItsLevel() throws Exception {
        int[] levels = {WsWebRTCParameters.LOG_INFO, WsWebRTCParameters.LOG_ERROR, WsWebRTCParameters.LOG_NONE};
        for (int level : levels) {
            List<String> lines = new CopyOnWriteArrayList<>();
            try (Player player = new Player(640, 360, 25)) {
                player.params.setLoggingLevel(level);
                player.params.setLoggable((tag, lineLevel, msg) -> lines.add(tag + " " + lineLevel + " " + msg));
                player.start();
                assertTrue(player.waitFor(5000, () -> player.has("connected")));
            }
            // Checked after close, so lines logged while stopping count too.
            boolean started = lines.stream().anyMatch(line -> line.startsWith("WsWebRTCClient 1 Start WebRTC "));
            assertEquals("level " + level, level == WsWebRTCParameters.LOG_INFO, started);
            // At LOG_ERROR a clean connect yields no lines at all, just as at LOG_NONE.
            assertEquals("level " + level, level == WsWebRTCParameters.LOG_INFO, !lines.isEmpty());
        }
    }
}
