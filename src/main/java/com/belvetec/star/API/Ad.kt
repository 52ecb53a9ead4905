/*
 * Sends ad requests as GET or POST through the shared Okhttp client and passes replies back to the
 * screen that asked. Each get or post call builds a new Callback tied to a numeric code. A reply
 * is passed on only when its body parses to a JSON object and the code is 114; the object then
 * goes to the context, which must be a MainActivity. Network failures are logged, and replies with
 * other codes or non-object bodies go nowhere.
 */
package com.belvetec.star.API

import android.content.Context
import android.util.Log

import com.belvetec.star.AngApplication
import com.belvetec.star.ui.MainActivity
import com.belvetec.star.util.AngConfigManager

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response

import org.json.JSONObject
import org.json.JSONTokener

class Ad(private val context: Context) {
    private val okhttp: Okhttp = AngConfigManager.okhttpclient
    private val app: AngApplication = AngConfigManager.app

    /**
     * The returned callback keeps the code and reads it only when the reply arrives, on an OkHttp
     * background thread.
     */
    fun callBack(code: Int): Callback {
        return object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val feedback = e.toString()
                Log.wtf("AD_API", "fail: $feedback")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // string() consumes the body, so the text is read once.
                    val string = response.body!!.string()
                    if (app.mDebug) {
                        println(string)
                    }
                    val jsonTokener = JSONTokener(string)
                    // nextValue reads only the first JSON value; an object is handed on as it is.
                    val parse = jsonTokener.nextValue()
                    //Type check
                    if (parse is JSONObject) {
                        if (code == 114) {
                            (context as MainActivity).adSet(parse)
                        }
                    }
                } catch (e: IOException) {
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
