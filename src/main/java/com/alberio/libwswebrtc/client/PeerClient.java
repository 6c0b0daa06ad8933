/*
 * Owns one WebRTC factory and at most one receive-only connection, both built from the playback
 * parameters, and relays the connection's events to a PeerObserver. Calls must come in order: the
 * constructor initialises WebRTC, c() builds the factory, b() creates a connection and its offer,
 * and a(String) applies the answer. Mute, volume and the video sink are remembered in fields, so
 * they act on the current tracks and are applied again to each new connection's tracks. The entry
 * points are synchronized on the instance, but the connection's callbacks are not.
 */
package com.alberio.libwswebrtc.client;

import android.content.Context;

import com.alberio.libwswebrtc.WsWebRTCParameters;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.HardwareVideoDecoderFactory;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.StatsObserver;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * Wraps one receive-only WebRTC connection at a time, set up from the playback parameters, and
 * forwards its events to the PeerObserver.
 */
public class PeerClient {
    public interface PeerObserver {
        void onOfferCreated(String sdp);

        void onIceCandidate(String sdp, String eventId, int index);

        void onIceConnectionChange(PeerConnection.IceConnectionState state);

        void onConnectionChange(PeerConnection.PeerConnectionState status);

        void onNotifyCaton(PeerConnection.VideoCatonStatus status);

        void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType);

