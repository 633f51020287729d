// Part of the stand-in for org.webrtc (stubs/webrtc): WebRTC's native engine cannot load on a JVM, so the app is
// compiled and run here against these plain classes, which keep only the members the call code uses.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A peer connection of this JVM. Its SDP carries an ICE ufrag, its candidate names that ufrag; once two connections
 * hold each other's description and candidate (exchanged by the app's signalling, here through the stub server) both
 * report ICE CONNECTED and connection CONNECTED. Closing one leaves the other DISCONNECTED; an ICE restart without
 * the peer FAILED. Offer/answer follow the JSEP signalling states, with WebRTC's error texts. Observer and
 * SdpObserver callbacks come in order on one signalling thread, as in WebRTC.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** WebRTC's observer; here every callback has an empty default. */
    public interface Observer {
        default void onSignalingChange(SignalingState newState) {}

        default void onIceConnectionChange(IceConnectionState newState) {}

        default void onIceConnectionReceivingChange(boolean receiving) {}

        default void onIceGatheringChange(IceGatheringState newState) {}

        default void onIceCandidate(IceCandidate candidate) {}

        default void onIceCandidatesRemoved(IceCandidate[] candidates) {}

        default void onAddStream(MediaStream stream) {}

        default void onRemoveStream(MediaStream stream) {}

        default void onDataChannel(DataChannel dataChannel) {}

        default void onRenegotiationNeeded() {}

        default void onConnectionChange(PeerConnectionState newState) {}

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    private static final Object LOCK = new Object();
    /** The open connections of this JVM by their ufrag. */
    private static final Map<String, PeerConnection> OPEN = new HashMap<>();
    private static final Executor SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });
    private static final Pattern UFRAG = Pattern.compile("ice-ufrag:(\\S+)");
    private static final Pattern CANDIDATE_UFRAG = Pattern.compile(" ufrag (\\S+)");
    private static final Pattern MEDIA = Pattern.compile("(?m)^m=(audio|video) .*\\R(?:(?!m=).*\\R)*?a=(sendrecv|sendonly|recvonly|inactive)");

    private final Observer observer;
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private String remoteUfrag;
    private boolean remoteCandidateAdded;
    private boolean gathered;
    private PeerConnection paired;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private boolean closed;
    private volatile boolean disposed;

    PeerConnection(Observer observer) {
        this.observer = observer;
        synchronized (LOCK) {
            OPEN.put(ufrag, this);
        }
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            synchronized (LOCK) {
                if (closed) {
                    fire(() -> sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed."));
                    return;
                }
                List<String> kinds = new ArrayList<>();
                for (MediaStreamTrack t : localTracks) if (!kinds.contains(t.kind())) kinds.add(t.kind());
                SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp(kinds));
                fire(() -> sdpObserver.onCreateSuccess(offer));
            }
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            synchronized (LOCK) {
                if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                    fire(() -> sdpObserver.onCreateFailure("CreateAnswer failed because remote_description is not an offer."));
                    return;
                }
                List<String> kinds = new ArrayList<>();
                Matcher m = MEDIA.matcher(remoteDescription.description);
                while (m.find()) kinds.add(m.group(1));
                SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp(kinds));
                fire(() -> sdpObserver.onCreateSuccess(answer));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING.execute(() -> {
            synchronized (LOCK) {
                boolean offer = sdp.type == SessionDescription.Type.OFFER;
                SignalingState from = offer ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_OFFER;
                if (signalingState != from || !sdp.description.contains("ice-ufrag:" + ufrag)) {
                    String error = "Failed to set local " + sdp.type.canonicalForm() + " sdp: "
                        + (signalingState != from ? "Called in wrong state: " + stateName(signalingState) : "Offered ICE credentials differ");
                    fire(() -> sdpObserver.onSetFailure(error));
                    return;
                }
                localDescription = sdp;
                signal(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
                fire(sdpObserver::onSetSuccess);
                if (!gathered) {
                    gathered = true;
                    // Gathering yields only this one loopback host candidate, whose port comes
                    // from the ufrag's hash, and the configured ICE servers play no part; WebRTC
                    // gathers host candidates from the device's network interfaces and, when STUN
                    // or TURN servers are given, server-reflexive and relay candidates too.
                    IceCandidate host = new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                        + (50000 + (ufrag.hashCode() & 0x3fff)) + " typ host generation 0 ufrag " + ufrag + " network-id 1");
                    fire(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
                    fire(() -> observer.onIceCandidate(host));
                    fire(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
                }
                checkConnectivity();
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING.execute(() -> {
            synchronized (LOCK) {
                boolean offer = sdp.type == SessionDescription.Type.OFFER;
                SignalingState from = offer ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_OFFER;
                // Any text holding an ice-ufrag attribute is accepted, whereas WebRTC rejects a
                // description that is not well-formed SDP.
                Matcher u = UFRAG.matcher(sdp.description == null ? "" : sdp.description);
                if (signalingState != from || !u.find()) {
                    String error = "Failed to set remote " + sdp.type.canonicalForm() + " sdp: "
                        + (signalingState != from ? "Called in wrong state: " + stateName(signalingState) : "Failed to parse SessionDescription.");
                    fire(() -> sdpObserver.onSetFailure(error));
                    return;
                }
                remoteDescription = sdp;
                remoteUfrag = u.group(1);
                signal(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
                fire(sdpObserver::onSetSuccess);
                Matcher m = MEDIA.matcher(sdp.description);
                while (m.find()) {
                    if (!m.group(2).startsWith("send")) continue;
                    String id = remoteUfrag + "-" + m.group(1);
                    MediaStreamTrack track = m.group(1).equals("audio") ? new AudioTrack(id) : new VideoTrack(id);
                    // Each receiver comes with an empty stream array, where WebRTC passes the
                    // streams that the description's msid lines name.
                    fire(() -> observer.onAddTrack(new RtpReceiver(track), new MediaStream[0]));
                }
                checkConnectivity();
            }
        });
    }

    public SessionDescription getRemoteDescription() {
        synchronized (LOCK) {
            return remoteDescription;
        }
    }

    /** false when there is no remote description yet or the candidate is not the remote side's. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (LOCK) {
            if (closed || remoteDescription == null) return false;
            Matcher m = CANDIDATE_UFRAG.matcher(candidate.sdp);
            if (!m.find() || !m.group(1).equals(remoteUfrag)) return false;
            remoteCandidateAdded = true;
            checkConnectivity();
            return true;
        }
    }

    /**
     * Returns nothing and ignores streamIds, while WebRTC returns the new RtpSender and puts the
     * stream ids into the track's msid; unlike WebRTC, no onRenegotiationNeeded follows here.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        synchronized (LOCK) {
            localTracks.add(track);
        }
    }

    /** Checks the path again: with the peer gone, ICE fails. */
    public void restartIce() {
        // WebRTC's restartIce only makes the next offer carry new ICE credentials and asks for
        // renegotiation; here no credentials change, and a connection whose peer has closed goes
        // straight to FAILED.
        synchronized (LOCK) {
            if (closed || paired != null) return;
            if (iceState == IceConnectionState.DISCONNECTED || iceState == IceConnectionState.FAILED) {
                ice(IceConnectionState.FAILED);
                connection(PeerConnectionState.FAILED);
            }
        }
    }

    public void close() {
        synchronized (LOCK) {
            if (closed) return;
            closed = true;
            OPEN.remove(ufrag);
            signal(SignalingState.CLOSED);
            ice(IceConnectionState.CLOSED);
            connection(PeerConnectionState.CLOSED);
            PeerConnection peer = paired;
            paired = null;
            if (peer != null) {
                peer.paired = null;
                peer.ice(IceConnectionState.DISCONNECTED);
                peer.connection(PeerConnectionState.DISCONNECTED);
            }
        }
    }

    public void dispose() {
        close();
        disposed = true;
    }

    /** With both descriptions and a remote candidate, ICE checks; it connects once the peer has ours too. */
    private void checkConnectivity() {
        if (closed || paired != null || localDescription == null || remoteDescription == null || !remoteCandidateAdded) return;
        ice(IceConnectionState.CHECKING);
        connection(PeerConnectionState.CONNECTING);
        PeerConnection peer = OPEN.get(remoteUfrag);
        if (peer == null || peer.paired != null || !ufrag.equals(peer.remoteUfrag) || !peer.remoteCandidateAdded
            || peer.localDescription == null) return;
        paired = peer;
        peer.paired = this;
        for (PeerConnection pc : new PeerConnection[] {this, peer}) {
            pc.ice(IceConnectionState.CONNECTED);
            pc.connection(PeerConnectionState.CONNECTED);
        }
    }

    private String sdp(List<String> kinds) {
        StringBuilder b = new StringBuilder("v=0\r\no=- ").append(Math.abs(ufrag.hashCode()))
            .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int mid = 0; mid < kinds.size(); mid++) {
            String kind = kinds.get(mid);
            boolean sending = false;
            for (MediaStreamTrack t : localTracks) sending |= t.kind().equals(kind);
            b.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid)
                .append("\r\na=ice-ufrag:").append(ufrag).append("\r\na=").append(sending ? "sendrecv" : "recvonly").append("\r\n");
        }
        if (kinds.isEmpty()) b.append("a=ice-ufrag:").append(ufrag).append("\r\n");
        return b.toString();
    }

    private static String stateName(SignalingState state) {
        return state.name().toLowerCase(Locale.US).replace('_', '-');
    }

    private void signal(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        fire(() -> observer.onSignalingChange(state));
    }

    private void ice(IceConnectionState state) {
        if (iceState == state) return;
        iceState = state;
        fire(() -> observer.onIceConnectionChange(state));
    }

    private void connection(PeerConnectionState state) {
        if (connectionState == state) return;
        connectionState = state;
        fire(() -> observer.onConnectionChange(state));
    }

    /** Callbacks run in order on the signalling thread; none after dispose(). */
    private void fire(Runnable callback) {
        SIGNALING.execute(() -> {
            if (!disposed) callback.run();
        });
    }
}
