package z9.drivers.video;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbChange;
import z9.db.DbFacade;
import z9.db.EvtBuilder;
import z9.db.devstatedelta.CommStateDelta;
import z9.om.dev.DevModRestriction;
import z9.om.dev.DevPlatform;
import z9.om.dev.state.CommState;
import z9.om.dev.types.VMS;
import z9.om.dev.types.VMSCommType;
import z9.om.evt.EvtCode;

/**
 * Base of the video drivers. Keeps a {@link VMSState} for each enabled VMS whose devMod the driver
 * serves and, on the driver's one thread, connects to each, polls it every
 * {@link #pollIntervalMillis} and keeps its comm state: ONLINE once connected, OFFLINE on any
 * failure, after which the next poll connects again.
 *
 * @param <API> the client through which the driver talks to a VMS
 * @param <EXT> what the driver keeps of its own for each VMS
 */
public abstract class VideoDriverBase<API, EXT> {

    /** What the driver knows of one VMS: its row, as read when it connects, and the driver's own parts. */
    public class VMSState {
        public final Integer vmsUnid;
        /**
         * These fields are volatile because connect writes them on the driver's thread while
         * snapshotVMSStates lets other threads read them.
         */
        public volatile String vmsAddress;
        public volatile Integer vmsPort;
        public volatile VMSCommType vmsCommType;
        public volatile String vmsPassword;
        public volatile String logPrefix;
        public volatile API api;
        public volatile EXT ext;
        /**
         * Changed only on the driver's thread; false makes the next poll do a full connect.
         */
        volatile boolean connected;

        VMSState(Integer vmsUnid) {
            this.vmsUnid = vmsUnid;
            // Until the first connect the log prefix shows the unid; connect replaces it with the
            // name.
            logPrefix = "[VMS " + vmsUnid + "] ";
        }
    }

    /** Runs tasks on the driver's thread, between polls. */
    public class Executor {
        private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

        /** A task keyed by a VMSState is dropped when that VMS is no longer served by the time it would run. */
        public void submit(Object key, Runnable task) {
            queue.add(() -> {
                // The check is made when the task runs. A VMSState that was removed and added
                // again is a new object, so tasks keyed by the old one are dropped.
                if (key == null || vmsStates.containsValue(key)) task.run();
            });
        }
    }

    private interface SessionWork {
        void run(Session session) throws Exception;
    }

    private final DevPlatform platform;
    private final String name;
    private final DevModRestriction devModRestriction;
    private final Logger log;
    /**
     * Keyed by VMS unid. It is changed only on the driver's thread but read from others.
     */
    private final Map<Integer, VMSState> vmsStates = new ConcurrentHashMap<>();
    private volatile Thread thread;

    /** Null until {@link #run}. */
    protected volatile DbFacade dbFacade;
    protected volatile boolean stopping;
    protected final Executor executor = new Executor();
    /**
     * Read at the end of each round, so a new value applies from the next wait on.
     */
    public volatile long pollIntervalMillis = 5_000L;

    protected VideoDriverBase(DevPlatform platform, String name, DevModRestriction devModRestriction, Logger logger) {
        this.platform = platform;
        this.name = name;
        this.devModRestriction = devModRestriction;
        this.log = logger;
    }

    protected abstract void initVMSState(VMSState vmsState, Session session) throws Exception;

    protected abstract void doConnect(VMSState vmsState) throws Exception;

    protected abstract void doMaintainConnect(VMSState vmsState) throws Exception;

    protected abstract void pollDevState(VMSState vmsState) throws Exception;

