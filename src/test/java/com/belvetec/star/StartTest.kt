/*
 * Follows the first launch: with no stored account, MainActivity starts LoginActivity for a
 * result, and once RESULT_OK comes back it is expected to show the account. The login screen is
 * built from the forwarded intent only to check that it opens; the account itself comes from
 * Api.newUser.
 */
package com.belvetec.star

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.belvetec.star.ui.LoginActivity
import com.belvetec.star.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = Api.start()
    }

    @Test
    fun withNoStoredAccountLoginOpensThenTheAccountShows() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, next.intent.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next.intent).setup().get()
        assertNotNull(login.findViewById<Button>(R.id.btnLogin))
        val email = Api.newUser()
        // receiveResult hands RESULT_OK for that exact intent to the main activity, as if the
        // login screen had finished.
        shadowOf(main).receiveResult(next.intent, Activity.RESULT_OK, Intent())
        Api.waitFor { main.findViewById<TextView>(R.id.tv_email).text == email }
    }
}
