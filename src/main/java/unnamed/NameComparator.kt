package unnamed

/** Orders track names ignoring case (ties by exact text); a missing name comes first. */
object NameComparator : Comparator<String?> {
    override fun compare(a: String?, b: String?): Int = when {
        a == null -> if (b == null) 0 else -1
        b == null -> 1
        else -> a.compareTo(b, ignoreCase = true).takeIf { it != 0 } ?: a.compareTo(b)
    }
}
