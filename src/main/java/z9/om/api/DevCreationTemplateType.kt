package z9.om.api

import z9.om.dev.DevMod

/** A template that creates a dev, and the devMod that the dev gets. */
enum class DevCreationTemplateType(val devMod: DevMod) {
    /**
     * Devs from this template get devMod VMS_Z9, so their platform is VIDEO_Z9.
     */
    VMS_Z9(DevMod.VMS_Z9)
}
