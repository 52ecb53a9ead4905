/*
 * Result code, message and a list of amount strings, empty by default.
 */
package com.belvetec.star.dto

data class RechargesData(
        var ret: Int = -1,
        var msg: String = "",
        var amounts: ArrayList<String> = ArrayList()
)
