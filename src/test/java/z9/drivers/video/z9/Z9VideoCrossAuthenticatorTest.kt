/*
 * Checks the cross authenticator that VIDEO_Z9 names, loaded by reflection, and the API client's
 * stream and playback URLs against the stub.
 */
package z9.drivers.video.z9

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import z9.API_KEY
import z9.TestBackEnd
import z9.drivers.video.VideoCrossAuthenticationException
import z9.drivers.video.VideoCrossAuthenticator
import z9.om.dev.DevPlatform

class Z9VideoCrossAuthenticatorTest {
    @Test
    fun givesTheVmsKeyAsToken() = TestBackEnd().use { env ->
        val className = DevPlatform.VIDEO_Z9.info.videoCapabilities!!.crossAuthenticatorClassName
        // The class needs a no-argument constructor that can be called from here.
        val authenticator = Class.forName(className).getDeclaredConstructor().newInstance() as VideoCrossAuthenticator
        env.tx { s ->
            val vms = env.createVms(s)
            assertEquals(API_KEY, authenticator.crossAuthenticate(vms, "GET", s))
            // Both a blank key and abc make it throw instead of returning a token.
            for (key in listOf(" ", "abc")) {
                vms.vmsConfig.password = key
                assertThrows(VideoCrossAuthenticationException::class.java) { authenticator.crossAuthenticate(vms, "GET", s) }
            }
        }
    }

    @Test
    fun streamAndPlaybackComeFromTheVms() = TestBackEnd().use { env ->
        val api = Z9VideoApiClient("http://127.0.0.1:${env.stub.port}/", API_KEY)
        val base = "http://127.0.0.1:${env.stub.port}/media"
        assertEquals("$base/cameras/cam-lobby/live.m3u8", api.getStreamUrl("cam-lobby").hlsUrl)
        val playback = api.getEventPlayback("ev-1")
        assertEquals("$base/events/ev-1/playback.m3u8", playback.playbackUrl)
        // The duration comes back in milliseconds: 12000 is 12 s.
        assertEquals(12000, playback.durationMs)
        // An unknown event id surfaces as an exception carrying the HTTP status.
        val e = assertThrows(Z9VideoApiClient.Z9VmsHttpException::class.java) { api.getEventPlayback("no-such-event") }
        assertEquals(404, e.status)
    }
}
