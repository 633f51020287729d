/*
 * Opens the ContactsActivity hub on page 2 for the user named in the extras, then closes itself
 * without showing a layout.
 */
package com.example.simplemessenger.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class BlockedContactsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val currentUserId = intent.getIntExtra("user_id", -1)
        val currentUserName = intent.getStringExtra("user_name").orEmpty()
        // A missing or non-positive user_id (the default is -1) skips the launch, so the activity
        // just closes.
        if (currentUserId > 0) {
            startActivity(
                Intent(this, ContactsActivity::class.java).apply {
                    putExtra("user_id", currentUserId)
                    putExtra("user_name", currentUserName)
                    putExtra(ContactsActivity.EXTRA_HUB_PAGE, 2)
                    // An existing ContactsActivity in the task is reused and the activities above
                    // it are cleared, rather than a second copy being stacked.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                },
            )
        }
        finish()
    }
}
