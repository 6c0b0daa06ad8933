/*
 * Forwards a small set of static calls to native code and defines a plain holder of counters for
 * the native side. Start passes a name and an option string and returns the native result
 * unchanged. Stop, UpdateInfo and NotifyEvent each pass a String key plus their payload.
 * IntervalMsg is filled by Java callers and handed over in UpdateInfo, and its getters are marked
 * as called from native code.
 */
package org.webrtc;

/**
 * Has only static members, so callers use it without creating an instance.
 */
public class WsRTCSDK {
  /**
   * The public parameter named pipelinename reaches the native side as its first argument, named
   * id there. Nothing is checked here, so a null name or option goes straight to native code.
   */
  public static String Start(String pipelinename, String sdkopt) {
    return nativeStart(pipelinename, sdkopt);
  }

  /**
   * Passes the key straight through and returns nothing, so a failure shows only if the native
   * side throws.
   */
  public static void Stop(String id) {
    nativeStop(id);
  }

  /**
   * Set the fields before calling, since the native side reads them through the getters and any
   * field left unset reads as zero.
   */
  public static void UpdateInfo(String id, WsRTCSDK.IntervalMsg msg) {
    nativeUpdateInfo(id, msg);
  }

  /**
   * The level is a caller-chosen long and is not range-checked here, and the event text is
   * forwarded as is.
   */
  public static void NotifyEvent(String id, long level, String event) {
    nativeNotifyEvent(id, level, event);
  }

  /**
   * Declared private, so every native entry goes through the four public wrappers above.
   */
  private static native String nativeStart(String id, String opt);
  private static native void nativeStop(String id);
  private static native void nativeUpdateInfo(String pipeline, IntervalMsg msg);
  private static native void nativeNotifyEvent(String pipeline, long level, String event);

  /**
   * Static nested class, so it can be created without a WsRTCSDK instance. Its fields are public
   * and mutable with no synchronization, so one thread should fill an instance before it is handed
   * to UpdateInfo.
   */
  public static class IntervalMsg {
    public long rtt; ///< Round Trip Time in milliseconds
    public long video_packets_lost;///< Number of RTP packets lost
    public long video_packets_received;
    public long video_nacks_sent;
    public long video_first_pkt_delay;
    public long video_frame_received;
    public long video_frame_decoded;
    public long video_frame_droped;
    public long video_frame_render;
    public long video_frozen_time;
    public long video_frozen_rate;
    public long video_render_fps;
    public long audio_packets_lost;
    public long audio_packets_received;
    public long audio_nacks_sent;
    public long audio_first_pkt_delay;
    public long get_sdp_use_time_ms;
    public long connected_use_time_ms;
    public long first_show_time;
    public long reconnected;
    public long sdp_fail;
    public long sdp_conn_times;
    public long connect_succ;
    public long connect_times; /// 直播连接次数
    public long buffer_times; /// 渲染卡顿次数
    public long video_lost;///< Number of RTP packets lost
    public long audio_lost;///< Number of RTP packets lost
    public long delay_time;///< Clock latency.
    public long video_recv_bytes; ///< 从端上接受到的视频流的字节数。
    public long audio_recv_bytes; ///< 从端上接受到的音频流的字节数。
    public long video_read_num; ///< 复制视频包的次数
    public long audio_read_num; ///< 复制音频包的次数
    public long render_times; ///< 渲染次数
    public long video_first_frame_delay; ///< 视频首帧回显时间
    public long video_jitter_delay; ///< 视频抖动魔法棒
    public long video_dec_drop; ///< 视频解码器丢包
    public long video_render_drop; ///< 视频渲染丢包
    public long audio_delay_time; ///< 音频时钟差
    public long audio_jitter_delay; ///< 音频抖动魔法棒
    public long sei_diff; ///<  SEI时差显示

