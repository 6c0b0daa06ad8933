/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);

        /** About once a second: frame size, rendered fps, frames received and dropped so far. */
        void onStats(int width, int height, float fps, long framesReceived, long framesDropped);
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
