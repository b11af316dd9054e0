/*
 * Keeps a video management system (VMS), reached over its HTTP API, in step with the local
 * database. On each poll it mirrors the VMS camera list into Camera devices, records each camera's
 * online state, saves new VMS events as local events, and pushes credHolder photos for enrollment.
 * pollDevState drives one cycle inside one database session: it fetches cameras, optionally syncs
 * them, reports their state, reads events after a text watermark, and reconciles credHolders when
 * they are flagged stale or a retry is due. onDbChanges and vmsResync_singleDev_correctThread only
 * set flags in the per-VMS Z9VideoVMSStateExt, and the next poll acts on them. A SyncStateTracker
 * keyed on the VMS stores, per credHolder, a tag of what was last pushed or rejected and the VMS
 * reference used, so unchanged photos are skipped and deleted credHolders can still be erased.
 */
package z9.drivers.video.z9

import java.io.IOException
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.TimeZone

import org.hibernate.Session

import z9.config.video.Z9VideoDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.drivers.sync.SyncStateTracker
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.video.VideoDriverBase
import z9.license.LicenseException
import z9.license.LicenseFacade
import z9.license.Quantifiable
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevModRestriction
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.ActivityState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Camera
import z9.om.dev.types.VMS
import z9.om.dev.types.VMSCommType
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtSubCode
import z9.om.evt.EvtVideoClipRef
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.validation.HeadlessValidationMgr

