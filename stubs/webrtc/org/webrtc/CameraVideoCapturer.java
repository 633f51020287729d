// Part of the stand-in for org.webrtc (stubs/webrtc): WebRTC's native engine cannot load on a JVM, so the app is
// compiled and run here against these plain classes, which keep only the members the call code uses.
package org.webrtc;

import android.content.Context;

/** Captures from a camera into a video source. */
public interface CameraVideoCapturer {
    /** Told about camera errors, opening and closing. */
    interface CameraEventsHandler {
    }

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
