/*
 * Asks the feature flags repository whether the named flag is enabled.
 */
package com.example.simplemessenger.domain

class IsFeatureEnabledUseCase(
    private val repository: FeatureFlagsRepository
) {
    suspend operator fun invoke(name: String): Boolean = repository.isEnabled(name)
}
