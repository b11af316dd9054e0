/*
 * Mirrors in memory the SyncStateElement rows of one destination type, id and platform; open must
 * run before any lookup, because lookups search only that list and not the database. execute
 * writes an update or a delete through the session and keeps the list in step, so later lookups
 * see its effects without a query.
 */
package z9.drivers.sync

import org.apache.logging.log4j.LogManager
import org.hibernate.Session
import z9.om.dev.DevPlatform
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

/** The sync state of the objects synced to one destination, loaded by [open]. */
class SyncStateTracker(
    private val destType: SyncDestinationType,
    private val destId: String,
    private val accountId: Int?,
    private val platform: DevPlatform,
    private val logPrefix: String?
) {
    private val elements = ArrayList<SyncStateElement>()

    fun open(session: Session) {
        // Calling open again drops entries that were added in memory and replaces them with the
        // rows this session finds.
        elements.clear()
        @Suppress("UNCHECKED_CAST")
        elements.addAll(
            session.createQuery("from SyncStateElement where destType = :type and destId = :id and destPlatform = :platform")
                .setParameter("type", destType).setParameter("id", destId).setParameter("platform", platform).list() as List<SyncStateElement>
        )
    }

    /**
     * Searches only the loaded list; the first element that matches wins, and a null unid matches
     * an element with a null unid.
     */
    fun getPrimarySyncStateElement(session: Session, objType: SyncObjType, objUnid: Int?): SyncStateElement? =
        elements.firstOrNull { it.objType == objType && it.objUnid == objUnid }

    /** A copy, so that callers may execute deletes while they loop. */
    fun getSyncStateElements_AllForType(session: Session, objType: SyncObjType): List<SyncStateElement> =
        elements.filter { it.objType == objType }

    fun execute(session: Session, spec: SyncUpdateSpec) {
        if (logger.isDebugEnabled) logger.debug("${logPrefix}sync state ${if (spec.delete) "delete" else "update"}: ${spec.objType} ${spec.objUnid} ${spec.remoteTag ?: ""}")
        val element = getPrimarySyncStateElement(session, spec.objType, spec.objUnid)
        // Deleting an object that has no element does nothing.
        if (spec.delete) {
            if (element != null) {
                session.delete(element)
                elements.remove(element)
            }
            return
        }
        // A new element takes its destination fields from the tracker and joins the list before it
        // is saved.
        val updated = element ?: SyncStateElement().also {
            it.destType = destType
            it.destId = destId
            it.destAccountId = accountId
            it.destPlatform = platform
            it.objType = spec.objType
            it.objUnid = spec.objUnid
            elements.add(it)
        }
        // Every sync field is overwritten, so a null in the spec clears the stored value.
        updated.objTag = spec.objTag
        updated.objVersion = spec.objVersion
        updated.remoteTag = spec.remoteTag
        updated.remoteExtra = spec.remoteExtra
        session.saveOrUpdate(updated)
    }

    companion object {
        private val logger = LogManager.getLogger(SyncStateTracker::class.java)
    }
}
