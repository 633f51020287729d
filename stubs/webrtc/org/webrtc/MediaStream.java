// Part of the stand-in for org.webrtc (stubs/webrtc): WebRTC's native engine cannot load on a JVM, so the app is
// compiled and run here against these plain classes, which keep only the members the call code uses.
package org.webrtc;

/** A remote stream as PeerConnection.Observer names it; the call code reads nothing from it. */
public class MediaStream {
}
