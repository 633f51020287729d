/*
 * Bundles the name, login and password for an account registration request.
 */
package com.example.simplemessenger.data

data class RegisterRequest(val name: String, val login: String, val password: String)
