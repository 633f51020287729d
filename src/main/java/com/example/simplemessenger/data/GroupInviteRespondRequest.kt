/*
 * Request body whose single action string carries the reply to an invite.
 */
package com.example.simplemessenger.data

data class GroupInviteRespondRequest(val action: String)
