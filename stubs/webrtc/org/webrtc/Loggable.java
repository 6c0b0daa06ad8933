/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
