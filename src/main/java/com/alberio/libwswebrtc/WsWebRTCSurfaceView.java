/*
 * Renders a remote WebRTC video stream onto a SurfaceView and drives a WebRTCClient through a
 * start, pause, stop and release lifecycle. initilize must come first: it creates the EGL context
 * that both the renderer and the client use, and registers renderer callbacks that forward stats,
 * the first-frame event and resolution changes to the client and observer. start builds the client
 * lazily and arms a one-shot connection timeout, while stop and uninitilize tear both down. Most
 * lifecycle methods and the stats and first-frame callbacks hold mLock while touching the client.
 * Errors reported by the client go through onWsWebrtcError, which stops the view before notifying
 * the observer.
 */
package com.alberio.libwswebrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alberio.libwswebrtc.client.WebRTCClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class WsWebRTCSurfaceView extends SurfaceViewRenderer implements WsWebRTCView, WsWebRTCInnerObserver {


    private static final String TAG = "WsWebRTCView";
    private EglBase mEglBase;

    private WsWebRTCObserver mWsWebrtcObserver;
    private WsWebRTCParameters mWsWebRTCParameters;
    private WebRTCClient mWsWebRTCClient;

    /**
     * Held by start, pause, stop, mute and the stats and first-frame callbacks, so those callbacks
     * never use a client that stop has already cleared.
     */
    public final Object mLock = new Object();

    /**
     * Wall-clock time set by start; the first-frame callback subtracts it, e.g. start at 1000 ms
     * and first frame at 1850 ms gives a delay of 850.
     */
    private long mStartTime = 0;
    private long mFirstFrameRenderDelay = 0;
    private boolean mFirstFrameRendered = false;
    /**
     * start and stop flip this with compareAndSet, so repeated calls act only once; while it is
     * true, start acts as a resume.
     */
    private AtomicBoolean mStarted = new AtomicBoolean(false);
    /**
     * Single thread for the connection-timeout check; created on the first start, then shut down
     * and nulled by stop or uninitilize.
     */
    private ScheduledExecutorService mPeriodExecutorService;
    private int videoWidth;
    private int videoHeight;
    private Context mCtx;

    public WsWebRTCSurfaceView(Context context) {
        super(context);
        this.mCtx = context;
    }

    public WsWebRTCSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mCtx = context;
    }

    @Override
    public void initilize(@NonNull WsWebRTCParameters parameters, @NonNull WsWebRTCObserver observer) {
        Log.d(TAG, "initilize: this:" + this.hashCode());
        mWsWebrtcObserver = observer;
        mWsWebRTCParameters = parameters;
        // The same EglBase is handed to the renderer here and to WebRTCClient in start, so start
        // needs initilize to have run first.
        mEglBase = EglBase.create();
        super.init(mEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onStats(int w, int h, float fps, long framesReceived, long framesDropped) {
                synchronized (mLock) {
                    if (null != mWsWebRTCClient) {
                        Log.d(TAG, "dxy onStats: fps " + fps + "totalDropped:" + framesDropped);
                        mWsWebRTCClient.reportVideoParams(w, h, fps, framesReceived, framesDropped);
                    }
                }
            }

            @Override
            public void onFirstFrameRendered() {
                Log.d(TAG, "onFirstFrameRendered");
                // Holds mLock as onStats does; callbacks that arrive after stop() cleared the
                // client are dropped.
                synchronized (mLock) {
                    if (mWsWebRTCClient == null) return;
                    mWsWebRTCClient.setConnState(WsWebRTCObserver.ConnState.STATE_FIRST_FRAME_RENDERED);
                    mFirstFrameRendered = true;
                    mWsWebrtcObserver.onFirstFrameRendered();
                    mFirstFrameRenderDelay = System.currentTimeMillis() - mStartTime;
                    mWsWebRTCClient.setFirstFrameRenderDelay(mFirstFrameRenderDelay);
                }
            }

            @Override
            public void onFrameResolutionChanged(int w, int h, int r) {
                Log.d(TAG, "onFrameResolutionChanged w:" + w + "x:" + h + "r:" + r);
                // Not under mLock; stores the new size and passes width and height to the
                // observer, leaving out the rotation r.
                videoWidth = w;
                videoHeight = h;
                mWsWebrtcObserver.onResolutionRatioChanged(w, h);
            }
        });
        super.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        super.setEnableHardwareScaler(true);
        super.setZOrderMediaOverlay(true);
    }


    @Override
    public void start() {
        synchronized (mLock) {
            Log.d(TAG, "start WsWebRTCView");
            if (mStarted.compareAndSet(false, true)) {
                Log.d(TAG, "start WsWebRTCView");
                mStartTime = System.currentTimeMillis();
                mFirstFrameRendered = false;
                // The client survives pause and resume and is only nulled by stop, so a new one is
                // built only on the first start after a stop.
                if (mWsWebRTCClient == null) {
                    mWsWebRTCClient = new WebRTCClient(mWsWebRTCParameters, this, mEglBase, mWsWebrtcObserver, this, mCtx);
                }
                mWsWebRTCClient.start();

                /**
                 *  防止异常情况未监听到onFirstFrameRendered从而无法停掉
                 */
                if (mPeriodExecutorService == null) {
                    mPeriodExecutorService = Executors.newScheduledThreadPool(1);
                }
                // One-shot check: if, after the connection timeout plus 5 s, the client reports
                // CONNECTED but no frame has rendered, the connection is failed through
                // onWsWebrtcError; e.g. a 10000 ms timeout is checked at 15000 ms.
                mPeriodExecutorService.schedule(new Runnable() {
                    @Override
                    public void run() {
                        WsWebRTCObserver.ConnState state = mWsWebRTCClient.getConnState();
                        if (state == WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTED) {
                            if (!mFirstFrameRendered) {
                                mWsWebRTCClient.setConnState(WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTED);
                                onWsWebrtcError("state:" + state, ErrInnerCode.ERR_CODE_WEBRTC_CONN_FAILED);
                            }
                        }
                    }
                }, mWsWebRTCParameters.getConnTimeOutInMs() + 5000, TimeUnit.MILLISECONDS);
            } else if (mStarted.get()) {
                Log.d(TAG, "resume WsWebRTCView");
                super.setFpsReduction(Float.POSITIVE_INFINITY);
                mWsWebRTCClient.unmuteAudio();
            }
            // Runs on both paths; an infinite fps reduction removes any frame-rate limit, which
            // undoes pauseVideo.
            super.setFpsReduction(Float.POSITIVE_INFINITY);
            Log.d(TAG, "start WsWebRTCView END");
        }
    }

    @Override
    public void pause() {
        synchronized (mLock) {
            Log.d(TAG, "pause WsWebRTCView");
            // Audio is muted only while started, since only then does a client exist; video is
            // paused through the renderer either way.
            if (mStarted.get()) {
                mWsWebRTCClient.muteAudio();
            }
            super.pauseVideo();
        }
    }

    @Override
    public void stop() {
        synchronized (mLock) {
            // Only the call that flips the flag from true to false tears down, so a repeated stop,
            // or the one made from onWsWebrtcError, does nothing more.
            if (mStarted.compareAndSet(true, false)) {

                // Cancels a pending timeout check so it cannot fire after the client is dropped.
                if (this.mPeriodExecutorService != null) {
                    mPeriodExecutorService.shutdownNow();
                    mPeriodExecutorService = null;
                }

                Log.d(TAG, "stop WsWebRTCView");
                super.clearImage();
                if (mWsWebRTCClient != null) {
                    mWsWebRTCClient.stop();
                    mWsWebRTCClient = null;
                }
                Log.d(TAG, "stop WsWebRTCView End");
            }
        }
    }

    @Override
    public void uninitilize() {
        // Stops the view if it is still started; the renderer and the EglBase are released
        // either way, once.
        if (mStarted.compareAndSet(true, false)) {
            super.clearImage();

            synchronized (mLock) {

                if (mWsWebRTCClient != null) {
                    mWsWebRTCClient.stop();
                    mWsWebRTCClient = null;
                }
                Log.d(TAG, "releae WsWebRTCView");
                if (this.mPeriodExecutorService != null) {
                    mPeriodExecutorService.shutdownNow();
                    mPeriodExecutorService = null;
                }
            }
        }
        // Released unconditionally and mEglBase nulled, so initilize must run again before any
        // further start.
        super.release();
        if (mEglBase != null) {
            mEglBase.release();
            mEglBase = null;
        }

    }

    @Override
    public void mute(boolean bMute) {
        synchronized (mLock) {
            Log.d(TAG, "mute: " + bMute);
            // Before start there is no client, so the choice is stored as the default volume in
            // the parameters the next client is built from: muted gives 0.0, unmuted 1.0.
            if (mStarted.get()) {
                mWsWebRTCClient.setAudioMuted(bMute);
            } else {
                mWsWebRTCParameters.setDefaultVolume(bMute ? 0.0 : 1.0);
            }
        }
    }

    @Override
    public void setVolume(double volume) {
        Log.d(TAG, "setVolume: " + volume);
        // Same split as mute: a live client gets the volume directly, otherwise it is saved in the
        // parameters.
        if (mStarted.get()) {
            mWsWebRTCClient.setVolume(volume);
        } else {
            mWsWebRTCParameters.setDefaultVolume(volume);
        }
    }

    @Override
    public void setScaleType(int scaleType) {
        // Maps the interface constants to renderer scale types; any other value is logged and
        // ignored, keeping the current scale.
        switch (scaleType) {
            case WsWebRTCView.SCALE_FIT:
                super.setScaleType(EglRenderer.ScaleType.SCALE_FIT);
                break;
            case WsWebRTCView.SCALE_FILL:
                super.setScaleType(EglRenderer.ScaleType.SCALE_FILL);
                break;
            default:
                Log.e(TAG, "invalid scale type " + scaleType + ", ignore");
                break;
        }

    }

    @Override
    public void snapshot(@NonNull final WsWebRTCView.SnapshotCallback callback, float scale) {
        Log.d(TAG, "snapshot scale " + scale);
        // Listens for the next frame scaled by scale; pending lets only the first frame through,
        // and the listener removes itself and delivers the bitmap on the UI thread through post.
        super.addFrameListener(new EglRenderer.FrameListener() {
            private boolean pending = true;

            @Override
            public void onFrame(final Bitmap bitmap) {
                if (!pending) return;
                pending = false;
                post(() -> {
                    removeFrameListener(this);
                    callback.onSnapshot(bitmap);
                });
            }
        }, scale);
    }


    @Override
    public void onWsWebrtcError(String desc, ErrInnerCode errInnerCode) {
        this.stop();
        mWsWebrtcObserver.onWsWebrtcError(desc, WsWebRTCObserver.ErrCode.ERR_CODE_WEBRTC_DISCONN);
    }
}
