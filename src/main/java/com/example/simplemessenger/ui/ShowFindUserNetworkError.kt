package com.example.simplemessenger.ui

import android.view.View
import android.widget.Toast
import com.example.simplemessenger.data.UserDto
import com.google.android.material.card.MaterialCardView
import kotlin.jvm.internal.Ref

internal fun ContactsActivity.showFindUserNetworkError(
    foundUser: Ref.ObjectRef<UserDto?>,
    cardResult: MaterialCardView
) {
    // Skip the toast and reset once the activity is finishing, since the lookup can finish late.
    if (isFinishing) return
    Toast.makeText(this, "Ошибка сети", Toast.LENGTH_SHORT).show()
    resetFindUserResult(foundUser, cardResult)
}

/** Clears the looked-up user and hides the result card, so Add cannot act on an earlier result. */
internal fun ContactsActivity.resetFindUserResult(
    foundUser: Ref.ObjectRef<UserDto?>,
    cardResult: MaterialCardView
) {
    foundUser.element = null
    cardResult.visibility = View.GONE
}
