/*
 * Plain JUnit checks of WsWebRTCPortalReport: its copy constructor, tested against every public
 * field set by reflection, and toString's derived delay, units and number formatting.
 */
package com.alberio.libwswebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;

public class WsWebRTCPortalReportTest {
    @Test
    public void copyKeepsEveryField() throws Exception {
        WsWebRTCPortalReport report = new WsWebRTCPortalReport();
        Field[] fields = WsWebRTCPortalReport.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            Class<?> type = fields[i].getType();
            // Gives each field a distinct value (int i + 1, float i + 0.5, anything else a long),
            // so a copy that mixes up two fields fails.
            fields[i].set(report, type == int.class ? (Object) (i + 1) : type == float.class ? (Object) (i + 0.5f) : (Object) (i + 1L));
        }
        WsWebRTCPortalReport copy = new WsWebRTCPortalReport(report);
        for (Field field : fields) {
            assertEquals(field.getName(), field.get(report), field.get(copy));
        }
    }

    @Test
    public void toStringDerivesDelayAndUnits() {
        Locale locale = Locale.getDefault();
        // A comma-decimal locale: expecting "2.00" and "0.5000" shows that the text ignores the
        // default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            WsWebRTCPortalReport report = new WsWebRTCPortalReport();
            report.mVideoDelayMs = 120;
            report.mVideoJitterBufferDelayMs = 80;
            report.mSeiDiff = 300;
            report.mVideoBitrate = 2097152;
            report.mPlayTimeMs = 2999;
            report.mFrozenRate = 0.5f;
            String text = report.toString();
            // Fits mSeiDiff + mVideoDelayMs - mVideoJitterBufferDelayMs: 300 + 120 - 80 = 340;
            // with mSeiDiff 0 it is the plain 120.
            assertTrue(text, text.contains("real_delay: 340 ms"));
            // 2097152 is 2 × 1024 × 1024.
            assertTrue(text, text.contains("Bitrate: 2.00 Mbps"));
            // 2999 ms shows as 2 s, so seconds are truncated.
            assertTrue(text, text.contains("PlaybackTime: 2 s"));
            assertTrue(text, text.contains("FrozenRate: 0 ms / 0.5000"));
            report.mSeiDiff = 0;
            assertTrue(report.toString().contains("real_delay: 120 ms"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
