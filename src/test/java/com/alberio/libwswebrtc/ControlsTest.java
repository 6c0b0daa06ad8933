/*
 * Robolectric tests of the view's controls: pause and resume, mute and volume, stop and restart,
 * the first-frame watchdog, and snapshots. The assertions read log messages under the tags
 * AudioTrack, WsRTCSDK and EglBase, as well as the player's recorded events and reports. They
 * therefore depend on the exact strings those components log.
 */
package com.alberio.libwswebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private static boolean audio(String line) {
        // True if any AudioTrack message equals the line exactly.
        return Player.log("AudioTrack").stream().anyMatch(item -> item.msg.equals(line));
    }

    /**
     * The AudioTrack log must not be empty, or get(-1) throws.
     */
    private static String lastAudio() {
        List<org.robolectric.shadows.ShadowLog.LogItem> items = Player.log("AudioTrack");
        return items.get(items.size() - 1).msg;
    }

    private static boolean portal(String start) {
        return Player.log("WsRTCSDK").stream().anyMatch(item -> item.msg.startsWith(start));
    }

    /** The id that the n-th Start of this test got. */
    private static long portalId(int n) {
        // Splitting on "=" or a space turns "Start id=42 ..." into "Start", "id", "42", so index 2
        // holds the id. n counts from 0, and -1 means there is no such Start.
        return Player.log("WsRTCSDK").stream().filter(item -> item.msg.startsWith("Start id="))
                .map(item -> Long.parseLong(item.msg.split("[= ]")[2])).skip(n).findFirst().orElse(-1L);
    }

    @Test
    public void pauseAndResumeWithMuteAndVolume() throws Exception {
        try (Player player = new Player(640, 360, 25)) {
            // A 500 ms period lets two reports arrive within the 5-second wait.
            player.params.setPortalReportPeriodInMs(500);
            player.view.initilize(player.params, player);
            player.view.mute(false);
            player.view.start();
            assertTrue(player.waitFor(5000, () -> player.reports.size() >= 2));
            assertTrue(audio("volume 1.0"));

            // Pause must disable the audio track immediately and stop rendering.
            player.view.pause();
            assertEquals("enabled false", lastAudio());
            // This wait lets the reports reflect the pause. The rendered count taken here must not
            // grow during the following second.
            player.play(1500);
            long rendered = player.lastReport().mVideoRenderReceived - player.lastReport().mVideoRenderDropped;
            player.play(1000);
            assertEquals(0, player.lastReport().mVideoRenderFps, 0);
            assertEquals(rendered, player.lastReport().mVideoRenderReceived - player.lastReport().mVideoRenderDropped);

            player.view.start();
            assertEquals("enabled true", lastAudio());
            assertTrue(player.waitFor(3000, () -> player.lastReport().mVideoRenderFps > 20));
            // Resuming keeps the same connection, so still only one offer has reached the server.
            assertEquals(1, player.server.offers.size());

            // Each control is checked right after its call, so the change must reach the track
            // before the call returns.
            player.view.mute(true);
            assertEquals("enabled false", lastAudio());
            player.view.mute(false);
            assertEquals("enabled true", lastAudio());
            player.view.setVolume(0.3);
            assertEquals("volume 0.3", lastAudio());
        }
    }

    @Test
    public void stopAndRestartMakeANewConnection() throws Exception {
        try (Player player = new Player(640, 360, 25).start()) {
            assertTrue(player.waitFor(5000, () -> player.has("first frame")));
            player.view.stop();
            // Stop must close the portal session under the id its Start received. The trailing
            // space keeps id 1 from matching 12.
            assertTrue(portal("Stop id=" + portalId(0) + " "));
            // A volume set while stopped must be applied to the next connection's audio track.
            player.view.setVolume(0.3);
            player.view.start();
            // A restart is a full new connection: a second "connected", a second offer, and a
            // larger portal id.
            assertTrue(player.waitFor(5000, () -> player.count("first frame") == 2));
            assertEquals(2, player.count("connected"));
            assertEquals(2, player.server.offers.size());
            assertTrue(portalId(1) > portalId(0));
            assertTrue(audio("volume 0.3"));

            // uninitilize after the restart must close the second portal session.
            player.view.uninitilize();
            assertTrue(portal("Stop id=" + portalId(1) + " "));
        }
    }

    /** Every start arms the first-frame watchdog anew; uninitilize after stop still releases. */
    @Test
    public void aRestartThatRendersNothingIsAnErrorAndUninitilizeThenReleases() throws Exception {
        try (Player player = new Player(640, 360, 25)) {
            // A 1-second timeout lets the watchdog fire well inside the 8-second wait.
            player.params.setConnTimeOutInMs(1000);
            player.start();
            assertTrue(player.waitFor(5000, () -> player.has("first frame")));
            player.view.stop();
            // The stream is published again with a final argument of 0 instead of 25, after which
            // the restart must render nothing.
            player.server.publish("/live/cam", 640, 360, 0);
            player.view.start();
            assertTrue(player.waitFor(8000, () -> player.has("error ERR_CODE_WEBRTC_DISCONN")));
            // Only the first start rendered a frame.
            assertEquals(1, player.count("first frame"));
            player.view.uninitilize();
            // Even after a stop and an error, uninitilize must still produce the one expected
            // EglBase log entry.
            assertEquals(1, Player.log("EglBase").size());
        }
    }

    @Test
    public void snapshotsAreScaledAndTurned() throws Exception {
        try (Player player = new Player(640, 360, 25).start()) {
            assertTrue(player.waitFor(5000, () -> player.has("first frame")));
            List<Bitmap> snapshots = new CopyOnWriteArrayList<>();
            WsWebRTCView.SnapshotCallback callback = bitmap -> {
                // Snapshot callbacks must run on the main looper.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                snapshots.add(bitmap);
            };
            // A scale of 0.5 turns 640x360 into 320x180.
            player.view.snapshot(callback, 0.5f);
            assertTrue(player.waitFor(3000, () -> snapshots.size() == 1));
            // A rotation of 90 swaps the snapshot's sides, giving 180x320.
            player.view.setVideoRotation(90);
            player.view.snapshot(callback, 0.5f);
            assertTrue(player.waitFor(3000, () -> snapshots.size() == 2));
            // The extra 200 ms confirms that each request produced exactly one callback.
            player.play(200);
            assertEquals(2, snapshots.size());
            assertEquals(320, snapshots.get(0).getWidth());
            assertEquals(180, snapshots.get(0).getHeight());
            // The pixel check tests the frame's content, not just its size.
            assertEquals(StreamServer.COLOR, snapshots.get(0).getPixel(10, 10));
            assertEquals(180, snapshots.get(1).getWidth());
            assertEquals(320, snapshots.get(1).getHeight());
        }
    }
}
