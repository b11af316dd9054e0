package z9.drivers.video

import org.hibernate.Session
import z9.om.dev.types.VMS

/** Gives a video client the token with which it reaches a VMS itself. */
interface VideoCrossAuthenticator {
    /**
     * Returns the token. It may throw VideoCrossAuthenticationException or any other exception.
     */
    @Throws(VideoCrossAuthenticationException::class, Exception::class)
    fun crossAuthenticate(vms: VMS, method: String, session: Session): String
}
