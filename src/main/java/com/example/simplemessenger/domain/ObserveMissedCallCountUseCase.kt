/*
 * Exposes the owner's missed call count as a Flow of Int, forwarded unchanged from the call
 * history repository.
 */
package com.example.simplemessenger.domain

import kotlinx.coroutines.flow.Flow

class ObserveMissedCallCountUseCase(
    private val repository: CallHistoryRepository
) {
    operator fun invoke(ownerUserId: Int): Flow<Int> =
        repository.observeMissedCount(ownerUserId)
}
