package com.alberio.libwswebrtc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import streamserver.StreamServer;

/**
 * An app's Activity holding the view, against the stand-in server, with an observer that records
 * its callbacks. The host's main loop and clock run in step with real time only while waitFor
 * runs.
 */
class Player implements WsWebRTCObserver, Closeable {
    final StreamServer server;
    final WsWebRTCParameters params = new WsWebRTCParameters();
    final WsWebRTCSurfaceView view;
    /**
     * Callback strings in arrival order, such as "caton 1" or "size 640x360"; copy-on-write, so
     * tests can scan it while callbacks append to it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<WsWebRTCPortalReport> reports = new CopyOnWriteArrayList<>();

    Player(int width, int height, int fps) throws IOException {
        server = new StreamServer();
        server.publish("/live/cam", width, height, fps);
        params.setStreamUrl(server.url("/live/cam"));
        // setup() drives the activity through create, start and resume, so the view gets a live
        // context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new WsWebRTCSurfaceView(activity);
        activity.setContentView(view);
    }

    /**
     * Tests set params before calling this, because initilize receives them here together with
     * this observer.
     */
    Player start() {
        view.initilize(params, this);
        view.start();
        return this;
    }

    /** Runs the main loop until the condition holds; false when it did not within timeoutMs. */
    boolean waitFor(long timeoutMs, BooleanSupplier condition) {
        Clock clock = Clock.systemUTC();
        long last = clock.millis();
        long end = last + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so one that already holds returns at
            // once, even with a zero timeout.
            if (clock.millis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            long now = clock.millis();
            // Advances the main looper's clock by the wall time just slept and runs whatever fell
            // due, so timers the client posts move at real speed while the server's own threads
            // run freely.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        return true;
    }

    void play(long ms) {
        // The condition never holds, so this runs the loop for the whole ms and drops the false
        // result.
        waitFor(ms, () -> false);
    }

    boolean has(String event) {
        return events.contains(event);
    }

    long count(String event) {
        return events.stream().filter(event::equals).count();
    }

    static List<ShadowLog.LogItem> log(String tag) {
        return ShadowLog.getLogsForTag(tag);
    }

    WsWebRTCPortalReport lastReport() {
        // Throws when no report has come yet, so callers first wait for one.
        return reports.get(reports.size() - 1);
    }

    @Override
    public void close() {
        view.stop();
        server.close();
    }

    private void record(String event) {
        // Also logged, so ShadowLog shows the callbacks among the client's own lines.
        Log.d("Player", event);
        events.add(event);
    }

    @Override
    public void onWsWebrtcError(String errorMessage, ErrCode errc) {
        record("error " + errc);
    }

    @Override
    public void onEventConnected() {
        record("connected");
    }

    @Override
    public void onEventSEIReceived(ByteBuffer sei) {
        // Decodes the remaining bytes as UTF-8 and moves the buffer's position to its limit; SEI
        // bytes "hello" become "sei hello".
        record("sei " + StandardCharsets.UTF_8.decode(sei));
    }

    @Override
    public void onNotifyCaton(int cnt) {
        record("caton " + cnt);
    }

    @Override
    public void onPortalReport(WsWebRTCPortalReport report) {
        reports.add(report);
    }

    @Override
    public void onResolutionRatioChanged(int width, int height) {
        record("size " + width + "x" + height);
    }

    @Override
    public void onFirstFrameRendered() {
        record("first frame");
    }

    @Override
    public void onFirstPacketReceived(int mediaType) {
        record("first packet " + mediaType);
    }
}
