/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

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

    public void release() {
        // Nothing is held.
    }
}
