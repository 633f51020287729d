/*
 * Pairs a success flag with ICE server entries, empty by default, and an error.
 */
package com.example.simplemessenger.data

data class IceServersResponse(
    val success: Boolean,
    val ice_servers: List<IceServerDto> = emptyList(),
    val error: String? = null
)
