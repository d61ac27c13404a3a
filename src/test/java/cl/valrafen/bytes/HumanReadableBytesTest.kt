/*
 * Checks where si moves to the next SI prefix, up to the largest Long.
 */
package cl.valrafen.bytes

import org.junit.Assert.assertEquals
import org.junit.Test

class HumanReadableBytesTest {
    @Test
    fun movesToTheNextUnitWhereTheValueWouldRoundTo1000() {
        assertEquals("999 B", HumanReadableBytes.si(999))
        assertEquals("1.0 kB", HumanReadableBytes.si(1000))
        assertEquals("999.9 kB", HumanReadableBytes.si(999_949))
        // 999,950 bytes is 999.95 kB, which would round to 1000.0, so it shows as MB.
        assertEquals("1.0 MB", HumanReadableBytes.si(999_950))
        assertEquals("1.5 GB", HumanReadableBytes.si(1_500_000_000))
        assertEquals("9.2 EB", HumanReadableBytes.si(Long.MAX_VALUE))
    }
}
