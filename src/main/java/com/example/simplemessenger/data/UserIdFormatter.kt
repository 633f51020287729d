package com.example.simplemessenger.data

/** Отображение и поиск пользователей по 6-значному ID вида #000123. */
object UserIdFormatter {
    /**
     * 42 gives "#000042"; longer ids such as 1234567 print in full.
     */
    fun formatDisplayId(id: Int): String = "#${id.toString().padStart(6, '0')}"

    fun parseSearchInput(raw: String): Int? {
        // "#123", " 123 " and "# 123" all parse to 123.
        val cleaned = raw.trim().removePrefix("#").trim()
        if (cleaned.isEmpty()) return null
        return cleaned.toIntOrNull()
    }
}
