/*
 * Orders messages ascending by created_at using compareValues, which puts null values first.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.MessageDto
import java.util.Comparator

/** Сравнивает сообщения по created_at. */
private class CreatedAtComparator : Comparator<MessageDto> {
    override fun compare(a: MessageDto, b: MessageDto): Int = compareValues(a.created_at, b.created_at)
}
