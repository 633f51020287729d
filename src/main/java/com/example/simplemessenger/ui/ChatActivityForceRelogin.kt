/*
 * Clears the current session through the app-wide container, without needing a ChatActivity
 * instance.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.SimpleMessengerApp

/**
 * Сбрасывает текущую сессию.
 */
internal class ChatActivityForceRelogin {
    public suspend fun run(): Unit {
        SimpleMessengerApp.instance.appContainer.clearSessionUseCase()
    }
}
