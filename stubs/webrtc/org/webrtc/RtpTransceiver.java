/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

public class RtpTransceiver {
    /**
     * Only RECV_ONLY exists here, while the library also has SEND_RECV, SEND_ONLY and INACTIVE.
     */
    public enum RtpTransceiverDirection { RECV_ONLY }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    final MediaStreamTrack.MediaType mediaType;
    final RtpTransceiverDirection direction;
    private final RtpReceiver receiver;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverInit init, MediaStreamTrack track) {
        this.mediaType = mediaType;
        this.direction = init.direction;
        this.receiver = new RtpReceiver(track);
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
