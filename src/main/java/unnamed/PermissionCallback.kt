package unnamed

/**
 * Receives the answer to a permission request.
 */
fun interface PermissionCallback {
    fun onResult(granted: Boolean)
}
