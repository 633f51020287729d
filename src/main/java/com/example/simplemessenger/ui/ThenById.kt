/*
 * Wraps a user comparator and breaks its ties by comparing ids, giving a fixed order for users the
 * wrapped comparator treats as equal.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.UserDto
import java.util.Comparator
import kotlin.comparisons.compareValues

class ThenById(
    private val comparator: Comparator<UserDto>
) : Comparator<UserDto> {
    override fun compare(o1: UserDto, o2: UserDto): Int {
        val result = comparator.compare(o1, o2)
        if (result != 0) return result
        return compareValues(o1.id, o2.id)
    }
}
