/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

import android.util.Log;

public class AudioTrack extends MediaStreamTrack {
    /** Logged, as the stand-in plays no sound. */
    public void setVolume(double volume) {
        Log.d("AudioTrack", "volume " + volume);
    }
}
