/*
 * Rebinds the update status only while the activity is not finishing.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.AppUpdateInfoResponse

private fun ContactsActivity.refreshUpdateStatus(info: AppUpdateInfoResponse) {
    if (!isFinishing) bindProfileUpdateStatus(info)
}
