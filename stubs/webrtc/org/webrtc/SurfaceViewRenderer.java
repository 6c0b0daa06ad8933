/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Renders nothing on screen: it counts the frames it receives, drops or renders, reports the first
 * frame, size changes and stats, and hands frame listeners a Bitmap of the frame's colour.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final Map<EglRenderer.FrameListener, Float> frameListeners = new ConcurrentHashMap<>();
    private volatile RendererCommon.RendererEvents rendererEvents;
    private volatile float maxFps = Float.POSITIVE_INFINITY;
    private volatile int rotation;
    private volatile RendererCommon.ScalingType scalingType;
    private volatile EglRenderer.ScaleType scaleType;
    private volatile boolean hardwareScaler;
    private volatile boolean cleared = true;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private long framesReceived;
    private long framesDropped;
    private long lastRenderMs;
    private long statsStartMs;
    private long statsFramesRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The shared EGL context is ignored here, while the library's init builds its renderer on it.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        rendererEvents = events;
    }

    public void release() {
        rendererEvents = null;
        frameListeners.clear();
    }

    /**
     * The scaling type is only stored here, while the library uses it to measure the view's
     * layout.
     */
    public void setScalingType(RendererCommon.ScalingType type) {
        scalingType = type;
    }

    public void setScaleType(EglRenderer.ScaleType type) {
        scaleType = type;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    /** 0 drops every frame, infinity renders all, anything between caps the rendered rate. */
    public void setFpsReduction(float fps) {
        maxFps = fps;
    }

    public void pauseVideo() {
        setFpsReduction(0f);
    }

    /** Nothing is drawn; the next frame counts as the first again. */
    public void clearImage() {
        cleared = true;
    }

    /** Turns what is shown and what frame listeners get by r degrees. */
    public void setVideoRotation(int r) {
        rotation = r;
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        frameListeners.put(listener, scale);
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        frameListeners.remove(listener);
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events = rendererEvents;
        if (events == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (statsStartMs == 0) {
            statsStartMs = now;
        }
        framesReceived++;
        if (cleared) {
            cleared = false;
            firstFrameRendered = false;
            frameWidth = 0;
            frameHeight = 0;
        }
        if (maxFps == 0f || now - lastRenderMs < 1000 / maxFps) {
            framesDropped++;
        } else {
            lastRenderMs = now;
            statsFramesRendered++;
            if (!firstFrameRendered) {
                firstFrameRendered = true;
                events.onFirstFrameRendered();
            }
            if (frame.getWidth() != frameWidth || frame.getHeight() != frameHeight) {
                frameWidth = frame.getWidth();
                frameHeight = frame.getHeight();
                events.onFrameResolutionChanged(frameWidth, frameHeight, rotation);
            }
            boolean turned = rotation % 180 != 0;
            // Every listener stays registered and gets a bitmap for each rendered frame, while the
            // library removes a listener after its first bitmap.
            for (Map.Entry<EglRenderer.FrameListener, Float> listener : frameListeners.entrySet()) {
                float scale = listener.getValue();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) ((turned ? frameHeight : frameWidth) * scale)),
                        Math.max(1, (int) ((turned ? frameWidth : frameHeight) * scale)), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(frame.getColor());
                listener.getKey().onFrame(bitmap);
            }
        }
        if (now - statsStartMs >= 1000) {
            events.onStats(frameWidth, frameHeight, statsFramesRendered * 1000f / (now - statsStartMs), framesReceived, framesDropped);
            statsStartMs = now;
            statsFramesRendered = 0;
        }
    }
}
