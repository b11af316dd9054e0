/*
 * Describes the Z9 video platform to the device-platform framework: its device types, its action,
 * its events, its cross-authenticator and its template factory. The description is built once in
 * the companion object, and every holder instance returns that same object.
 */
package z9.platform.video

import java.util.EnumSet
import z9.drivers.video.z9.DevCreationTemplateData_VMS_Z9
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevType
import z9.om.dev.actions.DevActionType
import z9.om.evt.EvtCode
import z9.om.evt.EvtSubCode
import z9.platform.DevActionCapabilities
import z9.platform.DevPlatformInfo
import z9.platform.DevPlatformInfoBuilder
import z9.platform.DevPlatformInfoHolder
import z9.platform.VideoCapabilities

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class Z9VideoDevPlatformInfoHolder : DevPlatformInfoHolder {

    override val instance: DevPlatformInfo
        get() = INSTANCE

    companion object {
        /**
         * These are the event codes the platform declares it can report for VMS and camera
         * devices.
         */
        private val EVT_CODES: EnumSet<EvtCode> = EnumSet.of<EvtCode>(
            EvtCode.VMS_ONLINE,
            EvtCode.VMS_OFFLINE,
            EvtCode.CAMERA_ONLINE,
            EvtCode.CAMERA_OFFLINE,
            EvtCode.VMD_ACTIVE,
            EvtCode.VIDEO_MOVIE_START,
            EvtCode.VIDEO_MOVIE_END,
            EvtCode.CAMERA_CRED_HOLDER_IDENTIFIED,
            EvtCode.CAMERA_ANALYSIS
        )
        /**
         * Five severity sub-codes, ranging from none to very high.
         */
        private val EVT_SUB_CODES: EnumSet<EvtSubCode> = EnumSet.of<EvtSubCode>(
            EvtSubCode.ANALYSIS_SEVERITY_NONE,
            EvtSubCode.ANALYSIS_SEVERITY_LOW,
            EvtSubCode.ANALYSIS_SEVERITY_MEDIUM,
            EvtSubCode.ANALYSIS_SEVERITY_HIGH,
            EvtSubCode.ANALYSIS_SEVERITY_VERY_HIGH
        )

        /**
         * The builder covers VMS and CAMERA devices with no subtypes and VMS_RESYNC as the only
         * action. The cross-authenticator is named by a string that the compiler does not check,
         * so it must match that class's package and name. The VMS_Z9 template type maps to the
         * Factory class with an empty map.
         */
        private val INSTANCE: DevPlatformInfo = DevPlatformInfoBuilder(
            DevPlatform.VIDEO_Z9,
            arrayOf<DevType?>(DevType.VMS, DevType.CAMERA),
            arrayOf<DevSubType?>(),
            DevActionCapabilities(DevActionType.VMS_RESYNC),
            EVT_CODES,
            EVT_SUB_CODES,
            VideoCapabilities("z9.drivers.video.z9.Z9VideoCrossAuthenticator"),
            DevPlatformInfo.add(
                DevCreationTemplateType.VMS_Z9, DevCreationTemplateData_VMS_Z9.Factory::class.java, HashMap()
            )
        )
            .build()
    }
}
