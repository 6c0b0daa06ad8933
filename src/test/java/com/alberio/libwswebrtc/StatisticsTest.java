package com.alberio.libwswebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    @Test
    public void reportsComeTwiceASecondWithRisingCounters() throws Exception {
        try (Player player = new Player(640, 360, 25)) {
            player.params.setPortalReportPeriodInMs(500);
            player.start();
            // Waits for two reports first, so the baseline lies past the first one.
            assertTrue(player.waitFor(5000, () -> player.reports.size() >= 2));
            int before = player.reports.size();
            WsWebRTCPortalReport first = player.lastReport();
            player.play(3000);
            int reports = player.reports.size() - before;
            // 3 s at 500 ms gives about 6 reports; 5 to 7 allows timing slack at either edge.
            assertTrue("reports in 3 s: " + reports, reports >= 5 && reports <= 7);
            WsWebRTCPortalReport last = player.lastReport();
            assertTrue(last.mVideoPacketsReceived > first.mVideoPacketsReceived);
            assertTrue(last.mVideoBytesReceived > first.mVideoBytesReceived);
            assertTrue(last.mAudioPacketsReceived > first.mAudioPacketsReceived);
            assertTrue(last.mAudioBytesReceived > first.mAudioBytesReceived);
            assertTrue(last.mFramesReceived > first.mFramesReceived);
            assertTrue(last.mFramesDecoded > first.mFramesDecoded);
            assertTrue(last.mVideoRenderReceived > first.mVideoRenderReceived);
            assertEquals(640, last.mFrameWidth);
            assertEquals(360, last.mFrameHeight);
            // Within 3 of 25, so anything from 22 to 28 fps passes.
            assertEquals(25, last.mVideoDecodeFps, 3);
            assertEquals(25, last.mVideoRenderFps, 3);
            assertTrue(last.mSDPUseTimeMs > 0 && last.mConnectTimeMs > 0);
            assertTrue(last.mFirstAudioPacketDelayMs > 0 && last.mFirstVideoPacketDelayMs > 0 && last.mFirstFrameRenderDelayMs > 0);
            assertTrue(last.mVideoBitrate > 0 && last.mAudioBitrate > 0 && last.mAverageBitRate > 0);
            assertTrue(last.mPlayTimeMs >= 3000);
        }
    }

    @Test
    public void thePortalGetsTheLossOfOneUpdateAndTheEventCounters() throws Exception {
        try (Player player = new Player(640, 360, 25)) {
            player.params.setPortalReportPeriodInMs(500);
            player.start();
            assertTrue(player.waitFor(5000, () -> player.reports.size() >= 1));
            player.server.loseVideo(5);
            // The server drops the next five video datagrams, so the report should count exactly 5
            // lost.
            assertTrue(player.waitFor(5000, () -> player.lastReport().mVideoPacketsLost == 5));
            // Joins the messages, each ending in a space then a newline, so [^\n]* below stays
            // inside one message and the trailing space after each value tells 5 from 50.
            String updates = Player.log("WsRTCSDK").stream().map(item -> item.msg + " \n").reduce("", String::concat);
            assertTrue(updates, updates.matches("(?s).*UpdateInfo id=\\d+ [^\\n]*video_lost=5 .*"));
            // Each counter carries a trailing space, so =1 cannot match =10.
            for (String counter : new String[]{"sdp_conn_times=1 ", "connect_times=1 ", "connect_succ=1 "}) {
                assertTrue(counter, updates.contains(counter));
            }
        }
    }
}
