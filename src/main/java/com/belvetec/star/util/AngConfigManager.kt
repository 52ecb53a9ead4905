/*
 * inject must run first, from the application's onCreate. Every read of configs parses the stored
 * JSON anew, so a change counts only once storeConfig writes the changed copy back.
 */
package com.belvetec.star.util

import com.belvetec.star.API.Okhttp
import com.belvetec.star.AngApplication
import com.belvetec.star.dto.AngConfig
import com.google.gson.Gson

/**
 * Holds the application, its one Okhttp client, and the AngConfig kept in the preferences.
 */
object AngConfigManager {
    private const val ANG_CONFIG = "pref_ang_config"

    lateinit var app: AngApplication
    lateinit var okhttpclient: Okhttp

    fun inject(app: AngApplication) {
        this.app = app
        okhttpclient = Okhttp(app)
    }

    /**
     * When nothing is stored yet, a new empty AngConfig is returned.
     */
    val configs: AngConfig
        get() = Gson().fromJson(app.defaultDPreference.getPrefString(ANG_CONFIG, ""), AngConfig::class.java) ?: AngConfig()

    private fun storeConfig(config: AngConfig) {
        app.defaultDPreference.setPrefString(ANG_CONFIG, Gson().toJson(config))
    }

    /**
     * index -1 appends the item; any other index replaces the item there.
     */
    fun addSubItem(subItem: AngConfig.SubItemBean, index: Int) {
        val config = configs
        if (index == -1) {
            config.subItem.add(subItem)
        } else {
            // Any index other than -1 must lie within the list, or set throws
            // IndexOutOfBoundsException.
            config.subItem[index] = subItem
        }
        storeConfig(config)
    }

    fun removeServer() {
        // Clears only the servers; the subscriptions stay.
        storeConfig(configs.apply { vmess.clear() })
    }

    fun removeSubItem() {
        storeConfig(configs.apply { subItem.clear() })
    }
}
