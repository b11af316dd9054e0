/*
 * Thrown by LicenseFacade.verify when a required quantity has no licence.
 */
package z9.license

class LicenseException(message: String) : Exception(message)
