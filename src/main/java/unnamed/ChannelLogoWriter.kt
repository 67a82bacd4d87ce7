package unnamed

import android.content.Context
import android.media.tv.TvContract
import android.net.Uri

object ChannelLogoWriter {
    /** Copies the image at [uri] to the channel's logo in the TV provider. */
    fun writeLogo(context: Context, channelId: Long, uri: Uri) {
        val resolver = context.contentResolver
        resolver.openInputStream(uri)?.use { input ->
            resolver.openOutputStream(TvContract.buildChannelLogoUri(channelId))?.use { output ->
                input.copyTo(output)
            }
        }
    }
}
