/*
 * Wires one test environment whose properties initialize in declaration order: the sample data is
 * copied before the stub reads it, and the database exists before nodeDev is saved. Tests work
 * inside tx, run the driver with startDriver, and poll with await.
 */
package z9

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import org.hibernate.Session
import org.junit.jupiter.api.Assertions.fail
import stubs.Z9VideoStub
import z9.config.DaemonConfig
import z9.config.video.VideoDriverConfigs
import z9.config.video.Z9VideoDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.drivers.video.z9.Z9VideoDriver
import z9.license.LicenseFacade
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.dev.Dev
import z9.om.dev.DevType
import z9.om.dev.state.DevAspect
import z9.om.dev.types.VMS
import z9.om.dev.types.VMSCommType
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef

const val API_KEY = "vms-ak-test"

/**
 * A back end on its own in-memory database, with a node and its NODE_DEV, and the stub VMS of
 * stubs/ serving a copy of the sample data. [startDriver] runs the driver as the start does.
 */
class TestBackEnd : AutoCloseable {
    val dataFile: File = File.createTempFile("z9-video", ".json").also { File("stubs/z9-video-data.json").copyTo(it, true) }
    /**
     * Started on port 0; restartStub reuses whatever port this stub reports, so a saved VMS keeps
     * reaching it.
     */
    var stub = Z9VideoStub(0, API_KEY, dataFile)
    /**
     * A random name gives each instance its own H2 database, and DB_CLOSE_DELAY=-1 keeps it alive
     * between connections until the JVM ends.
     */
    val db = DbFacade("jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1")
    /**
     * Saves the node first so that the dev references a stored row.
     */
    val nodeDev: Dev = tx { s ->
        val node = Node().also { s.save(it) }
        Dev().also { it.devType = DevType.NODE_DEV; it.name = "Node"; it.enabled = true; it.node = node; s.save(it) }
    }
    var driver = Z9VideoDriver()

    /** Creates a VMS at the stub through the VMS_Z9 template, as the start does. */
    fun createVms(session: Session, apiKey: String = API_KEY, parent: Dev? = nodeDev): VMS =
        DevCreationTemplateData.runTemplate(session, DevCreationTemplateType.VMS_Z9, nodeDev.node.unid.toLong()) {
            it.address = "127.0.0.1"
            it.port = stub.port
            it.commType = VMSCommType.HTTP
            it.apiKey = apiKey
            // A null parent stays null here, and the template then refuses with Missing parentDev,
            // as its test checks.
            it.physicalParent = parent?.let { p -> EvtDevRef(p) }
        }.entities[0] as VMS

    fun startDriver(): Z9VideoDriver {
        driver = Z9VideoDriver()
        driver.pollIntervalMillis = 100
        driver.credHolderRetryIntervalMillis = 300
        driver.run(Z9DaemonGlobals(DaemonConfig(VideoDriverConfigs(Z9VideoDriverConfig(true))), db), ThreadGroup("test"))
        return driver
    }

    fun <T> tx(work: (Session) -> T): T = db.inTransaction(work)

    fun editData(edit: (JsonObject) -> Unit) {
        val data = JsonParser.parseString(dataFile.readText()).asJsonObject
        edit(data)
        // Writes compact JSON back over the file the stub was built with.
        dataFile.writeText(GsonBuilder().create().toJson(data))
    }

    fun restartStub() {
        stub = Z9VideoStub(stub.port, API_KEY, dataFile)
    }

    /**
     * Checks the condition every 50 ms and fails the test once 10 s pass; a condition that is
     * already true returns at once.
     */
    fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail<Unit>("timed out waiting for: $what")
            Thread.sleep(50)
        }
    }

    /** Waits until the driver has polled the stub's events [n] more times. */
    fun awaitPolls(n: Int = 2) {
        // Counts from now: with 5 event polls seen and n = 2, it waits for 7.
        val target = eventPolls() + n
        await("$n polls") { eventPolls() >= target }
    }

    private fun eventPolls() = stub.requests.count { it.startsWith("GET /api/v1/events?") }

    @Suppress("UNCHECKED_CAST")
    fun evts(code: EvtCode): List<Evt> =
        tx { it.createQuery("from Evt where evtCode = :code order by unid").setParameter("code", code).list() as List<Evt> }

    /**
     * uniqueResult gives null when there is no record and throws if the dev has two records for
     * one aspect.
     */
    fun state(devUnid: Int, aspect: DevAspect): String? = tx {
        it.createQuery("select state from DevStateRecord where devUnid = :dev and aspect = :aspect")
            .setParameter("dev", devUnid).setParameter("aspect", aspect).uniqueResult() as String?
    }

    /**
     * Clears the license grants, a shared map that tests fill, so they do not carry over into the
     * next test.
     */
    override fun close() {
        driver.stop()
        stub.stop()
        dataFile.delete()
        LicenseFacade.granted.clear()
    }
}
