package z9.platform

import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.om.api.DevCreationTemplateType

/** What a platform declares, as its [DevPlatformInfoBuilder] was given it. */
class DevPlatformInfo(val declared: DevPlatformInfoBuilder) {
    /**
     * Each getter reads the builder on every call, so it shows the builder's current values.
     */
    val actionCapabilities: DevActionCapabilities get() = declared.actionCapabilities
    val videoCapabilities: VideoCapabilities? get() = declared.videoCapabilities
    val devCreationTemplateFactories: Map<DevCreationTemplateType, Class<out DevCreationTemplateDataFactory>>
        get() = declared.devCreationTemplateFactories

    companion object {
        /** Registers the factory class of a creation template type in the map, and returns the map. */
        fun <M : MutableMap<DevCreationTemplateType, Class<out DevCreationTemplateDataFactory>>> add(
            type: DevCreationTemplateType, factoryClass: Class<out DevCreationTemplateDataFactory>, map: M
        ): M {
            // A second add for the same type replaces the first factory; the same map is returned
            // so calls can be chained.
            map[type] = factoryClass
            return map
        }
    }
}
