package com.example.simplemessenger.ui

import com.example.simplemessenger.data.PublicKeySync

/** Отправить свой публичный ключ на сервер после добавления контакта. */
internal suspend fun ContactsActivity.uploadPublicKeyOnContactAdded() {
    // Suspends; the shown caller launches it on the IO dispatcher.
    PublicKeySync.uploadMyPublicKey(this)
}
