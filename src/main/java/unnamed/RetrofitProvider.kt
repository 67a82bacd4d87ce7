package unnamed

import android.content.Context
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitProvider(private val context: Context) {
    /**
     * Null while the settings hold no API address. The address must end with "/".
     */
    fun getRetrofit(): Retrofit? {
        val apiUrl = AppSettings(context).apiUrl ?: return null
        return Retrofit.Builder()
            .baseUrl(apiUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
