/*
 * Shows a short toast for a Downloads save, picking the success or failure text by whether a Uri
 * came back.
 */
package com.example.simplemessenger.ui

import android.net.Uri
import android.widget.Toast
import com.example.simplemessenger.R

/**
 * Affichage résultat téléchargement fichier.
 */
internal fun ChatActivity.showAttachmentDownloadResult(uri: Uri?) {
    // No toast once the activity is finishing.
    if (isFinishing) return
    if (uri != null) {
        Toast.makeText(this, R.string.saved_to_downloads, Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(this, R.string.save_to_downloads_failed, Toast.LENGTH_SHORT).show()
    }
}
