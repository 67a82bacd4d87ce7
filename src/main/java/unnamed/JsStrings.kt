package unnamed

/** Escapes the string for use inside a single-quoted JavaScript string. */
fun String.encodeJs(): String = buildString {
    for (c in this@encodeJs) {
        when (c) {
            '\\' -> append("\\\\")
            '\'' -> append("\\'")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\u2028' -> append("\\u2028")
            '\u2029' -> append("\\u2029")
            else -> append(c)
        }
    }
}
