/*
 * Mutable result holder: code defaults to -1, message to empty, and most traffic strings to "0B".
 */
package com.belvetec.star.dto

data class CheckinData(
        var ret: Int = -1,
        var msg: String = "",
        var unflowtraffic: String = "",
        var traffic: String = "0B",

        var todayUsedTraffic: String = "0B",
        var lastUsedTraffic: String = "0B",
        var unUsedTraffic: String = "0B"

)
