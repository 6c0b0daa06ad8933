/*
 * Stand-in for the native statistics portal behind org.webrtc.WsRTCSDK (see README). Start hands
 * out a new id, UpdateInfo reads an IntervalMsg through its @CalledByNative getters and keeps
 * totals per id, and every call is logged through android.util.Log under the tag "WsRTCSDK".
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SLOTS 64
#define LINE 4096

/* IntervalMsg getter and the name it is logged under. */
static const char *const FIELDS[][2] = {
    {"getRTT", "rtt"}, {"getVideoPktsLost", "video_packets_lost"}, {"getVideoPktsRecived", "video_packets_received"},
    {"getVideoNackssent", "video_nacks_sent"}, {"getVideoFirstPktDelay", "video_first_pkt_delay"}, {"getVideoFrameReceived", "video_frame_received"},
    {"getVideoFrameDecoded", "video_frame_decoded"}, {"getVideoFrameDroped", "video_frame_droped"}, {"getVideoFrameRender", "video_frame_render"},
    {"getVideoFrozenTime", "video_frozen_time"}, {"getVideoFrozenRate", "video_frozen_rate"}, {"getVideoRenderFps", "video_render_fps"},
    {"getAudioPktsLost", "audio_packets_lost"}, {"getAudioPktsReceived", "audio_packets_received"}, {"getAudioNacksSent", "audio_nacks_sent"},
    {"getSdpUseTimeMs", "get_sdp_use_time_ms"}, {"getConnectedUseTimeMs", "connected_use_time_ms"}, {"getFirstShowTime", "first_show_time"},
    {"getReconnected", "reconnected"}, {"getSDPFail", "sdp_fail"}, {"getSDPConnTimes", "sdp_conn_times"},
    {"getConnectSucc", "connect_succ"}, {"getConnectTimes", "connect_times"}, {"getBufferTimes", "buffer_times"},
    {"getVideoLost", "video_lost"}, {"getAudioLost", "audio_lost"}, {"getDelayTime", "delay_time"},
    {"getVideoRecvBytes", "video_recv_bytes"}, {"getAudioRecvBytes", "audio_recv_bytes"}, {"getVideoReadNum", "video_read_num"},
    {"getAudioReadNum", "audio_read_num"}, {"getRenderTimes", "render_times"}, {"getVideoFirstFrameDelay", "video_first_frame_delay"},
    {"getVideoJitterDelay", "video_jitter_delay"}, {"getVideoDecDrop", "video_dec_drop"}, {"getVideoRenderDrop", "video_render_drop"},
    {"getAudioFirstPktDelay", "audio_first_pkt_delay"}, {"getAudioDelayTime", "audio_delay_time"}, {"getAudioJitterDelay", "audio_jitter_delay"},
    {"getSeiDiff", "sei_diff"},  
};
#define FIELD_COUNT (sizeof FIELDS / sizeof FIELDS[0])

static struct {
    long serial;
    long long totals[FIELD_COUNT];
} streams[SLOTS];
static long last_serial;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void log_line(JNIEnv *env, const char *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "WsRTCSDK");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buf ("null" for null). */
static const char *utf(JNIEnv *env, jstring s, char *buf, size_t size) {
    const char *chars;
    if (s == NULL) {
        snprintf(buf, size, "null");
        return buf;
    }
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

/* The slot of a started id, or -1. Call with the lock held. */
static int slot_of(const char *id) {
    long serial = strtol(id, NULL, 10);
    int slot = (int) (serial % SLOTS);
    return serial > 0 && streams[slot].serial == serial ? slot : -1;
}

JNIEXPORT jstring JNICALL Java_org_webrtc_WsRTCSDK_nativeStart(JNIEnv *env, jclass cls, jstring url, jstring opt) {
    char id[24], u[1024], o[256], line[LINE];
    int slot;
    pthread_mutex_lock(&lock);
    slot = (int) (++last_serial % SLOTS);
    memset(&streams[slot], 0, sizeof streams[slot]);
    streams[slot].serial = last_serial;
    snprintf(id, sizeof id, "%ld", last_serial);
    pthread_mutex_unlock(&lock);
    snprintf(line, sizeof line, "Start id=%s url=%s opt=%s", id, utf(env, url, u, sizeof u), utf(env, opt, o, sizeof o));
    log_line(env, line);
    return (*env)->NewStringUTF(env, id);
}

JNIEXPORT void JNICALL Java_org_webrtc_WsRTCSDK_nativeStop(JNIEnv *env, jclass cls, jstring sid) {
    char id[256], line[LINE];
    size_t used;
    int slot;
    size_t i;
    used = (size_t) snprintf(line, sizeof line, "Stop id=%s totals:", utf(env, sid, id, sizeof id));
    pthread_mutex_lock(&lock);
    slot = slot_of(id);
    for (i = 0; slot >= 0 && i < FIELD_COUNT && used < sizeof line; i++) {
        if (streams[slot].totals[i] != 0) {
            used += (size_t) snprintf(line + used, sizeof line - used, " %s=%lld", FIELDS[i][1], streams[slot].totals[i]);
        }
    }
    if (slot >= 0) {
        streams[slot].serial = 0;
    }
    pthread_mutex_unlock(&lock);
    log_line(env, line);
}

/* Logs the non-zero values of one update and adds them to the id's totals. */
JNIEXPORT void JNICALL Java_org_webrtc_WsRTCSDK_nativeUpdateInfo(JNIEnv *env, jclass cls, jstring sid, jobject msg) {
    char id[256], line[LINE];
    jlong values[FIELD_COUNT];
    jclass type;
    size_t used, i;
    int slot;
    if (msg == NULL) {
        return;
    }
    type = (*env)->GetObjectClass(env, msg);
    for (i = 0; i < FIELD_COUNT; i++) {
        jmethodID getter = (*env)->GetMethodID(env, type, FIELDS[i][0], "()J");
        if (getter == NULL) {
            return; /* NoSuchMethodError is pending for the caller */
        }
        values[i] = (*env)->CallLongMethod(env, msg, getter);
    }
    (*env)->DeleteLocalRef(env, type);
    used = (size_t) snprintf(line, sizeof line, "UpdateInfo id=%s", utf(env, sid, id, sizeof id));
    pthread_mutex_lock(&lock);
    slot = slot_of(id);
    for (i = 0; i < FIELD_COUNT; i++) {
        if (slot >= 0) {
            streams[slot].totals[i] += values[i];
        }
        if (values[i] != 0 && used < sizeof line) {
            used += (size_t) snprintf(line + used, sizeof line - used, " %s=%lld", FIELDS[i][1], (long long) values[i]);
        }
    }
    pthread_mutex_unlock(&lock);
    log_line(env, line);
}

JNIEXPORT void JNICALL Java_org_webrtc_WsRTCSDK_nativeNotifyEvent(JNIEnv *env, jclass cls, jstring sid, jlong level, jstring event) {
    char id[256], text[1024], line[LINE];
    snprintf(line, sizeof line, "NotifyEvent id=%s level=%lld event=%s", utf(env, sid, id, sizeof id), (long long) level,
             utf(env, event, text, sizeof text));
    log_line(env, line);
}
