/*
 * Sends API requests through a shared HTTP client and routes each JSON reply to the calling
 * activity. get and post tag each request with an integer code. callBack turns that code into a
 * handler that reads the body, wraps it in ResponseToData and calls the matching screen method.
 * The code decides which DTO getter is used and what type the context is cast to, so each code
 * must be paired with the right activity. Transport failures reach only the login, shop and
 * recharge screens.
 */
package com.belvetec.star.API

import android.content.Context
import android.util.Log
import com.belvetec.star.AngApplication
import com.belvetec.star.ui.ChangePasswordActivity
import com.belvetec.star.ui.LoginActivity
import com.belvetec.star.ui.MainActivity
import com.belvetec.star.ui.MyAccountActivity
import com.belvetec.star.ui.RechargesActivity
import com.belvetec.star.ui.ShopsActivity
import com.belvetec.star.util.AngConfigManager
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class User(private val context: Context) {

    /**
     * Both come from AngConfigManager and are shared, not created per instance.
     */
    private val client: Okhttp = AngConfigManager.okhttpclient
    private val app: AngApplication = AngConfigManager.app

    /**
     * Builds a new handler per request, with the code fixed in the closure.
     */
    fun callBack(code: Int): Callback{
        return  object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.wtf("USER_API","fail: $e")
                // Other context types get no failure notice beyond the log line.
                when(context){
                    is LoginActivity -> context.onFailure()
                    is ShopsActivity -> context.onFailure()
                    is RechargesActivity -> context.onFailure()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val b = response.body!!.string()
                    // Prints the code and raw body only when mDebug is set.
                    if(app.mDebug)
                        println(code)
                    if(app.mDebug)
                        println(b)

                    // Peeks at the top-level value so that arrays or primitives are skipped
                    // silently. An empty body throws JSONException.
                    val obj = JSONTokener(b).nextValue()

                    if (obj is JSONObject) {
                        // Throws JSONException if "ret" or "msg" is missing, and the catch below
                        // handles it.
                        val data = ResponseToData(b)

                        // Codes not listed here are parsed and then dropped. Codes 113 and 119
                        // share a handler.
                        when(code){
                            107 -> {
                                // Shadows the outer data; only these three activity types receive
                                // the user info.
                                val data = data.userData
                                if(context is LoginActivity)
                                    context.intent(data)
                                else if(context is MyAccountActivity)
                                    context.intent(data)
                                else if(context is MainActivity)
                                    context.intent(data)
                            }
                            104 -> {
                                // Requires the context to be MainActivity, or the cast throws
                                // ClassCastException; the other single-activity codes below work
                                // the same way.
                                val data = data.checkinData
                                (context as MainActivity).checkin(data)
                            }
                            108 -> {
                                val data = data.shopData
                                (context as ShopsActivity).syncScreen(data)
                            }
                            120 -> {
                                val data = data.rechargesData
                                (context as RechargesActivity).syncScreen(data)
                            }
                            109 -> {
                                val data = data.returnMsg
                                (context as ChangePasswordActivity).intent(data)
                            }
                            121 -> {
                                val data = data.returnMsg
                                (context as RechargesActivity).intent(data)
                            }
                            113, 119 -> {
                                val data = data.returnMsg
                                (context as ShopsActivity).intent(data)
                            }
                            110 -> {
                                val data = data.trafficData
                                (context as MainActivity).traffic(data)
                            }
                            118 -> {
                                val data = data.pConfData
                                (context as MainActivity).payConf(data)
                            }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    // A body-read IOException is routed to the same failure path as a transport
                    // error.
                    onFailure(call, e)
                } catch (e: JSONException) {
                    // JSON errors are only printed, so the screen gets no callback.
                    e.printStackTrace()
                }
            }
        }
    }

    fun get(url: String, code: Int){
        // Response handling is done by the callback built for this code.
        client.HTTP_GET(url, callBack(code))
    }

    fun post(url: String, body: FormBody, code: Int){
        client.HTTP_POST(url, body, callBack(code))
    }
}
