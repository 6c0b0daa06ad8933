/*
 * Runs one WebRTC playback session from start to stop. start() builds the peer client, one worker
 * thread and one scheduler thread, registers the stream with WsRTCSDK, starts network monitoring
 * and a once-per-second health check, and arms a connect timeout. Each offer from the peer is
 * POSTed as JSON; a "success" reply carries the remote SDP, which goes back to the peer, while
 * failures are retried until retryCount reaches the configured limit and are then reported to
 * innerObserver. After CONNECTED, a periodic stats task sends per-interval deltas to WsRTCSDK and
 * full reports to the observer. stop() clears the shared flags (retryCount, reconnecting,
 * webrtcConnected) and shuts down both executors.
 */
package com.alberio.libwswebrtc.client;

import android.content.Context;
import android.util.Log;

import com.alberio.libwswebrtc.WsWebRTCInnerObserver;
import com.alberio.libwswebrtc.WsWebRTCObserver;
import com.alberio.libwswebrtc.WsWebRTCParameters;
import com.alberio.libwswebrtc.WsWebRTCPortalReport;
import com.alberio.libwswebrtc.WsWebRTCView;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoSink;
import org.webrtc.WsRTCSDK;

/**
 * Acts as the PeerClient's observer, so offer creation, connection changes, first packets and SEI
 * messages from the peer feed back into this session's state.
 */
public class WebRTCClient implements PeerClient.PeerObserver{
    /**
     * The signalling callbacks test scheduler for null and submit to it while holding this lock,
     * and stop() nulls scheduler under the same lock, so those two steps cannot interleave.
     */
    public final Object lock = new Object();
    private Context context;
    private EglBase eglBase;
    private WsWebRTCView view;
    PeerClient mPCClient;
    WsWebRTCObserver observer;
    WsWebRTCInnerObserver innerObserver;

    private ExecutorService workExecutor;
    ScheduledExecutorService scheduler;
    private ScheduledFuture<?> statFuture;
    private ScheduledFuture<?> reconnectCheckFuture;

    /**
     * True from the moment a reconnect is issued until CONNECTED arrives; while set, reconnect()
     * ignores further calls.
     */
    private boolean reconnecting = false;
    private boolean connectedNotified = false;
    /**
     * Time of the last sign of video progress seen by the health check; the data timeout is
     * measured from it.
     */
    private long lastFrameTime = -1;
    private long lastReconnectTime = 0;
    /**
     * Minus one means no sample has been taken yet, which makes the first connected tick count as
     * progress whatever the sample is.
     */
    private long lastVideoRecvTime = -1;

    /**
     * Counts both signalling retries and reconnect attempts against params.getRetryTimes(); it
     * returns to zero when the health check sees new video or on stop().
     */
    int retryCount = 0;
    private boolean webrtcConnected = false;
    private long startTime = 0;
    String streamId;
    /**
     * Stamped just before each POST, so the value handed to the stats collector on success is the
     * full signalling round trip.
     */
    long offerSentTime = 0;
    StatsCollector statsCollector;
    String remoteSdpCache = "";
    private NetworkMonitor networkMonitor = null;
    /**
     * Baseline for the deltas in updatePortalReport and source of the latency figures in
     * updateIntervalInfo; each new report replaces it.
     */
    private WsWebRTCPortalReport lastReport = new WsWebRTCPortalReport();
    /**
     * Moved forward by the peer callbacks and the connect timeout; here it is only read through
     * getConnState and in the no-frames error text.
     */
    private WsWebRTCObserver.ConnState connState = WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTING;

    WsWebRTCParameters params;

    /**
     * Only stores its arguments; no thread, peer or monitor exists until start().
     */
    public WebRTCClient(WsWebRTCParameters params, WsWebRTCView view, EglBase eglBase, WsWebRTCObserver observer, WsWebRTCInnerObserver innerObserver, Context context) {
        Logging.d("WsWebRTCClient", "init WsWebRTCClient");
        this.view = view;
        this.observer = observer;
        this.innerObserver = innerObserver;
        this.eglBase = eglBase;
        this.params = params;
        this.context = context;
    }

