package z9.config.video

/** Settings of the Z9 video driver. */
class Z9VideoDriverConfig(val isAutoSyncCameras: Boolean)
