package z9.license

import java.util.EnumMap

/**
 * The counts that the installed licence grants. No licence ships with this build and none is
 * made, so nothing is granted: [verify] throws for every [Quantifiable] that is not granted.
 */
object LicenseFacade {
    /** Granted counts, null for no limit. Filled only by a test's own call. */
    internal val granted = EnumMap<Quantifiable, Int?>(Quantifiable::class.java)

    /** Returns the licensed count of [q], null for no limit; throws when it is not licensed and [required]. */
    @Throws(LicenseException::class)
    fun verify(q: Quantifiable, required: Boolean): Int? {
        // A missing key means not licensed, while a key mapped to null means no limit.
        if (!granted.containsKey(q)) {
            if (required) throw LicenseException("No licence for $q")
            // When the count is not required, 0 is returned, which callers can tell apart from
            // null, meaning no limit.
            return 0
        }
        return granted[q]
    }
}
