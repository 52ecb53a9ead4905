/*
 * Each call reads the host's list from the preferences and writes the whole list back when it
 * changes.
 */
package com.belvetec.star.util

import android.content.Context
import com.google.gson.Gson
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Cookies saved per host in SharedPreferences, each in its Set-Cookie form, so that they survive
 * a restart of the app. Expired cookies are dropped when they are read.
 */
class PersistentCookieStore(context: Context) {
    private val prefs = context.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE)

    private fun read(url: HttpUrl): List<Cookie> {
        // A host with nothing stored gives an empty list; a stored entry that no longer parses is
        // left out.
        val stored = Gson().fromJson(prefs.getString(url.host, null), Array<String>::class.java) ?: return emptyList()
        return stored.mapNotNull { Cookie.parse(url, it) }
    }

    private fun write(url: HttpUrl, cookies: List<Cookie>) {
        prefs.edit().putString(url.host, Gson().toJson(cookies.map { it.toString() })).apply()
    }

    /**
     * A cookie replaces the stored one with the same name, domain and path.
     */
    fun add(url: HttpUrl, cookie: Cookie) {
        val kept = read(url).filterNot { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
        // An already expired cookie is not stored but still removes its namesake, so a server can
        // delete a cookie by sending it expired.
        write(url, if (cookie.expiresAt > System.currentTimeMillis()) kept + cookie else kept)
    }

    fun get(url: HttpUrl): List<Cookie> {
        val cookies = read(url)
        val live = cookies.filter { it.expiresAt > System.currentTimeMillis() }
        // Rewritten only when something expired, e.g. three stored with one expired leaves two,
        // which are returned if they match the url.
        if (live.size != cookies.size) write(url, live)
        return live.filter { it.matches(url) }
    }

    fun removeAll() {
        prefs.edit().clear().apply()
    }
}