    /** Starts the driver's thread in the group; it loads the VMSs and polls them until {@link #stop}. */
    public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) {
        // Set before the thread starts, so the loop always sees it.
        dbFacade = daemonGlobals.getDbFacade();
        // The listener is added before the thread starts. A VMS committed in between is queued as
        // a task and applied after the initial load.
        dbFacade.addListener(this::onDbChanges);
        thread = new Thread(threadGroup, this::loop, name);
        thread.start();
    }

    public void stop() throws InterruptedException {
        // The flag ends the loop and the interrupt wakes it from its wait. This method must not be
        // called on the driver's thread, whose join would wait on itself.
        stopping = true;
        Thread t = thread;
        if (t != null) {
            t.interrupt();
            t.join();
        }
    }

    public List<VMSState> snapshotVMSStates() {
        // A copy, so that states added or removed during a round do not disturb it.
        return new ArrayList<>(vmsStates.values());
    }

    /** The VMS_RESYNC dev action of the platform: resyncs the VMS on the driver's thread. */
    public void vmsResync(Integer vmsUnid) {
        VMSState vmsState = vmsStates.get(vmsUnid);
        // An unid that is not being served is ignored.
        if (vmsState != null) executor.submit(vmsState, () -> vmsResync_singleDev_correctThread(vmsState));
    }

    /** Connects again and polls at once. */
    protected void vmsResync_singleDev_correctThread(VMSState vmsState) {
        // Forces a full connect, which rereads the VMS row, instead of doMaintainConnect.
        vmsState.connected = false;
        poll(vmsState);
    }

    /** Called on the driver's thread when a VMS is no longer served. */
    protected void onVMSStateRemoved(VMSState vmsState, Session session) {
    }

    /** Adds, reloads or drops the VMSStates of the VMSs in the changes. */
    protected void onDbChanges(List<DbChange> changes) {
        for (DbChange change : changes) {
            // Any change to a VMS row, a delete included, rereads the row, and a deleted row drops
            // its state. The class is compared exactly, so subclasses of VMS do not match.
            if (change.getClazz() == VMS.class) executor.submit(null, () -> inSessionLogged("reload", s -> refreshVMSState(s, change.getUnid())));
        }
    }

    private void loop() {
        log.info(name + " started for " + platform);
        inSessionLogged("load", s -> {
            for (Object unid : s.createQuery("select unid from VMS").list()) refreshVMSState(s, (Integer) unid);
        });
        // Starting at 0 makes the first round poll at once.
        long nextPoll = 0;
        while (!stopping) {
            try {
                // While waiting, queued tasks run one at a time, and the remaining wait is
                // computed again after each one.
                long wait = nextPoll - System.currentTimeMillis();
                if (wait > 0) {
                    Runnable task = executor.queue.poll(wait, TimeUnit.MILLISECONDS);
                    if (task != null) task.run();
                    continue;
                }
                for (VMSState vmsState : snapshotVMSStates()) poll(vmsState);
                // The interval is measured from the end of the round, so a slow round delays the
                // next one rather than overlapping it.
                nextPoll = System.currentTimeMillis() + pollIntervalMillis;
            } catch (InterruptedException e) {
                // An interrupt from stop ends the loop even while it is waiting.
                break;
            } catch (Exception e) {
                // A failing task is logged and the loop goes on.
                log.warn(name + ": " + e, e);
            }
        }
        log.info(name + " stopped");
    }

    private void refreshVMSState(Session session, Integer vmsUnid) {
        VMS vms = session.get(VMS.class, vmsUnid);
        if (vms != null && Boolean.TRUE.equals(vms.getEnabled()) && devModRestriction.allows(vms.getDevMod())) {
            // An existing state is kept, so its queued tasks stay valid, but it is marked to
            // connect again and reread its row.
            vmsStates.computeIfAbsent(vmsUnid, VMSState::new).connected = false;
        } else {
            VMSState removed = vmsStates.remove(vmsUnid);
            // Called with a null session.
            if (removed != null) onVMSStateRemoved(removed, null);
        }
    }

    private void poll(VMSState vmsState) {
        try {
            if (vmsState.connected) {
                doMaintainConnect(vmsState);
            } else {
                connect(vmsState);
            }
            // Device state is also polled right after a connect, in the same round.
            pollDevState(vmsState);
            log.info(vmsState.logPrefix + "polled");
        } catch (Exception e) {
            log.warn(vmsState.logPrefix + "poll failed: " + e);
            // Any failure, including one in pollDevState, records OFFLINE and makes the next round
            // connect again.
            vmsState.connected = false;
            setCommState(vmsState, CommState.OFFLINE);
        }
    }

    private void connect(VMSState vmsState) throws Exception {
        inSession(session -> {
            // A VMS deleted in the meantime makes this throw, and poll counts that as a failed
            // connection.
            VMS vms = session.get(VMS.class, vmsState.vmsUnid);
            vmsState.vmsAddress = vms.getAddress();
            vmsState.vmsPort = vms.getVmsConfig().getPort();
            vmsState.vmsCommType = vms.getVmsConfig().getCommType();
            vmsState.vmsPassword = vms.getVmsConfig().getPassword();
            vmsState.logPrefix = "[" + vms.getName() + "] ";
            initVMSState(vmsState, session);
        });
        // Called after the session is committed and closed, so no session stays open while it
        // runs.
        doConnect(vmsState);
        vmsState.connected = true;
        log.info(vmsState.logPrefix + "connected to " + vmsState.vmsAddress + ":" + vmsState.vmsPort);
        // ONLINE is recorded only after doConnect succeeds, and its event is saved only when the
        // state actually changed.
        setCommState(vmsState, CommState.ONLINE);
    }

    private void setCommState(VMSState vmsState, CommState state) {
        inSessionLogged("comm state", session -> {
            VMS vms = session.get(VMS.class, vmsState.vmsUnid);
            EvtCode code = state == CommState.ONLINE ? EvtCode.VMS_ONLINE : EvtCode.VMS_OFFLINE;
            // A VMS deleted in the meantime gets no state record.
            if (vms != null) dbFacade.changeDevAspectState(vmsState.logPrefix, session, vms, new CommStateDelta(state, new EvtBuilder(code, null)));
        });
    }

    /**
     * Commits when the work returns; on a throw, closeSession rolls back and the exception
     * propagates.
     */
    private void inSession(SessionWork work) throws Exception {
        Session session = dbFacade.openSession();
        try {
            DbFacade.beginTransactionIfNotActive(session);
            work.run(session);
            DbFacade.flushAndCommit(session);
        } finally {
            dbFacade.closeSession(session);
        }
    }

    /**
     * Failures are logged and not thrown, so the driver's loop keeps running.
     */
    private void inSessionLogged(String what, SessionWork work) {
        try {
            inSession(work);
        } catch (Exception e) {
            log.warn(name + ": " + what + " failed: " + e, e);
        }
    }
}
