package z9.om.dev

/** A device model, and the platform whose driver serves it. */
enum class DevMod(val platform: DevPlatform) {
    /**
     * A dev of this model is served by the VIDEO_Z9 platform's driver.
     */
    VMS_Z9(DevPlatform.VIDEO_Z9)
}
