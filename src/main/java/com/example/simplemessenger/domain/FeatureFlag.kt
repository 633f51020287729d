/*
 * Records a named flag's on/off state together with a source label.
 */
package com.example.simplemessenger.domain

data class FeatureFlag(
    val name: String,
    val enabled: Boolean,
    val source: String
)
