/*
 * Kept as one JSON value in the preferences; both lists start empty, as do a subscription's
 * remarks and url.
 */
package com.belvetec.star.dto

/**
 * The stored servers and subscriptions.
 */
data class AngConfig(
        var vmess: ArrayList<VmessQRCode> = ArrayList(),
        var subItem: ArrayList<SubItemBean> = ArrayList()
) {
    data class SubItemBean(
            var remarks: String = "",
            var url: String = ""
    )
}
