/*
 * Loads the settings file, then in one committed transaction finds or creates the NODE_DEV and
 * creates a VMS through the VMS_Z9 template unless a VMS already has the configured address. Only
 * after that commit are the config and the driver built, and the driver is run with the same
 * DbFacade.
 */
package z9.daemon

import java.io.FileReader
import java.util.Properties
import org.apache.logging.log4j.LogManager
import z9.config.DaemonConfig
import z9.config.video.VideoDriverConfigs
import z9.config.video.Z9VideoDriverConfig
import z9.db.DbFacade
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.drivers.video.z9.Z9VideoDriver
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.dev.Dev
import z9.om.dev.DevType
import z9.om.dev.types.VMSCommType
import z9.om.evt.EvtDevRef

/**
 * The back end's start: opens the database, creates the node and the configured VMS when they are
 * missing, and runs the Z9 video driver until the process is stopped.
 */
object Z9Daemon {
    private val logger = LogManager.getLogger(Z9Daemon::class.java)

    @JvmStatic
    fun main(args: Array<String>) {
        val props = Properties()
        // The first argument names the file, else z9daemon.properties in the working directory; a
        // missing file throws, and nothing starts.
        FileReader(args.firstOrNull() ?: "z9daemon.properties").use { props.load(it) }
        val dbFacade = DbFacade(
            props.getProperty("db.url", "jdbc:h2:file:./data/z9"), props.getProperty("db.user", ""), props.getProperty("db.password", "")
        )

        // setMaxResults(1) takes the first NODE_DEV, so several of them do not make uniqueResult
        // throw.
        dbFacade.inTransaction { session ->
        val nodeDev = session.createQuery("from Dev where devType = :type").setParameter("type", DevType.NODE_DEV)
            .setMaxResults(1).uniqueResult() as Dev? ?: Dev().also {
            val node = Node()
            session.save(node)
            it.devType = DevType.NODE_DEV
            it.name = "Node"
            it.enabled = true
            it.node = node
            session.save(it)
            logger.info("Created the node and its NODE_DEV")
        }
        val address = props.getProperty("vms.address")
        val known = session.createQuery("select count(*) from VMS where address = :address").setParameter("address", address).uniqueResult() as Long
        if (known == 0L) {
            val result = DevCreationTemplateData.runTemplate(session, DevCreationTemplateType.VMS_Z9, nodeDev.node.unid.toLong()) {
                it.name = props.getProperty("vms.name")
                it.address = address
                it.port = props.getProperty("vms.port")?.toInt()
                // Only vms.https=true, in any case, gives HTTPS; a missing key gives HTTP.
                it.commType = if (props.getProperty("vms.https").toBoolean()) VMSCommType.HTTPS else VMSCommType.HTTP
                it.apiKey = props.getProperty("vms.apiKey")
                it.physicalParent = EvtDevRef(nodeDev)
            }
            logger.info("Created VMS ${(result.entities[0] as Dev).name} at $address")
        } else {
            logger.info("VMS at $address found")
        }
        }

        // Camera auto-sync defaults to true; any value but true turns it off.
        val config = DaemonConfig(VideoDriverConfigs(Z9VideoDriverConfig(props.getProperty("video.z9.autoSyncCameras", "true").toBoolean())))
        val driver = Z9VideoDriver()
        driver.run(Z9DaemonGlobals(config, dbFacade), ThreadGroup("drivers"))
        // main returns after run; the hook stops the driver when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(Thread { driver.stop() })
    }
}
