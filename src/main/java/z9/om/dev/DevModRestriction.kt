package z9.om.dev

/** The devMods that a driver serves. */
class DevModRestriction(private val devMods: Array<DevMod>) {
    /**
     * A plain membership test; order and duplicates in the array do not matter.
     */
    fun allows(devMod: DevMod?): Boolean = devMod in devMods
}
