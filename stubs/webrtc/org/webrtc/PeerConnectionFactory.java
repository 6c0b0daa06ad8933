/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private static boolean libraryLoaded;

    public static class InitializationOptions {
        final Loggable loggable;
        final Logging.Severity loggableSeverity;

        private InitializationOptions(Loggable loggable, Logging.Severity loggableSeverity) {
            this.loggable = loggable;
            this.loggableSeverity = loggableSeverity;
        }

        public static Builder builder(Context applicationContext) {
            // The context is dropped here, while the library keeps it and hands it to ContextUtils
            // during initialize.
            return new Builder();
        }

        public static class Builder {
            private Loggable loggable;
            private Logging.Severity loggableSeverity;

            public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
                this.loggable = loggable;
                this.loggableSeverity = severity;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(loggable, loggableSeverity);
            }
        }
    }

    /**
     * Loads the native library (the portal behind WsRTCSDK) once, through Runtime because the
     * Robolectric host turns System.loadLibrary into a no-op, and injects or removes the logger.
     */
    public static synchronized void initialize(InitializationOptions options) {
        if (!libraryLoaded) {
            Runtime.getRuntime().loadLibrary("jingle_peerconnection_so");
            libraryLoaded = true;
        }
        if (options.loggable != null) {
            Logging.injectLoggable(options.loggable, options.loggableSeverity);
        } else {
            Logging.deleteInjectableLogger();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private VideoDecoderFactory videoDecoderFactory;

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            videoDecoderFactory = factory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(videoDecoderFactory);
        }
    }

    final VideoDecoderFactory videoDecoderFactory;

    private PeerConnectionFactory(VideoDecoderFactory videoDecoderFactory) {
        this.videoDecoderFactory = videoDecoderFactory;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(configuration, observer);
    }

    /**
     * Nothing is freed here, while the library releases the native factory, which must not be used
     * afterwards.
     */
    public void dispose() {
        // Each connection holds its own socket and threads.
    }
}
