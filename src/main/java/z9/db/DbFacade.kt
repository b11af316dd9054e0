package z9.db

import java.io.Serializable
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer
import org.apache.logging.log4j.LogManager
import org.hibernate.EmptyInterceptor
import org.hibernate.Hibernate
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.Transaction
import org.hibernate.cfg.Configuration
import org.hibernate.resource.transaction.spi.TransactionStatus
import org.hibernate.type.Type
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DevStateDelta
import z9.om.Account
import z9.om.Node
import z9.om.Partition
import z9.om.credholder.CredHolder
import z9.om.credholder.Photo
import z9.om.dev.Dev
import z9.om.dev.state.ActivityState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.DevStateRecord
import z9.om.dev.types.Camera
import z9.om.dev.types.VMS
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncStateElement

/**
 * The back end's database: a Hibernate [SessionFactory] over H2, whose schema Hibernate keeps up
 * to date. After each commit, the listeners get the [DbChange]s of the entities that it inserted,
 * updated and deleted.
 */
class DbFacade(url: String, user: String = "", password: String = "") {
    /**
     * The list is copy-on-write, so a listener can be added while a commit on another thread is
     * notifying the listeners.
     */
    private val listeners = CopyOnWriteArrayList<Consumer<List<DbChange>>>()

    private val sessionFactory: SessionFactory = Configuration().apply {
        setProperty("hibernate.connection.url", url)
        setProperty("hibernate.connection.username", user)
        setProperty("hibernate.connection.password", password)
        setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
        // Hibernate adds missing tables and columns at startup but never drops any.
        setProperty("hibernate.hbm2ddl.auto", "update")
        // Only the classes in ENTITIES are mapped, so a new entity class must be added there.
        ENTITIES.forEach { addAnnotatedClass(it) }
    }.buildSessionFactory()

    init {
        // State records have no foreign key, so those of deleted devs are removed here.
        addListener { changes ->
            val gone = changes.filter { it.op == DbChangeOp.DELETE && Dev::class.java.isAssignableFrom(it.clazz) }.mapNotNull { it.unid }
            // A bulk delete does not go through the interceptor. This transaction therefore
            // reports no changes and does not call the listeners again.
            if (gone.isNotEmpty()) inTransaction { deleteDevStateRecords(it, gone) }
        }
    }

    fun addListener(listener: Consumer<List<DbChange>>) {
        listeners.add(listener)
    }

    /**
     * Each session gets its own ChangeFeed, so the changes of concurrent sessions never mix.
     */
    fun openSession(): Session = sessionFactory.withOptions().interceptor(ChangeFeed()).openSession()

    /** Runs [work] in a transaction of a session of its own, committed when the work returns. */
    fun <T> inTransaction(work: (Session) -> T): T {
        val session = openSession()
        try {
            beginTransactionIfNotActive(session)
            // Flush and commit run only when the work returns normally. On an exception,
            // closeSession rolls back and the exception propagates.
            return work(session).also { flushAndCommit(session) }
        } finally {
            closeSession(session)
        }
    }

    /** Rolls back what the session left open, then closes it. */
    fun closeSession(session: Session) {
        // A commit has already ended the transaction, so only a failed or abandoned one is rolled
        // back here.
        if (session.transaction.isActive) session.transaction.rollback()
        session.close()
    }

    fun rowCount(session: Session, clazz: Class<*>): Long =
        session.createQuery("select count(*) from ${clazz.name}").uniqueResult() as Long

    fun saveEvt(lp: String, session: Session, evtBuilder: EvtBuilder) {
        val evt = evtBuilder.build()
        // The database time is stamped when the event is saved, not when its builder was made.
        evt.dbTime = Date()
        session.save(evt)
        // Logs, for example, "evt CODE", or "evt CODE/SUB: data" when a subcode and data are
        // present.
        logger.info("${lp}evt ${evt.evtCode}${evt.evtSubCode?.let { "/$it" } ?: ""}${evt.data?.let { ": $it" } ?: ""}")
    }

    /**
     * Keeps the new state of the delta's aspect of the dev. On a change it saves the event of the
     * change: a [CommStateDelta]'s own, VIDEO_MOVIE_START / VIDEO_MOVIE_END for the MOVIE aspect.
     * An activity never recorded counts as inactive.
     */
    fun changeDevAspectState(lp: String, session: Session, dev: Dev, delta: DevStateDelta) {
        // There is at most one record per dev and aspect; a second one would make uniqueResult
        // throw.
        val record = session.createQuery("from DevStateRecord where devUnid = :dev and aspect = :aspect")
            .setParameter("dev", dev.unid).setParameter("aspect", delta.aspect).uniqueResult() as DevStateRecord?
            ?: DevStateRecord().also { it.devUnid = dev.unid; it.aspect = delta.aspect }
        // A first ACTIVE activity therefore counts as a change and saves its start event, while a
        // first INACTIVE saves none. A first comm state always counts as a change.
        val old = record.state ?: if (delta is ActivityStateDelta) ActivityState.INACTIVE.name else null
        record.state = delta.state.name
        session.saveOrUpdate(record)
        // Repeated polls that report the same state save no event.
        if (old == record.state) return
        // Aspects other than comm and MOVIE only keep their state and save no event. For MOVIE,
        // any state other than ACTIVE saves the end event.
        val evtBuilder = when {
            delta is CommStateDelta -> delta.evtBuilder
            delta.aspect == DevAspect.MOVIE ->
                EvtBuilder(if (delta.state == ActivityState.ACTIVE) EvtCode.VIDEO_MOVIE_START else EvtCode.VIDEO_MOVIE_END)
            else -> return
        }
        saveEvt(lp, session, evtBuilder.dev(dev))
    }

