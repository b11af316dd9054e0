/*
 * The two activity states of a dev, ACTIVE and INACTIVE.
 */
package z9.om.dev.state

enum class ActivityState { ACTIVE, INACTIVE }
