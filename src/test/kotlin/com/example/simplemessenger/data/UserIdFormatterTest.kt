/*
 * Checks that display ids are zero-padded to six digits after '#', and that parsing reads them
 * back even with spaces around or inside. Non-digit or blank input must give null.
 */
package com.example.simplemessenger.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UserIdFormatterTest {
    @Test
    fun displayIdRoundTripsAndGarbageIsRejected() {
        assertEquals("#000042", UserIdFormatter.formatDisplayId(42))
        assertEquals(42, UserIdFormatter.parseSearchInput(UserIdFormatter.formatDisplayId(42)))
        assertEquals(123, UserIdFormatter.parseSearchInput(" # 123 "))
        assertNull(UserIdFormatter.parseSearchInput("#abc"))
        assertNull(UserIdFormatter.parseSearchInput("  "))
    }
}
