package com.alberio.libwswebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alberio.libwswebrtc.client.WebRTCClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.webrtc.EglBase;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    /** A short pause is a stall notice; a long one a reconnect; a lasting one, after the retries, an error. */
    @Test
    public void stallsAreNoticedAndStalledVideoReconnects() throws Exception {
        try (Player player = new Player(640, 360, 25)) {
            // With one retry, the test expects three offers in all by the final error.
            player.params.setRetryTimes(1);
            player.params.setPortalReportPeriodInMs(500);
            player.start();
            assertTrue(player.waitFor(5000, () -> player.reports.size() >= 1));
            player.server.pause(true);
            // A one-second pause, expected to give stall notices rather than a new offer.
            player.play(1000);
            player.server.pause(false);
            assertTrue(player.waitFor(3000, () -> player.has("caton 0")));
            // The notice with count 1 must come before the count 0 notice awaited above.
            assertTrue(player.events.indexOf("caton 1") < player.events.indexOf("caton 0"));
            // The leading space keeps a key that merely ends in buffer_times from matching.
            assertTrue(Player.log("WsRTCSDK").stream().anyMatch(item -> item.msg.contains(" buffer_times=1")));

            player.server.pause(true);
            // A long pause: waits for the second offer, which is the reconnect.
            assertTrue(player.waitFor(12000, () -> player.server.offers.size() == 2));
            player.server.pause(false);
            // Reports so far, so the next wait needs three new ones, about 1.5 s at the 500 ms
            // period.
            int reports = player.reports.size();
            assertTrue(player.waitFor(5000, () -> player.reports.size() >= reports + 3));
            assertFalse(player.has("error ERR_CODE_WEBRTC_DISCONN"));
            // Every counter must hold or rise across consecutive reports, the reconnect included;
            // p / 2 names the pair, so p 4 is field 2, frames received.
            for (int i = 1; i < player.reports.size(); i++) {
                WsWebRTCPortalReport before = player.reports.get(i - 1);
                WsWebRTCPortalReport after = player.reports.get(i);
                long[] pairs = {before.mVideoPacketsReceived, after.mVideoPacketsReceived, before.mVideoBytesReceived, after.mVideoBytesReceived,
                        before.mFramesReceived, after.mFramesReceived, before.mFramesDecoded, after.mFramesDecoded,
                        before.mAudioPacketsReceived, after.mAudioPacketsReceived, before.mAudioBytesReceived, after.mAudioBytesReceived,
                        before.mTotalFrozenTimeMs, after.mTotalFrozenTimeMs, before.mVideoRenderReceived, after.mVideoRenderReceived};
                for (int p = 0; p < pairs.length; p += 2) {
                    assertTrue("report " + i + " field " + p / 2, pairs[p] <= pairs[p + 1]);
                }
            }
            assertTrue(player.lastReport().mVideoPacketsReceived > player.reports.get(reports - 1).mVideoPacketsReceived);

            player.server.pause(true);
            // A lasting pause now ends, after the retry, in the disconnect error.
            assertTrue(player.waitFor(25000, () -> player.has("error ERR_CODE_WEBRTC_DISCONN")));
            assertEquals(3, player.server.offers.size());
        }
    }

    /** A client stopped while it reconnects starts afresh: its connect timeout reconnects again. */
    @Test
    public void aClientStoppedWhileReconnectingStartsAfresh() throws Exception {
        try (Player player = new Player(640, 360, 25)) {
            player.params.setConnTimeOutInMs(1000);
            // Paused first, so no binding is echoed and the connection never completes.
            player.server.pause(true);
            player.view.initilize(player.params, player);
            // Built by hand rather than through view.start(), so the test can stop and restart
            // this one client.
            WebRTCClient client = new WebRTCClient(player.params, player.view, EglBase.create(), player, player.view, player.view.getContext());
            client.start();
            // The first offer plus one reconnect after the 1 s connect timeout.
            assertTrue(player.waitFor(3000, () -> player.server.offers.size() == 2));
            client.stop();
            client.start();
            // Two more offers after the restart show its timeout and reconnect running again from
            // the start.
            assertTrue(player.waitFor(3000, () -> player.server.offers.size() == 4));
            client.stop();
        }
    }

    @Test
    public void aNetworkChangeReconnectsOnlyWithAutoRestart() throws Exception {
        for (boolean autoRestart : new boolean[]{true, false}) {
            try (Player player = new Player(640, 360, 25)) {
                player.params.enableAutoRestart(autoRestart);
                player.start();
                assertTrue(player.waitFor(5000, () -> player.has("first frame")));
                Context context = player.view.getContext();
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Picks the type that is not active now (wifi becomes mobile, anything else
                // becomes wifi), so the broadcast reports a real change.
                int type = manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
                shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
                context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                // The result is ignored: without auto restart this waits the full 2 s, and then
                // the count decides.
                player.waitFor(2000, () -> player.server.offers.size() > 1);
                assertEquals(autoRestart ? 2 : 1, player.server.offers.size());
            }
        }
    }
}
