/*
 * A single callback pairs a readable description with one of three fixed error categories.
 */
package com.alberio.libwswebrtc;

/**
 * Errors that the client reports to the view, which stops and passes them on to the app's
 * observer.
 */
public interface WsWebRTCInnerObserver {
    enum ErrInnerCode {
        ERR_CODE_WEBRTC_CONN_FAILED,
        ERR_CODE_WEBRTC_DISCONN,
        ERR_CODE_SIGNAL_REFUSE
    }

    void onWsWebrtcError(String desc, ErrInnerCode errInnerCode);
}
