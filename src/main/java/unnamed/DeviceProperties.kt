package unnamed

/**
 * Reads Android system properties (android.os.SystemProperties is hidden, so through reflection).
 */
object DeviceProperties {
    /** The property's value, or null when it is unset or cannot be read. */
    fun getSystemProperty(name: String): String? = try {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, name) as String
    } catch (e: Exception) {
        null
    }?.ifEmpty { null }
}
