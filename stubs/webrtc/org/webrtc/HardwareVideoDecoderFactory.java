/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

/** Decodes on the shared EGL context (the stand-in's frames need no decoding). */
public class HardwareVideoDecoderFactory implements VideoDecoderFactory {
    final EglBase.Context sharedContext;

    public HardwareVideoDecoderFactory(EglBase.Context sharedContext) {
        this.sharedContext = sharedContext;
    }
}
