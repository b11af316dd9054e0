package z9.obfuscation

enum class NoObfuscateReason { REFLECTION, EXTERNAL }
