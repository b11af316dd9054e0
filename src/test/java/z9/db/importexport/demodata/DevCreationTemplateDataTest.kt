/*
 * Checks that the VMS_Z9 template builds a VMS from the caller's values under the node's dev and
 * numbers duplicate names. It also checks that the template refuses a camera parent or no parent
 * and saves nothing in those cases.
 */
package z9.db.importexport.demodata

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.TestBackEnd
import z9.API_KEY
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Camera
import z9.om.dev.types.VMS
import z9.om.dev.types.VMSCommType

class DevCreationTemplateDataTest {
    @Test
    fun createsVmsUnderNodeDevWithUniqueName() = TestBackEnd().use { env ->
        val first = env.tx { env.createVms(it).unid }
        // A separate transaction, so the second template run sees the first VMS already committed
        // when it picks the name.
        val second = env.tx { env.createVms(it).unid }
        env.tx { s ->
            val vms = s.get(VMS::class.java, first)
            assertEquals("Z9/Video", vms.name)
            assertEquals("Z9/Video (2)", s.get(VMS::class.java, second).name)
            assertEquals(DevMod.VMS_Z9, vms.devMod)
            assertEquals(DevPlatform.VIDEO_Z9, vms.devPlatform)
            assertEquals(true, vms.enabled)
            assertEquals("127.0.0.1", vms.address)
            assertEquals(env.stub.port, vms.vmsConfig.port)
            assertEquals(VMSCommType.HTTP, vms.vmsConfig.commType)
            // The API key lands in the VMS password.
            assertEquals(API_KEY, vms.vmsConfig.getPassword())
            val parent = s.get(Dev::class.java, env.nodeDev.unid)
            // Dev keeps Object equality, so this needs the session to hand back the same parent
            // instance.
            assertEquals(parent, vms.physicalParent)
            // The inverse list, reloaded here, holds both VMSes in creation order.
            assertEquals(listOf(first, second), parent.physicalChildren.map { it.unid })
        }
    }

    @Test
    fun refusesCameraParentAndMissingParent() = TestBackEnd().use { env ->
        val camera = env.tx { s -> Camera().also { it.name = "Cam"; s.save(it) } }
        val refused = assertThrows(IllegalArgumentException::class.java) { env.tx { env.createVms(it, parent = camera) } }
        assertEquals("Parent must be NODE_DEV or IO_CONTROLLER", refused.message)
        val missing = assertThrows(IllegalArgumentException::class.java) { env.tx { env.createVms(it, parent = null) } }
        assertEquals("Missing parentDev", missing.message)
        // Neither refused run leaves a VMS row behind.
        assertTrue(env.tx { it.createQuery("from VMS").list() }.isEmpty())
    }
}
