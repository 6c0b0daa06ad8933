/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    public enum ScaleType { SCALE_FIT, SCALE_FILL }

    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