        void onSEIReceived(ByteBuffer msg);
    }

    private static final String TAG = "PeerClient";
    private final EglBase eglBase;
    private final PeerObserver observer;
    private final WsWebRTCParameters params;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private AudioTrack remoteAudio;
    private VideoTrack remoteVideo;
    /**
     * Kept across connections so that b() can attach it to the next video track. It may be set
     * while no connection exists.
     */
    private VideoSink remoteSink;
    /**
     * The requested state, applied to every new audio track in b(). Volume starts at the
     * parameters' default.
     */
    private boolean muted;
    private double volume;

    /** Initialises WebRTC (and its native library), passing its log to the parameters' loggable. */
    public PeerClient(Context context, EglBase eglBase, PeerObserver observer, WsWebRTCParameters params) {
        this.eglBase = eglBase;
        this.observer = observer;
        this.params = params;
        this.volume = params.getDefaultVolume();
        PeerConnectionFactory.InitializationOptions.Builder options = PeerConnectionFactory.InitializationOptions.builder(context);
        final WsWebRTCParameters.LogCallback loggable = params.getLoggable();
        // A logger is injected only when a callback exists and the level is not LOG_NONE. The
        // level is used as an index into Logging.Severity, so it must lie within that enum's
        // range.
        if (loggable != null && params.getLoggingLevel() != WsWebRTCParameters.LOG_NONE) {
            // The callback receives the severity as its ordinal, in the same index space as the
            // configured level.
            options.setInjectableLogger((message, severity, tag) -> loggable.log(tag, severity.ordinal(), message),
                    Logging.Severity.values()[params.getLoggingLevel()]);
        }
        // WebRTC must be initialised before any factory is built, which is why c() depends on the
        // constructor having run.
        PeerConnectionFactory.initialize(options.createInitializationOptions());
    }

    /** Creates the factory, decoding on the EGL context (hardware) or in software. */
    synchronized void c() {
        // Hardware decoding is given the shared EGL context, and software decoding needs none. c()
        // must run before b(), or b() dereferences a null factory.
        factory = PeerConnectionFactory.builder()
                .setVideoDecoderFactory(params.isEnableHw() ? new HardwareVideoDecoderFactory(eglBase.getEglBaseContext())
                        : new SoftwareVideoDecoderFactory())
                .createPeerConnectionFactory();
    }

    /** Replaces any current connection with a new receive-only one and creates its offer. */
    synchronized void b() {
        // Disposing the old connection first keeps at most one alive and detaches the sink from
        // the old video track.
        closeConnection();
        // The list of ICE servers is empty, so no STUN or TURN server is configured.
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(new ArrayList<>());
        configuration.audioJitterBufferMaxPackets = params.getAudioJitterBufferMaxPackets();
        configuration.audioJitterBufferFastAccelerate = params.isEnableAudioJitterBufferFastAccelerate();
        // DTLS-SRTP is on unless the parameters disable it.
        configuration.enableDtlsSrtp = !params.isDisableDTLS();
        final PeerConnection connection = factory.createPeerConnection(configuration, new ConnectionObserver());
        // Stored so that a(String) can apply the answer. The callbacks below use the local
        // variable, so they keep acting on this connection even if a later b() replaces the field.
        peerConnection = connection;
        RtpTransceiver.RtpTransceiverInit receiveOnly = new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
        // Receive-only transceivers make the offer request one audio and one video stream without
        // sending any media. Their receiver tracks exist before negotiation, so settings can be
        // applied at once.
        remoteAudio = (AudioTrack) connection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, receiveOnly).getReceiver().track();
        remoteVideo = (VideoTrack) connection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, receiveOnly).getReceiver().track();
        // Applies the remembered volume and mute to the fresh track, so a restart keeps what was
        // set earlier.
        remoteAudio.setVolume(volume);
        remoteAudio.setEnabled(!muted);
        if (remoteSink != null) {
            remoteVideo.addSink(remoteSink);
        }
        // The offer is created, filtered by keepAudioCodec, set as the local description, and only
        // then reported. The observer therefore receives the same SDP the connection uses.
        connection.createOffer(new SdpAdapter("createOffer") {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                final SessionDescription local = new SessionDescription(offer.type, keepAudioCodec(offer.description));
                connection.setLocalDescription(new SdpAdapter("setLocalDescription") {
                    @Override
                    public void onSetSuccess() {
                        observer.onOfferCreated(local.description);
                    }
                }, local);
            }
        }, new MediaConstraints());
    }

    /** Keeps only the parameters' audio codec in the audio m-line and its attributes. */
    private String keepAudioCodec(String sdp) {
        // The name is compared case-insensitively with the rtpmap encoding name. Any format other
        // than the two AAC constants means opus.
        String codec = params.getAudioFormat() == WsWebRTCParameters.AAC_LATM ? "MP4A-LATM"
                : params.getAudioFormat() == WsWebRTCParameters.AAC_ADTS ? "MP4A-ADTS" : "opus";
        // Works in two passes: the first collects the payload types of audio rtpmap lines with
        // another codec, and the second rewrites the SDP without them.
        String[] lines = sdp.split("\r\n");
        Set<String> dropped = new HashSet<>();
        boolean audio = false;
        for (String line : lines) {
            // Every m= line resets the section flag, so only lines inside the audio section count.
            // For example, after m=video the flag becomes false.
            audio = line.startsWith("m=") ? line.startsWith("m=audio") : audio;
            // From "a=rtpmap:111 opus/48000/2" the encoding name is "opus". If the target is opus,
            // 111 is kept; otherwise "111" is added to dropped.
            if (audio && line.startsWith("a=rtpmap:") && !line.split(" ")[1].split("/")[0].equalsIgnoreCase(codec)) {
                dropped.add(line.substring("a=rtpmap:".length(), line.indexOf(' ')));
            }
        }
        StringBuilder kept = new StringBuilder();
        audio = false;
        for (String line : lines) {
            audio = line.startsWith("m=") ? line.startsWith("m=audio") : audio;
            // Keeps the first three fields (media, port, protocol) and then only the payload types
            // that were not dropped. For example, "m=audio 9 UDP/TLS/RTP/SAVPF 111 103" with 103
            // dropped becomes "m=audio 9 UDP/TLS/RTP/SAVPF 111".
            if (line.startsWith("m=audio")) {
                String[] fields = line.split(" ");
                StringBuilder mLine = new StringBuilder(fields[0] + " " + fields[1] + " " + fields[2]);
                for (int i = 3; i < fields.length; i++) {
                    if (!dropped.contains(fields[i])) {
                        mLine.append(' ').append(fields[i]);
                    }
                }
                line = mLine.toString();
            } else if (audio && line.matches("a=(rtpmap|fmtp|rtcp-fb):\\d+ .*") && dropped.contains(line.substring(line.indexOf(':') + 1, line.indexOf(' ')))) {
                continue;
            }
            // Every kept line gets CRLF again, because split removed the separators. The result
            // therefore always ends with CRLF.
            kept.append(line).append("\r\n");
        }
        return kept.toString();
    }

    /** Sets the server's answer. */
    synchronized void a(String sdp) {
        // An answer that arrives with no connection, after a() or before b(), is ignored.
        if (peerConnection != null) {
            peerConnection.setRemoteDescription(new SdpAdapter("setRemoteDescription"), new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        }
    }

    /** Sets the remote video's sink; null removes it. */
    synchronized void a(VideoSink sink) {
        // With no connection the sink is only remembered, and b() attaches it later.
        if (remoteVideo != null) {
            if (remoteSink != null) {
                remoteVideo.removeSink(remoteSink);
            }
            if (sink != null) {
                remoteVideo.addSink(sink);
            }
        }
        remoteSink = sink;
    }

    /** Mutes (true) or unmutes the remote audio, now and on later connections. */
    synchronized void a(boolean mute) {
        // Setting the field first means a connection created later starts muted or unmuted to
        // match.
        muted = mute;
        if (remoteAudio != null) {
            remoteAudio.setEnabled(!mute);
        }
    }

    /**
     * Remembered for later connections and applied to the current audio track if one exists. The
     * value is passed on without a range check.
     */
    synchronized void a(double volume) {
        this.volume = volume;
        if (remoteAudio != null) {
            remoteAudio.setVolume(volume);
        }
    }

    /** Closes the connection and the factory. */
    synchronized void a() {
        // The connection is disposed before the factory that created it. After this, c() must run
        // again before b().
        closeConnection();
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
    }

    private void closeConnection() {
        if (peerConnection != null) {
            // Detaches the sink but keeps the field, so that b() attaches it to the next video
            // track.
            if (remoteSink != null) {
                remoteVideo.removeSink(remoteSink);
            }
            peerConnection.dispose();
            peerConnection = null;
            remoteAudio = null;
            remoteVideo = null;
        }
    }

    /**
     * Uses the standard statistics. Without a connection the callback is never invoked.
     */
    synchronized void a(RTCStatsCollectorCallback callback) {
        if (peerConnection != null) {
            peerConnection.getStats(callback);
        }
    }

    /**
     * Uses the legacy per-track statistics, which StatsCollector reads as ssrc reports.
     */
    synchronized void a(StatsObserver statsObserver, MediaStreamTrack track) {
        if (peerConnection != null) {
            peerConnection.getStats(statsObserver, track);
        }
    }

    /**
     * Forwards events unchanged, except SEI data, which is dropped unless the parameters enable
     * it. The candidate's sdpMid is passed as eventId.
     */
    private class ConnectionObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            observer.onIceCandidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            observer.onIceConnectionChange(state);
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            observer.onConnectionChange(state);
        }

        @Override
        public void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {
            observer.onFirstPacketReceived(mediaType);
        }

        @Override
        public void onNotifyCaton(PeerConnection.VideoCatonStatus status) {
            observer.onNotifyCaton(status);
        }

        @Override
        public void onSEIReceived(ByteBuffer sei) {
            if (params.isEnableSEICallback()) {
                observer.onSEIReceived(sei);
            }
        }
    }

    /**
     * Default SdpObserver. Success does nothing, and a failure is only logged, so after a failed
     * step no observer callback follows and the offer is never reported.
     */
    private static class SdpAdapter implements SdpObserver {
        private final String step;

        SdpAdapter(String step) {
            this.step = step;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Logging.d(TAG, step + " failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Logging.d(TAG, step + " failed: " + error);
        }
    }
}
