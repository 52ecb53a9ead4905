/*
 * Wraps one OkHttpClient with a persistent cookie store and offers the asynchronous GET and POST
 * calls that the API classes use. The constructor first builds the store, then a cookie jar over
 * it, then the client, and after that fixes baseUrl. The cookie helpers use baseUrl as the URL
 * cookies are loaded for and saved under. Each request sends the cookies stored for baseUrl as an
 * explicit Cookie header. Its URL also goes through apiUrl, so one system property can send all
 * traffic to another host.
 */
package com.belvetec.star.API

import android.content.Context

import com.belvetec.star.AngApplication
import com.belvetec.star.util.AngConfigManager
import com.belvetec.star.util.CookieJarImpl
import com.belvetec.star.util.PersistentCookieStore

import java.util.concurrent.TimeUnit

import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class Okhttp(val context: Context) {
    val app: AngApplication
    //Init storage
    val cookiestore: PersistentCookieStore
    private val cookieJar: CookieJarImpl
    //Init client
    private val client: OkHttpClient
    private var baseUrl: HttpUrl

    val okHttpClient: OkHttpClient
        get() = this.client

    fun getCookie(url: String): List<Cookie> {
        return client.cookieJar.loadForRequest(url.toHttpUrl())
    }

    fun saveCookie(cookies: List<Cookie>) {
        client.cookieJar.saveFromResponse(baseUrl, cookies)
    }

    fun intent() {
    }

    /**
     * Joins cookies as name=value; pairs with no spaces. For example, cookies a=1 and b=2 give
     * "a=1;b=2;", and no cookies give an empty builder.
     */
    val cookieString: StringBuilder
        get() {
            val namevalue = StringBuilder()
            for (cookie in client.cookieJar.loadForRequest(baseUrl)) {
                namevalue.append(cookie.name)
                        .append("=")
                        .append(cookie.value + ";")
            }
            return namevalue
        }

    //check Cookie data validity
    fun isCookieExpired(): Boolean {
        //load cookie for request
        var expired = true
        val cookies = client.cookieJar.loadForRequest(baseUrl)
        // Fewer than two cookies always count as expired. With two or more, a single unexpired
        // cookie not named __cfduid is enough to return false. For example, only __cfduid plus a
        // lapsed cookie returns true.
        if (cookies.size > 1) {
            expired = true
            for (cookie in cookies) {
                if (cookie.expiresAt > System.currentTimeMillis() && cookie.name != "__cfduid") {
                    expired = false
                }
            }
        }
        return expired
    }

    fun HTTP_GET(url: String, callback: Callback) {
        val stringBuilder = cookieString
        if (app.mDebug) {
            println(url)
        }
        val request: Request = Request.Builder()
            .url(apiUrl(url))
            .header("Cookie", stringBuilder.toString())
            .method("GET", null)
            .build()
        // enqueue returns at once, and the callback runs later on a dispatcher thread rather than
        // the caller's.
        client.newCall(request).enqueue(callback)
    }

    fun HTTP_POST(url: String, requestBody: RequestBody, callback: Callback) {

        val str = cookieString
        if (app.mDebug) println(url)
        val request: Request = Request.Builder()
                .url(apiUrl(url))
                .header("Cookie", str.toString())
                .post(requestBody)
                .build()
        client.newCall(request).enqueue(callback)
    }

    init {
        app = AngConfigManager.app
        cookiestore = PersistentCookieStore(context)
        cookieJar = CookieJarImpl(cookiestore)
        client =
            OkHttpClient.Builder()
                .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .cookieJar(cookieJar)
                .build()
        // baseUrl is resolved only once, here. Changing star.api.host afterwards moves requests
        // but not cookie loading and saving.
        baseUrl = apiUrl("https://service.example").toHttpUrl()
    }

    /**
     * The API host setting: the system property star.api.host (e.g. http://127.0.0.1:8080) takes
     * the place of the url's scheme, host and port; unset, the url goes out as written.
     */
    private fun apiUrl(url: String): String {
        val host = System.getProperty("star.api.host") ?: return url
        val target = host.toHttpUrl()
        return url.toHttpUrl().newBuilder().scheme(target.scheme).host(target.host).port(target.port).build().toString()
    }
}
