/*
 * Binds peer key trust info to the chat screen unless the activity is finishing.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.PeerKeyTrustInfo

internal fun ChatActivity.applyPeerPublicKeyIfActive(info: PeerKeyTrustInfo) {
    if (!isFinishing) {
        bindPeerTrustInfo(info)
    }
}
