/*
 * Plain JUnit checks of WsWebRTCParameters: logging levels outside the range are refused, and only
 * single audio formats get a name.
 */
package com.alberio.libwswebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.InvalidParameterException;

import org.junit.Test;

public class WsWebRTCParametersTest {
    @Test
    public void loggingLevelOutOfRangeIsRefusedAndKept() {
        WsWebRTCParameters params = new WsWebRTCParameters();
        // Sets a known valid level first, so the end can show that the refusals left it unchanged.
        params.setLoggingLevel(WsWebRTCParameters.LOG_WARNING);
        assertThrows(InvalidParameterException.class, () -> params.setLoggingLevel(-1));
        assertThrows(InvalidParameterException.class, () -> params.setLoggingLevel(5));
        assertEquals(WsWebRTCParameters.LOG_WARNING, params.getLoggingLevel());
    }

    @Test
    public void audioFormatNamesSingleCodecsOnly() {
        WsWebRTCParameters params = new WsWebRTCParameters();
        assertEquals("OPUS", params.getAudioFormatString());
        params.setAudioFormat(WsWebRTCParameters.AAC_LATM);
        assertEquals("AAC(MP4A-LATM)", params.getAudioFormatString());
        params.setAudioFormat(WsWebRTCParameters.AAC_ADTS);
        assertEquals("AAC(MP4A-ADTS)", params.getAudioFormatString());
        params.setAudioFormat(WsWebRTCParameters.OPUS | WsWebRTCParameters.AAC_LATM);
        // Two formats together get the fallback string, spelled as the code returns it.
        assertEquals("Unkown", params.getAudioFormatString());
    }
}
