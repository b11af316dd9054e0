/*
 * Kinds of dev; the Camera and VMS constructors set CAMERA and VMS.
 */
package z9.om.dev

enum class DevType { NODE_DEV, IO_CONTROLLER, VMS, CAMERA }
