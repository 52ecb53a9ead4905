/*
 * Opens MainActivity against the account service in two states. With a session from Api.login, the
 * screen is expected to load the account, traffic, ad banner and payment settings into views and
 * preferences. It should then answer two check-ins and start one screen per button. Without a
 * session, the same screen is expected to give way to LoginActivity.
 */
package com.belvetec.star

import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.belvetec.star.ui.ChangePasswordActivity
import com.belvetec.star.ui.LineActivity
import com.belvetec.star.ui.LoginActivity
import com.belvetec.star.ui.MainActivity
import com.belvetec.star.ui.MyAccountActivity
import com.belvetec.star.ui.RoutingSettingsActivity
import com.belvetec.star.ui.ShopsActivity
import com.belvetec.star.ui.WebViewActivity
import com.belvetec.star.util.AngConfigManager
import com.belvetec.star.widget.customprogressbar.RoundProgressBarWidthNumber
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = Api.start()
    }

    private val prefs get() = AngConfigManager.app.defaultDPreference

    @Test
    fun mainShowsTheAccountTrafficAdsAndChecksIn() {
        // Logs in first so that the screen's requests are expected to find a session.
        Api.login("demo@example.com", "demo1234")
        // A blank but non-empty user record; the test then expects the screen to replace it with
        // the account from the server.
        prefs.setPrefString("pref_user_info", "{}")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val banner = main.findViewById<ViewPager>(R.id.banner)
        // The ad pages and the saved payment settings come from separate replies, so one wait
        // covers both before the checks below.
        Api.waitFor { banner.adapter?.count == 2 && prefs.getPrefString("pref_pay_conf", "") != "" }
        Api.waitFor { main.findViewById<TextView>(R.id.tv_email).text == "demo@example.com" }
        assertTrue(prefs.getPrefString("pref_user_info", "").contains("demo@example.com"))
        assertTrue(prefs.getPrefString("pref_pay_conf", "").contains("sandbox-client-id"))
        Api.waitFor { main.findViewById<RoundProgressBarWidthNumber>(R.id.progress_traffic).progress == 30 }
        assertEquals("Today: 512.00MB", main.findViewById<TextView>(R.id.tv_today).text.toString())

        main.findViewById<Button>(R.id.btn_checkin).performClick()
        Api.waitFor { ShadowToast.getTextOfLatestToast() == "Checked in: got 100 MB" }
        assertEquals("Unused: 7.10GB", main.findViewById<TextView>(R.id.tv_unused).text.toString())
        // A second check-in on the same day is expected to be refused with its own toast.
        main.findViewById<Button>(R.id.btn_checkin).performClick()
        Api.waitFor { ShadowToast.getTextOfLatestToast() == "You have already checked in today" }

        banner.getChildAt(0).performClick()
        assertEquals("https://service.example/user/shop", shadowOf(main).nextStartedActivity.getStringExtra("URL"))
        // Pairs each button with the screen it should start.
        val screens = listOf(R.id.btn_shops to ShopsActivity::class, R.id.btn_routing to RoutingSettingsActivity::class,
            R.id.btn_my_account to MyAccountActivity::class, R.id.btn_change_password to ChangePasswordActivity::class,
            R.id.btn_lines to LineActivity::class)
        for ((button, screen) in screens) {
            // nextStartedActivity pops the intent it returns, so each turn of the loop sees only
            // the start caused by its own click.
            main.findViewById<Button>(button).performClick()
            assertEquals(screen.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun aRefusedAccountOpensLogin() {
        prefs.setPrefString("pref_user_info", "{}")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // peekNextStartedActivity leaves the intent in place, so the wait does not use up the one
        // the next line reads.
        Api.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
