/*
 * Ends the current session through the application container's session-clearing use case.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.SimpleMessengerApp

internal class ForceReloginJob {
    suspend fun run() {
        SimpleMessengerApp.instance.appContainer.clearSessionUseCase()
    }
}
