package z9.config.video

/** Settings of the video drivers. */
class VideoDriverConfigs(private val z9VideoDriverConfig: Z9VideoDriverConfig) {
    /**
     * Returns the Z9 video driver settings given to the constructor; they are never replaced.
     */
    fun getZ9VideoDriverConfig(): Z9VideoDriverConfig = z9VideoDriverConfig
}
