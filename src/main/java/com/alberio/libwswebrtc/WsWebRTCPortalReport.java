/*
 * Holds one snapshot of playback statistics as plain public fields: first-packet and first-frame
 * timings, decode and render frame rates and counts, freeze time, bitrates, packet loss, delays
 * and NACKs for video and audio, plus RTT and totals. The copy constructor duplicates each field
 * so a caller can keep a report that later writes to the source do not change. toString lays most
 * fields out as a three-section text block and adds a derived real_delay value.
 */
package com.alberio.libwswebrtc;

import androidx.annotation.NonNull;

import java.util.Locale;

public class WsWebRTCPortalReport {
    private final static String TAG = "WsWebRTCPortalReport";

    /**
     * Shown by toString as the first half of the FirstPktDelay/FirstFrameDelay line, in ms.
     */
    public long mFirstVideoPacketDelayMs;

    public long mFirstFrameRenderDelayMs;

    public long mSDPUseTimeMs;

    public long mConnectTimeMs;

    // 视频解码帧率，单位：帧/秒
    public float mVideoDecodeFps;

    // 视频解码平均帧率，单位：帧/秒
    public float mVideoDecoderAvgFps;

    // 视频渲染帧率，单位：帧/秒
    public float mVideoRenderFps;

    // 视频渲染接收帧数
    public long mVideoRenderReceived;

    // 视频渲染丢弃帧数
    public long mVideoRenderDropped;

    // 视频当前总卡顿时长，单位：毫秒
    public long mTotalFrozenTimeMs;

    // 视频卡顿率
    public float mFrozenRate;

    // 视频码率，单位：bps
    public long mVideoBitrate;

    // 视频接收字节数
    public long mVideoBytesReceived;

    // 解码总帧数
    public long mFramesDecoded;

    // 解码丢弃帧数
    public long mFramesDropped;

    // 解码接收帧数
    public long mFramesReceived;

    // 视频丢包数
    public int mVideoPacketsLost;

    // 视频接收包数
    public long mVideoPacketsReceived;

    // 视频宽度
    public long mFrameWidth;

    // 视频高度
    public long mFrameHeight;

    // 视频延迟，单位：ms
    public long mVideoDelayMs;

    // 视频缓冲时长，单位：ms
    public long mVideoJitterBufferDelayMs;

    // 视频NACK计数
    public long mVideoNacksSent;

    // 传输RTT时延，单位：ms
    public long mRTT;

    // sei
    public long mSeiDiff;

    /**********************************/

    // 音频首包时长，单位：ms
    public long mFirstAudioPacketDelayMs;

    // 音频丢包数
    public int mAudioPacketsLost;

    // 音频接收包数
    public long mAudioPacketsReceived;

    // 音频码率，单位：bps
    public long mAudioBitrate;

    // 音频延迟，单位：ms
    public long mAudioDelayMs;

    // 音频缓冲时长，单位：ms
    public long mAudioJitterBufferDelayMs;

    // 音频NACK计数
    public long mAudioNacksSent;

    /**
     * Printed in the transport section as AvgBitrate, converted to Mbps by dividing by 1024 twice.
     */
    public long mAverageBitRate;

    /**
     * Printed in whole seconds by integer division, so 2999 ms shows as 2 s.
     */
    public long mPlayTimeMs;

    /**
     * Copied by the copy constructor but absent from toString's output, as are mFrameWidth and
     * mFrameHeight.
     */
    public long mAudioBytesReceived;

    /**
     * Leaves every field at its Java default of zero.
     */
    public WsWebRTCPortalReport() {
    }

    /**
     * Copies all 35 fields one by one; because every field is a primitive the copy shares nothing
     * with its source, but a field added to the class stays zero in copies unless a matching line
     * is added here. A null argument throws NullPointerException on the first read.
     */
    public WsWebRTCPortalReport(WsWebRTCPortalReport cloned) {
        this.mFirstVideoPacketDelayMs = cloned.mFirstVideoPacketDelayMs;
        this.mFirstFrameRenderDelayMs = cloned.mFirstFrameRenderDelayMs;
        this.mSDPUseTimeMs = cloned.mSDPUseTimeMs;
        this.mConnectTimeMs = cloned.mConnectTimeMs;
        this.mVideoDecodeFps = cloned.mVideoDecodeFps;
        this.mVideoDecoderAvgFps = cloned.mVideoDecoderAvgFps;
        this.mVideoRenderFps = cloned.mVideoRenderFps;
        this.mVideoRenderReceived = cloned.mVideoRenderReceived;
        this.mVideoRenderDropped = cloned.mVideoRenderDropped;
        this.mTotalFrozenTimeMs = cloned.mTotalFrozenTimeMs;
        this.mFrozenRate = cloned.mFrozenRate;
        this.mVideoBitrate = cloned.mVideoBitrate;
        this.mFramesDecoded = cloned.mFramesDecoded;
        this.mFramesDropped = cloned.mFramesDropped;
        this.mFramesReceived = cloned.mFramesReceived;
        this.mVideoPacketsLost = cloned.mVideoPacketsLost;
        this.mVideoPacketsReceived = cloned.mVideoPacketsReceived;
        this.mFrameWidth = cloned.mFrameWidth;
        this.mFrameHeight = cloned.mFrameHeight;
        this.mVideoDelayMs = cloned.mVideoDelayMs;
        this.mVideoJitterBufferDelayMs = cloned.mVideoJitterBufferDelayMs;
        this.mVideoNacksSent = cloned.mVideoNacksSent;
        this.mRTT = cloned.mRTT;
        this.mFirstAudioPacketDelayMs = cloned.mFirstAudioPacketDelayMs;
        this.mAudioPacketsLost = cloned.mAudioPacketsLost;
        this.mAudioPacketsReceived = cloned.mAudioPacketsReceived;
        this.mAudioBitrate = cloned.mAudioBitrate;
        this.mAudioDelayMs = cloned.mAudioDelayMs;
        this.mAudioJitterBufferDelayMs = cloned.mAudioJitterBufferDelayMs;
        this.mAudioNacksSent = cloned.mAudioNacksSent;
        this.mAverageBitRate = cloned.mAverageBitRate;
        this.mPlayTimeMs = cloned.mPlayTimeMs;
        this.mVideoBytesReceived = cloned.mVideoBytesReceived;
        this.mAudioBytesReceived = cloned.mAudioBytesReceived;
        this.mSeiDiff = cloned.mSeiDiff;
    }

