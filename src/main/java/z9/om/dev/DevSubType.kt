package z9.om.dev

/** Finer kinds of a [DevType]; the video platforms declare none. */
enum class DevSubType
