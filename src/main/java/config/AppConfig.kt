/*
 * Keeps the star-mark setting in the "app_config" preferences and, through AppConfigHolder, hands
 * out lazily built shared objects: the config, the speech service connection and a
 * ResultRepository built on it.
 */
package config

import android.content.Context
import activity.ResultRepository
import com.cylerex.master.MoLContentProvider
import com.hiservice.connect.HiServiceConnection

/**
 * The app's settings, kept in SharedPreferences.
 */
class AppConfig(context: Context) {
    private val prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
    /**
     * Read once when constructed, defaulting to true; persist writes this same value back.
     */
    private val starMarkEnabled = prefs.getBoolean(KEY_STAR_MARK, true)

    fun isStarMarkEnabled(): Boolean = starMarkEnabled

    fun persist() {
        prefs.edit().putBoolean(KEY_STAR_MARK, starMarkEnabled).apply()
    }

    object AppConfigHolder {
        /**
         * MoLContentProvider's application context must be set before first access.
         */
        val config: AppConfig by lazy { AppConfig(MoLContentProvider.mApplicationContext) }

        /** The speech service connection: speech output and translation. */
        val instance: HiServiceConnection
            get() = HiServiceConnection

        /**
         * Built on first use and reused afterwards.
         */
        val repository: ResultRepository by lazy { ResultRepository(instance) }
    }

    private companion object {
        const val KEY_STAR_MARK = "star_mark_enabled"
    }
}