    /**
     * Each getter is package-private and returns one field unchanged. The annotation string names
     * the nested class for the native binding.
     */
    @CalledByNative("IntervalMsg") long getRTT(){ return rtt; }
    @CalledByNative("IntervalMsg") long getVideoPktsLost(){ return video_packets_lost; }
    @CalledByNative("IntervalMsg") long getVideoPktsRecived(){ return video_packets_received; }
    @CalledByNative("IntervalMsg") long getVideoNackssent(){ return video_nacks_sent; }
    @CalledByNative("IntervalMsg") long getVideoFirstPktDelay(){ return video_first_pkt_delay; }
    @CalledByNative("IntervalMsg") long getVideoFrameReceived(){ return video_frame_received; }
    @CalledByNative("IntervalMsg") long getVideoFrameDecoded(){ return video_frame_decoded; }
    @CalledByNative("IntervalMsg") long getVideoFrameDroped(){ return video_frame_droped; }
    @CalledByNative("IntervalMsg") long getVideoFrameRender(){ return video_frame_render; }
    @CalledByNative("IntervalMsg") long getVideoFrozenTime(){ return video_frozen_time; }
    @CalledByNative("IntervalMsg") long getVideoFrozenRate(){ return video_frozen_rate; }
    @CalledByNative("IntervalMsg") long getVideoRenderFps(){ return video_render_fps; }
    @CalledByNative("IntervalMsg") long getAudioPktsLost(){ return audio_packets_lost; }
    @CalledByNative("IntervalMsg") long getAudioPktsReceived(){ return audio_packets_received; }
    @CalledByNative("IntervalMsg") long getAudioNacksSent(){ return audio_nacks_sent; }
    /**
     * Getter names do not always mirror field names; for example, getSdpUseTimeMs reads
     * get_sdp_use_time_ms. When renaming, match on the returned field.
     */
    @CalledByNative("IntervalMsg") long getSdpUseTimeMs(){ return get_sdp_use_time_ms; }
    @CalledByNative("IntervalMsg") long getConnectedUseTimeMs(){ return connected_use_time_ms; }
    @CalledByNative("IntervalMsg") long getFirstShowTime(){ return first_show_time; }
    @CalledByNative("IntervalMsg") long getReconnected(){ return reconnected; }
    @CalledByNative("IntervalMsg") long getSDPFail(){ return sdp_fail; }
    @CalledByNative("IntervalMsg") long getSDPConnTimes(){ return sdp_conn_times; }
    @CalledByNative("IntervalMsg") long getConnectSucc(){ return connect_succ; }
    @CalledByNative("IntervalMsg") long getConnectTimes() { return connect_times; }
    @CalledByNative("IntervalMsg") long getBufferTimes() { return buffer_times; }
    @CalledByNative("IntervalMsg") long getVideoLost() { return video_lost; }
    @CalledByNative("IntervalMsg") long getAudioLost() { return audio_lost; }
    @CalledByNative("IntervalMsg") long getDelayTime() { return delay_time; }
    @CalledByNative("IntervalMsg") long getVideoRecvBytes() { return video_recv_bytes; }
    @CalledByNative("IntervalMsg") long getAudioRecvBytes() { return audio_recv_bytes; }
    @CalledByNative("IntervalMsg") long getVideoReadNum() { return video_read_num; }
    @CalledByNative("IntervalMsg") long getAudioReadNum() { return audio_read_num; }
    @CalledByNative("IntervalMsg") long getRenderTimes() { return render_times; }
    @CalledByNative("IntervalMsg") long getVideoFirstFrameDelay() { return video_first_frame_delay; }
    @CalledByNative("IntervalMsg") long getVideoJitterDelay() { return video_jitter_delay; }
    @CalledByNative("IntervalMsg") long getVideoDecDrop() { return video_dec_drop; }
    @CalledByNative("IntervalMsg") long getVideoRenderDrop() { return video_render_drop; }
    /**
     * Sits apart from the other audio getters, but native code looks methods up by name, so their
     * order here does not matter.
     */
    @CalledByNative("IntervalMsg") long getAudioFirstPktDelay() { return audio_first_pkt_delay; }
    @CalledByNative("IntervalMsg") long getAudioDelayTime() { return audio_delay_time; }
    @CalledByNative("IntervalMsg") long getAudioJitterDelay() { return audio_jitter_delay; }
    /**
     * Every field declared above has exactly one getter here. A new field needs a matching
     * annotated getter for native code to read it.
     */
    @CalledByNative("IntervalMsg") long getSeiDiff() { return sei_diff; }
  }

}
