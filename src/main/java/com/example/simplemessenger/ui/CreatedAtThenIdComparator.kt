package com.example.simplemessenger.ui

import com.example.simplemessenger.data.MessageDto
import java.util.Comparator

/**
 * Стабильный порядок при равном `created_at`: сообщения дополнительно сравниваются по id.
 */
private class CreatedAtThenIdComparator(
    private val baseComparator: Comparator<MessageDto>,
) : Comparator<MessageDto> {
    override fun compare(a: MessageDto, b: MessageDto): Int {
        val c = baseComparator.compare(a, b)
        if (c != 0) {
            return c
        }
        // Ties on the base comparator fall back to id; only equal ids still compare as 0.
        return compareValues(a.id, b.id)
    }
}
