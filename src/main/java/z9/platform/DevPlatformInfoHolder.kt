package z9.platform

/** Holds the [DevPlatformInfo] of a platform; [z9.om.dev.DevPlatform] loads it by class name. */
interface DevPlatformInfoHolder {
    /**
     * Implementations need a no-argument constructor, since DevPlatform creates them by
     * reflection.
     */
    val instance: DevPlatformInfo
}
