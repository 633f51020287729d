/*
 * Describes one ICE server: its URLs plus an optional username and credential.
 */
package com.example.simplemessenger.data

data class IceServerDto(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null
)
