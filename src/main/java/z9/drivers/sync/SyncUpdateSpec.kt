/*
 * Instances come only from the companion's builders: an update carries the tags and the version,
 * and a delete carries only the object type and unid, with everything else null.
 */
package z9.drivers.sync

import z9.om.credholder.CredHolder
import z9.om.sync.SyncObjType

/** A change of the sync state of one object, for [SyncStateTracker.execute]: an update or a delete. */
class SyncUpdateSpec private constructor(
    val objType: SyncObjType,
    val objUnid: Int?,
    val delete: Boolean,
    val objTag: String? = null,
    val objVersion: Int? = null,
    val remoteTag: String? = null,
    val remoteExtra: String? = null
) {
    companion object {
        /**
         * A cred holder update carries no objTag and no objVersion.
         */
        fun buildUpdate(credHolder: CredHolder, remoteTag: String?, remoteExtra: String?): SyncUpdateSpec =
            buildUpdate(SyncObjType.CRED_HOLDER, credHolder.unid, null, null, remoteTag, remoteExtra)

        fun buildUpdate(
            objType: SyncObjType, objUnid: Int?, objTag: String?, objVersion: Int?, remoteTag: String?, remoteExtra: String?
        ): SyncUpdateSpec = SyncUpdateSpec(objType, objUnid, false, objTag, objVersion, remoteTag, remoteExtra)

        fun buildDelete(credHolder: CredHolder): SyncUpdateSpec = buildDelete(CredHolder::class.java, credHolder.unid)

        /**
         * Takes the first SyncObjType whose clazz equals the class exactly; a class with no entry
         * throws NoSuchElementException.
         */
        fun buildDelete(clazz: Class<*>, unid: Int?): SyncUpdateSpec =
            SyncUpdateSpec(SyncObjType.entries.first { it.clazz == clazz }, unid, true)
    }
}
