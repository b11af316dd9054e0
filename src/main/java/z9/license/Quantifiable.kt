package z9.license

/** What a licence counts. */
enum class Quantifiable { CAMERA }
