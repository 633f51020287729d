/*
 * Update-check reply parsed by Gson; every field has a default, so missing keys leave the flags
 * false and the rest null.
 */
package com.example.simplemessenger.data

import com.google.gson.annotations.SerializedName

data class AppUpdateInfoResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("update_available") val updateAvailable: Boolean = false,
    @SerializedName("version_code") val versionCode: Int? = null,
    @SerializedName("version_name") val versionName: String? = null,
    @SerializedName("size_bytes") val sizeBytes: Long? = null,
    @SerializedName("changelog") val changelog: String? = null
)
