/*
 * Keeps one mutable portal report that several producers update: the standard statistics, the
 * legacy ssrc statistics, the renderer's five-argument a(), and the timing setters. a() fills in
 * the averages derived from play time and returns a new report built from the live one. Bitrates
 * come from the difference between consecutive standard-statistics calls. Every method is
 * synchronized, so producers on different threads update the report one at a time.
 */
package com.alberio.libwswebrtc.client;

import com.alberio.libwswebrtc.WsWebRTCPortalReport;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.StatsReport;

/**
 * Gathers the connection's and the renderer's statistics into one portal report. Counters are
 * cumulative over the whole play: c() adds the figures of the connection being replaced to a
 * base, so the next connection's counters, which start from 0, continue from there.
 */
public class StatsCollector {
    private final WsWebRTCPortalReport report = new WsWebRTCPortalReport();
    /**
     * Play time is measured from construction, not from connecting or from the first frame.
     */
    private final long startTimeMs = System.currentTimeMillis();
    // "kind.member" -> the current connection's last value, and the totals of the connections before it.
    private final Map<String, Long> lastCounts = new HashMap<>();
    private final Map<String, Long> baseCounts = new HashMap<>();
    /**
     * These three hold the time and byte totals of the previous standard-statistics call, which
     * the bitrate calculation needs.
     */
    private long lastStatsTimeMs;
    private long lastVideoBytes;
    private long lastAudioBytes;

    private static Number number(Object value) {
        // A missing or non-numeric member counts as 0, so an absent statistic never throws.
        return value instanceof Number ? (Number) value : 0;
    }

    /**
     * Stores the scaled raw value for c() and returns it added to the totals of earlier
     * connections. For example, a base of 1000 bytes plus 250 now gives 1250. scale converts
     * units, such as seconds times 1000 to milliseconds, and the cast truncates the result.
     */
    private long count(String kind, Map<String, Object> members, String name, double scale) {
        String key = kind + "." + name;
        long value = (long) (number(members.get(name)).doubleValue() * scale);
        lastCounts.put(key, value);
        return baseCounts.getOrDefault(key, 0L) + value;
    }

    /** inbound-rtp counters of audio and video, frame size, fps, freezes and the candidate pair's RTT. */
    public synchronized void a(RTCStatsReport stats) {
        for (RTCStats stat : stats.getStatsMap().values()) {
            Map<String, Object> members = stat.getMembers();
            // The round-trip time arrives in seconds and is converted to milliseconds, so 0.0425
            // becomes 42. Every candidate pair with this member writes it, so the last one
            // iterated wins.
            if ("candidate-pair".equals(stat.getType()) && members.get("currentRoundTripTime") != null) {
                report.mRTT = (long) (number(members.get("currentRoundTripTime")).doubleValue() * 1000);
            } else if ("inbound-rtp".equals(stat.getType())) {
                String kind = String.valueOf(members.get("kind"));
                if ("video".equals(kind)) {
                    report.mVideoPacketsReceived = count(kind, members, "packetsReceived", 1);
                    report.mVideoPacketsLost = (int) count(kind, members, "packetsLost", 1);
                    report.mVideoBytesReceived = count(kind, members, "bytesReceived", 1);
                    report.mVideoNacksSent = count(kind, members, "nackCount", 1);
                    report.mFramesReceived = count(kind, members, "framesReceived", 1);
                    report.mFramesDecoded = count(kind, members, "framesDecoded", 1);
                    report.mFramesDropped = count(kind, members, "framesDropped", 1);
                    report.mTotalFrozenTimeMs = count(kind, members, "totalFreezesDuration", 1000);
                    // Frame rate and size are current values, not running totals, so they do not
                    // go through count(). The renderer's a() also writes the size.
                    report.mVideoDecodeFps = number(members.get("framesPerSecond")).floatValue();
                    report.mFrameWidth = number(members.get("frameWidth")).longValue();
                    report.mFrameHeight = number(members.get("frameHeight")).longValue();
                } else if ("audio".equals(kind)) {
                    report.mAudioPacketsReceived = count(kind, members, "packetsReceived", 1);
                    report.mAudioPacketsLost = (int) count(kind, members, "packetsLost", 1);
                    report.mAudioBytesReceived = count(kind, members, "bytesReceived", 1);
                    report.mAudioNacksSent = count(kind, members, "nackCount", 1);
                }
            }
        }
        long now = System.currentTimeMillis();
        // Needs an earlier call and a positive elapsed time; the first call only records a
        // baseline. For example, 50,000 more bytes over 500 ms gives 50,000 * 8000 / 500 = 800,000
        // bits per second. Because the totals keep growing across a c() reconnection, the
        // difference does not turn negative.
        if (lastStatsTimeMs > 0 && now > lastStatsTimeMs) {
            report.mVideoBitrate = (report.mVideoBytesReceived - lastVideoBytes) * 8000 / (now - lastStatsTimeMs);
            report.mAudioBitrate = (report.mAudioBytesReceived - lastAudioBytes) * 8000 / (now - lastStatsTimeMs);
        }
        lastStatsTimeMs = now;
        lastVideoBytes = report.mVideoBytesReceived;
        lastAudioBytes = report.mAudioBytesReceived;
    }

