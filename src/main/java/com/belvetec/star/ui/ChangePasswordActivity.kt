/*
 * On a tap of the change button, sends the old password and the new one twice as a form, then
 * shows the reply's message in a toast; a reply with ret 1 closes the screen.
 */
package com.belvetec.star.ui

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.belvetec.star.API.User
import com.belvetec.star.R
import com.belvetec.star.dto.MsgData
import okhttp3.FormBody

class ChangePasswordActivity : BaseActivity() {
    private val user by lazy { User(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        title = getString(R.string.title_change_password)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The fields are read at the moment of the tap, so the form carries whatever is typed
        // then.
        findViewById<Button>(R.id.btn_change).setOnClickListener {
            val body = FormBody.Builder()
                    .add("oldpwd", findViewById<EditText>(R.id.et_old_password).text.toString())
                    .add("pwd", findViewById<EditText>(R.id.et_new_password).text.toString())
                    .add("repwd", findViewById<EditText>(R.id.et_re_password).text.toString())
                    .build()
            user.post("https://api.example/app/changepwd", body, 109)
        }
    }

    /**
     * Called off the main thread, hence runOnUiThread; any ret other than 1 keeps the screen open
     * so the user can try again.
     */
    fun intent(d: MsgData) {
        runOnUiThread {
            Toast.makeText(this, d.msg, Toast.LENGTH_LONG).show()
            if (d.ret == 1) finish()
        }
    }
}
