/*
 * Aspects whose state DevStateRecord records and Evt names, stored by name.
 */
package z9.om.dev.state

enum class DevAspect { COMM, MOVIE, PRIMARY }
