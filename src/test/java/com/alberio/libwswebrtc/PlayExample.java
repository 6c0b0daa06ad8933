/*
 * Plays for ten rounds of 500 ms and, after each round, prints the observer events and portal
 * reports added since the previous round. Once the player is closed, it prints every WsRTCSDK log
 * message.
 */
package com.alberio.libwswebrtc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example, not a test: an Activity under Robolectric (the host) plays the stand-in
 * server's stream for five seconds and prints the observer's callbacks, the portal reports and what
 * reached the native portal.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {
    @Test
    public void play() throws Exception {
        try (Player player = new Player(640, 360, 25)) {
            // A 1-second period gives about five reports over the five seconds.
            player.params.setPortalReportPeriodInMs(1000);
            player.start();
            int events = 0;
            int reports = 0;
            for (int i = 0; i < 10; i++) {
                player.play(500);
                // events and reports record how far each list has been printed, so no entry is
                // printed twice.
                while (events < player.events.size()) {
                    System.out.println("observer: " + player.events.get(events++));
                }
                while (reports < player.reports.size()) {
                    System.out.println("observer: portal report\n" + player.reports.get(reports++));
                }
            }
        }
        // Read after the try block, so the output also includes what closing the player logged.
        for (ShadowLog.LogItem item : Player.log("WsRTCSDK")) {
            System.out.println("portal: " + item.msg);
        }
    }
}
