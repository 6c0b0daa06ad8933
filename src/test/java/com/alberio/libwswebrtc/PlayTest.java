package com.alberio.libwswebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
            assertTrue(player.has("first packet 0"));
            assertTrue(player.has("first packet 1"));
            assertTrue(player.has("first frame"));
            assertTrue(player.server.offers.get(0).contains("a=recvonly"));
        }
    }
}
