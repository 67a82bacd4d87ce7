/*
 * Reads each value from the private "settings" preferences on every access, so a stored change
 * shows without a new instance. Device model, language and ANDROID_ID come from the system and are
 * not stored.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.util.Locale

/**
 * The app's settings, kept in its shared preferences. Unset values are null.
 */
class AppSettings(private val context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val portalUrl: String? get() = prefs.getString(KEY_PORTAL_URL, null)
    val apiUrl: String? get() = prefs.getString(KEY_API_URL, null)
    /**
     * getInt needs a default, so contains() tells an unset id, which is null, from a stored one;
     * the -1 default is never returned.
     */
    val clientId: Int? get() = if (prefs.contains(KEY_CLIENT_ID)) prefs.getInt(KEY_CLIENT_ID, -1) else null
    val apiKey: String? get() = prefs.getString(KEY_API_KEY, null)
    val authKey: String? get() = prefs.getString(KEY_AUTH_KEY, null)
    /**
     * False unless stored, which makes MainActivity build VideoPlayer rather than VlcVideoPlayer.
     */
    val useVlc: Boolean get() = prefs.getBoolean(KEY_USE_VLC, false)

    val device: String get() = Build.MODEL
    /**
     * Locale.language gives the lowercase ISO 639 code, such as "en".
     */
    val lang: String get() = Locale.getDefault().language

    @get:SuppressLint("HardwareIds")
    val deviceUid: String?
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    companion object {
        const val PREFS_NAME = "settings"
        const val KEY_PORTAL_URL = "portal_url"
        const val KEY_API_URL = "api_url"
        const val KEY_CLIENT_ID = "client_id"
        const val KEY_API_KEY = "api_key"
        const val KEY_AUTH_KEY = "auth_key"
        const val KEY_USE_VLC = "use_vlc"
    }
}
