/*
 * Requests the account each time the screen opens and fills the fields when the reply arrives;
 * MainActivity fills its own copy of the same fields through showAccount.
 */
package com.belvetec.star.ui

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.belvetec.star.API.User
import com.belvetec.star.R
import com.belvetec.star.dto.UserData
import okhttp3.FormBody
import org.json.JSONObject

class MyAccountActivity : BaseActivity() {
    private val user by lazy { User(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_account)
        title = getString(R.string.title_my_account)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        user.post("https://api.example/app/userinfo", FormBody.Builder().build(), 107)
    }

    fun intent(mUserData: UserData) {
        // Replies arrive off the main thread, so the views are set through runOnUiThread.
        runOnUiThread { showAccount(this, mUserData.userInfo) }
    }

    companion object {
        /**
         * Fills the account fields of layout_account from the reply's userinfo.
         */
        fun showAccount(activity: Activity, info: JSONObject) {
            // The activity's layout must hold all four TextViews; a key missing from info shows as
            // empty text.
            activity.findViewById<TextView>(R.id.tv_user_name).text = info.optString("user_name")
            activity.findViewById<TextView>(R.id.tv_email).text = info.optString("email")
            activity.findViewById<TextView>(R.id.tv_money).text =
                    "${activity.getString(R.string.coins)}: ${info.optString("money")}"
            // e.g. class 3 with a class_expire of E reads Lv.3 / E.
            activity.findViewById<TextView>(R.id.tv_class).text =
                    "Lv.${info.optString("class")} / ${info.optString("class_expire")}"
        }
    }
}
