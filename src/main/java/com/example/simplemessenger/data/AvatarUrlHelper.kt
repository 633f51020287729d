package com.example.simplemessenger.data

/** Полный URL аватара с параметром версии; null, если revision <= 0. */
object AvatarUrlHelper {
    fun url(userId: Int, revision: Int): String? {
        if (revision <= 0) return null
        // Trimming avoids a double slash before /api.
        val base = ApiClient.currentBaseUrl.trimEnd('/')
        // For example, user 7 at revision 3 gives base + /api/user/avatar/7?v=3.
        return "$base/api/user/avatar/$userId?v=$revision"
    }
}
