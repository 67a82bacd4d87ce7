package unnamed

object IdSets {
    /** The ids of [a] that are not in [b]. */
    fun difference(a: Set<Int?>, b: Set<Int?>): Set<Int?> = a - b

    /** The ids greater than [id], so -1 keeps every id but null. */
    fun keepAfter(ids: Set<Int?>, id: Int): Set<Int?> = ids.filterTo(LinkedHashSet()) { it != null && it > id }
}
