/*
 * Stand-in for the streaming server (see README): HTTP signalling and UDP media on this machine's
 * loopback address, each on a port of its own choosing. It speaks the datagrams of the stand-in
 * org.webrtc.PeerConnection, not RTP.
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers an offer POSTed to a published path with {"message":"success","remoteSdp":{"sdp":…}}, the
 * answer built from the offer (same codecs, sendonly) plus the server's UDP candidate, and any other
 * path with another message. A session starts sending when its first binding arrives: audio every
 * 20 ms and, unless published without video, one datagram a frame at the stream's rate.
 */
public class StreamServer implements Closeable {
    public static final int COLOR = 0xFF2E7D32;
    private static final int AUDIO_MS = 20;
    // A session whose client sent no binding for this many audio packets (3 s) has gone.
    private static final int BINDING_TIMEOUT_PACKETS = 150;

    /** Every offer received, in order. */
    public final List<String> offers = new CopyOnWriteArrayList<>();
    /** When set, the body of every signalling answer instead of the usual one. */
    public volatile String rawAnswer;
    private final Map<String, int[]> streams = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService sender = Executors.newScheduledThreadPool(2);
    private final AtomicReference<byte[]> nextSei = new AtomicReference<>();
    private final AtomicInteger videoToLose = new AtomicInteger();
    private final HttpServer http;
    private final DatagramSocket udp;
    private volatile boolean paused;

    public StreamServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(0, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::signal);
        http.start();
        Thread receiver = new Thread(this::receive, "StreamServer-udp");
        receiver.setDaemon(true);
        receiver.start();
    }

    /** The signalling URL of a path, e.g. "/live/cam". */
    public String url(String path) {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + path;
    }

    /** Publishes a stream; fps 0 publishes it without video. */
    public void publish(String path, int width, int height, int fps) {
        streams.put(path, new int[]{width, height, fps});
    }

    /** While paused, no binding is echoed and no media is sent. */
    public void pause(boolean pause) {
        paused = pause;
    }

    /** The next video frame sent carries these bytes as SEI. */
    public void attachSei(byte[] sei) {
        nextSei.set(sei);
    }

    /** The next n video datagrams are counted but not sent. */
    public void loseVideo(int n) {
        videoToLose.addAndGet(n);
    }

    @Override
    public void close() {
        http.stop(0);
        sender.shutdownNow();
        udp.close();
    }

    private void signal(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String offer = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("localSdp").getString("sdp");
            offers.add(offer);
            int[] stream = streams.get(exchange.getRequestURI().getPath());
            if (rawAnswer != null) {
                answer = rawAnswer;
            } else if (stream == null) {
                answer = new JSONObject().put("message", "stream not found").toString();
            } else {
                String ufrag = offer.split("a=ice-ufrag:", 2)[1].split("\r\n")[0];
                sessions.put(ufrag, new Session(stream));
                // The answer reuses the offer's own ICE credentials and fingerprint, whereas a
                // WebRTC peer's answer would carry its own.
                String sdp = offer.replace("a=recvonly", "a=sendonly").replace("a=setup:actpass", "a=setup:passive")
                        + "a=candidate:1 1 udp 2122260223 " + udp.getLocalAddress().getHostAddress() + " " + udp.getLocalPort() + " typ host\r\n";
                answer = new JSONObject().put("message", "success").put("remoteSdp", new JSONObject().put("sdp", sdp)).toString();
            }
        } catch (JSONException | ArrayIndexOutOfBoundsException e) {
            status = 400;
            answer = e.toString();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void receive() {
        byte[] buffer = new byte[1500];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                Session session = buffer[0] == 'B' && packet.getLength() > 9
                        ? sessions.get(new String(buffer, 9, packet.getLength() - 9, StandardCharsets.UTF_8)) : null;
                if (session != null && !paused) {
                    udp.send(new DatagramPacket(buffer, packet.getLength(), packet.getSocketAddress()));
                    session.bound(packet.getSocketAddress());
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private final class Session {
        private final int width;
        private final int height;
        private final int fps;
        private SocketAddress peer;
        private int audioSeq;
        private int videoSeq;
        private int packetsSinceBinding;
        private ScheduledFuture<?> audio;
        private ScheduledFuture<?> video;

        Session(int[] stream) {
            width = stream[0];
            height = stream[1];
            fps = stream[2];
        }

        synchronized void bound(SocketAddress address) {
            packetsSinceBinding = 0;
            if (peer == null) {
                peer = address;
                audio = sender.scheduleAtFixedRate(() -> send(false), 0, AUDIO_MS, TimeUnit.MILLISECONDS);
                if (fps > 0) {
                    video = sender.scheduleAtFixedRate(() -> send(true), 0, 1000 / fps, TimeUnit.MILLISECONDS);
                }
            }
        }

        private synchronized void send(boolean isVideo) {
            if (paused) {
                return;
            }
            if (!isVideo && ++packetsSinceBinding > BINDING_TIMEOUT_PACKETS) {
                audio.cancel(false);
                if (video != null) {
                    video.cancel(false);
                }
                return;
            }
            ByteBuffer data = ByteBuffer.allocate(isVideo ? 1200 : 160);
            data.put((byte) (isVideo ? 'V' : 'A')).putInt(isVideo ? videoSeq++ : audioSeq++).putLong(System.currentTimeMillis());
            if (isVideo) {
                byte[] sei = nextSei.getAndSet(null);
                sei = sei == null ? new byte[0] : sei;
                data.putShort((short) width).putShort((short) height).putInt(COLOR).putShort((short) sei.length).put(sei);
                if (videoToLose.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                    return;
                }
            }
            try {
                udp.send(new DatagramPacket(data.array(), data.capacity(), peer));
            } catch (IOException e) {
                // The next datagram tries again.
            }
        }
    }
}