    /**
     * Builds the text in video, audio and transport sections; Locale.ENGLISH fixes '.' as the
     * decimal separator whatever the device locale is.
     */
    @NonNull
    @Override
    public String toString() {
        // With a positive mSeiDiff the real delay adds it to the video delay minus the
        // jitter-buffer delay, e.g. 120 + 80 - 30 = 170 ms; a zero or negative mSeiDiff falls back
        // to mVideoDelayMs alone, e.g. 80 ms.
        long real_delay = this.mSeiDiff > 0 ? this.mSeiDiff + this.mVideoDelayMs - this.mVideoJitterBufferDelayMs : this.mVideoDelayMs;

        // Bitrates are shown as bps / 1024 / 1024 to two decimals, so 2,097,152 bps prints as 2.00
        // Mbps; FrozenRate uses four decimals and the fps values two.
        final StringBuilder builder = new StringBuilder()
                /*视频数据*/
                .append("***** 视频数据 *****\n")
                .append("FirstPktDelay/FirstFrameDelay: ").append(mFirstVideoPacketDelayMs).append(" ms / ").append(mFirstFrameRenderDelayMs).append(" ms\n")
                .append("SDPUseTimeMs: ").append(mSDPUseTimeMs).append(" ms\n")
                .append("ConnectTimeMs: ").append(mConnectTimeMs).append(" ms\n")
                .append("DecFps/DecAvgFps/RenderFps: ").append(String.format(Locale.ENGLISH, "%.2f / %.2f / %.2f", mVideoDecodeFps, mVideoDecoderAvgFps, mVideoRenderFps)).append(" fps\n")
                .append("DecReceived/DecDecoded/DecDropped/RenderReceived/RenderDropped: ").append(mFramesReceived).append(" / ").append(mFramesDecoded).append(" / ").append(mFramesDropped)
                .append(" / ").append(mVideoRenderReceived).append(" / ").append(mVideoRenderDropped).append('\n')
                .append("TotalFrozenTime/FrozenRate: ").append(mTotalFrozenTimeMs).append(" ms / ").append(String.format(Locale.ENGLISH, "%.4f", mFrozenRate)).append('\n')
                .append(String.format(Locale.ENGLISH, "Bitrate: %.2f Mbps\n", mVideoBitrate / 1024.0 / 1024.0))
                .append("Received/Lost: ").append(mVideoPacketsReceived).append(" / ").append(mVideoPacketsLost).append('\n')
                .append("Delay/JitterDelay: ").append(this.mVideoDelayMs).append(" ms / ").append(this.mVideoJitterBufferDelayMs).append(" ms\n")
                .append("video_sei_delay: ").append(this.mSeiDiff).append(" ms\n")
                .append("real_delay: ").append(real_delay).append(" ms\n")
                .append("Nack: ").append(this.mVideoNacksSent).append('\n')

                /* 音频数据 */
                .append("***** 音频数据 *****\n")
                .append("FirstPacketDelay: ").append(this.mFirstAudioPacketDelayMs).append(" ms\n")
                .append("Received/Lost: ").append(this.mAudioPacketsReceived).append(" / ").append(this.mAudioPacketsLost).append('\n')
                .append(String.format(Locale.ENGLISH, "Bitrate: %.2f Mbps\n", this.mAudioBitrate / 1024.0 / 1024.0))
                .append("Delay/JitterDelay: ").append(this.mAudioDelayMs).append(" ms / ").append(this.mAudioJitterBufferDelayMs).append(" ms\n")
                .append("Nack: ").append(this.mAudioNacksSent).append('\n')

                /* 传输质量 */
                .append("***** 传输质量 *****\n")
                .append("RTT: ").append(this.mRTT).append(" ms\n")
                .append(String.format(Locale.ENGLISH, "AvgBitrate: %.2f Mbps\n", this.mAverageBitRate / 1024.0 / 1024.0))
                .append("PlaybackTime: ").append(this.mPlayTimeMs / 1000).append(" s\n")
                .append("VideoBytesReceived").append(this.mVideoBytesReceived).append(" Bytes\n");

        // Each call builds a new String from the current field values and does not modify the
        // report.
        return builder.toString();
    }
}
