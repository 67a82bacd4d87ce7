/*
 * Carries an optional DRM scheme and license address for loading media.
 */
package unnamed

import java.util.UUID

data class PlaybackOptions(
    val drmUuid: UUID? = null,
    val drmLicenseUri: String? = null,
)
