/*
 * Declares the contract of the player view: a VideoSink that callers initialize with parameters
 * and an observer, then drive through start, pause, stop and uninitilize, with audio, scale,
 * rotation and snapshot controls.
 */
package com.alberio.libwswebrtc;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import org.webrtc.VideoSink;

public interface WsWebRTCView extends VideoSink {

    enum SignalType {
        WS_SERVER
    }

    interface SnapshotCallback {
        void onSnapshot(Bitmap bitmap);
    }

    /**
     * The only values setScaleType accepts.
     */
    int SCALE_FIT = 0;
    int SCALE_FILL = 1;

    void initilize(@NonNull WsWebRTCParameters parameters, @NonNull WsWebRTCObserver observer);

    Context getContext();
    void start();

    void pause();

    void stop();

    void uninitilize();

    void mute(boolean bMute);

    void setVolume(double volume);

    void setVideoRotation(int r);

    void setScaleType(int scaleType);

    void snapshot(@NonNull WsWebRTCView.SnapshotCallback callback, float scale);
}
