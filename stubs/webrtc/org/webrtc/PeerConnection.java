/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A receive-only connection without codecs, RTP, ICE or DTLS. After the answer it sends a binding
 * datagram ('B', send time, ice-ufrag) every second from a UDP socket on the loopback address to the
 * answer's candidate; the first echo completes ICE and connects, the echoes give the RTT. Media
 * datagrams ('A' or 'V', sequence number, send time; video adds width, height, colour and SEI bytes)
 * are counted, sequence gaps are losses, and each video datagram is one frame for the video track.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum VideoCatonStatus { NORMAL, CATON }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState state);

        void onConnectionChange(PeerConnectionState state);

        void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType);

        void onNotifyCaton(VideoCatonStatus status);

        void onSEIReceived(ByteBuffer sei);
    }

    public static class RTCConfiguration {
        public final List<?> iceServers;
        public int audioJitterBufferMaxPackets = 50;
        public boolean audioJitterBufferFastAccelerate;
        public Boolean enableDtlsSrtp;

        public RTCConfiguration(List<?> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final int AUDIO = 0;
    private static final int VIDEO = 1;
    private static final int AUDIO_PACKET_MS = 20;
    private static final String[] KINDS = {"audio", "video"};

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final String iceUfrag = token(4);
    private final AudioTrack audioTrack = new AudioTrack();
    private final VideoTrack videoTrack = new VideoTrack();
    private DatagramSocket socket;
    private InetSocketAddress remote;
    private ScheduledExecutorService timer;
    private volatile boolean closed;
    private boolean connected;
    private long ticks;
    private long rttMs;
    // Per media (AUDIO, VIDEO): what the statistics report.
    private final long[] packets = new long[2];
    private final long[] bytes = new long[2];
    private final long[] lost = new long[2];
    private final int[] nextSeq = new int[2];
    private final long[] transitMs = new long[2];
    private final double[] jitterMs = new double[2];
    private long framesDropped;
    private int frameWidth;
    private int frameHeight;
    private long lastFrameMs;
    private double frameIntervalMs;
    private boolean frozen;
    private long freezeCount;
    private long frozenMs;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    private static String token(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(mediaType, init,
                mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? audioTrack : videoTrack);
        transceivers.add(transceiver);
        return transceiver;
    }

    /** A small valid offer: one m-line a transceiver, audio offering opus, MP4A-LATM and MP4A-ADTS. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        boolean dtls = !Boolean.FALSE.equals(configuration.enableDtlsSrtp);
        String fingerprint = token(32).replaceAll("(..)(?!$)", "$1:").toUpperCase();
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs(new SecureRandom().nextLong())
                + " 2 IN IP4 " + InetAddress.getLoopbackAddress().getHostAddress() + "\r\ns=-\r\nt=0 0\r\n");
        for (int mid = 0; mid < transceivers.size(); mid++) {
            RtpTransceiver transceiver = transceivers.get(mid);
            boolean audio = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
            sdp.append("m=").append(audio ? "audio" : "video").append(" 9 ")
                    .append(dtls ? "UDP/TLS/RTP/SAVPF" : "RTP/AVPF").append(audio ? " 111 98 99" : " 96").append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(token(12)).append("\r\n");
            if (dtls) {
                sdp.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\na=setup:actpass\r\n");
            }
            sdp.append("a=mid:").append(mid).append("\r\na=").append(transceiver.direction.name().toLowerCase().replace("_", "")).append("\r\n")
                    .append(audio ? "a=rtpmap:111 opus/48000/2\r\na=rtpmap:98 MP4A-LATM/44100/2\r\na=rtpmap:99 MP4A-ADTS/44100/2\r\n"
                            : "a=rtpmap:96 H264/90000\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    /** Opens the UDP socket and reports its one host candidate. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // The sdp argument is never read here, while the library applies the given description,
        // and success is reported at once on the caller's thread.
        try {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            sdpObserver.onSetFailure(e.toString());
            return;
        }
        Thread receiver = new Thread(this::receive, "PeerConnection-receive");
        receiver.setDaemon(true);
        receiver.start();
        sdpObserver.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 "
                + socket.getLocalAddress().getHostAddress() + " " + socket.getLocalPort() + " typ host"));
    }

    /** Takes the answer's first candidate and starts the bindings and the freeze check. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Here only the first candidate line is used, and an answer without one fails, while the
        // library accepts such an answer and takes candidates later through addIceCandidate.
        for (String line : sdp.description.split("\r\n")) {
            String[] candidate = line.split(" ");
            if (line.startsWith("a=candidate:") && candidate.length > 5 && socket != null) {
                remote = new InetSocketAddress(candidate[4], Integer.parseInt(candidate[5]));
                observer.onIceConnectionChange(IceConnectionState.CHECKING);
                observer.onConnectionChange(PeerConnectionState.CONNECTING);
                timer = Executors.newSingleThreadScheduledExecutor();
                timer.scheduleAtFixedRate(this::tick, 0, 50, TimeUnit.MILLISECONDS);
                sdpObserver.onSetSuccess();
                return;
            }
        }
        sdpObserver.onSetFailure("no candidate in the answer");
    }

    private void tick() {
        try {
            if (ticks++ % 20 == 0) {
                byte[] ufrag = iceUfrag.getBytes(StandardCharsets.UTF_8);
                ByteBuffer binding = ByteBuffer.allocate(9 + ufrag.length).put((byte) 'B').putLong(System.currentTimeMillis()).put(ufrag);
                socket.send(new DatagramPacket(binding.array(), binding.capacity(), remote));
            }
            boolean freeze;
            synchronized (this) {
                long silentMs = System.currentTimeMillis() - lastFrameMs;
                freeze = !frozen && frameIntervalMs > 0 && silentMs > Math.max(3 * frameIntervalMs, frameIntervalMs + 150);
                if (freeze) {
                    frozen = true;
                    freezeCount++;
                }
            }
            if (freeze) {
                observer.onNotifyCaton(VideoCatonStatus.CATON);
            }
        } catch (IOException e) {
            Logging.d("PeerConnection", "binding not sent: " + e);
        }
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        while (!closed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            ByteBuffer data = ByteBuffer.wrap(buffer, 0, packet.getLength());
            byte kind = data.get();
            if (kind == 'B') {
                onBinding(data.getLong());
            } else if (kind == 'A' || kind == 'V') {
                onMedia(kind == 'A' ? AUDIO : VIDEO, data, packet.getLength());
            }
        }
    }

    private void onBinding(long sentMs) {
        boolean first;
        synchronized (this) {
            rttMs = System.currentTimeMillis() - sentMs;
            first = !connected;
            connected = true;
        }
        if (first) {
            observer.onIceConnectionChange(IceConnectionState.COMPLETED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        }
    }

    private void onMedia(int media, ByteBuffer data, int length) {
        int seq = data.getInt();
        long now = System.currentTimeMillis();
        long transit = now - data.getLong();
        boolean first;
        boolean thawed = false;
        synchronized (this) {
            if (seq < nextSeq[media]) {
                if (media == VIDEO) {
                    framesDropped++;
                }
                return;
            }
            first = packets[media] == 0;
            lost[media] += seq - nextSeq[media];
            nextSeq[media] = seq + 1;
            packets[media]++;
            bytes[media] += length;
            if (!first) {
                jitterMs[media] += (Math.abs(transit - transitMs[media]) - jitterMs[media]) / 16;
            }
            transitMs[media] = transit;
            if (media == VIDEO) {
                if (frozen) {
                    frozen = false;
                    thawed = true;
                    frozenMs += now - lastFrameMs;
                } else if (lastFrameMs > 0) {
                    frameIntervalMs = frameIntervalMs == 0 ? now - lastFrameMs : (frameIntervalMs * 7 + now - lastFrameMs) / 8;
                }
                lastFrameMs = now;
                frameWidth = data.getShort();
                frameHeight = data.getShort();
            }
        }
        if (first) {
            observer.onFirstPacketReceived(media == AUDIO ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
        }
        if (media == VIDEO) {
            if (thawed) {
                observer.onNotifyCaton(VideoCatonStatus.NORMAL);
            }
            int color = data.getInt();
            byte[] sei = new byte[data.getShort()];
            data.get(sei);
            if (sei.length > 0) {
                observer.onSEIReceived(ByteBuffer.wrap(sei));
            }
            videoTrack.deliver(new VideoFrame(frameWidth, frameHeight, color));
        }
    }

    /** inbound-rtp for audio and video, and the candidate pair's RTT. */
    public synchronized void getStats(RTCStatsCollectorCallback callback) {
        // Here the callback runs at once on the caller's thread while this object's lock is held,
        // while the library delivers the report later from its own thread.
        Map<String, RTCStats> stats = new HashMap<>();
        for (int media = AUDIO; media <= VIDEO; media++) {
            Map<String, Object> members = new HashMap<>();
            members.put("kind", KINDS[media]);
            members.put("packetsReceived", packets[media]);
            members.put("packetsLost", (int) lost[media]);
            members.put("bytesReceived", bytes[media]);
            members.put("jitter", jitterMs[media] / 1000);
            // This is always 0 here, while the library counts the NACKs it sends.
            members.put("nackCount", 0L);
            if (media == VIDEO) {
                members.put("framesReceived", packets[VIDEO]);
                members.put("framesDecoded", packets[VIDEO]);
                members.put("framesDropped", framesDropped);
                members.put("framesPerSecond", frameIntervalMs > 0 ? 1000 / frameIntervalMs : 0.0);
                members.put("frameWidth", (long) frameWidth);
                members.put("frameHeight", (long) frameHeight);
                members.put("freezeCount", freezeCount);
                members.put("totalFreezesDuration", frozenMs / 1000.0);
            }
            stats.put("IT" + media, new RTCStats("inbound-rtp", "IT" + media, members));
        }
        if (connected) {
            Map<String, Object> pair = new HashMap<>();
            pair.put("state", "succeeded");
            pair.put("currentRoundTripTime", rttMs / 1000.0);
            stats.put("CP", new RTCStats("candidate-pair", "CP", pair));
        }
        callback.onStatsDelivered(new RTCStatsReport(stats));
    }

    /**
     * Legacy "ssrc" reports: the jitter buffer holds about twice the arrival jitter (audio at most
     * audioJitterBufferMaxPackets packets), and the current delay adds it to the last transit time.
     */
    public synchronized boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        List<StatsReport> reports = new ArrayList<>();
        for (int media = AUDIO; media <= VIDEO; media++) {
            if (track == null || track == (media == AUDIO ? audioTrack : videoTrack)) {
                long buffer = Math.round(2 * jitterMs[media]);
                if (media == AUDIO) {
                    buffer = Math.min(buffer, (long) configuration.audioJitterBufferMaxPackets * AUDIO_PACKET_MS);
                }
                reports.add(new StatsReport("ssrc_" + media + "_recv", "ssrc", new StatsReport.Value[]{
                        new StatsReport.Value("mediaType", KINDS[media]),
                        new StatsReport.Value("googCurrentDelayMs", String.valueOf(transitMs[media] + buffer)),
                        new StatsReport.Value("googJitterBufferMs", String.valueOf(buffer))}));
            }
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    public void close() {
        closed = true;
        if (timer != null) {
            timer.shutdownNow();
        }
        if (socket != null) {
            socket.close();
        }
    }

    public void dispose() {
        // Here dispose only closes, while the library also disposes the transceivers and tracks
        // and frees the native connection.
        close();
    }
}
