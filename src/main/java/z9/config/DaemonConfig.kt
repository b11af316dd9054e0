package z9.config

import z9.config.video.VideoDriverConfigs

/** Settings of the daemon. */
class DaemonConfig(val videoDriverConfigs: VideoDriverConfigs)
