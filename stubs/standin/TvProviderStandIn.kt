/*
 * Host stand-in for the system TV provider (authority android.media.tv): keeps channels, preview
 * programs and Watch Next programs in memory while it lives, and channel logos as files in the
 * app's files dir. Rows are addressed by the framework TvContract Uris; selections are not
 * supported (the app passes none). The host's part registers it for the authority.
 */
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import java.io.File

class TvProviderStandIn : ContentProvider() {
    /** Rows by table name ("channel", "preview_program", "watch_next_program") and row id. */
    private val tables = HashMap<String, MutableMap<Long, ContentValues>>()
    private var lastId = 0L

    override fun onCreate() = true

    private fun table(uri: Uri) = tables.getOrPut(uri.pathSegments[0]) { sortedMapOf() }

    /** The row id in the Uri, null for a whole table. */
    private fun rowId(uri: Uri) = if (uri.pathSegments.size > 1) ContentUris.parseId(uri) else null

    private fun rows(uri: Uri): Map<Long, ContentValues> {
        val id = rowId(uri) ?: return table(uri)
        return table(uri).filterKeys { it == id }
    }

    @Synchronized
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val rows = rows(uri)
        val columns = projection
            ?: (setOf(BaseColumns._ID) + rows.values.flatMap { it.keySet() }).toTypedArray()
        val cursor = MatrixCursor(columns)
        rows.forEach { (id, values) ->
            cursor.addRow(columns.map { if (it == BaseColumns._ID) id else values.get(it) })
        }
        return cursor
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = ++lastId
        table(uri)[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ): Int {
        val rows = rows(uri).values
        rows.forEach { row -> values?.let { row.putAll(it) } }
        return rows.size
    }

    /** Deleting a channel deletes its preview programs and logo too. */
    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val ids = rows(uri).keys.toList()
        ids.forEach { id ->
            table(uri).remove(id)
            if (uri.pathSegments[0] == "channel") {
                table(TvContract.PreviewPrograms.CONTENT_URI).values.removeAll {
                    it.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == id
                }
                logoFile(id).delete()
            }
        }
        return ids.size
    }

    override fun getType(uri: Uri): String? = null

    /** Opens the logo of content://android.media.tv/channel/ID/logo. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = logoFile(uri.pathSegments[1].toLong())
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun logoFile(channelId: Long) = File(context!!.filesDir, "tv-logos/$channelId.png")
}
