/*
 * start points the star.api.host property at the server, which starts on first use. post, newUser
 * and login send forms there through the app's own OkHttp client rather than a separate one.
 * offline and waitFor serve tests of failures and of replies handled on the main looper.
 */
package com.belvetec.star

import android.os.Looper
import apiserver.ApiServer
import com.belvetec.star.util.AngConfigManager
import okhttp3.FormBody
import okhttp3.Request
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicInteger

/**
 * The API stand-in, started once per sandbox, with the API host setting pointing at it.
 */
object Api {
    private val users = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port; lazy, so the server starts at most once per
     * sandbox.
     */
    val server: ApiServer by lazy { ApiServer.load().start(0) }

    fun start() {
        System.setProperty("star.api.host", "http://127.0.0.1:${server.port}")
    }

    /** Runs the main looper until the condition holds, as replies arrive off the main thread. */
    fun waitFor(condition: () -> Boolean) {
        // Fails after eight seconds; the condition is checked after each idle, every 20 ms.
        val end = System.currentTimeMillis() + 8000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(20)
        }
    }

    /** Runs block with the API host setting pointing at a port where nothing listens. */
    fun offline(block: () -> Unit) {
        val host = System.getProperty("star.api.host")
        System.setProperty("star.api.host", "http://127.0.0.1:9")
        try {
            block()
        } finally {
            // Restored in finally, so a failing block still leaves the host as it was for later
            // tests.
            System.setProperty("star.api.host", host)
        }
    }

    fun post(path: String, vararg fields: Pair<String, String>): String {
        val body = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        val request = Request.Builder().url("${System.getProperty("star.api.host")}$path").post(body).build()
        // Runs synchronously on the calling thread and returns the body text; the url is the
        // property followed by the path, e.g. /app/login.
        return AngConfigManager.okhttpclient.okHttpClient.newCall(request).execute().body!!.string()
    }

    /** Registers a new account and logs the app's client in with it; returns its email. */
    fun newUser(): String {
        val email = "user${users.incrementAndGet()}@example.com"
        post("/app/register", "name" to "user", "email" to email, "passwd" to "secret99", "repasswd" to "secret99")
        login(email, "secret99")
        return email
    }

    fun login(email: String, passwd: String) = post("/app/login", "email" to email, "passwd" to passwd)
}
