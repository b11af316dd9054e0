/*
 * How a dev authenticates; DevConfig stores it by name.
 */
package z9.om.dev

enum class DevAuthenticationType { API_KEY }
