/*
 * Wraps a user comparator and breaks its ties by names compared in lowercase, so "Ann" and "ann"
 * still compare as equal.
 */
package com.example.simplemessenger.ui

import com.example.simplemessenger.data.UserDto
import java.util.Comparator
import kotlin.comparisons.compareValues

class ThenByName(
    private val comparator: Comparator<UserDto>
) : Comparator<UserDto> {
    override fun compare(o1: UserDto, o2: UserDto): Int {
        val result = comparator.compare(o1, o2)
        if (result != 0) return result
        return compareValues(
            o1.name.lowercase(),
            o2.name.lowercase()
        )
    }
}
