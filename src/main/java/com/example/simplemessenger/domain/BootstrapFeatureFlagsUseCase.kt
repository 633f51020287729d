/*
 * Asks the feature-flags repository to bootstrap its default flag values.
 */
package com.example.simplemessenger.domain

class BootstrapFeatureFlagsUseCase(
    private val repository: FeatureFlagsRepository
) {
    suspend operator fun invoke() {
        repository.bootstrapDefaults()
    }
}