    /**
     * Creates each collaborator only if it is still null, so a second call reuses what already
     * exists. Both executors have a single thread, so peer setup and all scheduled work each run
     * strictly in order. When not yet connected, c and then b are called on the worker thread; any
     * exception is printed and dropped, leaving recovery to the connect timeout and the health
     * check.
     */
    private void initWebRTC() {
        Logging.d("WsWebRTCClient", "initInternalWebRTC");
        Context appContext = view.getContext().getApplicationContext();
        if (null == mPCClient){
            mPCClient = new PeerClient(appContext, eglBase, this, params);
            mPCClient.a(view);
        }
        if (workExecutor == null) {
            workExecutor = Executors.newFixedThreadPool(1);
        }
        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(1);
        }
        if (statsCollector == null) {
            statsCollector = new StatsCollector();
        }

        if (!webrtcConnected) {
            workExecutor.execute(new Runnable() {
                public void run() {
                    try {
                        mPCClient.c();
                        mPCClient.b();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Called by the health check, the connect timeout and the network-restart task, all of which
     * run on the scheduler thread. A real attempt sends one reconnected count to WsRTCSDK, stops
     * the stats task, stamps lastReconnectTime for the check task's reconnect timeout, and resets
     * startTime so the next connect time is measured from this attempt. Exceptions are printed and
     * swallowed.
     */
    final void reconnect() {
        try {
            // While reconnecting is set, further calls are ignored. It is cleared only by the
            // CONNECTED handler, by the reconnect-timeout branch of the check task or by stop().
            // Each real attempt raises retryCount, which the retry limit compares against.
            if (mPCClient != null && !reconnecting) {
                retryCount++;
                WsRTCSDK.IntervalMsg info = new WsRTCSDK.IntervalMsg();
                info.reconnected++;
                updateIntervalInfo(info);
                // startGetStat does nothing while statFuture is set, so the stats task has to be
                // cancelled here for the CONNECTED handler to start it again.
                stopGetStat();
                lastReconnectTime = System.currentTimeMillis();
                reconnecting = true;
                // The CONNECTED handler acts only while this is false, and the check task moves
                // into its reconnect-timeout branch.
                webrtcConnected = false;
                startTime = System.currentTimeMillis();

                mPCClient.b();
                Logging.d("WsWebRTCClient", "reconnect " + streamId + " retrys:" + retryCount);
            }

            // This runs even when the attempt above was skipped because a reconnect was already in
            // progress.
            if (statsCollector != null) {
                statsCollector.c();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if already running; otherwise it ticks every 1000 ms after a 1000 ms delay on
     * the scheduler thread. While connected it treats a changed, non-zero value from
     * statsCollector.b() as progress, and reconnects after params.getDataTimeoutMs() with none.
     * While a reconnect is pending it retries once that reconnect has itself outlasted the same
     * timeout. Once retryCount reaches getRetryTimes it reports ERR_CODE_WEBRTC_DISCONN instead of
     * retrying.
     */
    private void startReconnectCheck() {
        if (reconnectCheckFuture != null)
            return;
        Logging.d("WsWebRTCClient", "startReconnectCheck " + streamId);
        this.reconnectCheckFuture = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mPCClient == null) {
                        Logging.d("WsWebRTCClient", "startReconnectCheck mPCClient is null" + streamId);
                    } else {
                        if (statsCollector != null) {
                            long now = System.currentTimeMillis();
                            if (webrtcConnected) {
                                long currentVideoRecv = statsCollector.b();
                                // && binds tighter than ||, so this means changed and non-zero, or
                                // first sample. Example: lastVideoRecvTime is -1 and the sample is
                                // 0, so it is accepted and stored as 0; a second 0 on the next
                                // tick is unchanged and does not count.
                                if (currentVideoRecv != lastVideoRecvTime && currentVideoRecv != 0 || lastVideoRecvTime == -1) {
                                    lastFrameTime = now;
                                    lastVideoRecvTime = currentVideoRecv;
                                    if (retryCount > 0) {
                                        Logging.d("WsWebRTCClient", "reconnect success");
                                    }
                                    retryCount = 0;
                                }

                                // Example: timeout 5000 and last progress at 10000; a tick at
                                // 15001 sees 5001 > 5000 and acts. With one-second ticks,
                                // detection lags the timeout by at most about one second.
                                if (now - lastFrameTime > params.getDataTimeoutMs()) {
                                    Logging.d("WsWebRTCClient", "ReconnectCheck " + streamId + " mRetryTimes:" + retryCount + " mLastGetRenderFrameMs:" + lastFrameTime + " mLastVideoRenderRecv:" + lastVideoRecvTime + " diff:" + (now - lastFrameTime) + " retrys:" + retryCount);
                                    if (retryCount < params.getRetryTimes()) {
                                        Logging.d("WsWebRTCClient", "reconnect by video frames timeout:" + (now - lastFrameTime) + " retrys:" + retryCount);
                                        reconnect();
                                        // Restarts the silence window, so once the link is back
                                        // the next timeout counts from this attempt rather than
                                        // firing at once on the old stamp.
                                        lastFrameTime = now;
                                    } else {
                                        // Nothing here moves lastFrameTime, so once retries are
                                        // exhausted this error repeats every tick until frames
                                        // resume or stop() cancels the task.
                                        innerObserver.onWsWebrtcError("error: not video frames to render:" + (now - lastFrameTime) + "state:" + connState, WsWebRTCInnerObserver.ErrInnerCode.ERR_CODE_WEBRTC_DISCONN);
                                    }
                                }
                            } else {
                                if (reconnecting) {
                                    if (now - lastReconnectTime > params.getDataTimeoutMs()) {
                                        if (retryCount < params.getRetryTimes()) {
                                            Logging.d("WsWebRTCClient", "reconnect by reconnect timeout:" + (now - lastFrameTime));
                                            // This must be cleared first, because reconnect()
                                            // ignores calls while it is set.
                                            reconnecting = false;
                                            reconnect();
                                        } else {
                                            innerObserver.onWsWebrtcError("error: reconnect timeout:" + (now - lastReconnectTime), WsWebRTCInnerObserver.ErrInnerCode.ERR_CODE_WEBRTC_DISCONN);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Swallowing the exception keeps the check alive: a fixed-rate task that
                    // throws is never run again.
                    e.printStackTrace();
                }
            }
        }, 1000L, 1000L, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(true) also interrupts a tick that is running; nulling the future lets
     * startReconnectCheck schedule a new one.
     */
    private void stopReconnectCheck() {
        try {
            if (this.reconnectCheckFuture != null) {
                boolean ret = this.reconnectCheckFuture.cancel(true);
                Log.d("WsWebRTCClient", "stopGetStat return " + ret);
                this.reconnectCheckFuture = null;
            }
        } catch (Exception e) {
            Log.d("WsWebRTCClient", "Failed to stop getting statistics");
        }
    }

    /**
     * The caller fills in its counters (such as connect_succ) and this adds the latency figures
     * from lastReport, the latest stats report, not fresh ones. The frozen rate is scaled by 1000
     * and truncated: 0.0375 becomes 37.
     */
    private void updateIntervalInfo(WsRTCSDK.IntervalMsg info) {
        info.delay_time = lastReport.mVideoDelayMs;
        info.video_jitter_delay = lastReport.mVideoJitterBufferDelayMs;
        info.audio_delay_time = lastReport.mAudioDelayMs;
        info.audio_jitter_delay = lastReport.mAudioJitterBufferDelayMs;
        info.sei_diff = lastReport.mSeiDiff;
        info.rtt = lastReport.mRTT;
        info.video_frozen_rate = (long) (lastReport.mFrozenRate * 1000);
        info.video_render_fps = (long)lastReport.mVideoRenderFps;
        WsRTCSDK.UpdateInfo(streamId, info);
    }

    /**
     * The counters in the report are cumulative, so each one is sent as the difference from
     * lastReport; delays, jitter, RTT, SEI difference, render fps and frozen rate are gauges and
     * are sent as they are. Example: 150000 video bytes now and 100000 last time send
     * video_recv_bytes 50000.
     */
    private void updatePortalReport(WsWebRTCPortalReport info) {
        // 计算本次状态与上次状态的差值
        WsRTCSDK.IntervalMsg infoMsg = new WsRTCSDK.IntervalMsg();
        infoMsg.video_lost = info.mVideoPacketsLost - lastReport.mVideoPacketsLost;
        infoMsg.audio_lost = info.mAudioPacketsLost - lastReport.mAudioPacketsLost;
        infoMsg.delay_time = info.mVideoDelayMs;
        infoMsg.video_first_pkt_delay = info.mFirstVideoPacketDelayMs - lastReport.mFirstVideoPacketDelayMs;
        infoMsg.video_first_frame_delay = info.mFirstFrameRenderDelayMs - lastReport.mFirstFrameRenderDelayMs;
        // Takes the same difference as video_first_frame_delay.
        infoMsg.first_show_time = info.mFirstFrameRenderDelayMs - lastReport.mFirstFrameRenderDelayMs;
        infoMsg.video_jitter_delay = info.mVideoJitterBufferDelayMs;
        infoMsg.video_dec_drop = info.mFramesDropped - lastReport.mFramesDropped;
        infoMsg.video_render_drop = info.mVideoRenderDropped - lastReport.mVideoRenderDropped;
        infoMsg.audio_first_pkt_delay = info.mFirstAudioPacketDelayMs - lastReport.mFirstAudioPacketDelayMs;
        infoMsg.audio_delay_time = info.mAudioDelayMs;
        infoMsg.audio_jitter_delay = info.mAudioJitterBufferDelayMs;
        infoMsg.video_recv_bytes = info.mVideoBytesReceived - lastReport.mVideoBytesReceived;
        infoMsg.audio_recv_bytes = info.mAudioBytesReceived - lastReport.mAudioBytesReceived;
        infoMsg.sei_diff = info.mSeiDiff;
        infoMsg.rtt = info.mRTT;
        infoMsg.video_packets_lost = info.mVideoPacketsLost - lastReport.mVideoPacketsLost;
        infoMsg.video_packets_received = info.mVideoPacketsReceived - lastReport.mVideoPacketsReceived;
        infoMsg.video_nacks_sent = info.mVideoNacksSent - lastReport.mVideoNacksSent;
        infoMsg.video_frame_received = info.mFramesReceived - lastReport.mFramesReceived;
        infoMsg.video_frame_decoded = info.mFramesDecoded - lastReport.mFramesDecoded;
        infoMsg.video_frame_droped = info.mFramesDropped - lastReport.mFramesDropped;
        infoMsg.video_frame_render = info.mVideoRenderReceived - lastReport.mVideoRenderReceived;
        infoMsg.video_frozen_time = info.mTotalFrozenTimeMs - lastReport.mTotalFrozenTimeMs;
        infoMsg.video_frozen_rate = (long)(info.mFrozenRate * 1000);
        infoMsg.video_render_fps = (long)info.mVideoRenderFps;
        infoMsg.audio_packets_lost = info.mAudioPacketsLost - lastReport.mAudioPacketsLost;
        infoMsg.audio_packets_received = info.mAudioPacketsReceived - lastReport.mAudioPacketsReceived;
        infoMsg.audio_nacks_sent = info.mAudioNacksSent - lastReport.mAudioNacksSent;
        infoMsg.get_sdp_use_time_ms = info.mSDPUseTimeMs - lastReport.mSDPUseTimeMs;
        infoMsg.connected_use_time_ms = info.mConnectTimeMs - lastReport.mConnectTimeMs;
        WsRTCSDK.UpdateInfo(streamId, infoMsg);
        Logging.d("WsWebRTCClient", "UpdateInfo " + streamId + " " + infoMsg.video_recv_bytes + " " + info.mVideoBytesReceived);
        // 保存本次状态
        lastReport = info;
    }

    /**
     * The log line comes before the guard, so it also appears when an existing task makes the call
     * a no-op. The first run is after 1000 ms and then every statsIntervalInMs;
     * ScheduledExecutorService rejects a period of zero or less with IllegalArgumentException.
     */
    private void startGetStat(int statsIntervalInMs) {
        Logging.d("WsWebRTCClient", "startGetStat " + streamId + " " + statsIntervalInMs);
        if (statFuture != null)
            return;
        statFuture = scheduler.scheduleAtFixedRate(new StatsTask(this, statsIntervalInMs), 1000L, statsIntervalInMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Nulling statFuture is what allows startGetStat to schedule a new task later.
     */
    private void stopGetStat() {
        try {
            if (this.statFuture != null) {
                boolean ret = this.statFuture.cancel(true);
                Log.d("WsWebRTCClient", "stopGetStat return " + ret);
                this.statFuture = null;
            }
        } catch (Exception e) {
            Log.d("WsWebRTCClient", "Failed to stop getting statistics");
        }
    }

    /**
     * Rethrows the checked JSONException unchecked, so sendOffer needs no try block.
     */
    private void putJson(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds {"localSdp":{"sdp":...,"type":"offer"},"version":"v1.0"} and counts one
     * sdp_conn_times before posting. The retry tasks call this again with the same sdp and url, so
     * every retry resends the original offer and restamps offerSentTime. The SignalCallback passed
     * along carries sdp and url for those retries.
     */
    final void sendOffer(String sdp, final String url) {
        JSONObject json = new JSONObject();
        JSONObject sdpJson = new JSONObject();
        putJson(sdpJson, "sdp", sdp);
        putJson(sdpJson, "type", "offer");
        putJson(json, "localSdp", sdpJson);
        putJson(json, "version", "v1.0");
        Log.d("WsWebRTCClient", "Connecting to server: " + url);
        Log.d("WsWebRTCClient", "send offer sdp: " + sdp);
        WsRTCSDK.IntervalMsg msg = new WsRTCSDK.IntervalMsg();
        msg.sdp_conn_times++;
        updateIntervalInfo(msg);
        offerSentTime = System.currentTimeMillis();
        new HttpRequest("POST", url, json.toString(), new SignalCallback(this, sdp, url)).a();
    }

    /**
     * Does nothing if a monitor already exists; the listener is attached before a(context) is
     * called.
     */
    private void startNetworkMonitor(Context context)
    {
        if (networkMonitor != null)
            return;
        networkMonitor = new NetworkMonitor();
        networkMonitor.a(new NetChangeListener(this));
        networkMonitor.a(context);
    }

    /**
     * Nulling the field lets a later startNetworkMonitor create a fresh monitor.
     */
    private void stopNetworkMonitor()
    {
        if (networkMonitor != null) {
            networkMonitor.a();
            networkMonitor = null;
        }
    }

    public void setConnState(WsWebRTCObserver.ConnState state)
    {
        connState = state;
    }

    public WsWebRTCObserver.ConnState getConnState() {
        return connState;
    }

    /**
     * startTime is set first so later elapsed-time figures include setup. initWebRTC creates the
     * scheduler, which the reconnect check and the connect timeout below both need.
     */
    public void start() {
        startTime = System.currentTimeMillis();
        initWebRTC();
        streamId = WsRTCSDK.Start(params.getStreamUrl(), params.getCustomerID());
        Logging.d("WsWebRTCClient", "Start WebRTC " + streamId);
        startNetworkMonitor(context);
        startReconnectCheck();
        // A one-shot connect timeout. It is never cancelled, but if CONNECTED has already set
        // webrtcConnected it does nothing; otherwise it marks STATE_WEBRTC_TIMEOUT and reconnects.
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                if(!webrtcConnected){
                    connState = WsWebRTCObserver.ConnState.STATE_WEBRTC_TIMEOUT;
                    reconnect();
                }
            }
        }, params.getConnTimeOutInMs(), TimeUnit.MILLISECONDS);
    }

    /**
     * Like unmuteAudio, setAudioMuted and setVolume, this is a no-op when no peer client exists,
     * that is before start() or after stop().
     */
    public void muteAudio() {
        if(null != mPCClient) {
            mPCClient.a(true);
        }
    }

    public void unmuteAudio() {
        if(null != mPCClient) {
            mPCClient.a(false);
        }
    }

    /**
     * WsRTCSDK.Stop runs before the lock is taken; the rest runs under the lock so the signalling
     * callbacks see either the live scheduler or null. The flags are reset first, then the check
     * and stats tasks are cancelled, the peer client is released and both executors are shut down
     * with interruption.
     */
    public void stop(){
        Logging.d("WsWebRTCClient", "Stop WebRTC " + streamId);
        WsRTCSDK.Stop(streamId);
        synchronized (lock) {
            stopNetworkMonitor();
            webrtcConnected = false;
            // Cleared so that the first CONNECTED after the next start() notifies the observer
            // again.
            connectedNotified = false;
            reconnecting = false;
            retryCount = 0;
            stopReconnectCheck();
            if (mPCClient != null) {
                stopGetStat();
                mPCClient.a();
                mPCClient.a((VideoSink) null);
                mPCClient = null;
            }

            if (workExecutor != null) {
                workExecutor.shutdownNow();
                workExecutor = null;
            }

            if (scheduler != null) {
                scheduler.shutdownNow();
                scheduler = null;
            }
            statsCollector = null;
            reconnectCheckFuture = null;
            // Back to the sentinel, so the first connected tick after a restart counts as
            // progress.
            lastVideoRecvTime = -1;
        }
        Logging.d("WsWebRTCClient", "Stop WebRTC END" + streamId);
    }

    public void setAudioMuted(boolean mute){
        if (mPCClient != null) {
            mPCClient.a(mute);
        }
    }

    public void setVolume(double volume) {
        if (mPCClient != null) {
            mPCClient.a(volume);
        }
    }

    /**
     * This and reportVideoParams forward to the stats collector and are ignored when it is null,
     * before start() or after stop().
     */
    public void setFirstFrameRenderDelay(long delayMs) {
        if (statsCollector != null) {
            statsCollector.d(delayMs);
        }
    }

    public void reportVideoParams(int width, int height, float fps, long framesReceived, long framesDropped) {
        if (statsCollector != null) {
            statsCollector.a(width, height, fps, framesReceived, framesDropped);
        }
    }

    /**
     * The offer is posted to the same stream URL that was registered with WsRTCSDK.Start.
     */
    @Override
    public void onOfferCreated(String sdp) {
        connState = WsWebRTCObserver.ConnState.STATE_OFFER_CREATED;
        sendOffer(sdp, params.getStreamUrl());
    }

    /**
     * Candidates are only logged; nothing is signalled apart from the offer SDP.
     */
    @Override
    public void onIceCandidate(String sdp, String eventId, int index) {
        Log.d("WsWebRTCClient", "onIceCandidate");
    }

    /**
     * Only COMPLETED updates connState; every other ICE state leaves it unchanged.
     */
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        if(state == PeerConnection.IceConnectionState.COMPLETED){
            connState = WsWebRTCObserver.ConnState.STATE_ICE_COMPLETED;
        }
    }

    /**
     * Only CONNECTED has an effect. Its work is handed to the single scheduler thread so it runs
     * in order with the health check, the retries and the stats task that read the same fields.
     * After stop() the scheduler is null and the event is ignored.
     */
    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState status) {
        Log.d("WsWebRTCClient", "onConnectionChange status: " + status);
        if (status == PeerConnection.PeerConnectionState.CONNECTED) {
            if (scheduler != null) {
                scheduler.execute(new Runnable() {
                    public void run() {
                        // The guard makes a repeated CONNECTED a no-op. After a reconnect the flag
                        // is false again, so this block runs once more: it restarts stats, counts
                        // connect_succ and passes the time since startTime. Example: startTime
                        // 1000 and now 1850 give 850.
                        if (!webrtcConnected) {
                            webrtcConnected = true;
                            reconnecting = false;
                            startGetStat(params.getPortalReportPeriodInMs());
                            connState = WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTED;
                            WsRTCSDK.IntervalMsg msg = new WsRTCSDK.IntervalMsg();
                            msg.connect_succ++;
                            updateIntervalInfo(msg);
                            if (startTime > 0 && statsCollector != null ) {
                                statsCollector.a(System.currentTimeMillis() - startTime);
                            }
                            // The observer hears onEventConnected once per start(), not again
                            // after reconnects.
                            if (!connectedNotified) {
                                connectedNotified = true;
                                observer.onEventConnected();
                            }
                        }
                    }
                });
            }
        }
        Log.d("WsWebRTCClient", "onConnectionChange status end:  " + status);
    }

    /**
     * CATON reaches the observer as 1 and any other status as 0; only CATON adds a buffer_times
     * count.
     */
    @Override
    public void onNotifyCaton(PeerConnection.VideoCatonStatus status) {
        Log.d("WsWebRTCClient", "onNotifyCaton status: " + status);
        if (status == PeerConnection.VideoCatonStatus.CATON) {
            observer.onNotifyCaton(1);
            WsRTCSDK.IntervalMsg msg = new WsRTCSDK.IntervalMsg();
            msg.buffer_times++;
            updateIntervalInfo(msg);
        } else {
            observer.onNotifyCaton(0);
        }
    }

    /**
     * Audio is reported as 0 and video as 1, each with the time since startTime; other media types
     * are ignored.
     */
    @Override
    public void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {
        Log.d("WsWebRTCClient", "onFirstPacketReceived: " + mediaType);
        if (MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO == mediaType) {
            observer.onFirstPacketReceived(0);
            statsCollector.b(System.currentTimeMillis() - startTime);
        } else if (MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO == mediaType) {
            observer.onFirstPacketReceived(1);
            statsCollector.c(System.currentTimeMillis() - startTime);
        }
    }

    /**
     * The SEI buffer is passed to the observer unchanged.
     */
    @Override
    public void onSEIReceived(ByteBuffer msg) {
        observer.onEventSEIReceived(msg);
    }

    /**
     * Holding the lock keeps stop() from nulling mPCClient mid-call. onPostResponse already holds
     * this lock when it calls here, which is allowed because Java monitors are reentrant.
     */
    public void setRemoteDescription(String sdp) {
        synchronized (lock) {
            if (mPCClient != null) {
                mPCClient.a(sdp);
                WsRTCSDK.IntervalMsg msg = new WsRTCSDK.IntervalMsg();
                msg.connect_times = 1L;
                updateIntervalInfo(msg);
            }
        }
    }

    /**
     * Keeps the offer's sdp and url so the retry tasks can resend exactly the same request.
     */
    static class SignalCallback implements HttpRequest.HttpCallback {
        final WebRTCClient client;
        final String sdp;
        final String url;

        SignalCallback(WebRTCClient client, String sdp, String url) {
            this.client = client;
            this.sdp = sdp;
            this.url = url;
        }

        /**
         * A transport failure counts one sdp_fail and moves the retry decision onto the scheduler
         * thread; after stop() the error is dropped.
         */
        @Override
        public void onPostError(String errMsg) {
            Log.e("WsWebRTCClient", "connection error: " + errMsg);
            WsRTCSDK.IntervalMsg msg = new WsRTCSDK.IntervalMsg();
            msg.sdp_fail++;
            client.updateIntervalInfo(msg);
            synchronized(client.lock) {
                if (client.scheduler == null) {
                    return;
                }
                client.scheduler.execute(new NetworkRetryTask(this, errMsg));
            }
        }

        /**
         * Expects {"message":"success","remoteSdp":{"sdp":...}}. Any other message is retried like
         * a network error; a missing key throws JSONException and goes to the error path below.
         */
        @Override
        public void onPostResponse(String response) {
            try {
                Log.e("WsWebRTCClient", "GET POST response: " + response);
                JSONObject jsonResponse = new JSONObject(response);
                String message = jsonResponse.getString("message");
                if (!message.equals("success")) {
                    Log.e("WsWebRTCClient", "GET POST error: " + message);
                    WsRTCSDK.IntervalMsg msg = new WsRTCSDK.IntervalMsg();
                    msg.sdp_fail++;
                    client.updateIntervalInfo(msg);
                    synchronized(client.lock) {
                        if (client.scheduler != null) {
                            client.scheduler.execute(new SignalRetryTask(this, message));
                        }
                    }
                } else {
                    synchronized(client.lock) {
                        // Round-trip time from stamping the offer to the successful reply.
                        if (client.offerSentTime > 0 && client.statsCollector != null) {
                            client.statsCollector.e(System.currentTimeMillis() - client.offerSentTime);
                        }
                        client.remoteSdpCache = jsonResponse.getJSONObject("remoteSdp").getString("sdp");
                        Log.d("WsWebRTCClient", "set cache sdp: " + client.remoteSdpCache);
                        client.setRemoteDescription(client.remoteSdpCache);
                    }
                }
            } catch (JSONException e) {
                // A parse failure is counted as sdp_fail and reported as ERR_CODE_SIGNAL_REFUSE at
                // once, with no retry.
                Log.d("WsWebRTCClient", "response JSON parsing error: " + e.toString());
                WsRTCSDK.IntervalMsg msg = new WsRTCSDK.IntervalMsg();
                msg.sdp_fail++;
                client.updateIntervalInfo(msg);
                client.innerObserver.onWsWebrtcError("json parsing error: " + e.toString(), WsWebRTCInnerObserver.ErrInnerCode.ERR_CODE_SIGNAL_REFUSE);
            }
        }

        /**
         * Because retryCount is shared with reconnect(), reconnect attempts also use up this
         * budget. Example: with a limit of 3, a count of 3 raises ERR_CODE_WEBRTC_CONN_FAILED,
         * while a count of 2 becomes 3 and the offer is resent after getRetryIntervalInMs.
         */
        static class NetworkRetryTask implements Runnable {
            final SignalCallback signal;
            final String errMsg;

            NetworkRetryTask(SignalCallback signal, String errMsg) {
                this.signal = signal;
                this.errMsg = errMsg;
            }

            public void run() {
                if (signal.client.retryCount >= signal.client.params.getRetryTimes()) {
                    signal.client.innerObserver.onWsWebrtcError("network error: " + errMsg, WsWebRTCInnerObserver.ErrInnerCode.ERR_CODE_WEBRTC_CONN_FAILED);
                } else {
                    ++signal.client.retryCount;
                    if (signal.client.scheduler != null) {
                        signal.client.scheduler.schedule(new RetryPostTask(this), signal.client.params.getRetryIntervalInMs(), TimeUnit.MILLISECONDS);
                    }
                }
            }

            /**
             * The count logged here has already been raised by NetworkRetryTask.
             */
            static class RetryPostTask implements Runnable {
                final NetworkRetryTask task;
                RetryPostTask(NetworkRetryTask task) {
                    this.task = task;
                }

                public void run() {
                    Log.e("WsWebRTCClient", "GET POST retrys: " + task.signal.client.retryCount);
                    task.signal.client.sendOffer(task.signal.sdp, task.signal.url);
                }
            }
        }

        /**
         * Uses the same retry budget and delay as NetworkRetryTask, but reports exhaustion as
         * ERR_CODE_SIGNAL_REFUSE.
         */
        static class SignalRetryTask implements Runnable {
            final SignalCallback signal;
            final String message;
            SignalRetryTask(SignalCallback signal, String message) {
                this.signal = signal;
                this.message = message;
            }

            public void run() {
                if (signal.client.retryCount >= signal.client.params.getRetryTimes()) {
                    signal.client.innerObserver.onWsWebrtcError("connection error: " + message, WsWebRTCInnerObserver.ErrInnerCode.ERR_CODE_SIGNAL_REFUSE);
                } else {
                    ++signal.client.retryCount;
                    if (signal.client.scheduler != null) {
                        signal.client.scheduler.schedule(new RetrySignalPostTask(this), signal.client.params.getRetryIntervalInMs(), TimeUnit.MILLISECONDS);
                    }
                }
            }

            /**
             * Resends the original offer through sendOffer, which restamps offerSentTime and
             * counts another sdp_conn_times.
             */
            static class RetrySignalPostTask implements Runnable {
                final SignalRetryTask task;
                RetrySignalPostTask(SignalRetryTask task) {
                    this.task = task;
                }

                public void run() {
                    Log.e("WsWebRTCClient", "GET POST retrys: " + task.signal.client.retryCount);
                    task.signal.client.sendOffer(task.signal.sdp, task.signal.url);
                }
            }
        }
    }

    /**
     * The new network type is ignored; any change triggers a reconnect, but only when auto-restart
     * is enabled.
     */
    static class NetChangeListener implements NetworkMonitor.NetworkChangeListener {
        final WebRTCClient client;
        NetChangeListener(WebRTCClient client) {
            this.client = client;
        }

        @Override
        public void onNetTypeChanged(int type) {
            Log.d("WsWebRTCClient", "the connection had changed nettype autorestart:" + client.params.isEnableAutoRestart());
            if (!client.params.isEnableAutoRestart()) {
                return;
            } else {
                if (client.scheduler == null) {
                    return;
                }
                // Runs reconnect on the scheduler thread, in order with the health check.
                client.scheduler.execute(new RestartTask(this));
            }
        }

        static class RestartTask implements Runnable {
            final NetChangeListener listener;
            RestartTask (NetChangeListener listener) {
                this.listener = listener;
            }
            public void run() {
                listener.client.reconnect();
            }
        }
    }

    /**
     * On each period it issues both stats requests, then at once takes the collector's report,
     * sends its deltas to WsRTCSDK and gives the full report to the observer. The report is read
     * right after the requests are issued, not after their callbacks run.
     */
    static class StatsTask implements Runnable {
        final WebRTCClient client;
        final int interval;
        StatsTask (WebRTCClient client, int interval) {
            this.client = client;
            this.interval = interval;
        }
        public void run() {
            try {
                if (client.mPCClient == null) {
                    Logging.d("WsWebRTCClient", "startGetStat1 mPCClient is null" + client.streamId + " " + interval);
                } else {
                    client.mPCClient.a(new RTCStatsCallback(this));
                    client.mPCClient.a(new StatsObserverAdapter(this), null);
                    WsWebRTCPortalReport info = client.statsCollector.a();
                    client.updatePortalReport(info);
                    client.observer.onPortalReport(info);
                }
            } catch (Exception e) {
                // Swallowing keeps the fixed-rate stats task scheduled; an exception that escaped
                // would stop all later runs.
                e.printStackTrace();
            }
        }

        /**
         * Hands reports from the older StatsObserver interface to the stats collector.
         */
        static class StatsObserverAdapter implements StatsObserver {
            final StatsTask task;
            StatsObserverAdapter(StatsTask task) {
                this.task = task;
            }

            public void onComplete(final StatsReport[] reports) {
                task.client.statsCollector.a(reports);
            }
        }

        /**
         * Hands reports from RTCStatsCollectorCallback to the stats collector's RTCStatsReport
         * overload.
         */
        static class RTCStatsCallback implements RTCStatsCollectorCallback {
            final StatsTask task;
            RTCStatsCallback(StatsTask task) {
                this.task = task;
            }

            public void onStatsDelivered(RTCStatsReport report) {
                task.client.statsCollector.a(report);
            }
        }
    }
}
