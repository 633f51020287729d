/*
 * Holds a single group name string, with no default or checks.
 */
package com.example.simplemessenger.data

data class CreateGroupRequest(
    val name: String
)
