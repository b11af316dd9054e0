package z9.meta

import org.hibernate.Hibernate

/**
 * The cast throws ClassCastException when the object behind the proxy is not an instance of clazz.
 */
object ObjectModel {
    /** Casts an entity that may be a Hibernate proxy to the class of the object behind it. */
    fun <T> proxySafeCast(obj: Any?, clazz: Class<T>): T = clazz.cast(Hibernate.unproxy(obj))
}
