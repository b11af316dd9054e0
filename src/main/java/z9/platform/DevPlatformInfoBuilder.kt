/*
 * Collects what a driver platform declares, and build wraps it in a DevPlatformInfo.
 */
package z9.platform

import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevType
import z9.om.evt.EvtCode
import z9.om.evt.EvtSubCode

/** A platform's dev types, actions, events, video capabilities and creation templates. */
class DevPlatformInfoBuilder(
    val platform: DevPlatform,
    val devTypes: Array<DevType?>,
    val devSubTypes: Array<DevSubType?>,
    val actionCapabilities: DevActionCapabilities,
    val evtCodes: Set<EvtCode>,
    val evtSubCodes: Set<EvtSubCode>,
    val videoCapabilities: VideoCapabilities?,
    val devCreationTemplateFactories: Map<DevCreationTemplateType, Class<out DevCreationTemplateDataFactory>>
) {
    /**
     * Passes this builder itself, not a copy; DevPlatformInfo's getters read its properties on
     * each call, so a mutable map given here stays shared.
     */
    fun build(): DevPlatformInfo = DevPlatformInfo(this)
}
