/*
 * Parses one JSON API reply into the typed result objects that the screens consume. The reply
 * string is parsed once at construction, when the required "ret" and "msg" fields are also read.
 * Each property getter then builds a fresh DTO from that shared parsed object on every access, so
 * nothing is cached. Most getters fill their extra fields only when ret is 1. The recharge and
 * shop getters read their arrays whatever ret is.
 */
package com.belvetec.star.API

import com.belvetec.star.BuildConfig
import com.belvetec.star.dto.CheckinData
import com.belvetec.star.dto.MsgData
import com.belvetec.star.dto.RechargesData
import com.belvetec.star.dto.ShopsData
import com.belvetec.star.dto.TrafficData
import com.belvetec.star.dto.UserData
import com.belvetec.star.dto.pConfData
import org.json.JSONObject

class ResponseToData( val responseStr: String) {
    /**
     * Declared before the init block so it is already parsed when init reads from it; malformed
     * text throws JSONException here.
     */
    private val json = JSONObject(responseStr)

    /**
     * Assigned in init, never in a getter; every DTO below starts from this status and msg.
     */
    val ret: Int
    val msg: String

    val checkinData: CheckinData
        get() {
            // On any ret other than 1 the result carries only status and message, and its traffic
            // fields keep their defaults.
            var data = CheckinData(ret,msg)

            if(ret == 1) {
                // Usage figures sit in a nested "trafficInfo" object, while the totals come from
                // the top level.
                var tf = json.getJSONObject("trafficInfo")

                data.unflowtraffic = json.getString("unflowtraffic")
                data.traffic = json.getString("traffic")

                data.todayUsedTraffic = tf.getString("todayUsedTraffic")
                data.lastUsedTraffic = tf.getString("lastUsedTraffic")
                data.unUsedTraffic = tf.getString("unUsedTraffic")
            }

            return data
        }

    /**
     * Exposes the whole parsed reply, not a single item, so callers read whatever keys they need.
     */
    val itemList: JSONObject
        get() = json

    val rechargesData: RechargesData
        get() {
            var data = RechargesData(ret,msg)

            var list: ArrayList<String> = ArrayList()
            // Read without checking ret, so a failure reply lacking "amounts" throws
            // JSONException.
            var arr = json.getJSONArray("amounts")

            // An empty array gives the range 0..-1, which runs no iterations and yields an empty
            // list.
            for (i in 0..arr.length()-1) {
                list.add(arr.get(i).toString())
            }
            data.amounts = list

            return data
        }

    val returnMsg: MsgData
        get() {
            var data = MsgData(ret, msg)
            return data
        }

    val shopData: ShopsData
        get() {
            var data = ShopsData(ret,msg)

            var list: ArrayList<ShopsData.ShopData> = ArrayList()
            var arr = json.getJSONArray("shops")

            for (i in 0..arr.length()-1) {
                // Each element must be a JSON object; the cast throws ClassCastException
                // otherwise.
                var obj = arr.get(i) as JSONObject
                var sd = ShopsData.ShopData()

                sd.id = obj.getInt("id")
                sd.name = obj.getString("name")
                sd.price = obj.getString("price")
                sd.bandwidth = obj.getString("bandwidth")
                sd.class_expire = obj.getInt("class_expire")
                sd.user_class = obj.getInt("user_class")
                sd.connector = obj.getString("connector")
                sd.speedlimit = obj.getString("speedlimit")
                sd.expire = obj.getString("expire")
                sd.reset = obj.getInt("reset")
                sd.reset_exp = obj.getInt("reset_exp")
                sd.reset_value = obj.getInt("reset_value")
                sd.content_extra = obj.getJSONArray("content_extra")

                // Only the "india" build flavor reads "gplay"; other flavors leave it at its
                // default and don't require the key.
                if (BuildConfig.FLAVOR == "india") {
                    sd.gplay = obj.getString("gplay")
                }

                list.add(sd)
            }
            data.shops = list

            return data
        }

    val trafficData: TrafficData
        get() {
            var data = TrafficData(ret,msg)

            if(ret == 1) {

                data.unflowtraffic = json.getString("unflowtraffic")
                data.traffic = json.getString("traffic")
                // These four are read as Long rather than String, so non-numeric values throw
                // JSONException.
                data.transfer_enable = json.getLong("transfer_enable")
                data.last_day_t = json.getLong("last_day_t")
                data.u =  json.getLong("u")
                data.d =  json.getLong("d")

                data.todayUsedTraffic = json.getString("todayUsedTraffic")
                data.lastUsedTraffic = json.getString("lastUsedTraffic")
                data.unUsedTraffic = json.getString("unUsedTraffic")
            }

            return data
        }

    val userData: UserData
        get() {
            var data = UserData(ret, msg)

            if(ret == 1) {
                data.userInfo = json.getJSONObject("userinfo")
                data.v2ray = json.getString("v2ray")
            }

            return data
        }

    /**
     * Sets the JVM getter name to getpConfData for callers outside Kotlin.
     */
    @get:JvmName("getpConfData")
    val pConfData: pConfData
        get() {
            // Built from ret alone, unlike the other DTOs, which also take msg.
            var data = pConfData(ret)
            if(ret == 1) {
                data.paypal = json.getJSONObject("paypal")
                data.googleplay = json.getJSONObject("googleplay")
            }
            return data
        }

    init {
       // Both keys are required: a missing "ret" or "msg" makes construction throw, so no getter
       // is ever reached.
       ret = json.getInt("ret")
       msg = json.getString("msg")
    }
}
