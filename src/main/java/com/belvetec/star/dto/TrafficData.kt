/*
 * Holds traffic figures in mutable fields, with ret starting at -1 and every Long counter at zero.
 */
package com.belvetec.star.dto

/**
 * The traffic text fields default to "0B", but unflowtraffic starts empty.
 */
data class TrafficData(
    var ret: Int = -1,
    var msg: String = "",
    var unflowtraffic: String = "",
    var traffic: String = "0B",
    var transfer_enable: Long = 0,
    var last_day_t: Long = 0,
    var u: Long = 0,
    var d: Long = 0,
    var todayUsedTraffic: String = "0B", //用于存储今日已用流量
    var lastUsedTraffic: String = "0B", //用于存储昨日已用流量
    var unUsedTraffic: String = "0B" //用于存储尚未使用的流量
)
