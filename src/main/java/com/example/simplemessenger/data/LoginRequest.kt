/*
 * Pairs a login name with its password in one immutable value.
 */
package com.example.simplemessenger.data

data class LoginRequest(
    val login: String,
    val password: String
)
