/*
 * Runs the driver against the stub and checks, through state records and events, that VMS comm
 * state follows the stub and that the key abc keeps the VMS offline without contacting the stub.
 * It also checks that deleting a VMS removes its state records and those of its cameras.
 */
package z9.drivers.video

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.TestBackEnd
import z9.license.LicenseFacade
import z9.license.Quantifiable
import z9.om.dev.state.DevAspect
import z9.om.dev.types.VMS
import z9.om.evt.EvtCode

class VideoDriverBaseTest {
    @Test
    fun vmsCommStateFollowsTheStub() = TestBackEnd().use { env ->
        val vms = env.tx { env.createVms(it).unid }
        env.startDriver()
        env.awaitPolls()
        assertEquals("ONLINE", env.state(vms, DevAspect.COMM))
        // Exactly one VMS_ONLINE event so far, for this VMS.
        assertEquals(listOf(vms), env.evts(EvtCode.VMS_ONLINE).map { it.evtDevRef.unid })

        env.stub.stop()
        env.await("VMS offline") { env.state(vms, DevAspect.COMM) == "OFFLINE" }
        // Three more poll intervals pass, so a repeated VMS_OFFLINE event would show in the count.
        Thread.sleep(300)
        assertEquals(1, env.evts(EvtCode.VMS_OFFLINE).size)

        // Same port as before, so the saved VMS reaches the new stub.
        env.restartStub()
        env.await("VMS online again") { env.state(vms, DevAspect.COMM) == "ONLINE" }
        assertEquals(2, env.evts(EvtCode.VMS_ONLINE).size)
    }

    @Test
    fun keyWithoutPrefixLeavesVmsOffline() = TestBackEnd().use { env ->
        val vms = env.tx { env.createVms(it, apiKey = "abc").unid }
        env.startDriver()
        env.await("VMS offline") { env.state(vms, DevAspect.COMM) == "OFFLINE" }
        assertTrue(env.stub.requests.isEmpty())
    }

    @Test
    fun deletingVmsClearsStateRecordsOfItAndItsCameras() = TestBackEnd().use { env ->
        LicenseFacade.granted[Quantifiable.CAMERA] = null
        val vms = env.tx { env.createVms(it).unid }
        env.startDriver()
        // COMM of the VMS, COMM and MOVIE of its three cameras.
        env.await("states of the VMS and its cameras") { env.tx { it.createQuery("from DevStateRecord").list().size } == 7 }

        env.tx { s ->
            val v = s.get(VMS::class.java, vms)
            // Children first, since no cascade removes them with the VMS.
            v.physicalChildren.forEach { s.delete(it) }
            s.delete(v)
        }
        env.await("VMS dropped") { env.driver.snapshotVMSStates().isEmpty() }
        // Gives the driver time to clear records after it drops the VMS.
        Thread.sleep(300)
        assertEquals(0, env.tx { it.createQuery("from DevStateRecord").list().size })
    }
}
