/*
 * Drives LoginActivity under Robolectric against the account service that Api.start brings up once
 * for the class. The tests check what a successful login keeps, how a refused or failed login
 * brings the form back, what a session the server rejects wipes from storage, and the small
 * helpers around the form. Each test builds a fresh activity with open, types through fill and
 * clicks the real buttons. It then reads toasts, view state, the activity result and stored
 * preferences. Wherever the outcome waits on a server reply, Api.waitFor wraps the check instead
 * of a plain assertion.
 */
package com.belvetec.star

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import com.belvetec.star.dto.AngConfig
import com.belvetec.star.dto.VmessQRCode
import com.belvetec.star.ui.LoginActivity
import com.belvetec.star.ui.RegisterActivity
import com.belvetec.star.util.AngConfigManager
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = Api.start()
    }

    private val app get() = AngConfigManager.app

    /**
     * setup() takes the activity through create, start, resume and becoming visible, so its views
     * and listeners exist before a test touches them.
     */
    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun fill(login: LoginActivity, email: String, passwd: String) {
        login.findViewById<AutoCompleteTextView>(R.id.etAccount).setText(email)
        login.findViewById<EditText>(R.id.etPassword).setText(passwd)
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun loginStoresTheAccountAndItsSubscription() {
        val email = Api.newUser()
        val login = open()
        // Ticking memoryPW before the click is what makes the final assertion expect the password
        // to be saved in passwordFile, with the email as its key.
        login.findViewById<CheckBox>(R.id.memoryPW).isChecked = true
        fill(login, email, "secret99")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        // Checked straight after the click, before any reply: the form is expected to be hidden
        // while the request is out, and the refusal tests expect it visible again afterwards.
        assertEquals(View.INVISIBLE, login.findViewById<View>(R.id.root).visibility)
        Api.waitFor { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(app.defaultDPreference.getPrefString("pref_user_info", "").contains(email))
        // single() throws unless exactly one subscription item is stored, so a missing or
        // duplicated entry fails here.
        val sub = AngConfigManager.configs.subItem.single()
        assertEquals("vpn", sub.remarks)
        assertTrue(sub.url.contains("/link/"))
        assertEquals("secret99", login.getSharedPreferences("passwordFile", Context.MODE_PRIVATE).getString(email, ""))
    }

    @Test
    fun refusalsShowAToastAndTheFormAgain() {
        val login = open()
        // The empty form is refused before any request, with the account toast; once an email is
        // filled in, the password toast comes next.
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals(login.getString(R.string.login_accound_toast), toast())
        fill(login, "demo@example.com", "")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals(login.getString(R.string.login_pw_toast), toast())
        fill(login, "demo@example.com", "wrong")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        // This text comes back from the server, so it is awaited rather than asserted at once.
        Api.waitFor { toast() == "Wrong email or password" }
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.root).visibility)
        assertFalse(login.isFinishing)
    }

    @Test
    fun noNetworkShowsNetworkError() {
        val login = open()
        fill(login, "demo@example.com", "demo1234")
        // The click and the wait both run inside Api.offline, so the request has no network to
        // reach.
        Api.offline {
            login.findViewById<Button>(R.id.btnLogin).performClick()
            Api.waitFor { toast() == "Network ERROR!!" }
        }
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.root).visibility)
    }

    @Test
    fun aRefusedAccountLeavesNothingBehind() {
        Api.newUser()
        app.defaultDPreference.setPrefString("pref_ang_config", Gson().toJson(AngConfig(arrayListOf(VmessQRCode()),
            arrayListOf(AngConfig.SubItemBean("vpn", "https://service.example/link/x")))))
        app.defaultDPreference.setPrefString("pref_user_info", "{\"email\":\"old@example.com\"}")
        val login = open()
        // The cookies are cleared after open() and before getUserData, so that call goes out with
        // no session and is expected to be refused.
        AngConfigManager.okhttpclient.cookiestore.removeAll()
        login.getUserData()
        // The refusal is expected to empty the stored user info, the subscriptions, the servers
        // seeded above and the cookie string together.
        Api.waitFor { toast() == "Please log in first" && app.defaultDPreference.getPrefString("pref_user_info", "") == "" }
        assertTrue(AngConfigManager.configs.subItem.isEmpty())
        assertTrue(AngConfigManager.configs.vmess.isEmpty())
        assertEquals("", AngConfigManager.okhttpclient.cookieString.toString())
    }

    @Test
    fun helpersRefillSuggestClearSignUpAndCancel() {
        // Seeds the remembered-password state the form is expected to refill from: the remember
        // flag, the last account and password, and the password stored under the account's own
        // key.
        app.getSharedPreferences("passwordFile", Context.MODE_PRIVATE).edit().putBoolean("mRemPwdCb", true)
            .putString("mUserStr", "demo@example.com").putString("mPwdStr", "demo1234")
            .putString("demo@example.com", "demo1234").apply()
        val login = open()
        // open() is expected to fetch and store the registration settings; waiting for them keeps
        // that reply from landing in the middle of the later steps.
        Api.waitFor { app.defaultDPreference.getPrefString("pref_reg_conf", "").contains("register_mode") }
        val account = login.findViewById<AutoCompleteTextView>(R.id.etAccount)
        assertEquals("demo@example.com", account.text.toString())
        assertEquals("demo1234", login.findViewById<EditText>(R.id.etPassword).text.toString())
        assertTrue(login.findViewById<CheckBox>(R.id.memoryPW).isChecked)
        account.setText("d")
        // Typing a single letter is expected to offer exactly one suggestion from the stored
        // accounts.
        Api.waitFor { account.adapter?.count == 1 }
        login.findViewById<ImageView>(R.id.ivClearAccount).performClick()
        assertEquals("", account.text.toString())
        assertEquals(View.GONE, login.findViewById<View>(R.id.ivClearAccount).visibility)
        login.findViewById<Button>(R.id.btnSignUp).performClick()
        // nextStartedActivity removes the intent it returns, so each such check sees only the
        // latest start.
        assertEquals(RegisterActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        login.findViewById<Button>(R.id.cancel).performClick()
        assertTrue(login.isFinishing)
    }
}