    /** Legacy "ssrc" reports: current delay and jitter buffer delay of audio and video. */
    public synchronized void a(StatsReport[] reports) {
        for (StatsReport stats : reports) {
            // Only legacy ssrc entries carry these delay values, so all other entries are skipped.
            if (!"ssrc".equals(stats.type)) {
                continue;
            }
            // Maps each name to its string value, so the lookups below do not scan the value
            // array.
            Map<String, String> values = new HashMap<>();
            for (StatsReport.Value value : stats.values) {
                values.put(value.name, value.value);
            }
            long delay = parse(values.get("googCurrentDelayMs"));
            long jitterBuffer = parse(values.get("googJitterBufferMs"));
            if ("video".equals(values.get("mediaType"))) {
                report.mVideoDelayMs = delay;
                report.mVideoJitterBufferDelayMs = jitterBuffer;
            } else if ("audio".equals(values.get("mediaType"))) {
                report.mAudioDelayMs = delay;
                report.mAudioJitterBufferDelayMs = jitterBuffer;
            }
        }
    }

    private static long parse(String value) {
        try {
            // A missing or non-integer value reads as 0; for example, "12.5" gives 0.
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The renderer's figures: frame size, rendered fps, frames received and dropped. */
    public synchronized void a(int width, int height, float fps, long framesReceived, long framesDropped) {
        // Overwrites the size taken from the statistics, so whichever source ran last wins.
        report.mFrameWidth = width;
        report.mFrameHeight = height;
        report.mVideoRenderFps = fps;
        report.mVideoRenderReceived = framesReceived;
        report.mVideoRenderDropped = framesDropped;
    }

    public synchronized void a(long connectTimeMs) {
        report.mConnectTimeMs = connectTimeMs;
    }

    public synchronized void b(long firstAudioPacketDelayMs) {
        report.mFirstAudioPacketDelayMs = firstAudioPacketDelayMs;
    }

    public synchronized void c(long firstVideoPacketDelayMs) {
        report.mFirstVideoPacketDelayMs = firstVideoPacketDelayMs;
    }

    public synchronized void d(long firstFrameRenderDelayMs) {
        report.mFirstFrameRenderDelayMs = firstFrameRenderDelayMs;
    }

    public synchronized void e(long sdpUseTimeMs) {
        report.mSDPUseTimeMs = sdpUseTimeMs;
    }

    /** A copy of the report, with the play time and what derives from it. */
    public synchronized WsWebRTCPortalReport a() {
        // The averages cover the whole play. For example, 1,000,000 bytes in 10,000 ms gives
        // 800,000 bits per second, and the frozen rate is the fraction of play time spent frozen.
        report.mPlayTimeMs = System.currentTimeMillis() - startTimeMs;
        // Prevents a division by zero when a() is called in the same millisecond as construction.
        if (report.mPlayTimeMs > 0) {
            report.mAverageBitRate = (report.mVideoBytesReceived + report.mAudioBytesReceived) * 8000 / report.mPlayTimeMs;
            report.mVideoDecoderAvgFps = report.mFramesDecoded * 1000f / report.mPlayTimeMs;
            report.mFrozenRate = (float) report.mTotalFrozenTimeMs / report.mPlayTimeMs;
        }
        return new WsWebRTCPortalReport(report);
    }

    /** The renderer's received-frame count, which the stall check watches. */
    public synchronized long b() {
        return report.mVideoRenderReceived;
    }

    /** A new connection replaces the current one: its counters continue from the totals so far. */
    public synchronized void c() {
        // Must run before the new connection's first statistics. For example, a base of 1000 plus
        // a last value of 250 gives a base of 1250. A second call in a row changes nothing,
        // because lastCounts is already empty.
        for (Map.Entry<String, Long> count : lastCounts.entrySet()) {
            baseCounts.merge(count.getKey(), count.getValue(), Long::sum);
        }
        lastCounts.clear();
    }
}
