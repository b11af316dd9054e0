package z9.om.sync

import z9.om.credholder.CredHolder

/** A kind of object that is synced to a destination, by its entity class. */
enum class SyncObjType(val clazz: Class<*>) {
    /**
     * clazz ties a stored objType to its entity, for example CRED_HOLDER to CredHolder.
     */
    CRED_HOLDER(CredHolder::class.java)
}
