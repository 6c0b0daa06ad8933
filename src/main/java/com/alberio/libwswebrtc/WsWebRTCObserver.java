/*
 * Callback contract a client implements to receive errors tagged with an ErrCode, a connected
 * event, SEI payloads as ByteBuffers, a count via onNotifyCaton, WsWebRTCPortalReport statistics,
 * resolution changes, first-frame rendering and first-packet arrival by media type, with ConnState
 * listing the connection states.
 */
package com.alberio.libwswebrtc;

import java.nio.ByteBuffer;

public interface WsWebRTCObserver {
    /** 连接状态定义 */
    enum ConnState {
        // WebRTC正在建立中
        STATE_WEBRTC_CONNECTING,

        STATE_OFFER_CREATED,

        // WebRTC ICE协商完成
        STATE_ICE_COMPLETED,

        // WebRTC已经连接
        STATE_WEBRTC_CONNECTED,

        // WebRTC第一帧已渲染
        STATE_FIRST_FRAME_RENDERED,

        // WebRTC连接超时
        STATE_WEBRTC_TIMEOUT,

        // WebRTC连接失败
        STATE_CONN_FAILED,

        // WebRTC正在重试连接
        STATE_RECONNECTING,

        STATE_CONN_
    }

    /** 错误码定义 */
    enum ErrCode {
        // WebRTC被断开
        ERR_CODE_WEBRTC_DISCONN
    }

    void onWsWebrtcError(String errorMessage, ErrCode errc);

    void onEventConnected();

    void onEventSEIReceived(ByteBuffer sei);

    void onNotifyCaton(int cnt);

    void onPortalReport(WsWebRTCPortalReport report);

    void onResolutionRatioChanged(int width, int height);

    void onFirstFrameRendered();

    void onFirstPacketReceived(int mediaType);
}
