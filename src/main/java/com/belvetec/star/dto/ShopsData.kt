/*
 * Result code and message plus a mutable list of nested shop entries, each starting at zero or
 * empty values.
 */
package com.belvetec.star.dto

import org.json.JSONArray

data class ShopsData(
        var ret: Int = -1,
        var msg: String = "",
        var shops: ArrayList<ShopData> = ArrayList()
) {

    /**
     * Price, bandwidth and limits stay strings, while content_extra defaults to a fresh empty
     * org.json JSONArray per instance.
     */
    data class ShopData(
            var id: Int = 0,
            var name: String = "",
            var price: String = "",
            var bandwidth: String = "",
            var class_expire: Int = 0,
            var user_class: Int = 0,
            var connector: String = "",
            var speedlimit: String = "",
            var expire: String = "",
            var reset: Int = 0,
            var reset_exp: Int = 0,
            var reset_value: Int = 0,
            var content_extra: JSONArray = JSONArray(),
            var gplay: String = ""
    )
}
