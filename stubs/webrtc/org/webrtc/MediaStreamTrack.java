/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

import android.util.Log;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private volatile boolean enabled = true;

    public boolean enabled() {
        return enabled;
    }

    /** Logged under the class's name, as the stand-in plays nothing. */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        Log.d(getClass().getSimpleName(), "enabled " + enable);
        // Always true here; WebRTC returns the native track's result.
        return true;
    }
}
