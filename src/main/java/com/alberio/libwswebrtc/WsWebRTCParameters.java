/*
 * Mutable holder of player settings whose defaults come from field initializers: stream URL,
 * signalling type, hardware decoding, audio codec, DTLS, logging level and sink, connection
 * timeout and retry policy, report period, volume, audio jitter-buffer tuning, customer ID, SEI
 * callback and auto restart. Only the logging level is range-checked; every other setter stores
 * its argument exactly as given.
 */
package com.alberio.libwswebrtc;

import androidx.annotation.Nullable;

import java.security.InvalidParameterException;

public class WsWebRTCParameters {
    /**
     * Has no default, so getStreamUrl returns null until setStreamUrl is called.
     */
    private String mStreamUrl;
    private boolean mEnableHw = true;
    private int mAudioFormat = WsWebRTCParameters.OPUS;
    private boolean mDisableDTLS = false;
    private WsWebRTCView.SignalType mSignalType = WsWebRTCView.SignalType.WS_SERVER;
    /**
     * Defaults to LOG_NONE, the highest of the level values.
     */
    private int mLoggingLevel = LOG_NONE;
    private LogCallback mLoggable;
    /**
     * Defaults are a 5000 ms connect timeout, 3000 ms between retries, 3 retries and a 1000 ms
     * report period; none of their setters rejects zero or negative values.
     */
    private int mConnTimeoutInMs = 5000;
    private int mRetryIntervalInMs = 3000;
    private int mRetryTimes = 3;
    private int mPortalReportPeriodInMs = 1000;
    private double mDefaultVolume = 1.0;
    private int mAudioJitterBufferMaxPackets = 200;
    private boolean mEnableAudioJitterBufferFastAccelerate = true;
    /**
     * Stays the literal "unkown" when setCustomerID is never called.
     */
    private String mCustomerID = "unkown";
    private boolean mAutoRestart = true;
    /**
     * Has no setter, so getDataTimeoutMs always returns 8000.
     */
    private long mDataTimeoutMs = 8000;

    /* SEI */
    public boolean mEnableSEICallback = false;

    /* Audio Code Format */
    public final static int OPUS = 1;
    public final static int AAC_LATM = 2;
    public final static int AAC_ADTS = 4;

    /* Log Level */
    public final static int LOG_VERBOSE = 0;
    public final static int LOG_INFO = 1;
    public final static int LOG_WARNING = 2;
    public final static int LOG_ERROR = 3;
    public final static int LOG_NONE = 4;

    public void setStreamUrl(String url) {
        this.mStreamUrl = url;
    }

    public String getStreamUrl() {
        return mStreamUrl;
    }

    public void setSignalType(WsWebRTCView.SignalType type) {
        this.mSignalType = type;
    }

    public WsWebRTCView.SignalType getSignalType() {
        return mSignalType;
    }

    /**
     * Accepts only LOG_VERBOSE (0) through LOG_NONE (4) inclusive; for example 5 or -1 throws
     * InvalidParameterException and leaves the previous level in place.
     */
    public void setLoggingLevel(int level) {
        if (level >= LOG_VERBOSE && level <= LOG_NONE) {
            this.mLoggingLevel = level;
        } else {
            throw new InvalidParameterException("Invalid log level " + level);
        }
    }

    public int getLoggingLevel() {
        return mLoggingLevel;
    }

    /**
     * Null is allowed and clears any callback set earlier.
     */
    public void setLoggable(@Nullable LogCallback loggable) {
        this.mLoggable = loggable;
    }

    @Nullable
    public LogCallback getLoggable() {
        return mLoggable;
    }

    public void enableHw(boolean enableHw) {
        this.mEnableHw = enableHw;
    }

    public boolean isEnableHw() {
        return mEnableHw;
    }

    public void disableDTLS(boolean disableDTLS) {
        this.mDisableDTLS = disableDTLS;
    }

    public boolean isDisableDTLS() {
        return mDisableDTLS;
    }

    /**
     * Any int is stored, including values matching no format constant; getAudioFormatString then
     * reports such a value as unknown.
     */
    public void setAudioFormat(int audioFormat) {
        this.mAudioFormat = audioFormat;
    }

    public int getAudioFormat() {
        return mAudioFormat;
    }

    /**
     * Maps the stored code through the three format constants, e.g. 4 gives "AAC(MP4A-ADTS)" and
     * the default 1 gives "OPUS"; anything else, such as 3, falls to the default branch and gives
     * "Unkown".
     */
    public String getAudioFormatString() {
        String codecName;
        switch (this.mAudioFormat) {
            case AAC_ADTS:
                codecName = "AAC(MP4A-ADTS)";
                break;
            case AAC_LATM:
                codecName = "AAC(MP4A-LATM)";
                break;
            case OPUS:
                codecName = "OPUS";
                break;
            default:
                codecName = "Unkown";
        }
        return codecName;
    }


    public void setConnTimeOutInMs(int timeout) {
        this.mConnTimeoutInMs = timeout;
    }

    public int getConnTimeOutInMs() {
        return mConnTimeoutInMs;
    }

    public void setRetryIntervalInMs(int interval) {
        this.mRetryIntervalInMs = interval;
    }

    public int getRetryIntervalInMs() {
        return mRetryIntervalInMs;
    }

    public void setRetryTimes(int times) {
        this.mRetryTimes = times;
    }

    public int getRetryTimes() {
        return mRetryTimes;
    }

    public void setPortalReportPeriodInMs(int period) {
        this.mPortalReportPeriodInMs = period;
    }

    public int getPortalReportPeriodInMs() {
        return mPortalReportPeriodInMs;
    }

    /**
     * Stored as given, with no range enforced on the volume.
     */
    public void setDefaultVolume(double defaultVolume) {
        this.mDefaultVolume = defaultVolume;
    }

    public double getDefaultVolume() {
        return mDefaultVolume;
    }

    public void setAudioJitterBufferMaxPackets(int audioJitterBufferMaxPackets) {
        this.mAudioJitterBufferMaxPackets = audioJitterBufferMaxPackets;
    }

    public int getAudioJitterBufferMaxPackets() {
        return mAudioJitterBufferMaxPackets;
    }

    public void enableAudioJitterBufferFastAccelerate(boolean enableAudioJitterBufferFastAccelerate) {
        this.mEnableAudioJitterBufferFastAccelerate = enableAudioJitterBufferFastAccelerate;
    }

    public boolean isEnableAudioJitterBufferFastAccelerate() {
        return mEnableAudioJitterBufferFastAccelerate;
    }

    public void setCustomerID(String customerID) {
        this.mCustomerID = customerID;
    }

    public String getCustomerID() {
        return mCustomerID;
    }

    public void enableSEICallback(boolean enableSEICallback) {
        this.mEnableSEICallback = enableSEICallback;
    }

    public boolean isEnableSEICallback() {
        return mEnableSEICallback;
    }

    public void enableAutoRestart(boolean enableAutoRestart) {
        this.mAutoRestart = enableAutoRestart;
    }

    public boolean isEnableAutoRestart() {
        return mAutoRestart;
    }

    public long getDataTimeoutMs() {
        return mDataTimeoutMs;
    }

    /** Log callback interface define */
    public interface LogCallback {
        void log(String tag, int level, String msg);
    }
}
