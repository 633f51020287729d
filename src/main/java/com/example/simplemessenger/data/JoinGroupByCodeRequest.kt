/*
 * Holds a single code string, required, with no default or checks.
 */
package com.example.simplemessenger.data

data class JoinGroupByCodeRequest(
    val code: String
)
