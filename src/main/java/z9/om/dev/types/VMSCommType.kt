/*
 * Protocols for reaching a VMS; the tests create VMSes with HTTP.
 */
package z9.om.dev.types

enum class VMSCommType { HTTP, HTTPS }
