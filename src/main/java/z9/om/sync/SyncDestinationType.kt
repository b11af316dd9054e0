/*
 * Kinds of sync destination; DEV is the only one, and it is stored by name.
 */
package z9.om.sync

enum class SyncDestinationType { DEV }
