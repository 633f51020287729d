// Part of the stand-in for org.webrtc (stubs/webrtc): WebRTC's native engine cannot load on a JVM, so the app is
// compiled and run here against these plain classes, which keep only the members the call code uses.
package org.webrtc;

import android.content.Context;

/**
 * The device's cameras. The host has none, so the stand-in is the device: a back camera "0" and a front camera "1",
 * each giving a capturer whose frames feed a video source.
 */
public class Camera2Enumerator {
    public Camera2Enumerator(Context context) {
    }

    public String[] getDeviceNames() {
        return new String[] {"0", "1"};
    }

    public boolean isFrontFacing(String deviceName) {
        return "1".equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!"0".equals(deviceName) && !"1".equals(deviceName)) throw new IllegalArgumentException("No camera " + deviceName);
        return new Camera2Capturer();
    }
}

class Camera2Capturer implements CameraVideoCapturer {
    private CapturerObserver observer;

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (observer == null) throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
        observer.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        if (observer != null) observer.onCapturerStopped();
    }

    @Override
    public void dispose() {
        stopCapture();
    }
}