    /** Deletes the state records of the dev and of its physical children, recursively. */
    fun deleteDevStateRecordsWithDescendants(session: Session, dev: Dev) {
        // The list always holds at least the dev itself, so the IN list is never empty.
        deleteDevStateRecords(session, withDescendants(dev).map { it.unid })
    }

    /**
     * After clearing, the next state of each aspect counts as a first state, so a comm state saves
     * its event again.
     */
    fun clearDevStateRecordsWithDescendants(session: Session, dev: Dev) {
        deleteDevStateRecordsWithDescendants(session, dev)
    }

    private fun deleteDevStateRecords(session: Session, devUnids: List<Int>) {
        // This is a bulk HQL delete: no entities are loaded, and ChangeFeed records no DELETEs for
        // these rows.
        session.createQuery("delete from DevStateRecord where devUnid in (:devs)").setParameterList("devs", devUnids).executeUpdate()
    }

    /** Collects, per session, what is saved, flushed dirty and deleted; hands it on once committed. */
    private inner class ChangeFeed : EmptyInterceptor() {
        /**
         * Holds the changes made since the last transaction ended, including changes that are
         * later rolled back.
         */
        private val changes = ArrayList<DbChange>()

        private fun add(entity: Any?, id: Serializable?, op: DbChangeOp) {
            // getClass resolves a proxy to its entity class, so listeners can compare the class
            // exactly. An id that is not an Int becomes null.
            changes.add(DbChange(Hibernate.getClass(entity), op, id as? Int))
        }

        override fun onSave(entity: Any?, id: Serializable?, state: Array<Any?>?, propertyNames: Array<String>?, types: Array<Type>?): Boolean {
            add(entity, id, DbChangeOp.INSERT)
            // Returns false because the entity's state is not modified here.
            return false
        }

        override fun onFlushDirty(
            entity: Any?, id: Serializable?, currentState: Array<Any?>?, previousState: Array<Any?>?, propertyNames: Array<String>?, types: Array<Type>?
        ): Boolean {
            add(entity, id, DbChangeOp.UPDATE)
            return false
        }

        override fun onDelete(entity: Any?, id: Serializable?, state: Array<Any?>?, propertyNames: Array<String>?, types: Array<Type>?) {
            add(entity, id, DbChangeOp.DELETE)
        }

        override fun afterTransactionCompletion(tx: Transaction) {
            // The changes are copied and cleared before the status check. A rolled-back
            // transaction's changes are therefore dropped and never reach a later commit.
            val committed = changes.toList()
            changes.clear()
            if (tx.status == TransactionStatus.COMMITTED && committed.isNotEmpty()) {
                for (listener in listeners) {
                    // A failing listener is logged and the remaining listeners still run; the
                    // commit itself stands.
                    try {
                        listener.accept(committed)
                    } catch (e: Exception) {
                        logger.warn("DbChange listener failed: $e", e)
                    }
                }
            }
        }
    }

    companion object {
        private val logger = LogManager.getLogger(DbFacade::class.java)

        private val ENTITIES = listOf(
            Node::class.java, Account::class.java, Partition::class.java, Dev::class.java, VMS::class.java, Camera::class.java,
            DevStateRecord::class.java, Evt::class.java, CredHolder::class.java, Photo::class.java, SyncStateElement::class.java
        )

        @JvmStatic
        fun beginTransactionIfNotActive(session: Session) {
            if (!session.transaction.isActive) session.beginTransaction()
        }

        @JvmStatic
        fun flushAndCommit(session: Session) {
            session.flush()
            session.transaction.commit()
        }

        /** Sets the dev's platform from its devMod, else from its physical parent. */
        fun setDevPlatformAuto(dev: Dev) {
            // The current platform is kept when neither the devMod nor the parent has one.
            dev.devPlatform = dev.devMod?.platform ?: dev.physicalParent?.devPlatform ?: dev.devPlatform
        }

        /** Deletes what was synced to the dev and to its physical children, recursively. */
        fun clearSyncStateWithDescendants(session: Session, dev: Dev) {
            // destId is a text column, so the unids are passed as strings. Sync state kept for
            // other destination types is left alone.
            session.createQuery("delete from SyncStateElement where destType = :type and destId in (:ids)")
                .setParameter("type", SyncDestinationType.DEV)
                .setParameterList("ids", withDescendants(dev).map { it.unid.toString() }).executeUpdate()
        }

        fun commStateToCameraEvtCode(state: CommState): EvtCode =
            if (state == CommState.ONLINE) EvtCode.CAMERA_ONLINE else EvtCode.CAMERA_OFFLINE

        /**
         * The walk is depth-first with the dev itself first; the physical tree must have no
         * cycles.
         */
        private fun withDescendants(dev: Dev): List<Dev> = listOf(dev) + dev.physicalChildren.flatMap { withDescendants(it) }
    }
}
