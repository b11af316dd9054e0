package z9.util

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/** Names loggers by the given package and simple name, which stay readable whatever the class is called. */
object UnobfuscatedLoggerFactory {
    /**
     * For example, ("z9.util", "Foo") names the logger "z9.util.Foo".
     */
    fun getLogger(clazz: Class<*>, packageName: String, simpleName: String): Logger = LogManager.getLogger("$packageName.$simpleName")
}
