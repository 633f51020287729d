/*
 * Looks up a user by numeric id for the find-user sheet and shows either the match or a network
 * error. The lookup fetches the whole user list for currentUserId and searches it locally. Results
 * are shown only through main-thread helpers, which update the shared foundUser holder and the
 * result card.
 */
package com.example.simplemessenger.ui

import android.widget.TextView
import com.example.simplemessenger.data.ApiClient
import com.example.simplemessenger.data.UserDto
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ContactsActivity.findUserLookup(
    parsed: Int?,
    foundUser: Ref.ObjectRef<UserDto?>,
    tvResultName: TextView,
    tvResultLogin: TextView,
    tvResultId: TextView,
    btnAdd: MaterialButton,
    cardResult: MaterialCardView
) {
    try {
        val users = ApiClient.api.getUsers(currentUserId)
        // When parsed is null the predicate is always false, so result is null and the not-found
        // display is used.
        val result = users.find { parsed != null && it.id == parsed }
        // The fetch may run off the main thread, so views are touched only inside this Main
        // context.
        withContext(Dispatchers.Main) {
            showFoundUser(
                result,
                foundUser,
                tvResultName,
                tvResultLogin,
                tvResultId,
                btnAdd,
                cardResult
            )
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Any failure clears foundUser and hides the card, unless the activity is finishing.
        withContext(Dispatchers.Main) {
            showFindUserNetworkError(foundUser, cardResult)
        }
    }
}
