/*
 * Hides the upload progress unless the activity is finishing, and adds a cancel toast after a user
 * cancel.
 */
package com.example.simplemessenger.ui

import android.widget.Toast

import com.example.simplemessenger.R

/** Прогресс убрать и тост «отменено», если пользователь нажал отмену. */
internal fun ChatActivity.hidePreparedProgressAndToastCancel() {
            if (!isFinishing) {
                hideUploadProgress()
                // getAndSet also resets the flag, so each press yields one toast.
                if (uploadUserPressedCancel.getAndSet(false)) {
                    Toast.makeText(this, R.string.upload_cancelled, Toast.LENGTH_SHORT).show()
                }
            }
        }
