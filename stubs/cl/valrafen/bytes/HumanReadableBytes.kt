// Replacement for the maker's bytes library, which is not served: only the members this library calls.
package cl.valrafen.bytes

import java.util.Locale

object HumanReadableBytes {
    private const val PREFIXES = "kMGTPE"

    /** A byte count in SI units (powers of 1000): "999 B", "1.0 kB", "1.5 MB". */
    fun si(bytes: Long): String {
        if (bytes < 1000) return "$bytes B"
        var value = bytes.toDouble()
        var prefix = -1
        // A value that would round up to 1000.0 moves to the next prefix instead.
        do {
            value /= 1000
            prefix++
        } while (value >= 999.95 && prefix < PREFIXES.length - 1)
        return String.format(Locale.ROOT, "%.1f %sB", value, PREFIXES[prefix])
    }
}
