/*
 * Holds caller and callee ids plus a video flag that defaults to false.
 */
package com.example.simplemessenger.data

data class CallInviteRequest(
    val caller_id: Int,
    val callee_id: Int,
    val video: Boolean = false,
)
