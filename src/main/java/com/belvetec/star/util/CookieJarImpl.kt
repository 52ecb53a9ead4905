/*
 * OkHttp hands each response's cookies to saveFromResponse and calls loadForRequest before each
 * request; both pass straight through to PersistentCookieStore.
 */
package com.belvetec.star.util

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * The OkHttp cookie jar over the persistent store.
 */
class CookieJarImpl(private val cookieStore: PersistentCookieStore) : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { cookieStore.add(url, it) }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookieStore.get(url)
}
