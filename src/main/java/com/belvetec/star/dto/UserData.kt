/*
 * Holds user results, with userInfo starting as an empty JSONObject.
 */
package com.belvetec.star.dto

import org.json.JSONObject

data class UserData(
    var ret: Int = -1,
    var msg: String = "",
    var v2ray: String = "",
    var userInfo: JSONObject = JSONObject("{}")
)
