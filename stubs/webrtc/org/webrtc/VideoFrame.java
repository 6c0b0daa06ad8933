/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

/** A decoded frame of the stand-in stream: its size and the one colour it is filled with. */
public class VideoFrame {
    private final int width;
    private final int height;
    private final int color;

    public VideoFrame(int width, int height, int color) {
        this.width = width;
        this.height = height;
        this.color = color;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getColor() {
        return color;
    }
}
