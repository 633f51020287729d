/*
 * Fills the profile screen from a successful me response and the update info, and hands the update
 * status and avatar to their own binders.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.R
import com.example.simplemessenger.data.AppUpdateInfoResponse
import com.example.simplemessenger.data.MeResponse
import com.example.simplemessenger.data.UserIdFormatter

fun ContactsActivity.bindProfile(me: MeResponse, updateInfo: AppUpdateInfoResponse) {
    if (isFinishing || !me.success) return
    // A null or whitespace-only name falls back to currentUserName, so the name label is never
    // blank.
    val liveName = me.name?.trim().orEmpty().ifBlank { currentUserName }
    tvProfileName.text = liveName
    tvProfileLogin.text = getString(
        R.string.profile_login_fmt,
        me.login?.trim().orEmpty().ifBlank { getString(R.string.profile_value_empty) },
    )
    tvProfileRegDate.text = getString(
        R.string.profile_reg_date_fmt,
        formatRegistrationDate(me.created_at),
    )
    tvProfileAppVersion.text = getString(
        R.string.profile_app_version_fmt,
        installedVersion.versionName,
        installedVersion.versionCode,
    )
    bindProfileUpdateStatus(updateInfo)
    bindProfileAvatar(me.avatar_revision ?: 0)
    val regId = me.id
    // Without an id, the user id text that is already shown stays unchanged.
    if (regId != null) {
        tvProfileUserId.text = UserIdFormatter.formatDisplayId(regId)
    }
}
