/*
 * Stand-in for androidx.tvprovider's TvContractCompat, which no registry serves here: the TV
 * provider's Uris, handing on to the framework's android.media.tv.TvContract. Programs are the
 * preview programs of preview channels.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.media.tv.TvContract
import android.net.Uri

object TvProviderContract {
    object Channels {
        val CONTENT_URI: Uri = TvContract.Channels.CONTENT_URI
    }

    object Programs {
        val CONTENT_URI: Uri = TvContract.PreviewPrograms.CONTENT_URI
    }

    object WatchNextPrograms {
        val CONTENT_URI: Uri = TvContract.WatchNextPrograms.CONTENT_URI
        const val WATCH_NEXT_TYPE_CONTINUE = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE
        const val TYPE_MOVIE = TvContract.WatchNextPrograms.TYPE_MOVIE
    }

    fun buildChannelUri(channelId: Long): Uri = TvContract.buildChannelUri(channelId)

    fun buildPreviewProgramUri(programId: Long): Uri = TvContract.buildPreviewProgramUri(programId)

    fun buildWatchNextProgramUri(programId: Long): Uri = TvContract.buildWatchNextProgramUri(programId)

    /** Marks the channel browsable in the TV provider, so the launcher shows it. */
    fun setBrowsable(context: Context, channelId: Long) {
        val values = ContentValues().apply { put(TvContract.Channels.COLUMN_BROWSABLE, 1) }
        context.contentResolver.update(buildChannelUri(channelId), values, null, null)
    }
}
