/*
 * Dev actions that DevActionCapabilities lists for a platform's driver.
 */
package z9.om.dev.actions

enum class DevActionType { VMS_RESYNC }
