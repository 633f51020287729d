/*
 * Clears the app's clearable caches on the caller's dispatcher, then, unless the activity is
 * finishing, confirms with a toast on the main thread and refreshes the displayed cache summary.
 */
package com.example.simplemessenger.ui

import android.widget.Toast
import com.example.simplemessenger.R
import com.example.simplemessenger.data.AppClearableCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CacheClearJob(private val activity: ContactsActivity) {

    suspend fun run() {
        AppClearableCache.clearAll(activity)
        withContext(Dispatchers.Main) {
            if (!activity.isFinishing) {
                Toast.makeText(activity, R.string.profile_cache_cleared, Toast.LENGTH_SHORT).show()
                activity.refreshProfileCacheSummary()
            }
        }
    }
}
