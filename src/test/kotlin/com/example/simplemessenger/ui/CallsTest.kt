package com.example.simplemessenger.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.R
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.crypto.KeyFingerprint
import com.example.simplemessenger.data.PeerKeyTrustStore
import com.example.simplemessenger.data.TestUser
import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.data.newUser
import com.example.simplemessenger.data.pem
import com.example.simplemessenger.data.rsa
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

@RunWith(AppTestRunner::class)
class CallsTest {
    /** The call screens a test opened, ended with it as the app's process would end them. */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    @After
    fun closeScreens() = screens.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }

    private fun json(s: String): JsonObject = JsonParser.parseString(s).asJsonObject

    /** Ася signed in (her hub up, its socket open), Борис beside her with a key on the server; his token and PEM. */
    private fun setUp(trusted: Boolean): Triple<Pair<TestUser, TestUser>, String, Hub> {
        val (me, bob) = runBlocking { newUser("Ася") to newUser("Борис") }
        val bt = bob.token()
        val bobPem = pem(rsa().public)
        callAs(bt, "POST", "/api/user/public_key", JsonObject().apply { addProperty("public_key_pem", bobPem) }.toString())
        if (trusted) PeerKeyTrustStore.trustCurrent(appContext, me.id, bob.id, bobPem)
        callAs(me.token(), "POST", "/api/contacts", """{"peer_id":${bob.id}}""")
        shadowOf(SimpleMessengerApp.instance).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val hub = Hub(me, "Ася")
        until("Борис listed") { hub.rows().map { it.first } == listOf("Борис") }
        return Triple(me to bob, bt, hub)
    }

    private fun <T : Activity> started(cls: Class<T>): ActivityController<T> {
        var next: Intent? = null
        until("${cls.simpleName} started") { next = shadowOf(SimpleMessengerApp.instance).nextStartedActivity; next?.component?.className == cls.name }
        return Robolectric.buildActivity(cls, next).setup().also { screens += it }
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Ася places the call as the chat's call result starts it. */
    private fun placeCall(me: TestUser, bob: TestUser, video: Boolean): Pair<Int, ActivityController<OutgoingCallActivity>> {
        val invite = json(callAs(me.token(), "POST", "/api/call/invite", """{"caller_id":${me.id},"callee_id":${bob.id},"video":$video}"""))
        val intent = Intent(appContext, OutgoingCallActivity::class.java).putExtra("call_id", invite["call_id"].asInt)
            .putExtra("callee_name", "Борис").putExtra("caller_id", me.id).putExtra("callee_id", bob.id)
            .putExtra("expected_peer_fingerprint", invite["callee_key_fingerprint"].asString).putExtra("is_video", video)
        return invite["call_id"].asInt to Robolectric.buildActivity(OutgoingCallActivity::class.java, intent).setup().also { screens += it }
    }

    private fun status(token: String, callId: Int) = json(callAs(token, "GET", "/api/call/status?call_id=$callId"))["status"].asString
    private fun history(token: String) = json(callAs(token, "GET", "/api/call/history")).getAsJsonArray("items")[0].asJsonObject
    private fun myHistory(me: TestUser) = runBlocking { SimpleMessengerApp.instance.appContainer.observeCallHistoryUseCase(me.id).first() }

    @Test
    fun incomingVideoCallByRealtimeIsAnsweredConnectedAndEndedByThePeer() {
        val (users, bt, hub) = setUp(trusted = true)
        val (me, bob) = users
        try {
            val callId = json(callAs(bt, "POST", "/api/call/invite", """{"caller_id":${bob.id},"callee_id":${me.id},"video":true}"""))["call_id"].asInt
            val incoming = started(IncomingCallActivity::class.java).get()
            assertEquals(str(R.string.incoming_video_call), text(incoming, R.id.tvIncomingTitle))
            assertEquals("Борис", text(incoming, R.id.tvCaller))
            until("trusted") { text(incoming, R.id.tvIncomingTrust).startsWith(str(R.string.call_identity_verified)) }
            incoming.findViewById<Button>(R.id.btnAccept).performClick()
            val call = started(CallActivity::class.java).get()
            assertTrue(status(bt, callId) in setOf("accepted", "connecting"))

            // Борис's client offers; Ася's answers; candidates cross; both connect and the server hears of it.
            val bobClient = RemoteClient(bt, bob.id, callId, video = true).apply { offer() }
            until("connected") {
                bobClient.poll()
                bobClient.state == PeerConnection.PeerConnectionState.CONNECTED &&
                    text(call, R.id.tvCallStatus) == str(R.string.call_status_video_connected) && status(bt, callId) == "connected"
            }

            // Video controls behind their button: mute, speaker (on for video).
            val audio = appContext.getSystemService(AudioManager::class.java)
            assertTrue(call.findViewById<View>(R.id.videoContainer).isShown && audio.isSpeakerphoneOn)
            call.findViewById<View>(R.id.fabVideoControls).performClick()
            assertEquals(View.VISIBLE, call.findViewById<View>(R.id.cardVideoControls).visibility)
            call.findViewById<Button>(R.id.btnVideoMute).performClick()
            call.findViewById<Button>(R.id.btnVideoSpeaker).performClick()
            assertEquals(str(R.string.call_mute_on), text(call, R.id.btnVideoMute))
            assertEquals(str(R.string.call_speaker_off), text(call, R.id.btnVideoSpeaker))
            assertTrue(!audio.isSpeakerphoneOn)

            // Борис hangs up: Ася's screen closes with his reason.
            callAs(bt, "POST", "/api/call/end", """{"call_id":$callId,"reason":"hangup"}""")
            bobClient.pc.close()
            until("closed") { call.isFinishing }
            assertEquals(str(R.string.call_ended_hangup), ShadowToast.getTextOfLatestToast())
            until("in Ася's history") { myHistory(me).any { it.callId == callId && it.outcome == "completed" && it.direction == "incoming" && it.isVideo } }
            assertEquals("outgoing" to "completed", history(bt).let { it["direction"].asString to it["outcome"].asString })
        } finally {
            hub.close()
        }
    }

    @Test
    fun outgoingCallWaitsForTheKeyThenConnectsAndIsHungUp() {
        val (users, bt, hub) = setUp(trusted = false)
        val (me, bob) = users
        try {
            val (callId, outgoing) = placeCall(me, bob, video = false)
            assertEquals("Борис", text(outgoing.get(), R.id.tvCallee))
            until("unverified") { text(outgoing.get(), R.id.tvOutgoingTrust).startsWith(str(R.string.key_trust_unverified_fmt).substringBefore("%")) }
            callAs(bt, "POST", "/api/call/answer", """{"call_id":$callId,"action":"accept"}""")
            val call = started(CallActivity::class.java).get()
            assertTrue(outgoing.get().isFinishing)

            // Trusted calls only: the call waits until Ася confirms Борис's key.
            until("trust pending") { text(call, R.id.tvCallStatus) == str(R.string.call_trust_pending_status) }
            call.findViewById<Button>(R.id.btnCallTrust).performClick()
            val bobClient = RemoteClient(bt, bob.id, callId, video = false)
            until("connected") {
                bobClient.poll()
                bobClient.state == PeerConnection.PeerConnectionState.CONNECTED && text(call, R.id.tvCallStatus) == str(R.string.call_status_audio_connected)
            }
            call.findViewById<Button>(R.id.btnMute).performClick()
            call.findViewById<Button>(R.id.btnSpeaker).performClick()
            assertEquals(str(R.string.call_mute_on), text(call, R.id.btnMute))
            assertTrue(appContext.getSystemService(AudioManager::class.java).isSpeakerphoneOn)

            // Ася hangs up: the server ends the call and Борис's client gets the end.
            call.findViewById<Button>(R.id.btnHangup).performClick()
            assertTrue(call.isFinishing)
            until("end signal") { "end" in bobClient.poll() }
            assertEquals("ended", status(bt, callId))
            assertEquals("hangup", history(bt)["end_reason"].asString)
        } finally {
            hub.close()
        }
    }

    @Test
    fun declinedCalls() {
        val (users, bt, hub) = setUp(trusted = true)
        val (me, bob) = users
        try {
            // Ася declines Борис's call.
            val callId = json(callAs(bt, "POST", "/api/call/invite", """{"caller_id":${bob.id},"callee_id":${me.id},"video":false}"""))["call_id"].asInt
            val incoming = started(IncomingCallActivity::class.java).get()
            incoming.findViewById<Button>(R.id.btnDecline).performClick()
            until("declined") { incoming.isFinishing }
            assertEquals("declined", status(bt, callId))
            until("in Ася's history") { myHistory(me).any { it.callId == callId && it.outcome == "declined" } }

            // Борис declines Ася's call: her ringing screen closes.
            val (mine, outgoing) = placeCall(me, bob, video = false)
            callAs(bt, "POST", "/api/call/answer", """{"call_id":$mine,"action":"decline"}""")
            until("closed") { outgoing.get().isFinishing }
            assertEquals(str(R.string.outgoing_call_declined), ShadowToast.getTextOfLatestToast())
        } finally {
            hub.close()
        }
    }

    @Test
    fun cancelledCallIsMissedForThePeer() {
        val (users, bt, hub) = setUp(trusted = true)
        val (me, bob) = users
        try {
            val (callId, outgoing) = placeCall(me, bob, video = true)
            until("ringing") { text(outgoing.get(), R.id.tvTimer) == "00:01" }
            outgoing.get().findViewById<Button>(R.id.btnCancel).performClick()
            assertTrue(outgoing.get().isFinishing)
            assertEquals(str(R.string.outgoing_call_cancelled), ShadowToast.getTextOfLatestToast())
            until("ended") { status(bt, callId) == "ended" }
            assertEquals("missed" to "cancelled", history(bt).let { it["outcome"].asString to it["end_reason"].asString })
            until("in Ася's history") { myHistory(me).any { it.callId == callId && it.outcome == "cancelled" } }
        } finally {
            hub.close()
        }
    }

    @Test
    fun identityMismatchRefusesOrEndsTheCall() {
        val (users, bt, hub) = setUp(trusted = true)
        val (me, bob) = users
        fun rotateBobsKey() = callAs(bt, "POST", "/api/user/public_key", JsonObject().apply { addProperty("public_key_pem", pem(rsa().public)) }.toString())
        try {
            // Борис's key changes while his call rings: Ася cannot accept it.
            val callId = json(callAs(bt, "POST", "/api/call/invite", """{"caller_id":${bob.id},"callee_id":${me.id},"video":false}"""))["call_id"].asInt
            rotateBobsKey()
            val incoming = started(IncomingCallActivity::class.java).get()
            until("mismatch") { text(incoming, R.id.tvIncomingTrust) == str(R.string.call_identity_snapshot_mismatch) }
            incoming.findViewById<Button>(R.id.btnAccept).performClick()
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            assertEquals("ringing", status(bt, callId))
            incoming.findViewById<Button>(R.id.btnDecline).performClick()

            // Борис's key changes between Ася's call and his answer: the call screen ends it.
            val (mine, _) = placeCall(me, bob, video = false)
            rotateBobsKey()
            callAs(bt, "POST", "/api/call/answer", """{"call_id":$mine,"action":"accept"}""")
            val call = started(CallActivity::class.java).get()
            until("ended") { call.isFinishing }
            assertEquals(str(R.string.call_signal_identity_mismatch), ShadowToast.getTextOfLatestToast())
            until("ended on the server") { status(bt, mine) == "ended" }
            assertEquals("security_identity_mismatch", history(bt)["end_reason"].asString)
        } finally {
            hub.close()
        }
    }
}

