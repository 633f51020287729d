/*
 * Asks the server to delete the current avatar, then reports the outcome on the main thread.
 * Success, a server-reported failure and a thrown exception each end in a toast, and success also
 * refreshes the profile and contacts list. Nothing is shown once the activity is finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R
import com.example.simplemessenger.data.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AvatarDeleteJob(private val activity: ContactsActivity) {

    suspend fun run() {
        try {
            // This call runs on the caller's dispatcher; only the UI work below switches to Main.
            val response = ApiClient.api.deleteAvatar()
            withContext(Dispatchers.Main) {
                if (!activity.isFinishing) {
                    if (response.success) {
                        Toast.makeText(activity, R.string.profile_avatar_removed, Toast.LENGTH_SHORT).show()
                        activity.refreshProfile()
                        activity.refreshContactsList()
                    } else {
                        // Falls back to the generic failure text when the server sends no error
                        // message.
                        val error = response.error ?: activity.getString(R.string.profile_avatar_failed)
                        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception, including a network failure, is logged and turned into the generic
            // failure toast instead of propagating.
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                if (!activity.isFinishing) {
                    Toast.makeText(activity, R.string.profile_avatar_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
