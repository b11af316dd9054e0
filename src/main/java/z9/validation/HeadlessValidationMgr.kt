package z9.validation

/** Whether validation runs without a user interface to ask. */
object HeadlessValidationMgr {
    /**
     * Volatile so other threads see a change at once; only setHeadless writes it.
     */
    @Volatile var headlessMode: Boolean = false
        private set

    fun setHeadless(headless: Boolean) {
        headlessMode = headless
    }
}
