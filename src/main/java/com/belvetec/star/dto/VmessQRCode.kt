/*
 * Holds string fields that are each empty by default, port and aid included.
 */
package com.belvetec.star.dto

/**
 * Kotlin accepts the trailing comma after info in a parameter list.
 */
data class VmessQRCode(
        var v: String = "",
        var ps: String = "",
        var add: String = "",
        var port: String = "",
        var id: String = "",
        var aid: String = "",
        var net: String = "",
        var type: String = "",
        var host: String = "",
        var path: String = "",
        var tls: String = "",
        var info:String= "",
)
