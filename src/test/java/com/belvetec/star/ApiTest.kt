/*
 * Runs against the server that Api starts for the class, through the app's shared Okhttp client.
 * The tests cover cookies kept across a new client, cookie expiry, callbacks given odd replies,
 * ResponseToData and the purchase check.
 */
package com.belvetec.star

import android.util.Base64
import com.belvetec.star.API.Auth
import com.belvetec.star.API.Okhttp
import com.belvetec.star.API.ResponseToData
import com.belvetec.star.API.User
import com.belvetec.star.util.AngConfigManager
import com.belvetec.star.util.PersistentCookieStore
import com.belvetec.star.util.Security
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = Api.start()
    }

    /**
     * A getter, so each test reaches the client that AngConfigManager holds for that test's
     * application.
     */
    private val okhttp get() = AngConfigManager.okhttpclient

    @Test
    fun cookiesAreKeptAcrossRestartsSentAndRemoved() {
        Api.newUser()
        assertTrue(okhttp.cookieString.startsWith("sid="))
        // A second Okhttp over the same application reads the same preferences, as it would after
        // a restart.
        val restarted = Okhttp(AngConfigManager.app)
        assertEquals(okhttp.cookieString.toString(), restarted.cookieString.toString())
        assertEquals(1, JSONObject(Api.post("/app/userinfo")).getInt("ret"))
        // Removing through one client empties the shared file, so the first client finds no
        // cookies either and the server refuses userinfo.
        restarted.cookiestore.removeAll()
        assertEquals("", okhttp.cookieString.toString())
        assertEquals("Please log in first", JSONObject(Api.post("/app/userinfo")).getString("msg"))
    }

    @Test
    fun cookieExpiryRules() {
        val url = System.getProperty("star.api.host").toHttpUrl()
        val later = System.currentTimeMillis() + 60_000
        fun cookie(name: String, expiresAt: Long) = Cookie.Builder().name(name).value("1").domain(url.host).expiresAt(expiresAt).build()
        // An already expired cookie is not stored, and the test expects isCookieExpired to report
        // true afterwards.
        PersistentCookieStore(AngConfigManager.app).add(url, cookie("old", System.currentTimeMillis() - 1000))
        assertTrue(okhttp.isCookieExpired())
        okhttp.saveCookie(listOf(cookie("__cfduid", later), cookie("a", System.currentTimeMillis() + 2000)))
        // Expected form: each name=value pair ends with a semicolon, in the order the cookies were
        // saved.
        assertEquals("__cfduid=1;a=1;", okhttp.cookieString.toString())
        assertFalse(okhttp.isCookieExpired())
        // Waits past the two-second lifetime of a; the next read of the store drops it, leaving
        // only __cfduid.
        Thread.sleep(2100)
        assertEquals("__cfduid=1;", okhttp.cookieString.toString())
    }

    @Test
    fun aBareJsonValueClearsTheCookiesAndMalformedRepliesAreDropped() {
        Api.newUser()
        val request = Request.Builder().url("https://api.example/app/login").build()
        fun reply(body: String) = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body(body.toResponseBody()).build()
        val call = okhttp.okHttpClient.newCall(request)
        // A reply that is a bare JSON string rather than an object is expected to clear the
        // cookies.
        Auth(AngConfigManager.app).callBack(100).onResponse(call, reply("\"expired\""))
        assertEquals("", okhttp.cookieString.toString())
        // Truncated JSON must not make either callback throw; the test passes as long as these
        // calls return.
        Auth(AngConfigManager.app).callBack(100).onResponse(call, reply("{\"ret\":"))
        User(AngConfigManager.app).callBack(107).onResponse(call, reply("{\"ret\":"))
    }

    @Test
    fun responseToDataReadsEachViewByItsRules() {
        // A reply holding only ret throws when it is constructed.
        assertThrows(JSONException::class.java) { ResponseToData("""{"ret":1}""") }
        val refused = ResponseToData("""{"ret":0,"msg":"no"}""")
        // With ret 0 the check-in and user views fall back to defaults such as 0B and an empty
        // v2ray, while the recharge view still needs amounts and throws.
        assertEquals("0B", refused.checkinData.todayUsedTraffic)
        assertEquals("", refused.userData.v2ray)
        assertThrows(JSONException::class.java) { refused.rechargesData }
        val checkin = ResponseToData("""{"ret":1,"msg":"ok","unflowtraffic":"1GB","traffic":"2GB",
            "trafficInfo":{"todayUsedTraffic":"1MB","lastUsedTraffic":"2MB","unUsedTraffic":"3MB"}}""")
        assertEquals("2MB", checkin.checkinData.lastUsedTraffic)
        val shop = ResponseToData("""{"ret":1,"msg":"","shops":[{"id":1,"name":"A","price":"1","bandwidth":"2",
            "class_expire":3,"user_class":4,"connector":"5","speedlimit":"6","expire":"7","reset":8,"reset_exp":9,
            "reset_value":10,"content_extra":[],"gplay":"sku_a"}]}""").shopData
        assertEquals("sku_a", shop.shops.single().gplay)
        // The amounts are read even when ret is 0.
        assertEquals(listOf("a", "b"), ResponseToData("""{"ret":0,"msg":"","amounts":["a","b"]}""").rechargesData.amounts)
        val conf = ResponseToData("""{"ret":1,"msg":"","paypal":{"debug":"d"},"googleplay":{"lkStr":"k"}}""").pConfData
        assertEquals("d", conf.paypal.getString("debug"))
    }

    @Test
    fun thePurchaseCheckRefusesWhatPlayDidNotSign() {
        assertFalse(Security.verifyPurchase("", "{}", "c2ln"))
        assertFalse(Security.verifyPurchase("a2V5", "{}", ""))
        // A key that cannot be built into a public key throws rather than returning false.
        assertThrows(IOException::class.java) { Security.verifyPurchase("bm90IGEga2V5", "{}", "c2ln") }
        val trustStore = KeyStore.getInstance("PKCS12")
        // The JDK's own trust store, opened without a password, supplies a real RSA key that never
        // signed this data.
        File(System.getProperty("java.home"), "lib/security/cacerts").inputStream().use { trustStore.load(it, null) }
        val someoneElsesKey = trustStore.aliases().toList().map { trustStore.getCertificate(it).publicKey }.first { it.algorithm == "RSA" }
        val key = Base64.encodeToString(someoneElsesKey.encoded, Base64.NO_WRAP)
        assertFalse(Security.verifyPurchase(key, """{"productId":"coins_5"}""", "c2lnbmF0dXJl"))
    }
}
