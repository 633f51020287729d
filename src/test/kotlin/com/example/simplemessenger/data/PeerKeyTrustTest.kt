/*
 * Follows one peer's key through the trust states as another user sees them. The status is NO_KEY
 * before the peer uploads, UNVERIFIED after, and TRUSTED once the current key is pinned in
 * PeerKeyTrustStore. After the peer publishes a new key it is CHANGED, still reporting the old
 * fingerprint as the trusted one.
 */
package com.example.simplemessenger.data

import com.example.simplemessenger.AppTestRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class PeerKeyTrustTest {
    @Test
    fun noKeyThenUnverifiedThenTrustedThenChanged() = runBlocking {
        val me = newUser("Анна")
        val peer = newUser("Борис")
        suspend fun status(): PeerKeyTrustInfo {
            // Every status check reads as me, because the peer's act calls switch the one shared
            // bearer token.
            me.act()
            return PeerKeyTrustResolver.fetch(appContext, me.id, peer.id)
        }

        assertEquals(KeyTrustStatus.NO_KEY, status().status)
        peer.act()
        // Uploads this app context's key while acting as the peer.
        PublicKeySync.uploadMyPublicKey(appContext)
        val first = status()
        assertEquals(KeyTrustStatus.UNVERIFIED, first.status)
        PeerKeyTrustStore.trustCurrent(appContext, me.id, peer.id, first.publicKeyPem)
        assertEquals(KeyTrustStatus.TRUSTED, status().status)

        // The peer now publishes another key (e.g. a new device).
        peer.act()
        ApiClient.api.setPublicKey(PublicKeyRequest(pem(rsa().public)))
        val changed = status()
        assertEquals(KeyTrustStatus.CHANGED, changed.status)
        assertEquals(first.fingerprint, changed.trustedFingerprint)
    }
}
