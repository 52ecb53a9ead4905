/*
 * Immutable result code with a message that may be null.
 */
package com.belvetec.star.dto

data class MsgData(
        val ret: Int,
        val msg:String?
)
