/*
 * When the process starts, creates the app's preference store and hands the application to
 * AngConfigManager, through which the screens reach both.
 */
package com.belvetec.star

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.belvetec.star.util.AngConfigManager

class AngApplication : Application() {
    var mDebug = BuildConfig.DEBUG

    lateinit var defaultDPreference: DefaultPreference

    override fun onCreate() {
        super.onCreate()
        // This is the file name Android uses for default shared preferences; the store must exist
        // before inject, because AngConfigManager reads through it.
        defaultDPreference = DefaultPreference(getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE))
        AngConfigManager.inject(this)
    }

    fun cleanDPreference() {
        // Removes every key in that file, including the stored account reply and the stored
        // config.
        defaultDPreference.prefs.edit().clear().apply()
    }

    /**
     * The app's own preferences: strings stored by key.
     */
    class DefaultPreference(val prefs: SharedPreferences) {
        fun getPrefString(key: String, defaultValue: String): String = prefs.getString(key, defaultValue) ?: defaultValue

        fun setPrefString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    }
}
