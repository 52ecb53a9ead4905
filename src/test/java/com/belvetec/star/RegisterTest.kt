/*
 * Drives RegisterActivity through three cases: a sign-up that is refused and then accepted,
 * checked by logging in with the new account; the optional rows that the stored registration
 * settings switch on; and the show-password box. fill takes view ids paired with text, so each
 * call sets only the fields it names.
 */
package com.belvetec.star

import android.app.Activity
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.belvetec.star.ui.RegisterActivity
import com.belvetec.star.util.AngConfigManager
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = Api.start()
    }

    private fun open() = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()

    private fun fill(register: RegisterActivity, vararg fields: Pair<Int, String>) =
        fields.forEach { register.findViewById<EditText>(it.first).setText(it.second) }

    @Test
    fun registerRefusesThenCreatesTheAccount() {
        Api.newUser()
        val register = open()
        // The repeat password differs from the password, so the server's refusal toast is expected
        // and the screen stays open.
        fill(register, R.id.username to "neo", R.id.email to "neo@example.com", R.id.password to "matrix99", R.id.repassword to "matrix98")
        register.findViewById<Button>(R.id.btnRegister).performClick()
        Api.waitFor { ShadowToast.getTextOfLatestToast() == "The passwords differ" }
        assertFalse(register.isFinishing)
        // Only the repeat field changes; the other fields keep what the first fill set.
        fill(register, R.id.repassword to "matrix99")
        register.findViewById<Button>(R.id.btnRegister).performClick()
        Api.waitFor { register.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(register).resultCode)
        // Registration is expected to leave no cookie behind, that is, not to log the new user in.
        assertEquals("", AngConfigManager.okhttpclient.cookieString.toString())
        // Logging in with the new email and password is what proves the account exists.
        assertEquals("Logged in", JSONObject(Api.login("neo@example.com", "matrix99")).getString("msg"))
    }

    @Test
    fun regConfShowsTheRowsItAsksFor() {
        assertEquals(View.GONE, open().findViewById<View>(R.id.codeLinearLayout).visibility)
        // Email verification together with invite mode is expected to show both the email-code row
        // and the invite-code row.
        val conf = JSONObject().put("enable_email_verify", true).put("register_mode", "invite")
        AngConfigManager.app.defaultDPreference.setPrefString("pref_reg_conf", Gson().toJson(conf))
        val register = open()
        assertEquals(View.VISIBLE, register.findViewById<View>(R.id.emailcodeLinearLayout).visibility)
        assertEquals(View.VISIBLE, register.findViewById<View>(R.id.codeLinearLayout).visibility)
        fill(register, R.id.email to "trinity@example.com")
        register.findViewById<Button>(R.id.getVerificationCode).performClick()
        Api.waitFor { ShadowToast.getTextOfLatestToast() == "The verification code has been sent" }
    }

    @Test
    fun showPasswordSwitchesBothFields() {
        val register = open()
        register.findViewById<CheckBox>(R.id.show_pw).isChecked = true
        for (id in listOf(R.id.password, R.id.repassword)) {
            // getInstance returns one shared instance, so assertEquals here checks that both
            // fields use the plain-text method.
            assertEquals(HideReturnsTransformationMethod.getInstance(), register.findViewById<EditText>(id).transformationMethod)
        }
    }
}
