package unnamed

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object FileUris {
    private const val AUTHORITY = "ru.weltarel.wolfy.tv.androidstb.fileprovider"

    /** A content Uri through the app's FileProvider, readable by apps the Uri is granted to. */
    fun fromFile(file: File, context: Context): Uri = FileProvider.getUriForFile(context, AUTHORITY, file)
}
