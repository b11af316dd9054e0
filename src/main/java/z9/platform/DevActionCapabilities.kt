package z9.platform

import z9.om.dev.actions.DevActionType

/** The dev actions that a platform's driver carries out. */
class DevActionCapabilities(vararg actions: DevActionType) {
    /**
     * Duplicates collapse, and no arguments give an empty set.
     */
    val actions: Set<DevActionType> = actions.toSet()
}
