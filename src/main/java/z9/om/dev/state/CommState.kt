/*
 * Communication states; the tests read COMM state records back as these names.
 */
package z9.om.dev.state

enum class CommState { ONLINE, OFFLINE }
