package com.example.simplemessenger.ui

import com.example.simplemessenger.data.MessageDto

/**
 * Orders messages by `MessageDto.id` ascending.
 */
internal class MessageIdComparator : Comparator<MessageDto> {
    /**
     * Compare deux messages par id croissant.
     */
    override fun compare(o1: MessageDto, o2: MessageDto): Int = o1.id.compareTo(o2.id)
}
