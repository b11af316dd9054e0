/*
 * Declared by VideoCrossAuthenticator.crossAuthenticate for a failed cross-authentication.
 */
package z9.drivers.video

class VideoCrossAuthenticationException(message: String) : Exception(message)
