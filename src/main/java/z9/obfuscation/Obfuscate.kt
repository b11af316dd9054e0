package z9.obfuscation

/** Marks a class whose names may be obfuscated. A plain mark: nothing reads it at run time. */
@Retention(AnnotationRetention.BINARY)
annotation class Obfuscate
