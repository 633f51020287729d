/*
 * Opens a downloaded group attachment in another app, or shows a toast when no file was obtained.
 */
package com.example.simplemessenger.ui

import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.example.simplemessenger.R
import com.example.simplemessenger.domain.GroupMessage
import java.io.File

internal suspend fun showGroupAttachment(message: GroupMessage, file: File?, activity: GroupChatActivity) {
    if (file == null) {
        Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_SHORT).show()
    } else {
        // The authority must match a declared FileProvider, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        // The MIME type comes from the message's fileName.
        val mimeType = activity.mimeForFileName(message.fileName)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                // Without this grant, the viewer cannot read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        )
    }
}
