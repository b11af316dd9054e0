package z9.obfuscation

/** Marks a class whose names must stay as written, for the given reason. A plain mark. */
@Retention(AnnotationRetention.BINARY)
annotation class NoObfuscate(val reason: NoObfuscateReason)
