/*
 * Opens the secondary screens one at a time, feeding each only what it reads. These are the
 * routing tabs that save rules to preferences, and a web page with a progress strip and in-view
 * link handling. They also include the account and change-password screens backed by the account
 * service, and the server list built from stored configuration. Where the work is posted to the
 * main thread rather than sent over the network, the tests idle the looper instead of waiting.
 */
package com.belvetec.star

import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belvetec.star.dto.AngConfig
import com.belvetec.star.dto.VmessQRCode
import com.belvetec.star.ui.ChangePasswordActivity
import com.belvetec.star.ui.LineActivity
import com.belvetec.star.ui.LineRecyclerAdapter
import com.belvetec.star.ui.MyAccountActivity
import com.belvetec.star.ui.RoutingSettingsActivity
import com.belvetec.star.ui.WebViewActivity
import com.belvetec.star.util.AngConfigManager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import android.content.Intent
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = Api.start()
    }

    private val prefs get() = AngConfigManager.app.defaultDPreference

    @Test
    fun routingTabsEditTheirOwnRules() {
        val routing = Robolectric.buildActivity(RoutingSettingsActivity::class.java).setup().get()
        val tabs = routing.findViewById<TabLayout>(R.id.tablayout)
        assertEquals(listOf("Agent", "Direct", "Blocked"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Moving to the third page and idling the main looper lets the pager create that page's
        // fragment before the fragments are read.
        routing.findViewById<ViewPager>(R.id.viewpager).currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        // Each fragment's root view is taken to be its EditText; the last one is expected to
        // belong to the Blocked page just shown.
        val editors = routing.supportFragmentManager.fragments.map { it.requireView() as EditText }
        editors.last().setText("geosite:category-ads")
        // Typing is expected to save at once under the Blocked key while the Agent key stays
        // empty, so each tab writes only its own rule.
        assertEquals("geosite:category-ads", prefs.getPrefString("pref_v2ray_routing_blocked", ""))
        assertEquals("", prefs.getPrefString("pref_v2ray_routing_agent", ""))
    }

    @Test
    fun webPageLoadsTheUrlWithAProgressStrip() {
        val intent = Intent().putExtra("URL", "https://service.example/user/code")
        val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val web = page.findViewById<WebView>(R.id.web_view)
        assertEquals("https://service.example/user/code", shadowOf(web).lastLoadedUrl)
        // The progress strip is expected to be the web view's first child.
        val strip = web.getChildAt(0)
        shadowOf(web).webChromeClient!!.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE, strip.visibility)
        shadowOf(web).webChromeClient!!.onProgressChanged(web, 100)
        // The strip is hidden with a delay after progress reaches 100, so the paused main looper's
        // clock is moved ahead 200 ms before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(View.GONE, strip.visibility)
        shadowOf(web).webChromeClient!!.onReceivedTitle(web, "Recharge code")
        assertEquals("Recharge code", page.title)
        // A web link is expected to load in the same view and be reported as handled; the file URL
        // below returns false and leaves the last loaded URL unchanged.
        assertTrue(shadowOf(web).webViewClient!!.shouldOverrideUrlLoading(web, "https://service.example/next"))
        assertEquals("https://service.example/next", shadowOf(web).lastLoadedUrl)
        assertFalse(shadowOf(web).webViewClient!!.shouldOverrideUrlLoading(web, "file:///data/local/tmp/page.html"))
        assertEquals("https://service.example/next", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun myAccountShowsTheAccountAndTheUpArrowCloses() {
        val email = Api.newUser()
        val account = Robolectric.buildActivity(MyAccountActivity::class.java).setup().get()
        Api.waitFor { account.findViewById<TextView>(R.id.tv_email).text == email }
        // A RoboMenuItem with android.R.id.home stands for the toolbar's up arrow.
        account.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(account.isFinishing)
    }

    @Test
    fun changePasswordRefusesThenChanges() {
        val email = Api.newUser()
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        change.findViewById<EditText>(R.id.et_old_password).setText("wrong")
        change.findViewById<EditText>(R.id.et_new_password).setText("changed1")
        change.findViewById<EditText>(R.id.et_re_password).setText("changed1")
        change.findViewById<Button>(R.id.btn_change).performClick()
        Api.waitFor { ShadowToast.getTextOfLatestToast() == "The old password is wrong" }
        assertFalse(change.isFinishing)
        // Only the old password is corrected; both new-password fields keep changed1 from before,
        // and secret99 is the password the test expects Api.newUser to set.
        change.findViewById<EditText>(R.id.et_old_password).setText("secret99")
        change.findViewById<Button>(R.id.btn_change).performClick()
        Api.waitFor { change.isFinishing }
        // A ret of 1 from a login with the new password shows that the change reached the server.
        assertEquals(1, JSONObject(Api.login(email, "changed1")).getInt("ret"))
    }

    @Test
    fun linesShowTheStoredServers() {
        val servers = AngConfig(vmess = arrayListOf(VmessQRCode(ps = "Tokyo", add = "jp.example", port = "443")))
        prefs.setPrefString("pref_ang_config", Gson().toJson(servers))
        val lines = Robolectric.buildActivity(LineActivity::class.java).setup().get()
        val list = lines.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(1, list.adapter!!.itemCount)
        // The count is read after updateConfigList, the call expected to refresh the adapter from
        // the stored servers once the server is removed.
        AngConfigManager.removeServer()
        (list.adapter as LineRecyclerAdapter).updateConfigList()
        assertEquals(0, list.adapter!!.itemCount)
    }
}
