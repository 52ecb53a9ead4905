/*
 * Holds ret, which defaults to -1, and two JSON objects that start empty.
 */
package com.belvetec.star.dto

import org.json.JSONObject

data class pConfData(
    var ret: Int = -1,
    var paypal: JSONObject = JSONObject("{}"),
    var googleplay: JSONObject = JSONObject("{}")
)
