// Part of the stand-in for org.webrtc (stubs/webrtc): WebRTC's native engine cannot load on a JVM, so the app is
// compiled and run here against these plain classes, which keep only the members the call code uses.
package org.webrtc;

/** The GL context that renderers and codecs share; here a plain token. */
public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        final Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
