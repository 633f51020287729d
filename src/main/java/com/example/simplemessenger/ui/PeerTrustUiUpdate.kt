/*
 * Pushes a peer key trust result into the call screen and decides whether an automatic call start
 * may go ahead. Nothing is touched once the activity is destroyed. Otherwise the trust text and
 * button are always refreshed before the start decision.
 */
package com.example.simplemessenger.ui

import android.view.View
import com.example.simplemessenger.R
import com.example.simplemessenger.data.KeyTrustStatus
import com.example.simplemessenger.data.PeerKeyTrustInfo
import com.example.simplemessenger.security.AppLockPrefs

internal class PeerTrustUiUpdate(
    private val activity: CallActivity,
    private val text: String,
    private val info: PeerKeyTrustInfo,
    private val snapshotMismatch: Boolean,
    private val autoStart: Boolean,
) {
    fun start() {
        if (activity.destroyed) return
        activity.tvCallPeerTrust.text = text
        activity.btnCallTrust.visibility = when (info.status) {
            KeyTrustStatus.UNVERIFIED, KeyTrustStatus.CHANGED -> View.VISIBLE
            else -> View.GONE
        }
        activity.btnCallTrust.text = activity.getString(
            if (info.status == KeyTrustStatus.CHANGED) R.string.key_trust_accept_new else R.string.key_trust_confirm
        )
        // A mismatch takes priority over autoStart, so the call is never started here while it is
        // set.
        if (snapshotMismatch) {
            activity.tvStatus.text = activity.getString(R.string.call_identity_snapshot_mismatch)
        } else if (autoStart && (!AppLockPrefs.isTrustedCallRequired(activity) || info.status == KeyTrustStatus.TRUSTED)) {
            activity.requestCallPermissionsAndStart()
        } else if (autoStart && AppLockPrefs.isTrustedCallRequired(activity) && info.status != KeyTrustStatus.TRUSTED) {
            activity.tvStatus.text = activity.getString(R.string.call_trust_pending_status)
        }
    }
}
