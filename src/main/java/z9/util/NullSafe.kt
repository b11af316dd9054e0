/*
 * Null-tolerant helpers: a null-or-blank test, and equality through Kotlin's null-aware ==.
 */
package z9.util

object NullSafe {
    fun isNullOrBlank(s: String?): Boolean = s.isNullOrBlank()

    fun equals(a: Any?, b: Any?): Boolean = a == b
}
