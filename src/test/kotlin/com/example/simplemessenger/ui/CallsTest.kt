/*
 * Runs whole calls between me, whose app runs under Robolectric, and bob, who acts only through
 * server requests and, once media is needed, through a RemoteClient with its own peer connection.
 * Every test first calls start. start creates both users, sets bob's public key, optionally has me
 * trust it, grants audio and camera, and waits until realtime delivers bob's messages. Screens are
 * taken from the application's started-activity queue and built from those intents. Every screen
 * built is kept, so end can tear down any still alive. The tests cover incoming and outgoing
 * connections, declines, cancellations and key changes, and check screens, toasts, server status
 * and both users' call histories.
 */
package com.example.simplemessenger.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.widget.TextView
import com.example.simplemessenger.AppTestRunner
import com.example.simplemessenger.R
import com.example.simplemessenger.SimpleMessengerApp
import com.example.simplemessenger.data.PeerKeyTrustStore
import com.example.simplemessenger.data.TestUser
import com.example.simplemessenger.data.appContext
import com.example.simplemessenger.data.newUser
import com.example.simplemessenger.data.pem
import com.example.simplemessenger.data.rsa
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    private lateinit var me: TestUser
    private lateinit var bob: TestUser
    /**
     * bob's auth token, used for every request made as bob, including the RemoteClient's
     * signalling.
     */
    private lateinit var bt: String
    private lateinit var hub: Hub
    /**
     * Every activity controller built by open, so end can destroy those still alive after each
     * test.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    /** Ася signed in (her hub up, its realtime socket open), Борис with a key on the server that she may already trust. */
    private fun start(trusted: Boolean) {
        runBlocking { me = newUser("Ася"); bob = newUser("Борис") }
        bt = bob.token()
        val bobPem = pem(rsa().public)
        // bob's key is posted as bob. When trusted is set, me trusts exactly this PEM, which is
        // what the identity checks compare against.
        callAs(bt, "POST", "/api/user/public_key", jsonOf("public_key_pem" to bobPem))
        if (trusted) PeerKeyTrustStore.trustCurrent(appContext, me.id, bob.id, bobPem)
        // Granted before the hub starts, so call screens can use the microphone and camera without
        // a permission prompt.
        shadowOf(SimpleMessengerApp.instance).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        hub = Hub(me, "Ася")
        // The socket is up once one of Борис's messages reaches Ася's thread, which only realtime fills here.
        until("realtime up") {
            // Each retry posts a fresh message. Only once realtime has written one into me's local
            // thread does the first flow value come back non-empty.
            callAs(bt, "POST", "/api/messages", """{"from_id":${bob.id},"to_id":${me.id},"text":"?"}""")
            runBlocking { SimpleMessengerApp.instance.appContainer.observeChatMessagesUseCase(me.id, bob.id).first() }.isNotEmpty()
        }
    }

    /** The screens end as the app's process would end them. */
    @After
    fun end() {
        // Screens that are already destroyed are skipped.
        screens.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // hub is lateinit, so it is skipped when start failed before assigning it.
        if (::hub.isInitialized) hub.close()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Reads the call's status from the server, requested as bob.
     */
    private fun status(callId: Int) = json(callAs(bt, "GET", "/api/call/status?call_id=$callId"))["status"].asString
    /**
     * Takes item 0 of bob's server history as his latest call.
     */
    private fun bobsLastCall() = json(callAs(bt, "GET", "/api/call/history")).getAsJsonArray("items")[0].asJsonObject
    /**
     * Looks through the first value of me's local call history for this call id with this outcome.
     */
    private fun inMyHistory(callId: Int, outcome: String) =
        runBlocking { SimpleMessengerApp.instance.appContainer.observeCallHistoryUseCase(me.id).first() }.any { it.callId == callId && it.outcome == outcome }
    /**
     * Posts an invite from bob to me and returns the new call id. me's app is then expected to
     * start IncomingCallActivity.
     */
    private fun bobCalls(video: Boolean = false) =
        json(callAs(bt, "POST", "/api/call/invite", """{"caller_id":${bob.id},"callee_id":${me.id},"video":$video}"""))["call_id"].asInt

    /**
     * Polls the application's started-activity queue until an intent for cls comes out. Each poll
     * removes one intent, so intents for other activities are passed over. The intent found is
     * then built into a live activity.
     */
    private fun <T : Activity> started(cls: Class<T>): T {
        var next: Intent? = null
        until("${cls.simpleName} started") { next = shadowOf(SimpleMessengerApp.instance).nextStartedActivity; next?.component?.className == cls.name }
        return open(cls, next)
    }

    /**
     * setup() takes the activity from create through resume, and the controller is kept for end.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent?): T = Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get()

    /** Ася's chat with Борис, opened as the contacts list opens it. */
    private fun chat() = open(ChatActivity::class.java, Intent(appContext, ChatActivity::class.java)
        .putExtra("current_user_id", me.id).putExtra("target_user_id", bob.id).putExtra("target_user_name", "Борис"))

    /** Ася calls Борис from their chat: the ringing screen and its call. */
    private fun aCalls(video: Boolean, chat: ChatActivity = chat()): Pair<Int, OutgoingCallActivity> {
        // The voice or video call button, by flag.
        click(chat, if (video) R.id.btnVideoCall else R.id.btnCall)
        // The call id is read back from the ringing screen's intent, so it matches what the server
        // issued.
        return started(OutgoingCallActivity::class.java).let { it.intent.getIntExtra("call_id", -1) to it }
    }

    @Test
    fun incomingVideoCallByRealtimeIsAnsweredConnectedAndEndedByThePeer() {
        start(trusted = true)
        // bob's invite is a video call, so the answered call must show the video layout.
        val callId = bobCalls(video = true)
        val incoming = started(IncomingCallActivity::class.java)
        assertEquals("Борис", text(incoming, R.id.tvCaller))
        // The trust label is filled after the key check, so the test waits until it begins with
        // the verified text before accepting.
        until("trusted") { text(incoming, R.id.tvIncomingTrust).startsWith(str(R.string.call_identity_verified)) }
        click(incoming, R.id.btnAccept)
        val call = started(CallActivity::class.java)

        // Борис's client offers, Ася's answers, candidates cross: both connect, and the server knows.
        val bobsClient = RemoteClient(bt, bob.id, callId, video = true).apply { offer() }
        // poll both applies me's signals and lets bob's state move. The loop ends only when bob is
        // CONNECTED, me's status text says video connected, and the server status is connected,
        // all in the same pass.
        until("connected") {
            bobsClient.poll()
            bobsClient.state == PeerConnection.PeerConnectionState.CONNECTED &&
                text(call, R.id.tvCallStatus) == str(R.string.call_status_video_connected) && status(callId) == "connected"
        }

        // Video: the controls behind their button; mute; the speaker, on for video, goes off.
        val audio = appContext.getSystemService(AudioManager::class.java)
        // A video call starts with the video container shown and the speakerphone on.
        assertTrue(call.findViewById<View>(R.id.videoContainer).isShown && audio.isSpeakerphoneOn)
        click(call, R.id.fabVideoControls)
        click(call, R.id.btnVideoMute)
        click(call, R.id.btnVideoSpeaker)
        // The controls card is shown after fabVideoControls is clicked. Clicking the speaker
        // button turns speakerphone off.
        assertTrue(call.findViewById<View>(R.id.cardVideoControls).isShown && !audio.isSpeakerphoneOn)
        assertEquals(str(R.string.call_mute_on), text(call, R.id.btnVideoMute))

        // Борис hangs up: Ася's screen closes with his reason; the call is in both histories.
        callAs(bt, "POST", "/api/call/end", """{"call_id":$callId,"reason":"hangup"}""")
        // Closes bob's media side as well, after the server has been told the call ended.
        bobsClient.pc.close()
        until("closed") { call.isFinishing }
        assertEquals(str(R.string.call_ended_hangup), ShadowToast.getTextOfLatestToast())
        until("in Ася's history") { inMyHistory(callId, "completed") }
        // For bob, the caller, the same call reads as outgoing and completed.
        assertEquals("outgoing completed", bobsLastCall().let { it["direction"].asString + " " + it["outcome"].asString })
    }

    @Test
    fun outgoingCallNeedsATrustedKeyThenConnectsAndIsHungUp() {
        // bob's key is not trusted here, so the call button must not call straight away.
        start(trusted = false)
        // Trusted calls only: the chat asks Ася to confirm Борис's key first.
        val chat = chat()
        click(chat, R.id.btnCall)
        until("trust required") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Two confirmations are made in turn. Trust is then awaited rather than assumed, because
        // it is stored after the dialogs close.
        confirmLatestDialog()
        confirmLatestDialog()
        // A non-null trusted fingerprint for bob shows that the confirmation was stored.
        until("trusted") { PeerKeyTrustStore.resolve(appContext, me.id, bob.id, null).trustedFingerprint != null }
        // The call is placed from the same chat, now that bob's key is trusted.
        val (callId, outgoing) = aCalls(video = false, chat)
        // bob accepts through the API with no client yet. His RemoteClient is made afterwards and
        // answers me's offer when it polls.
        callAs(bt, "POST", "/api/call/answer", """{"call_id":$callId,"action":"accept"}""")
        val call = started(CallActivity::class.java)
        // The ringing screen must finish once the call screen starts.
        assertTrue(outgoing.isFinishing)
        // No offer here: me's side offers, and poll turns that offer into bob's answer.
        val bobsClient = RemoteClient(bt, bob.id, callId, video = false)
        until("connected") {
            bobsClient.poll()
            bobsClient.state == PeerConnection.PeerConnectionState.CONNECTED && text(call, R.id.tvCallStatus) == str(R.string.call_status_audio_connected)
        }
        click(call, R.id.btnMute)
        click(call, R.id.btnSpeaker)
        assertEquals(str(R.string.call_mute_on), text(call, R.id.btnMute))
        // An audio call starts with the speaker off, so one click turns it on.
        assertTrue(appContext.getSystemService(AudioManager::class.java).isSpeakerphoneOn)

        // Ася hangs up: the server ends the call and Борис's client gets the end.
        click(call, R.id.btnHangup)
        assertTrue(call.isFinishing)
        // poll returns the types of me's new signals, so an end among them shows the hangup
        // reached bob's side.
        until("end signal") { "end" in bobsClient.poll() }
        assertEquals("ended", status(callId))
        // bob's latest history entry records hangup as the reason the call ended.
        assertEquals("hangup", bobsLastCall()["end_reason"].asString)
    }

    @Test
    fun declinedCalls() {
        start(trusted = true)
        val callId = bobCalls()
        val incoming = started(IncomingCallActivity::class.java)
        until("trusted") { text(incoming, R.id.tvIncomingTrust).startsWith(str(R.string.call_identity_verified)) }
        // An answer the server does not take: the screen stays, and the call can still be declined.
        withServerDown {
            click(incoming, R.id.btnAccept)
            until("not accepted") { ShadowToast.getTextOfLatestToast() == str(R.string.call_status_answer_send_failed) }
        }
        assertFalse(incoming.isFinishing)
        click(incoming, R.id.btnDecline)
        until("declined") { incoming.isFinishing }
        // Declining after the failed answer still reaches the server.
        assertEquals("declined", status(callId))
        until("in Ася's history") { inMyHistory(callId, "declined") }

        // Борис declines Ася's call: her ringing screen closes.
        val (mine, outgoing) = aCalls(video = false)
        // bob declines through the API, and me's ringing screen must close with the declined
        // toast.
        callAs(bt, "POST", "/api/call/answer", """{"call_id":$mine,"action":"decline"}""")
        until("closed") { outgoing.isFinishing }
        assertEquals(str(R.string.outgoing_call_declined), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelledCallIsMissedForThePeer() {
        start(trusted = true)
        val (callId, outgoing) = aCalls(video = true)
        // Waits until the timer reads one second, so the call is surely ringing before it is
        // cancelled.
        until("ringing") { text(outgoing, R.id.tvTimer) == "00:01" }
        click(outgoing, R.id.btnCancel)
        assertTrue(outgoing.isFinishing)
        assertEquals(str(R.string.outgoing_call_cancelled), ShadowToast.getTextOfLatestToast())
        until("ended") { status(callId) == "ended" }
        // For bob, the callee, a cancelled call is missed, with end reason cancelled. me's own
        // history records it as cancelled.
        assertEquals("missed cancelled", bobsLastCall().let { it["outcome"].asString + " " + it["end_reason"].asString })
        until("in Ася's history") { inMyHistory(callId, "cancelled") }

        // Борис cancels his call to Ася: her ringing screen closes.
        val his = bobCalls()
        val incoming = started(IncomingCallActivity::class.java)
        // bob ends his own ringing call with reason cancelled, and me's incoming screen must
        // close.
        callAs(bt, "POST", "/api/call/end", """{"call_id":$his,"reason":"cancelled"}""")
        until("closed") { incoming.isFinishing }
    }

    @Test
    fun identityMismatchRefusesOrEndsTheCall() {
        start(trusted = true)
        // Generates a fresh key pair, posts its public half as bob's key, and returns that PEM.
        fun bobChangesKey() = pem(rsa().public).also { callAs(bt, "POST", "/api/user/public_key", jsonOf("public_key_pem" to it)) }
        // Борис's key changes while his call rings: Ася cannot accept it.
        val callId = bobCalls()
        // The key changes after the call is created and before me's incoming screen checks it.
        val newPem = bobChangesKey()
        val incoming = started(IncomingCallActivity::class.java)
        until("mismatch") { text(incoming, R.id.tvIncomingTrust) == str(R.string.call_identity_snapshot_mismatch) }
        click(incoming, R.id.btnAccept)
        // Accepting shows a dialog instead of answering, so the server status stays ringing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("ringing", status(callId))
        click(incoming, R.id.btnDecline)

        // Ася trusts the new key; it changes again between her call and his answer: the call screen ends the call.
        PeerKeyTrustStore.trustCurrent(appContext, me.id, bob.id, newPem)
        val (mine, _) = aCalls(video = false)
        // bob's key changes again between me's call and bob's answer.
        bobChangesKey()
        callAs(bt, "POST", "/api/call/answer", """{"call_id":$mine,"action":"accept"}""")
        val call = started(CallActivity::class.java)
        until("ended") { call.isFinishing }
        // The call screen ends the call itself with the identity mismatch toast, and the server
        // records security_identity_mismatch as bob's end reason.
        assertEquals(str(R.string.call_signal_identity_mismatch), ShadowToast.getTextOfLatestToast())
        until("ended on the server") { status(mine) == "ended" }
        assertEquals("security_identity_mismatch", bobsLastCall()["end_reason"].asString)
    }
}

private fun json(s: String): JsonObject = JsonParser.parseString(s).asJsonObject
/**
 * Gson serialises the map, so nested maps such as a signal payload become JSON objects.
 */
private fun jsonOf(vararg pairs: Pair<String, Any>): String = Gson().toJson(mapOf(*pairs))

/** Борис's client: his own peer connection (the WebRTC stand-in), signalling through the stub server's API. */
private class RemoteClient(private val token: String, private val userId: Int, private val callId: Int, video: Boolean) {
    // Written from the peer connection's callback and read by the test's polling loop, hence
    // @Volatile.
    @Volatile var state: PeerConnection.PeerConnectionState? = null
    // Id of the last signal seen. It is sent as since_id so each poll fetches only newer signals.
    private var since = 0
    // Candidates that addIceCandidate refused, kept to retry on the next poll once a remote
    // description is set. Access is guarded by the list's own lock.
    private val early = mutableListOf<IceCandidate>()
    // Initialises the peer connection library with the app context, then builds the factory that
    // makes the connection, sources and tracks.
    private val factory = PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions()
        .let { PeerConnectionFactory.initialize(it); PeerConnectionFactory.builder().createPeerConnectionFactory() }
    // An empty ICE server list leaves only local candidates. Each gathered candidate is posted as
    // a candidate signal, and every connection change updates state.
    val pc: PeerConnection = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) = signal("candidate", mapOf("candidate" to c.sdp, "sdpMid" to c.sdpMid, "sdpMLineIndex" to c.sdpMLineIndex))
        override fun onConnectionChange(s: PeerConnection.PeerConnectionState) { state = s }
    })

    init {
        // The audio track is always added. The video track is added only for video calls, and both
        // share stream id s.
        pc.addTrack(factory.createAudioTrack("mic", factory.createAudioSource(MediaConstraints())), listOf("s"))
        if (video) pc.addTrack(factory.createVideoTrack("cam", factory.createVideoSource(false)), listOf("s"))
    }

    // Posts one signal for this call as this user, with the payload nested as a JSON object.
    private fun signal(type: String, payload: Map<String, Any>) {
        callAs(token, "POST", "/api/call/signal", jsonOf("call_id" to callId, "sender_id" to userId, "type" to type, "payload" to payload))
    }

    // One observer for both create and set. A create passes the new description on, a set passes
    // null, and failures are ignored.
    private fun sdp(then: (SessionDescription?) -> Unit) = object : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription?) = then(d)
        override fun onSetSuccess() = then(null)
        override fun onCreateFailure(e: String?) {}
        override fun onSetFailure(e: String?) {}
    }

    /** Creates a description, sets it, then sends it. */
    private fun describe(create: (SdpObserver) -> Unit) = create(sdp { d ->
        pc.setLocalDescription(sdp { signal(d!!.type.canonicalForm(), mapOf("sdp" to d.description)) }, d)
    })

    // Creates an offer, sets it locally, then posts it as an offer signal.
    fun offer() = describe { pc.createOffer(it, MediaConstraints()) }

    /** Applies the app's new signals (an offer gets an answer; candidates wait for a remote description); their types. */
    fun poll(): List<String> {
        // Retries candidates that were refused earlier. removeAll keeps only those refused again.
        synchronized(early) { early.removeAll { pc.addIceCandidate(it) } }
        val signals = json(callAs(token, "GET", "/api/call/signals?call_id=$callId&since_id=$since")).getAsJsonArray("signals")
        // since advances over every fetched signal, including bob's own, which are then filtered
        // out.
        return signals.map { it.asJsonObject }.onEach { since = it["id"].asInt }.filter { it["sender_id"].asInt != userId }.map { s ->
            val p = s["payload"].asJsonObject
            val type = s["type"].asString
            // An offer is set as the remote description and then answered through describe. An
            // answer is only set. A candidate that cannot be added yet waits in early.
            when (type) {
                "offer", "answer" -> pc.setRemoteDescription(sdp { if (type == "offer") describe { pc.createAnswer(it, MediaConstraints()) } },
                    SessionDescription(SessionDescription.Type.valueOf(type.uppercase()), p["sdp"].asString))
                "candidate" -> IceCandidate(p["sdpMid"].asString, p["sdpMLineIndex"].asInt, p["candidate"].asString)
                    .let { c -> if (!pc.addIceCandidate(c)) synchronized(early) { early += c } }
            }
            // The type of each applied signal is returned, which the tests use to spot end.
            type
        }
    }
}
