package com.example.simplemessenger.ui

import com.example.simplemessenger.data.MessageDto

private class MessageIdComparator : Comparator<MessageDto> {
    override fun compare(o1: MessageDto, o2: MessageDto): Int {
        // Orders messages by id in ascending order.
        return compareValues(o1.id, o2.id)
    }
}
