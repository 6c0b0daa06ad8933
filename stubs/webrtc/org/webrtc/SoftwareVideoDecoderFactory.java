/* Stand-in for the outside WebRTC Android build (see README): only what the project calls. */
package org.webrtc;

/**
 * It supplies no decoders, unlike the library's.
 */
public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
}
