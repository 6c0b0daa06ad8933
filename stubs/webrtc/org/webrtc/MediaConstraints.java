/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

/** The stand-in's offer takes no constraints. */
public class MediaConstraints {
}
