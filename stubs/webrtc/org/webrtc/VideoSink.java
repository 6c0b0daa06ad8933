/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
