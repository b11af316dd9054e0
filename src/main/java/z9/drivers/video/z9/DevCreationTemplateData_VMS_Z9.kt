/*
 * Builds one VMS device under a node-level or IO-controller parent when a VMS_Z9 device template
 * is applied. The nested Factory makes template parameters that default to API-key authentication.
 * It also checks any parent reference in those parameters before it creates the template data.
 * Later, generateData checks the resolved parent device again, configures the VMS, links it both
 * ways to the parent, assigns node and account, and makes its name unique in the session. The
 * result holds only that single device.
 */
package z9.drivers.video.z9

import org.hibernate.Session
import z9.db.DbFacade
import z9.db.UniqueNameHelper
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.db.importexport.demodata.DevCreationTemplateDataResult
import z9.obfuscation.Obfuscate
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.Dev
import z9.om.dev.DevAuthenticationType
import z9.om.dev.DevType
import z9.om.dev.types.VMS
import z9.om.evt.EvtDevRef

@Obfuscate
class DevCreationTemplateData_VMS_Z9
constructor(
    nodeId: Long?, devCreationTemplateParams: DevCreationTemplateParams, parentRef: EvtDevRef?
) : DevCreationTemplateData(nodeId, null, devCreationTemplateParams) {

    @Throws(Exception::class)
    override fun generateData(
        session: Session, node: Node, parentDev: Dev?, account: Account?
    ): DevCreationTemplateDataResult {
        // The Factory lets a null parent reference through, so a missing parent is only rejected
        // at this point.
        requireNotNull(parentDev) { "Missing parentDev" }
        require(parentDev.devType == DevType.NODE_DEV || parentDev.devType == DevType.IO_CONTROLLER) {
            "Parent must be NODE_DEV or IO_CONTROLLER"
        }

        val entities = mutableListOf<Dev>()

        // Default name and manual naming are set before applyTo, so the parameters can replace
        // them. Enabled and devMod are set after it, so the parameters cannot change those.
        val vms = VMS()
        vms.devConfig.devCreationTemplateType = devCreationTemplateParams.type
        vms.name = "Z9/Video"
        vms.isAutoSetName = false

        devCreationTemplateParams.applyTo(vms, session)

        vms.enabled = true
        vms.devMod = devCreationTemplateParams.type.devMod

        vms.physicalParent = parentDev
        // Both sides of the link are set, so the parent's child list agrees with the new device's
        // physical parent.
        parentDev.physicalChildren.add(vms)
        DbFacade.setDevPlatformAuto(vms)

        vms.node = node
        vms.account = account

        // This runs after applyTo and the other name settings, so uniqueness is checked on the
        // final name.
        UniqueNameHelper.ensureNameUnique_Dev(vms, session)

        entities.add(vms)

        return DevCreationTemplateDataResult(entities)
    }

    class Factory : DevCreationTemplateDataFactory {
        override fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams {
            val result = DevCreationTemplateParams(type)
            result.authenticationType = DevAuthenticationType.API_KEY
            return result
        }

        override fun createTemplateData(
            nodeId: Long?, language: String, devCreationTemplateParams: DevCreationTemplateParams, dataLayouts: List<DataLayout>
        ): DevCreationTemplateData {
            val parent: EvtDevRef? = devCreationTemplateParams.physicalParent

            // Only a non-null reference of another type fails. A missing parent passes, while a
            // CAMERA parent is rejected.
            require(!(parent != null && parent.devType != DevType.NODE_DEV && parent.devType != DevType.IO_CONTROLLER)) {
                "Parent must be NODE_DEV or IO_CONTROLLER"
            }

            return DevCreationTemplateData_VMS_Z9(
                nodeId, devCreationTemplateParams, parent
            )
        }
    }
}
