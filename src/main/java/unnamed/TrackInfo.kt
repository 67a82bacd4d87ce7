package unnamed

/** An audio track as the player lists it: the engine's id, the shown name and its place in the sorted list. */
data class TrackInfo(val id: Int, val name: String, val uid: Int)
