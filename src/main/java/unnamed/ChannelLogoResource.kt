package unnamed

import android.content.Context

object ChannelLogoResource {
    /** The id of the app's channel_logo drawable, or null when it has none. */
    fun find(context: Context): Int? =
        context.resources.getIdentifier("channel_logo", "drawable", context.packageName)
            .takeIf { it != 0 }
}