/**
 * Each VMS state in the base class carries a Z9VideoApiClient as api and a Z9VideoVMSStateExt as
 * ext. initVMSState assigns both, and the other methods dereference them with !!, so they depend
 * on it having run first for that VMS.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class Z9VideoDriver : VideoDriverBase<Z9VideoApiClient, Z9VideoDriver.Z9VideoVMSStateExt>(PLATFORM, NAME, REQUIRED_VMS_DEV_MODS, logger) {

    companion object {
        private val logger = UnobfuscatedLoggerFactory.getLogger(Z9VideoDriver::class.java, "z9.drivers.video.z9", "Z9VideoDriver")

        /**
         * Set as devPlatform on every camera this driver creates, and passed to every
         * SyncStateTracker here, so sync state is scoped to this platform.
         */
        @JvmField val PLATFORM: DevPlatform = DevPlatform.VIDEO_Z9
        const val NAME: String = "Z9 Video Driver"
        private val REQUIRED_VMS_DEV_MODS = DevModRestriction(arrayOf(DevMod.VMS_Z9))

        /** Prefix on externalId unique keys identifying every driver-managed entity. */
        @JvmField val EXTERNAL_ID_PREFIX: String = PLATFORM.externalIdPrefix

        /**
         * Sync-state `remoteTag` prefix marking a credHolder whose photo the VMS rejected.
         * Such a photo is not pushed again until the photo or the name changes, or a resync
         * clears the mark.
         */
        private const val REJECTED_TAG_PREFIX = "rejected:"

        /** Sync-state `remoteTag` that makes a formerly rejected photo be pushed again. */
        private const val RETRY_TAG = "retry"

        /** Reasons sent to the VMS with an enrollment removal. */
        private const val REMOVAL_REASON_PHOTO_REMOVED = "photo_removed"
        private const val REMOVAL_REASON_SUBJECT_DELETED = "subject_deleted"

        /** [DbChangeOp]s on a [CredHolder] that mark the VMS reconciliation stale. */
        private val CREDHOLDER_SYNC_OPS = setOf(DbChangeOp.INSERT, DbChangeOp.UPDATE, DbChangeOp.DELETE)

        /** Default interval before failed credHolder pushes/removals are retried. */
        private const val DEFAULT_CREDHOLDER_RETRY_INTERVAL_MILLIS = 60_000L

        /*
         * Photo-rejection detection (see [isPhotoRejection]). HTTP statuses of a failed push that
         * mean the VMS cannot accept the photo itself; any other status is a transient failure to retry.
         */

        /** Bad request (400). Refined by the [PHOTO_BAD_REQUEST_ERRORS] `error` discriminator. */
        private const val HTTP_BAD_REQUEST = 400

        /** The image file is too big (413). */
        private const val HTTP_PAYLOAD_TOO_LARGE = 413

        /** Unprocessable entity (422). */
        private const val HTTP_UNPROCESSABLE_ENTITY = 422

        /**
         * Discriminators of a 400 ([HTTP_BAD_REQUEST]) that mean the VMS could not
         * accept the photo itself (a photo rejection). Other 400 errors are retried.
         */
        private val PHOTO_BAD_REQUEST_ERRORS = setOf("could not decode image", "empty photo")

        /**
         * True when the VMS rejected the photo itself, so it is marked with
         * [REJECTED_TAG_PREFIX] instead of retried.
         */
        private fun isPhotoRejection(e: Z9VideoApiClient.Z9VmsHttpException): Boolean =
            when (e.status) {
                // Traced: 400 with error "empty photo" is a rejection; 400 with any other error is
                // retried; 413 and 422 are always rejections; 500 or a 401 is retried.
                HTTP_BAD_REQUEST -> e.error in PHOTO_BAD_REQUEST_ERRORS
                HTTP_PAYLOAD_TOO_LARGE, HTTP_UNPROCESSABLE_ENTITY -> true
                else -> false
            }

        /**
         * Picks the content type sent with a pushed photo from its leading bytes: a match on the
         * first pattern gives image/png, a match on the second gives image/jpeg, and any other
         * data is still labelled image/jpeg.
         */
        private fun guessImageContentType(bytes: ByteArray): String =
            when {
                // The size checks come before the index reads, so a one- or two-byte array falls
                // through to the default instead of throwing.
                bytes.size >= 4 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() &&
                    bytes[2] == 'N'.code.toByte() && bytes[3] == 'G'.code.toByte() -> "image/png"
                bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "image/jpeg"
                else -> "image/jpeg"
            }

        /**
         * Gives second precision with a literal Z, so milliseconds are dropped. A new
         * SimpleDateFormat is built on each call because instances of that class must not be
         * shared between threads.
         */
        private fun dateToRfc3339(date: Date): String {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            return sdf.format(date)
        }
    }

    /**
     * Per-VMS state created fresh by initVMSState. The fields are volatile because onDbChanges
     * sets credHoldersStale from an executor task while pollDevState reads and clears it.
     */
    class Z9VideoVMSStateExt {
        /**
         * createdAt text of the newest VMS event handled so far. It stays null until restored from
         * the database or set by the first event poll, and it is passed to every event search.
         */
        @Volatile var lastEventSince: String? = null

        /** True if credHolder push/removal is pending; drives [syncCredHolders]. */
        @Volatile var credHoldersStale: Boolean = true

        /** Epoch millis for the next credHolder retry; 0 = no retry scheduled. */
        @Volatile var credHolderRetryAtMillis: Long = 0L
    }

    /**
     * Read each time a retry is scheduled, so a changed value applies to the next failure. The
     * default waits one minute.
     */
    @Volatile var credHolderRetryIntervalMillis: Long = DEFAULT_CREDHOLDER_RETRY_INTERVAL_MILLIS
    /**
     * Assigned in run before super.run starts the driver. pollDevState reads isAutoSyncCameras
     * from it, so reading it earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var driverConfig: Z9VideoDriverConfig

    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        driverConfig = daemonGlobals.daemonConfig.videoDriverConfigs.getZ9VideoDriverConfig()
        super.run(daemonGlobals, threadGroup)
    }

    override fun initVMSState(vmsState: VMSState, session: Session) {
        val scheme = if (vmsState.vmsCommType == VMSCommType.HTTPS) "https" else "http"
        val port = vmsState.vmsPort ?: 8080
        val baseUrl = "$scheme://${vmsState.vmsAddress}:$port"
        // The API key travels in the VMS password field. A missing value, or one without the
        // vms-ak- prefix, fails initialization with IllegalArgumentException.
        val apiKey = vmsState.vmsPassword?.takeIf { it.startsWith("vms-ak-") }
            ?: throw IllegalArgumentException("Z9 VMS requires an API key (vms-ak-...)")
        vmsState.api = Z9VideoApiClient(baseUrl, apiKey)
        vmsState.ext = Z9VideoVMSStateExt()

        // When the VMS row is gone, the watermark is left null, and the first event poll sets it.
        val vms = session.get(VMS::class.java, vmsState.vmsUnid) ?: return
        initEventWatermark(session, vms, vmsState)
    }

    override fun doConnect(vmsState: VMSState) {
        // Fetching the camera list serves as the connectivity check. Any exception it throws
        // propagates to the caller, which treats the call as failed.
        vmsState.api!!.getCameras()
    }

    override fun doMaintainConnect(vmsState: VMSState) {
        vmsState.api!!.getCameras()
    }

    override fun pollDevState(vmsState: VMSState) {
        val api = vmsState.api!!
        val ext = vmsState.ext!!

        // Fetched before the session opens, so an API failure ends the poll without touching the
        // database.
        val vmsCameras = api.getCameras()

        val session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            val vms = session.load(VMS::class.java, vmsState.vmsUnid)

            if (driverConfig.isAutoSyncCameras) {
                syncDevs(vmsState, vms, vmsCameras, session)
                // Sends the camera inserts, updates and deletes to the database before state
                // changes and events are recorded against those cameras.
                session.flush()
            }

            // Runs before pollEvents, which matters for MOVIE: reportDevState resets it to
            // INACTIVE every poll, and a motion event then sets it ACTIVE, so a camera stays
            // active only until the next poll.
            reportDevState(vmsState, vms, vmsCameras, session)

            pollEvents(vmsState, vms, session)

            // Re-sync credHolders when onDbChanges marked them stale, or when a retry of failed
            // pushes/removals is due.
            val retryDue = ext.credHolderRetryAtMillis != 0L && System.currentTimeMillis() >= ext.credHolderRetryAtMillis
            if (ext.credHoldersStale || retryDue) {
                // Cleared before the sync rather than after, so a credHolder change flagged while
                // the sync runs still triggers another pass.
                ext.credHoldersStale = false
                try {
                    val failed = syncCredHolders(vmsState, vms, session)
                    // Any failure schedules a retry one interval from now, e.g. a failure at time
                    // T with a 60000 ms interval is retried at the first poll at or after T+60000.
                    // A clean pass clears the schedule back to 0.
                    ext.credHolderRetryAtMillis = if (failed > 0) System.currentTimeMillis() + credHolderRetryIntervalMillis else 0L
                } catch (e: Exception) {
                    // Unexpected failure: reconcile again on the next cycle.
                    logger.warn("${vmsState.logPrefix}syncCredHolders: $e", e)
                    // Re-flagging stale means the next poll tries again instead of waiting for a
                    // retry time that was never set.
                    ext.credHoldersStale = true
                }
            }

            // One commit covers camera changes, state deltas, saved events and sync-state updates.
            // If an earlier step throws, the session is closed without this commit.
            DbFacade.flushAndCommit(session)
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * A full resync also retries rejected credHolder photos and reconciles the credHolders.
     */
    override fun vmsResync_singleDev_correctThread(vmsState: VMSState) {
        // Runs in its own session and commits before the resync, so the cleared marks are already
        // stored when the next poll reconciles.
        clearRejectedCredHolders(vmsState)
        // The ?. skips VMS states whose extension was never created.
        vmsState.ext?.credHoldersStale = true
        super.vmsResync_singleDev_correctThread(vmsState)
    }

    /** Drops the `rejected:` mark so rejected photos are retried. See [REJECTED_TAG_PREFIX]. */
    private fun clearRejectedCredHolders(vmsState: VMSState) {
        var session: Session? = null
        try {
            session = dbFacade.openSession()
            DbFacade.beginTransactionIfNotActive(session)
            val vms = session.get(VMS::class.java, vmsState.vmsUnid) ?: return
            // Built with the same destination key as in syncCredHolders, so it reads the same
            // sync-state elements.
            val tracker = SyncStateTracker(SyncDestinationType.DEV, vms.unid.toString(), vms.account?.unid, PLATFORM, vmsState.logPrefix)
            tracker.open(session)

            var cleared = 0
            for (spec in tracker.getSyncStateElements_AllForType(session, SyncObjType.CRED_HOLDER)) {
                // Elements with a null remoteTag, or any tag other than a rejection mark, are left
                // alone.
                if (spec.remoteTag?.startsWith(REJECTED_TAG_PREFIX) != true) continue
                // Only remoteTag changes. For example, rejected:17:3:North Desk becomes retry,
                // which matches neither the current tag nor its rejected form in syncCredHolders,
                // so the photo is pushed again. The stored VMS reference in remoteExtra is kept.
                tracker.execute(session, SyncUpdateSpec.buildUpdate(SyncObjType.CRED_HOLDER, spec.objUnid, spec.objTag, spec.objVersion, RETRY_TAG, spec.remoteExtra))
                cleared++
            }
            DbFacade.flushAndCommit(session)
            logger.info("${vmsState.logPrefix}clearRejectedCredHolders: $cleared rejected credHolder photo(s) will be retried")
        } catch (e: Exception) {
            // Failures are only logged, so the resync proceeds even when the marks could not be
            // cleared.
            logger.warn("${vmsState.logPrefix}clearRejectedCredHolders: $e", e)
        } finally {
            if (session != null) dbFacade.closeSession(session)
        }
    }

    /**
     * Removes the device-state records of the VMS and its descendants. When the caller passes a
     * session, the work joins it and the caller commits; otherwise a private session is opened and
     * committed here.
     */
    override fun onVMSStateRemoved(vmsState: VMSState, session: Session?) {
        // Nothing is cleared when dbFacade is null.
        val db = dbFacade ?: return
        if (session != null) {
            val vms = session.get(VMS::class.java, vmsState.vmsUnid) ?: return
            db.clearDevStateRecordsWithDescendants(session, vms)
        } else {
            try {
                val ownSession = db.openSession()
                try {
                    DbFacade.beginTransactionIfNotActive(ownSession)
                    val vms = ownSession.get(VMS::class.java, vmsState.vmsUnid)
                    if (vms != null) db.clearDevStateRecordsWithDescendants(ownSession, vms)
                    DbFacade.flushAndCommit(ownSession)
                } finally {
                    db.closeSession(ownSession)
                }
            } catch (e: Exception) {
                // Only the private-session path catches failures. With a caller's session,
                // exceptions propagate to the caller.
                logger.warn("${vmsState.logPrefix}onVMSStateRemoved: $e", e)
            }
        }
    }

    /**
     * On a credHolder insert/update/delete, marks the credHolders of every VMS stale via
     * [Z9VideoVMSStateExt.credHoldersStale] on the driver's executor; [pollDevState] then
     * reconciles them on its poll session.
     */
    override fun onDbChanges(changes: List<DbChange>) {
        // Even while stopping, this returns before calling super.onDbChanges.
        if (stopping) return

        // Only inserts, updates and deletes of CredHolder rows count. One match in the batch is
        // enough to flag every VMS.
        if (changes.any { it.clazz == CredHolder::class.java && it.op in CREDHOLDER_SYNC_OPS }) {
            // The flag is set on the executor rather than on the calling thread. The actual VMS
            // calls wait for the next pollDevState.
            executor.submit(null) {
                for (vmsState in snapshotVMSStates()) vmsState.ext?.credHoldersStale = true
            }
        }
        // Called whether or not any credHolder change was found.
        super.onDbChanges(changes)
    }

    /**
     * Removes the VMS enrollment of a credHolder whose photo is gone and drops its sync state.
     * Returns true when the sync state was dropped, false to retry on the next reconcile
     * (a transient VMS-side failure).
     */
    private fun removeEnrollment(vmsState: VMSState, tracker: SyncStateTracker, session: Session, credHolder: CredHolder, tracked: SyncStateElement): Boolean {
        // Prefers the reference stored at push time in remoteExtra over the credHolder's current
        // uuid, so an enrollment made under an older uuid is still the one removed.
        val externalRef = tracked.remoteExtra ?: credHolder.uuid
        // With no usable reference there is nothing to send, so the sync state is dropped and the
        // credHolder counts as removed.
        if (externalRef.isNullOrEmpty()) {
            logger.warn("${vmsState.logPrefix}removeEnrollment: no uuid for credHolderUnid=${credHolder.unid}; cannot remove, dropping its sync state")
            tracker.execute(session, SyncUpdateSpec.buildDelete(credHolder))
            return true
        }
        // On failure the sync state is kept. The credHolder then still looks previously synced,
        // and removal is tried again on the next reconcile.
        if (!callRemoveEnrollment(vmsState, externalRef, REMOVAL_REASON_PHOTO_REMOVED)) return false
        tracker.execute(session, SyncUpdateSpec.buildDelete(credHolder))
        return true
    }

    /**
     * Asks the VMS to remove an enrollment. Returns true on success or when the VMS is simply
     * not enrolled for that ref (nothing to remove), false on a failure the caller should retry later.
     */
    private fun callRemoveEnrollment(vmsState: VMSState, externalRef: String, reason: String): Boolean {
        try {
            // Exceptions other than Z9VmsHttpException and IOException are not caught here. They
            // propagate up to pollDevState, which re-flags credHolders as stale.
            vmsState.api!!.removeEnrollment(externalRef, reason)
            logger.info("${vmsState.logPrefix}removeEnrollment: $reason; removed VMS enrollment for external_ref=$externalRef")
        } catch (e: Z9VideoApiClient.Z9VmsHttpException) {
            // An identity-not-found reply means the VMS already has no enrollment for this ref, so
            // it is treated as success.
            if (!e.isIdentityNotFound) {
                logger.warn("${vmsState.logPrefix}removeEnrollment: VMS removal failed for external_ref=$externalRef: $e")
                return false
            }
            logger.info("${vmsState.logPrefix}removeEnrollment: external_ref=$externalRef not enrolled on VMS; nothing to remove")
        } catch (e: IOException) {
            logger.warn("${vmsState.logPrefix}removeEnrollment: VMS removal failed for external_ref=$externalRef: $e")
            return false
        }
        return true
    }

    /**
     * Deletes a deleted credHolder's person from the VMS. Returns true on success or when the VMS
     * is simply not enrolled for that ref, false on a failure to retry later.
     */
    private fun eraseOnVms(vmsState: VMSState, externalRef: String, credHolderUnid: Int): Boolean {
        // Same result rules as callRemoveEnrollment: identity-not-found counts as done, and other
        // HTTP errors or I/O failures return false.
        try {
            vmsState.api!!.deletePerson(externalRef)
            logger.info("${vmsState.logPrefix}eraseDeletedCredHolders: erased external_ref=$externalRef (credHolderUnid=$credHolderUnid)")
        } catch (e: Z9VideoApiClient.Z9VmsHttpException) {
            if (!e.isIdentityNotFound) {
                logger.warn("${vmsState.logPrefix}eraseDeletedCredHolders: VMS erase failed for external_ref=$externalRef: $e")
                return false
            }
            logger.info("${vmsState.logPrefix}eraseDeletedCredHolders: external_ref=$externalRef not enrolled on VMS; nothing to erase (credHolderUnid=$credHolderUnid)")
        } catch (e: IOException) {
            logger.warn("${vmsState.logPrefix}eraseDeletedCredHolders: VMS erase failed for external_ref=$externalRef: $e")
            return false
        }
        return true
    }

    /** Erases from the VMS the tracked credHolders that no longer exist locally.
     *      Returns the number of erase attempts that failed and should be retried on the next cycle. */
    private fun eraseDeletedCredHolders(vmsState: VMSState, tracker: SyncStateTracker, session: Session, existingCredHolderUnids: Set<Int>): Int {
        var failed = 0
        for (spec in tracker.getSyncStateElements_AllForType(session, SyncObjType.CRED_HOLDER)) {
            val credHolderUnid = spec.objUnid
            // Any tracked unid missing from the given set is erased. Because syncCredHolders
            // builds that set from the credHolders of this VMS's account only, this covers
            // credHolders that were deleted and credHolders that now belong to another account.
            if (credHolderUnid in existingCredHolderUnids) continue
            val externalRef = spec.remoteExtra
            // Without the stored reference the person cannot be found on the VMS, so the element
            // is dropped and not counted as failed.
            if (externalRef.isNullOrEmpty()) {
                logger.warn("${vmsState.logPrefix}eraseDeletedCredHolders: SyncStateElement for credHolderUnid=$credHolderUnid has no remoteExtra (uuid); cannot erase, dropping it")
                tracker.execute(session, SyncUpdateSpec.buildDelete(CredHolder::class.java, credHolderUnid))
                continue
            }
            // The erase runs first. Because && short-circuits, a failed erase skips the enrollment
            // removal. The sync state is dropped only when both calls succeed, so a partial
            // failure is retried in full on the next cycle.
            if (eraseOnVms(vmsState, externalRef, credHolderUnid) && callRemoveEnrollment(vmsState, externalRef, REMOVAL_REASON_SUBJECT_DELETED)) {
                tracker.execute(session, SyncUpdateSpec.buildDelete(CredHolder::class.java, credHolderUnid))
            }
            else {
                failed++
            }
        }
        return failed
    }

    /**
     * Restores the event watermark from the [Evt.dbTime] of the newest saved event of this VMS's cameras.
     * Without one, the first event poll sets it.
     */
    private fun initEventWatermark(session: Session, vms: VMS, vmsState: VMSState) {
        try {
            // Takes the single newest saved event whose device is a camera under this VMS, ordered
            // by database time.
            val lastEvt = session.createQuery(
                "from Evt e where e.evtDevRef.unid in (select d.unid from Dev d where d.physicalParent = :vms and d.devType = :camType) order by e.dbTime desc"
            ).setParameter("vms", vms).setParameter("camType", DevType.CAMERA).setMaxResults(1).list() as List<Evt>
            if (lastEvt.isNotEmpty()) {
                // The watermark comes from the local dbTime, not from a VMS createdAt, and is
                // converted to UTC text.
                vmsState.ext!!.lastEventSince = dateToRfc3339(lastEvt[0].dbTime)
                logger.info("${vmsState.logPrefix}event watermark restored from DB: ${vmsState.ext!!.lastEventSince}")
            } else {
                if (logger.isDebugEnabled) logger.debug("${vmsState.logPrefix}no previous events found, watermark will be set on first poll")
            }
        } catch (e: Exception) {
            // On any failure the watermark stays null, and the first event poll sets it.
            logger.warn("${vmsState.logPrefix}failed to init event watermark from DB: $e")
        }
    }

    /**
     * Makes the local cameras under this VMS match the VMS camera list by externalId: it renames
     * changed cameras, deletes cameras the VMS no longer reports, and inserts new ones up to the
     * camera license limit.
     */
    private fun syncDevs(vmsState: VMSState, vms: VMS, vmsCameras: List<Z9VideoApiClient.VmsCamera>, session: Session) {
        HeadlessValidationMgr.setHeadless(true)

        // Only children with an externalId and the CAMERA type take part. Other children of the
        // VMS are never modified here.
        val existingByExtId = HashMap<String, Camera>()
        for (onDev in vms.physicalChildren) {
            if (onDev.externalId != null && onDev.devType == DevType.CAMERA) {
                existingByExtId[onDev.externalId] = ObjectModel.proxySafeCast(onDev, Camera::class.java)
            }
        }

        // Counts every Camera row in the database, not just the cameras of this VMS, since the
        // license limit applies to all of them.
        var countCam = dbFacade.rowCount(session, Camera::class.java).toInt()
        // If verify throws, the limit stays 0, so no new camera is inserted this cycle. If verify
        // returns null, the limit check is skipped.
        var countCamMax: Int? = 0
        try { countCamMax = LicenseFacade.verify(Quantifiable.CAMERA, true) } catch (e: LicenseException) {
            if (logger.isTraceEnabled) logger.trace("${vmsState.logPrefix}$e", e)
        }

        val toAdd = ArrayList<Camera>()
        val toUpdate = ArrayList<Camera>()
        val toRemove = ArrayList<Camera>()

        val vmsCamIds = HashSet<String>()

        for (vmsCamera in vmsCameras) {
            if (NullSafe.isNullOrBlank(vmsCamera.cameraId)) { logger.warn("${vmsState.logPrefix}Null/blank id, skipping: $vmsCamera"); continue }
            // The id is checked first, so only cameras that have an id reach vmsCamIds. A camera
            // skipped for a blank name is therefore missing from vmsCamIds, and an existing camera
            // with that id is removed below.
            if (NullSafe.isNullOrBlank(vmsCamera.name)) { logger.warn("${vmsState.logPrefix}Null/blank name, skipping: $vmsCamera"); continue }

            val dn = vmsCamera.name!!
            val id = vmsCamera.cameraId!!
            vmsCamIds.add(id)

            val cam = existingByExtId[id]
            if (cam != null) {
                // Only the name is compared; a camera whose name is unchanged is neither updated
                // nor versioned.
                if (!NullSafe.equals(cam.name, dn)) {
                    logger.info("${vmsState.logPrefix}Updated camera: $vmsCamera")
                    cam.name = dn
                    toUpdate.add(cam)
                } else if (logger.isTraceEnabled) {
                    logger.trace("${vmsState.logPrefix}Existing unchanged camera: $vmsCamera")
                }
            } else {
                logger.info("${vmsState.logPrefix}New camera: $vmsCamera")
                val camera = Camera()
                val now = Date()
                camera.created = now
                camera.lastModified = now
                camera.enabled = true
                camera.name = dn
                camera.address = ""
                // Both externalId and uuid take the VMS camera id. externalId is the key used for
                // matching on later polls and for routing events.
                camera.externalId = id
                camera.uuid = id
                camera.devMod = null
                camera.physicalParent = vms
                camera.node = vms.node
                camera.partition = vms.partition
                camera.account = vms.account
                camera.devPlatform = PLATFORM
                DbFacade.setDevPlatformAuto(camera)
                toAdd.add(camera)
            }
        }

        // Removals are decided only after the whole VMS list has been read, so vmsCamIds is
        // complete.
        for (onDev in vms.physicalChildren) {
            if (onDev.externalId != null && onDev.devType == DevType.CAMERA && onDev.externalId !in vmsCamIds) {
                if (logger.isDebugEnabled) logger.debug("${vmsState.logPrefix}Deleted camera: name=${onDev.name} uid=${onDev.externalId}")
                toRemove.add(ObjectModel.proxySafeCast(onDev, Camera::class.java))
            }
        }

        // A null version becomes 0, otherwise it goes up by one, e.g. 4 becomes 5.
        for (cam in toUpdate) { cam.version = cam.version?.plus(1) ?: 0; session.update(cam) }
        if (logger.isTraceEnabled) logger.trace("${vmsState.logPrefix}Updated cameras: ${toUpdate.size}")

        for (cam in toRemove) {
            // State records and sync state go before the entity itself, and the camera leaves
            // physicalChildren so reportDevState and pollEvents no longer see it.
            dbFacade.deleteDevStateRecordsWithDescendants(session, cam)
            DbFacade.clearSyncStateWithDescendants(session, cam)
            session.delete(cam)
            vms.physicalChildren.remove(cam)
            // Removals run before inserts, so each deleted camera frees one license slot for a new
            // one.
            countCam--
        }
        if (logger.isTraceEnabled) logger.trace("${vmsState.logPrefix}Deleted cameras: ${toRemove.size}")

        for (cam in toAdd) {
            // For example, with a limit of 10, a count of 9 and three new cameras, the first is
            // saved, the count reaches 10, and the loop stops for the other two. They are
            // reconsidered on the next poll.
            if (countCamMax != null && countCam >= countCamMax) {
                logger.warn("${vmsState.logPrefix}Camera license limit reached ($countCamMax), not inserting: ${cam.name}")
                break
            }
            vms.physicalChildren.add(cam)
            session.save(cam)
            countCam++
        }
        if (logger.isTraceEnabled) logger.trace("${vmsState.logPrefix}Inserted cameras: ${toAdd.size}")
    }

    private fun reportDevState(vmsState: VMSState, vms: VMS, vmsCameras: List<Z9VideoApiClient.VmsCamera>, session: Session) {
        val byId = HashMap<String, Z9VideoApiClient.VmsCamera>()
        // Cameras without an id are left out of the lookup, so no local camera can match them.
        for (c in vmsCameras) if (c.cameraId != null) byId[c.cameraId!!] = c

        for (onDev in vms.physicalChildren) {
            if (onDev.devType != DevType.CAMERA || onDev.externalId == null) continue

            val vmsCam = byId[onDev.externalId]
            val lp = "${vmsState.logPrefix}[${onDev.name}] "

            // A local camera missing from the VMS list is reported OFFLINE. With auto-sync off it
            // is never deleted, so it stays offline.
            if (vmsCam == null) {
                dbFacade.changeDevAspectState(lp, session, onDev, CommStateDelta(CommState.OFFLINE, EvtBuilder(DbFacade.commStateToCameraEvtCode(CommState.OFFLINE))))
                dbFacade.changeDevAspectState(lp, session, onDev, ActivityStateDelta(DevAspect.MOVIE, ActivityState.INACTIVE))
                continue
            }

            val commState: CommState
            // Only the exact text ONLINE counts as online. Any other state, including null, is
            // OFFLINE, and its reason is logged when present.
            if ("ONLINE" == vmsCam.state) { commState = CommState.ONLINE }
            else { commState = CommState.OFFLINE; if (vmsCam.stateReason != null) logger.info("${lp}camera ${vmsCam.state}: ${vmsCam.stateReason}") }

            dbFacade.changeDevAspectState(lp, session, onDev, CommStateDelta(commState, EvtBuilder(DbFacade.commStateToCameraEvtCode(commState))))
            dbFacade.changeDevAspectState(lp, session, onDev, ActivityStateDelta(DevAspect.MOVIE, ActivityState.INACTIVE))
        }
    }

    private fun pollEvents(vmsState: VMSState, vms: VMS, session: Session) {
        val ext = vmsState.ext!!
        try {
            // The current watermark is passed as since, or null on the first poll.
            val response = vmsState.api!!.searchEvents(ext.lastEventSince, null, 50)
            val events = response.events
            if (events.isNullOrEmpty()) return

            // On the first poll the watermark is only initialized, to the newest createdAt in the
            // batch, and none of those events are saved. Saving starts with the next poll.
            if (ext.lastEventSince == null) {
                ext.lastEventSince = events.mapNotNull { it.createdAt }.maxOrNull()
                if (logger.isDebugEnabled) logger.debug("${vmsState.logPrefix}event poll initialized, watermark=${ext.lastEventSince}")
                return
            }

            val camsByExtId = HashMap<String, Dev>()
            for (onDev in vms.physicalChildren) { if (onDev.devType == DevType.CAMERA && onDev.externalId != null) camsByExtId[onDev.externalId] = onDev }

            // createdAt values are compared as strings, so the watermark advances by text order.
            var highestCreatedAt = ext.lastEventSince!!
            for (event in events) {
                // Advances before the skips below, so events with no camera, no type, an unknown
                // camera or an unmapped type still move the watermark and are not fetched again.
                if (event.createdAt != null && event.createdAt!! > highestCreatedAt) highestCreatedAt = event.createdAt!!
                if (event.cameraId == null || event.type == null) continue
                val cam = camsByExtId[event.cameraId]
                if (cam == null) { if (logger.isTraceEnabled) logger.trace("${vmsState.logPrefix}event for unknown camera: $event"); continue }

                val lp = "${vmsState.logPrefix}[${cam.name}] "
                val mapped = when (event.type) {
                    "motion" -> {
                        if (logger.isDebugEnabled) logger.debug("${lp}event: $event")
                        dbFacade.saveEvt(lp, session, EvtBuilder(EvtCode.VMD_ACTIVE).dev(cam))
                        dbFacade.changeDevAspectState(lp, session, cam, ActivityStateDelta(DevAspect.MOVIE, ActivityState.ACTIVE))
                        true
                    }
                    "object_detected" -> {
                        val meta = event.metadata ?: emptyMap<String, Any?>()
                        val detections = meta["detections"] as? List<*> ?: emptyList<Any>()

                        // Each detection is cast to a map and its class taken as text; duplicates
                        // are dropped. For example, detections of person, person and dog give two
                        // events: OBJECT_PERSON, and EXTERNAL with dog as its sub-code text.
                        val classes = detections.mapNotNull { (it as Map<*, *>).get("class")?.toString() }.distinct()

                        logger.info("${lp}object_detected: [${classes.joinToString(", ")}] (${detections.size} detection(s))")
                        for (cls in classes) {
                            val subCode = objectClassToSubCode(cls)
                            val evtBuilder = EvtBuilder(EvtCode.CAMERA_OBJECT_DETECTED, subCode).dev(cam)
                            evtBuilder.data(cls)
                            if (subCode == EvtSubCode.EXTERNAL) evtBuilder.externalSubCodeText(cls)
                            dbFacade.saveEvt(lp, session, evtBuilder)
                        }
                        true
                    }
                    "person_identified" -> {
                        // The correlation ids (cluster/sighting/source event) and the bbox are only
                        // logged; the event carries the matched credHolder and the confidence.
                        val meta = event.metadata ?: emptyMap<String, Any?>()
                        // external_ref is matched against CredHolder.uuid, the same value
                        // syncCredHolders pushes as the reference, so a match links the event to
                        // the local credHolder.
                        val externalRef = meta["external_ref"]?.toString()
                        val personName = meta["name"]?.toString()
                        val confidence = (meta["confidence"] as? Number)?.toDouble()
                        val localCredHolder = externalRef?.let {
                            session.createQuery("from CredHolder where uuid = :uuid").setParameter("uuid", it).setMaxResults(1).list().firstOrNull() as CredHolder?
                        }

                        logger.info("${lp}person_identified: external_ref=$externalRef name=$personName confidence=$confidence cluster_id=${meta["cluster_id"]} sighting_id=${meta["sighting_id"]} source_event_id=${meta["source_event_id"]} bbox=${meta["bbox"]} localCredHolderUnid=${localCredHolder?.unid}")

                        val evtBuilder = EvtBuilder(EvtCode.CAMERA_CRED_HOLDER_IDENTIFIED).dev(cam)
                        // The confidence is attached only when the metadata holds a number.
                        // Non-numeric or missing values leave the event without a raw value.
                        if (confidence != null) {
                            evtBuilder.devAspect(DevAspect.PRIMARY)
                            evtBuilder.rawValue(BigDecimal.valueOf(confidence))
                        }
                        if (localCredHolder != null) evtBuilder.credHolder(localCredHolder)
                        dbFacade.saveEvt(lp, session, evtBuilder)
                        true
                    }
                    "ai_analysis" -> {
                        // AI analysis without a severity (e.g. an error) is logged and skipped;
                        // its createdAt still advances the watermark.
                        val meta = event.metadata ?: emptyMap<String, Any?>()
                        // A non-integer severity is truncated by toInt, e.g. 2.7 gives 2, which
                        // maps to MEDIUM.
                        val severity = (meta["severity"] as? Number)?.toInt()

                        if (severity == null) {
                            if (logger.isDebugEnabled) logger.debug("${lp}ai_analysis with no severity, skipping: error=${meta["error"]}")
                        } else {
                            val subCode = analysisSeverityToSubCode(severity)
                            val shortDescription = meta["short_description"]?.toString()
                            // Prefer the metadata's source event id for the clip ref; fall back to
                            // the event's own id
                            val sourceEventId = meta["source_event_id"]?.toString() ?: event.eventId

                            logger.info("${lp}ai_analysis: severity=$severity (${subCode.name}) source_event_id=$sourceEventId desc=$shortDescription")

                            val evtBuilder = EvtBuilder(EvtCode.CAMERA_ANALYSIS, subCode).dev(cam)
                            if (shortDescription != null) evtBuilder.data(shortDescription)
                            // The clip reference is an API path under the source event id. Without
                            // an id, the event is saved with no clip reference.
                            if (sourceEventId != null) {
                                val videoClipRef = EvtVideoClipRef()
                                videoClipRef.clipId = sourceEventId
                                videoClipRef.path = "/api/v1/events/$sourceEventId/clip/master.m3u8"
                                evtBuilder.evtVideoClipRef(videoClipRef)
                            }
                            dbFacade.saveEvt(lp, session, evtBuilder)
                        }
                        true
                    }
                    else -> {
                        false
                    }
                }
                if (!mapped && logger.isTraceEnabled) logger.trace("${vmsState.logPrefix}unmapped event type: ${event.type}")
            }
            // Stored only after the whole batch is handled. An exception part-way leaves the
            // watermark unchanged, so the same batch is fetched again on the next poll.
            ext.lastEventSince = highestCreatedAt
        } catch (e: IOException) {
            // I/O failures are logged at debug only; any other exception is logged as a warning.
            // Neither one propagates, so the rest of pollDevState still runs.
            if (logger.isDebugEnabled) logger.debug("${vmsState.logPrefix}event poll failed: $e")
        } catch (e: Exception) {
            logger.warn("${vmsState.logPrefix}event poll error: $e", e)
        }
    }

    /**
     * Maps an AI image-analysis severity to an [EvtSubCode]: 0 or less to
     * [EvtSubCode.ANALYSIS_SEVERITY_NONE], 1..3 to LOW/MEDIUM/HIGH, and higher to
     * [EvtSubCode.ANALYSIS_SEVERITY_VERY_HIGH].
     */
    private fun analysisSeverityToSubCode(severity: Int): EvtSubCode =
        when {
            severity <= 0 -> EvtSubCode.ANALYSIS_SEVERITY_NONE
            severity == 1 -> EvtSubCode.ANALYSIS_SEVERITY_LOW
            severity == 2 -> EvtSubCode.ANALYSIS_SEVERITY_MEDIUM
            severity == 3 -> EvtSubCode.ANALYSIS_SEVERITY_HIGH
            else -> EvtSubCode.ANALYSIS_SEVERITY_VERY_HIGH
        }

    /**
     * Maps a detected object class name to an [EvtSubCode] category; unknown classes map to
     * [EvtSubCode.EXTERNAL]. The raw class goes into the event data.
     * Weapons (rifle/pistol/gun/firearm/weapon/knife) collapse to [EvtSubCode.OBJECT_WEAPON].
     */
    private fun objectClassToSubCode(cls: String): EvtSubCode =
        when (cls.lowercase()) {
            "rifle", "pistol", "gun", "firearm", "weapon", "knife" -> EvtSubCode.OBJECT_WEAPON
            "person" -> EvtSubCode.OBJECT_PERSON
            "car", "truck", "bus", "van", "motorcycle", "bicycle", "vehicle" -> EvtSubCode.OBJECT_VEHICLE
            else -> EvtSubCode.EXTERNAL
        }

    /**
     * Reconciles local credHolders with VMS enrollments. A credHolder is `pushed` when it has a
     * non-empty photo that changed since its last sync, `rejected` when the VMS declined its photo
     * (marked [REJECTED_TAG_PREFIX] and not retried until the photo or name changes), and `removed`
     * when its photo is gone but it was synced before. Deleted credHolders are erased from the VMS.
     * Returns the number that failed (and will be retried).
     */
    private fun syncCredHolders(vmsState: VMSState, vms: VMS, session: Session): Int {
        // Both the tracker key and the credHolder query use this account; a VMS with no account
        // handles only credHolders that have no account.
        val accountId = vms.account?.unid
        val tracker = SyncStateTracker(SyncDestinationType.DEV, vms.unid.toString(), accountId, PLATFORM, vmsState.logPrefix)
        tracker.open(session)

        val credHolders: List<CredHolder> = if (accountId == null) {
            session.createQuery("from CredHolder where account is null").list() as List<CredHolder>
        } else {
            session.createQuery("from CredHolder where account = :acct").setParameter("acct", vms.account).list() as List<CredHolder>
        }

        var pushed = 0
        var removed = 0
        var rejected = 0
        var failed = 0
        var skipped = 0

        for (credHolder in credHolders) {
            val photo = credHolder.photo
            // A credHolder with non-empty photo bytes is pushed, unless unchanged since its last sync.
            val hasReadablePhoto = photo != null && photo.image != null && photo.image.bytes != null && photo.image.bytes.isNotEmpty()
            if (hasReadablePhoto) {
                // Tag of what the push depends on: the photo's unid and version, and the name.
                val photoId = photo.unid ?: -1
                val photoVer = photo.version ?: -1
                val credName = credHolder.name ?: ""
                // For example, photo unid 17 at version 3 with name North Desk gives 17:3:North
                // Desk. A missing unid or version becomes -1, and a missing name becomes empty
                // text.
                val currentTag = "$photoId:$photoVer:$credName"

                // Skip when unchanged since the last push or the last rejection.
                val tracked = tracker.getPrimarySyncStateElement(session, SyncObjType.CRED_HOLDER, credHolder.unid)
                // A stored tag equal to the current tag, or to its rejected: form, means nothing
                // the push depends on has changed. Any other stored tag, including retry, leads to
                // a push.
                if (tracked != null && (currentTag == tracked.remoteTag || "$REJECTED_TAG_PREFIX$currentTag" == tracked.remoteTag)) {
                    skipped++
                    continue
                }

                val externalRef = credHolder.uuid
                // A credHolder without a uuid has no VMS reference, so it is skipped and not
                // counted as failed.
                if (externalRef == null) {
                    logger.info("${vmsState.logPrefix}syncCredHolders: credHolder unid=${credHolder.unid} has no uuid; skipping")
                    skipped++
                    continue
                }
                val contentType = guessImageContentType(photo.image.bytes)
                try {
                    // An empty name is sent as null.
                    vmsState.api!!.pushPerson(externalRef, credName.ifEmpty { null }, photo.image.bytes, contentType)
                    // Stores the tag and the reference used. Removal and erasure later read that
                    // reference back from remoteExtra.
                    tracker.execute(session, SyncUpdateSpec.buildUpdate(credHolder, currentTag, externalRef))
                    pushed++
                    if (logger.isDebugEnabled) logger.debug("${vmsState.logPrefix}syncCredHolders: pushed credHolder uuid=$externalRef name=$credName")
                } catch (e: Z9VideoApiClient.Z9VmsHttpException) {
                    // A rejection is stored with the rejected: prefix, so the skip check above
                    // ignores this credHolder until its tag changes. Other HTTP errors leave the
                    // sync state as it was and count as failed.
                    if (isPhotoRejection(e)) {
                        tracker.execute(session, SyncUpdateSpec.buildUpdate(credHolder, REJECTED_TAG_PREFIX + currentTag, externalRef))
                        rejected++
                        logger.info("${vmsState.logPrefix}syncCredHolders: VMS rejected photo for credHolder uuid=$externalRef; not retrying until the photo or name changes: $e")
                    } else {
                        logger.warn("${vmsState.logPrefix}syncCredHolders: push failed for credHolder uuid=$externalRef: $e")
                        failed++
                    }
                } catch (e: IOException) {
                    logger.warn("${vmsState.logPrefix}syncCredHolders: push failed for credHolder uuid=$externalRef: $e")
                    failed++
                }
                continue
            }

            // No photo: remove the VMS enrollment if this credHolder was synced before; else skip.
            val tracked = tracker.getPrimarySyncStateElement(session, SyncObjType.CRED_HOLDER, credHolder.unid)
            // A credHolder never synced to this VMS has nothing to remove.
            if (tracked == null) {
                skipped++
                continue
            }
            if (removeEnrollment(vmsState, tracker, session, credHolder, tracked)) {
                removed++
            }
            else {
                failed++
            }
        }

        // Erase from the VMS the credHolders deleted since their last sync.
        val currentCredHolderUnids = HashSet<Int>()
        for (credHolder in credHolders) currentCredHolderUnids.add(credHolder.unid)
        // Runs after the loop, so failed counts both the push and removal failures above and the
        // erase failures.
        failed += eraseDeletedCredHolders(vmsState, tracker, session, currentCredHolderUnids)

        logger.info("${vmsState.logPrefix}syncCredHolders: pushed=$pushed removed=$removed rejected=$rejected failed=$failed skipped=$skipped (of ${credHolders.size} credHolders)")
        // pollDevState schedules a retry whenever this is above zero. Rejected and skipped
        // credHolders do not count.
        return failed
    }
}
