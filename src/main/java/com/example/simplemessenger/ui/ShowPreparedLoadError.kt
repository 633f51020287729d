/*
 * Shows a short file upload error toast, skipped while the activity is finishing.
 */
package com.example.simplemessenger.ui

import android.widget.Toast

/** Тост об ошибке загрузки файла. */
internal fun ChatActivity.showPreparedLoadError() {
            if (!isFinishing) {
                Toast.makeText(this, "Ошибка загрузки файла", Toast.LENGTH_SHORT).show()
            }
        }
