/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

import android.util.Log;

/** No EGL here: the context is a token that the renderer and the hardware decoder factory share. */
public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /** Logged, as nothing is held. */
    public void release() {
        Log.d("EglBase", "release");
    }
}