/** Борис's client: his own peer connection (the WebRTC stand-in), signalling through the stub server's API. */
private class RemoteClient(private val token: String, private val userId: Int, private val callId: Int, video: Boolean) {
    @Volatile var state: PeerConnection.PeerConnectionState? = null
    private var since = 0
    private val early = mutableListOf<IceCandidate>()
    private val factory = PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions()
        .let { PeerConnectionFactory.initialize(it); PeerConnectionFactory.builder().createPeerConnectionFactory() }
    val pc: PeerConnection = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            signal("candidate", JsonObject().apply { addProperty("candidate", c.sdp); addProperty("sdpMid", c.sdpMid); addProperty("sdpMLineIndex", c.sdpMLineIndex) })
        }
        override fun onConnectionChange(s: PeerConnection.PeerConnectionState) { state = s }
    })

    init {
        pc.addTrack(factory.createAudioTrack("mic", factory.createAudioSource(MediaConstraints())), listOf("s"))
        if (video) pc.addTrack(factory.createVideoTrack("cam", factory.createVideoSource(false)), listOf("s"))
    }

    private fun signal(type: String, payload: JsonObject) = callAs(token, "POST", "/api/call/signal", JsonObject().apply {
        addProperty("call_id", callId); addProperty("sender_id", userId); addProperty("type", type); add("payload", payload)
    }.toString())

    private fun sdp(then: (SessionDescription?) -> Unit) = object : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription?) = then(d)
        override fun onSetSuccess() = then(null)
        override fun onCreateFailure(e: String?) {}
        override fun onSetFailure(e: String?) {}
    }

    /** Creates and sets the offer, then sends it. */
    fun offer() = pc.createOffer(sdp { d -> pc.setLocalDescription(sdp { send(d!!) }, d) }, MediaConstraints())

    private fun send(d: SessionDescription) = signal(d.type.canonicalForm(), JsonObject().apply { addProperty("sdp", d.description) })

    /** Applies the app's new signals (an offer gets an answer; candidates wait for a remote description); their types. */
    fun poll(): List<String> {
        synchronized(early) { early.removeAll { pc.addIceCandidate(it) } }
        val signals = JsonParser.parseString(callAs(token, "GET", "/api/call/signals?call_id=$callId&since_id=$since")).asJsonObject.getAsJsonArray("signals")
        return signals.map { it.asJsonObject }.onEach { since = it["id"].asInt }.filter { it["sender_id"].asInt != userId }.map { s ->
            val p = s["payload"].asJsonObject
            when (s["type"].asString) {
                "offer" -> pc.setRemoteDescription(sdp {
                    pc.createAnswer(sdp { d -> pc.setLocalDescription(sdp { send(d!!) }, d) }, MediaConstraints())
                }, SessionDescription(SessionDescription.Type.OFFER, p["sdp"].asString))
                "answer" -> pc.setRemoteDescription(sdp {}, SessionDescription(SessionDescription.Type.ANSWER, p["sdp"].asString))
                "candidate" -> IceCandidate(p["sdpMid"].asString, p["sdpMLineIndex"].asInt, p["candidate"].asString)
                    .let { c -> if (!pc.addIceCandidate(c)) synchronized(early) { early += c } }
            }
            s["type"].asString
        }
    }
}
