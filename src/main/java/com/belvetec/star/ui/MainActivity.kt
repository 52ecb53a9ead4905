/*
 * On creation, either opens LoginActivity for a result when no account reply is stored, or asks
 * for the account, traffic, pay settings and ads at once. The reply handlers are public and are
 * called off the main thread, and those that touch views post their work with runOnUiThread. A
 * good account reply is stored under pref_user_info so that later starts skip login, and a refused
 * one opens login again. Check-in posts a request and reports its reply in a toast.
 */
package com.belvetec.star.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.belvetec.star.API.Ad
import com.belvetec.star.API.User
import com.belvetec.star.R
import com.belvetec.star.dto.CheckinData
import com.belvetec.star.dto.TrafficData
import com.belvetec.star.dto.UserData
import com.belvetec.star.dto.pConfData
import com.belvetec.star.util.AngConfigManager
import com.belvetec.star.widget.banner.transformers.ZoomStackPageTransformer
import com.belvetec.star.widget.customprogressbar.RoundProgressBarWidthNumber
import com.google.gson.Gson
import okhttp3.FormBody
import org.jetbrains.anko.startActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * The start: opens Login while no account is stored, then shows the account, its traffic and
 * the ad banner, and leads to the other screens.
 */
class MainActivity : BaseActivity() {
    /**
     * Matched in onActivityResult, so only the login started here reloads the account.
     */
    private val loginRequestCode = 100
    /**
     * Read when the activity is constructed, which comes after the application's onCreate has
     * called AngConfigManager.inject.
     */
    private val app = AngConfigManager.app
    private val user by lazy { User(this) }
    private val ad by lazy { Ad(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.btn_checkin).setOnClickListener {
            user.post("https://api.example/app/checkin", FormBody.Builder().build(), 104)
        }
        findViewById<Button>(R.id.btn_shops).setOnClickListener { startActivity<ShopsActivity>() }
        findViewById<Button>(R.id.btn_routing).setOnClickListener { startActivity<RoutingSettingsActivity>() }
        findViewById<Button>(R.id.btn_my_account).setOnClickListener { startActivity<MyAccountActivity>() }
        findViewById<Button>(R.id.btn_change_password).setOnClickListener { startActivity<ChangePasswordActivity>() }
        findViewById<Button>(R.id.btn_lines).setOnClickListener { startActivity<LineActivity>() }

        // Any stored value counts as logged in; whether it still works is learned from the
        // userinfo reply.
        if (app.defaultDPreference.getPrefString("pref_user_info", "") == "") {
            login()
        } else {
            loadAccount()
        }
    }

    private fun login() {
        startActivityForResult(Intent(this, LoginActivity::class.java), loginRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled login returns another result code and leaves the screen without account
        // data.
        if (requestCode == loginRequestCode && resultCode == Activity.RESULT_OK) {
            loadAccount()
        }
    }

    private fun loadAccount() {
        // The four requests run in parallel, so their replies can arrive in any order; each
        // handler below touches only its own views or preference.
        user.post("https://api.example/app/userinfo", FormBody.Builder().build(), 107)
        user.get("https://api.example/app/traffic", 110)
        user.get("https://api.example/app/payconf", 118)
        ad.get("https://api.example/app/ad", 114)
    }

    fun intent(mUserData: UserData) {
        runOnUiThread {
            if (mUserData.ret == 1) {
                // The whole reply is saved as JSON, and on the next start onCreate checks whether
                // this value is present.
                app.defaultDPreference.setPrefString("pref_user_info", Gson().toJson(mUserData))
                MyAccountActivity.showAccount(this, mUserData.userInfo)
            } else {
                login()
            }
        }
    }

    fun traffic(data: TrafficData) {
        runOnUiThread {
            showTraffic(data.todayUsedTraffic, data.lastUsedTraffic, data.unUsedTraffic)
            // The guard avoids dividing by zero; e.g. u 300, d 200 and transfer_enable 1000 give
            // (300 + 200) * 100 / 1000 = 50 percent.
            if (data.transfer_enable > 0) {
                findViewById<RoundProgressBarWidthNumber>(R.id.progress_traffic).progress =
                        ((data.u + data.d) * 100 / data.transfer_enable).toInt()
            }
        }
    }

    fun checkin(data: CheckinData) {
        runOnUiThread {
            // The message shows whatever ret is; only a successful check-in refreshes the traffic
            // lines, and the progress bar is left as it was.
            Toast.makeText(this, data.msg, Toast.LENGTH_LONG).show()
            if (data.ret == 1) {
                showTraffic(data.todayUsedTraffic, data.lastUsedTraffic, data.unUsedTraffic)
            }
        }
    }

    private fun showTraffic(today: String, yesterday: String, unused: String) {
        // Each line is the localized label, a colon and the value as sent, e.g. a today value of
        // 1MB appears after the label as ": 1MB".
        findViewById<TextView>(R.id.tv_today).text = "${getString(R.string.traffic_today)}: $today"
        findViewById<TextView>(R.id.tv_yesterday).text = "${getString(R.string.traffic_yesterday)}: $yesterday"
        findViewById<TextView>(R.id.tv_unused).text = "${getString(R.string.traffic_unused)}: $unused"
    }

    fun payConf(data: pConfData) {
        // Touches no views, so it runs on the calling thread; only a reply with ret 1 replaces the
        // stored copy.
        if (data.ret == 1) {
            app.defaultDPreference.setPrefString("pref_pay_conf", Gson().toJson(data))
        }
    }

    /**
     * The banner: a page per ad of the reply's "ads", a tap opens the ad's url.
     */
    fun adSet(json: JSONObject) {
        // Parsed before posting to the main thread; a reply without an ads array gives a banner
        // with no pages.
        val ads = json.optJSONArray("ads") ?: JSONArray()
        runOnUiThread {
            val banner = findViewById<ViewPager>(R.id.banner)
            banner.setPageTransformer(true, ZoomStackPageTransformer())
            banner.adapter = object : PagerAdapter() {
                override fun getCount(): Int = ads.length()

                // instantiateItem returns the page view itself, so each page matches only its own
                // view.
                override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val item = ads.getJSONObject(position)
                    val page = TextView(this@MainActivity)
                    page.text = item.optString("title")
                    page.textSize = 20f
                    page.gravity = Gravity.CENTER
                    page.setBackgroundResource(R.color.primary_light)
                    page.setOnClickListener {
                        // The extra key URL is the one WebViewActivity reads.
                        startActivity(Intent(this@MainActivity, WebViewActivity::class.java).putExtra("URL", item.optString("url")))
                    }
                    // The page has to be added to the container here, because the pager only
                    // positions views that instantiateItem has attached.
                    container.addView(page)
                    return page
                }

                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                    // Undoes the addView above when the pager drops a page that has scrolled out
                    // of range.
                    container.removeView(obj as View)
                }
            }
        }
    }
}
