/*
 * Sends login and registration requests through the shared Okhttp client and passes the parsed
 * JSON replies to the LoginActivity or RegisterActivity that owns this object. The caller picks a
 * numeric code for each request. When the reply arrives, that code decides which activity method
 * gets the JSON object. Network failures, and body-read failures sent down the same path, call the
 * activity's onFailure. A reply whose first value is neither an object nor an array clears every
 * stored cookie.
 */
package com.belvetec.star.API

import android.content.Context
import android.util.Log

import com.belvetec.star.AngApplication
import com.belvetec.star.ui.LoginActivity
import com.belvetec.star.ui.RegisterActivity
import com.belvetec.star.util.AngConfigManager

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class Auth(private val context: Context) {

    private val okhttp: Okhttp = AngConfigManager.okhttpclient
    private val app: AngApplication = AngConfigManager.app

    fun callBack(code: Int): Callback {
        return object : Callback {

            /**
             * Any context other than these two activities gets only the log line.
             */
            override fun onFailure(call: Call, e: IOException) {
                val feedback = e.toString()
                Log.wtf("AUTH_API", "fail $feedback")
                when (context) {
                    is LoginActivity -> {
                        context.onFailure()
                    }
                    is RegisterActivity -> {
                        context.onFailure()
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val string = response.body!!.string()
                    if (app.mDebug) {
                        println(code)
                    }
                    if (app.mDebug) {
                        println(string)
                    }
                    val jsonTokener = JSONTokener(string)
                    val parse = jsonTokener.nextValue()
                    // Codes 100 and 115 need a LoginActivity context, and codes 101 and 116 need a
                    // RegisterActivity. For any other code the object goes unused. Login is the
                    // only handler that also receives the response headers.
                    when (parse) {
                        is JSONObject -> {
                            when (code) {
                                100 -> (context as LoginActivity).loginProcess(parse, response.headers)
                                115 -> (context as LoginActivity).regConf(parse)
                                116 -> (context as RegisterActivity).sendVerify(parse)
                                101 -> (context as RegisterActivity).intent(parse)
                            }
                        }
                        // An array reply is left alone.
                        is JSONArray -> {
                        }
                        else -> {
                            okhttp.cookiestore.removeAll()
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    // A body that cannot be read is handled like a network failure, so the
                    // activity still learns of it.
                    onFailure(call, e)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    operator fun get(url: String, code: Int) {
        okhttp.HTTP_GET(url, callBack(code))
    }

    fun post(url: String, body: FormBody, code: Int) {
        okhttp.HTTP_POST(url, body, callBack(code))
    }
}
