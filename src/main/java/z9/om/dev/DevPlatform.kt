package z9.om.dev

import z9.platform.DevPlatformInfo
import z9.platform.DevPlatformInfoHolder

/** A driver platform: the prefix of its externalIds, and its [DevPlatformInfo], loaded by reflection from the holder class. */
enum class DevPlatform(val externalIdPrefix: String, private val infoHolderClassName: String) {
    VIDEO_Z9("z9video:", "z9.platform.video.Z9VideoDevPlatformInfoHolder");

    /**
     * Resolved once, on first read, so a missing holder class fails here and not when the enum
     * loads.
     */
    val info: DevPlatformInfo by lazy {
        (Class.forName(infoHolderClassName).getDeclaredConstructor().newInstance() as DevPlatformInfoHolder).instance
    }
}
