package z9.om.api

import org.hibernate.Session
import z9.om.dev.Dev
import z9.om.dev.DevAuthenticationType
import z9.om.dev.types.VMS
import z9.om.dev.types.VMSCommType
import z9.om.evt.EvtDevRef

/** The caller's values for a dev that a [DevCreationTemplateType] creates. */
class DevCreationTemplateParams(val type: DevCreationTemplateType) {
    var authenticationType: DevAuthenticationType? = null
    var physicalParent: EvtDevRef? = null
    var name: String? = null
    var address: String? = null
    var port: Int? = null
    var commType: VMSCommType? = null
    var apiKey: String? = null

    /** Puts these values on the new dev; a null name keeps the template's default. */
    fun applyTo(dev: Dev, session: Session) {
        // Only name is skipped when null; every other field is copied even when null.
        name?.let { dev.name = it }
        dev.address = address
        dev.devConfig.authenticationType = authenticationType
        // Port, commType and apiKey reach only a VMS; other devs ignore them.
        if (dev is VMS) {
            dev.vmsConfig.port = port
            dev.vmsConfig.commType = commType
            dev.vmsConfig.password = apiKey
        }
    }
}
