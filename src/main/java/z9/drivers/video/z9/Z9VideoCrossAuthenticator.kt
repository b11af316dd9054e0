/*
 * Supplies the token for video cross-authentication by returning the VMS config's password field
 * unchanged. It first checks that the field is present and starts with the required prefix. Any
 * failure raises VideoCrossAuthenticationException. The method argument is used only in trace
 * logging.
 */
package z9.drivers.video.z9

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.drivers.video.VideoCrossAuthenticationException
import z9.drivers.video.VideoCrossAuthenticator
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.types.VMS
import z9.util.NullSafe

/**
 * VideoCrossAuthenticator for Z9 platform.
 * Returns the configured API key directly as the token.
 */
@NoObfuscate(reason = NoObfuscateReason.EXTERNAL)
class Z9VideoCrossAuthenticator : VideoCrossAuthenticator {

    @Throws(VideoCrossAuthenticationException::class, Exception::class)
    override fun crossAuthenticate(vms: VMS, method: String, session: Session): String {
        // The guard skips building the message string unless trace logging is enabled.
        if (logger.isTraceEnabled) {
            logger.trace("crossAuthenticate: method=$method")
        }

        val apiKey = vms.vmsConfig.password

        if (NullSafe.isNullOrBlank(apiKey)) {
            throw VideoCrossAuthenticationException("No API key configured")
        }

        // isNullOrBlank has already rejected null, so the !! assertion holds. A value such as
        // "abc" fails here, and only keys beginning with vms-ak- are returned.
        if (!apiKey!!.startsWith("vms-ak-")) {
            throw VideoCrossAuthenticationException("Invalid API key (must start with vms-ak-)")
        }

        // The API key is the token
        return apiKey
    }

    companion object {
        private val logger: Logger = LogManager.getLogger(Z9VideoCrossAuthenticator::class.java)
    }
}
