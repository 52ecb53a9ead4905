// Stand-in for the app's account server (the api.example, service.example and server.example
// hosts): a small HTTP server with real state - users, sessions by cookie, balances, plans and
// traffic - taking its settings from settings.json beside it.
package apiserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class ApiServer(private val settings: JsonObject) {
    class Account(
        var name: String, val email: String, var passwd: String, var money: Double,
        var transferEnable: Long, var u: Long = 0, var d: Long = 0, var lastDayT: Long = 0,
        var userClass: Int = 0, var classExpire: String = "", var lastCheckin: LocalDate? = null,
        val token: String = UUID.randomUUID().toString().replace("-", "")
    )

    private val users = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, Account>()
    private val emailCodes = ConcurrentHashMap<String, String>()
    private lateinit var server: HttpServer

    val port: Int
        get() = server.address.port

    init {
        settings.getAsJsonArray("users").forEach {
            val user = it.asJsonObject
            users[user["email"].asString] = Account(
                user["name"].asString, user["email"].asString, user["passwd"].asString, user["money"].asDouble,
                user["transfer_enable"].asLong, user["u"].asLong, user["d"].asLong, user["last_day_t"].asLong
            )
        }
    }

    fun start(port: Int = settings["port"].asInt): ApiServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val form = parseForm(exchange.requestURI.rawQuery) + parseForm(exchange.requestBody.readBytes().decodeToString())
        val sid = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim().split("=", limit = 2) }.firstOrNull { it[0] == "sid" }?.getOrNull(1)
        val reply = route(exchange, exchange.requestURI.path, form, sid?.let { sessions[it] })
        val body = Gson().toJson(reply).toByteArray()
        exchange.responseHeaders["Content-Type"] = listOf("application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (reply["msg"] == NOT_FOUND) 404 else 200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun parseForm(text: String?): Map<String, String> =
        text.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val pair = it.split("=", limit = 2)
            URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }

    private fun ok(msg: String, vararg fields: Pair<String, Any?>) = mapOf("ret" to 1, "msg" to msg, *fields)

    private fun refuse(msg: String) = mapOf("ret" to 0, "msg" to msg)

    private fun route(exchange: HttpExchange, path: String, form: Map<String, String>, user: Account?): Map<String, Any?> {
        when (path) {
            "/app/regconf" -> return ok("", "enable_email_verify" to settings["enable_email_verify"].asBoolean,
                "register_mode" to settings["register_mode"].asString)
            "/app/send" -> {
                val email = form["email"].orEmpty()
                if (!email.contains("@")) return refuse("Please fill in an email")
                val code = Random.nextInt(100000, 1000000).toString()
                emailCodes[email] = code
                println("[api] email code for $email: $code")
                return ok("The verification code has been sent")
            }
            "/app/register" -> return register(form)
            "/app/login" -> {
                val account = users[form["email"].orEmpty()]
                if (account == null || account.passwd != form["passwd"]) return refuse("Wrong email or password")
                val sid = UUID.randomUUID().toString()
                sessions[sid] = account
                val maxAge = if (form["remember_me"] == "week") "; Max-Age=604800" else ""
                exchange.responseHeaders.add("Set-Cookie", "sid=$sid; Path=/$maxAge")
                return ok("Logged in")
            }
            "/app/payconf" -> return ok("", "paypal" to settings["paypal"], "googleplay" to settings["googleplay"])
            "/app/ad" -> return ok("", "ads" to settings["ads"])
            "/app/shop" -> return ok("", "shops" to settings["plans"])
            "/app/recharge" -> return ok("", "amounts" to settings["skus"])
        }
        if (path !in SESSION_PATHS) return refuse(NOT_FOUND)
        if (user == null) return refuse("Please log in first")
        return when (path) {
            "/app/userinfo" -> ok("", "v2ray" to settings["subscribe_url"].asString.format(user.token), "userinfo" to mapOf(
                "user_name" to user.name, "email" to user.email, "money" to "%.2f".format(user.money),
                "class" to user.userClass, "class_expire" to user.classExpire))
            "/app/traffic" -> ok("", "transfer_enable" to user.transferEnable, "u" to user.u, "d" to user.d,
                "last_day_t" to user.lastDayT, *traffic(user))
            "/app/checkin" -> {
                if (user.lastCheckin == LocalDate.now()) return refuse("You have already checked in today")
                user.lastCheckin = LocalDate.now()
                val mb = settings["checkin_mb"].asLong
                user.transferEnable += mb * MB
                val figures = traffic(user)
                ok("Checked in: got $mb MB", figures[0], figures[1], "trafficInfo" to mapOf(*figures.drop(2).toTypedArray()))
            }
            "/user/buy" -> buy(user, form)
            "/app/gpPayment" -> refuse("Google Play purchases can't be verified here")
            else -> {
                if (user.passwd != form["oldpwd"]) return refuse("The old password is wrong")
                if (form["pwd"].isNullOrEmpty() || form["pwd"] != form["repwd"]) return refuse("The new passwords differ")
                user.passwd = form["pwd"]!!
                ok("The password has been changed")
            }
        }
    }

    private fun register(form: Map<String, String>): Map<String, Any?> {
        val email = form["email"].orEmpty()
        if (form["name"].isNullOrEmpty() || !email.contains("@") || form["passwd"].isNullOrEmpty()) {
            return refuse("Please fill in a name, an email and a password")
        }
        if (form["passwd"] != form["repasswd"]) return refuse("The passwords differ")
        if (users.containsKey(email)) return refuse("This email is already registered")
        if (settings["enable_email_verify"].asBoolean && !emailCodes.remove(email, form["emailcode"].orEmpty())) {
            return refuse("Wrong email verification code")
        }
        if (settings["register_mode"].asString == "invite" && form["code"] != settings["invite_code"].asString) {
            return refuse("Wrong invite code")
        }
        val newUser = settings.getAsJsonObject("new_user")
        users[email] = Account(form["name"]!!, email, form["passwd"]!!, newUser["money"].asDouble, newUser["transfer_enable"].asLong)
        return ok("Registered, please log in")
    }

    private fun buy(user: Account, form: Map<String, String>): Map<String, Any?> {
        val plan = settings.getAsJsonArray("plans").map { it.asJsonObject }
            .firstOrNull { it["id"].asString == form["shop"] } ?: return refuse("No such plan")
        val price = plan["price"].asDouble
        if (user.money < price) return refuse("Your balance is too low")
        user.money -= price
        user.userClass = plan["user_class"].asInt
        user.classExpire = LocalDate.now().plusDays(plan["class_expire"].asLong).toString()
        user.transferEnable += plan["bandwidth"].asLong * 1024 * MB
        return ok("Purchased: ${plan["name"].asString}")
    }

    private fun traffic(user: Account): Array<Pair<String, Any?>> {
        val unused = flow(user.transferEnable - user.u - user.d)
        return arrayOf("unflowtraffic" to unused, "traffic" to flow(user.transferEnable),
            "todayUsedTraffic" to flow(user.u + user.d - user.lastDayT), "lastUsedTraffic" to flow(user.lastDayT),
            "unUsedTraffic" to unused)
    }

    private fun flow(bytes: Long): String = when {
        bytes >= 1024 * MB -> "%.2fGB".format(bytes / 1024.0 / MB)
        bytes >= MB -> "%.2fMB".format(bytes / 1.0 / MB)
        bytes >= 1024 -> "%.2fKB".format(bytes / 1024.0)
        else -> "${bytes}B"
    }

    companion object {
        private const val MB = 1024L * 1024
        private const val NOT_FOUND = "Not found"
        private val SESSION_PATHS = setOf("/app/userinfo", "/app/traffic", "/app/checkin", "/user/buy", "/app/gpPayment", "/app/changepwd")

        fun load(file: String = "stubs/apiserver/settings.json") = ApiServer(JsonParser.parseString(File(file).readText()).asJsonObject)

        @JvmStatic
        fun main(args: Array<String>) {
            val server = (if (args.isEmpty()) load() else load(args[0])).start()
            println("API stand-in on http://127.0.0.1:${server.port}")
        }
    }
}
