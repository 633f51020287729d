package com.example.simplemessenger.ui

/**
 * Загрузка контактов через [RefreshContactsUseCase].
 */
private suspend fun ContactsActivity.reloadContacts() {
    // Refreshes contacts for currentUserId only and ignores the result.
    appContainer.refreshContactsUseCase(currentUserId)
}
