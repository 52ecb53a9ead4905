/*
 * Shows a list of purchasable shop plans and starts recharges and purchases. The stored user info
 * is read when the activity is constructed. onCreate then shows the coin count, loads PayPal
 * settings through processConf, starts PayPalService and requests the shop list under code 108.
 * syncScreen, intent and onFailure switch to the UI thread before touching views, so they can be
 * called from a background thread. syncScreen must set mShopsData before the lazy adapter is first
 * read. Purchases go through processPayment, or through a PayPal result in onActivityResult, and
 * both post to the buy endpoint under code 113.
 */
package com.belvetec.star.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.mikepenz.iconics.Iconics
import com.mikepenz.iconics.context.IconicsContextWrapper
import com.mikepenz.iconics.typeface.library.materialdesigndx.MaterialDesignDx
import com.paypal.android.sdk.payments.PayPalConfiguration
import com.paypal.android.sdk.payments.PayPalService
import com.paypal.android.sdk.payments.PaymentActivity
import com.paypal.android.sdk.payments.PaymentConfirmation
import com.belvetec.star.API.User
import com.belvetec.star.BuildConfig
import com.belvetec.star.R
import com.belvetec.star.dto.MsgData
import com.belvetec.star.dto.ShopsData
import com.belvetec.star.dto.UserData
import com.belvetec.star.dto.pConfData
import com.belvetec.star.util.AngConfigManager
import okhttp3.FormBody
import org.json.JSONException

class ShopsActivity : BaseActivity() {

    private val tag = "ShopsActivity"

    // PayPal declare
    private val paypalRequestCode = 7777
    private val gPlayRequestCode = 32459
    private val region              = "india"
    private val app                 = AngConfigManager.app
    /**
     * These initializers run when the activity object is constructed, before onCreate. The stored
     * user JSON is therefore read once per instance and is not refreshed in onResume.
     */
    private val userInfoJson        = app.defaultDPreference.getPrefString("pref_user_info", "")
    /**
     * Gson maps the stored JSON onto UserData. onCreate later reads userInfo["money"] from it for
     * the coin display.
     */
    private val user : UserData     = Gson().fromJson(userInfoJson, UserData::class.java)

    /**
     * Debug builds use the PayPal sandbox and every other build type uses production. processConf
     * chooses the matching client id by the same BUILD_TYPE test.
     */
    private val environment         = if (BuildConfig.BUILD_TYPE == "debug") PayPalConfiguration.ENVIRONMENT_SANDBOX else PayPalConfiguration.ENVIRONMENT_PRODUCTION
    /**
     * Stays empty until processConf fills it. The PayPal configuration built in onCreate uses
     * whatever value it holds at that moment.
     */
    private var clientId            = ""
    private var shopId              = 0
    private var licenseKey     : String? = null
    private var merchantId     : String? = null

    /**
     * Assigned only in the india branch of onCreate, which is also the only place the PayPal
     * service is started.
     */
    lateinit var config : PayPalConfiguration
    // END

    // Billing

    private var flag = false

    // END

    private fun showToast(msg: String) = Toast.makeText(this@ShopsActivity, msg, Toast.LENGTH_LONG).show()

    // Attach the base context for iconics
    override fun attachBaseContext(newContext: Context) {
        // The wrapped context lets inflated views resolve Iconics icons. Init and font
        // registration happen here, before onCreate inflates the layout.
        super.attachBaseContext(IconicsContextWrapper.wrap(newContext))
        Iconics.init(applicationContext)
        Iconics.registerFont(MaterialDesignDx)
    }
    // END

    fun intent( d:MsgData ){
        // UI thread running...
        runOnUiThread {
            showToast(d.msg!!)
        }
        // END

        if (d.ret == 1 ){
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }

    }

    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the PayPal request code is checked; any other request that returns
        // RESULT_EXTRAS_INVALID just shows "Invalid".
        if ( requestCode == paypalRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Get Payment Details
                val confirmation = data!!.getParcelableExtra<PaymentConfirmation>(PaymentActivity.EXTRA_RESULT_CONFIRMATION)
                try {
                    val form = FormBody.Builder()
                            .add("shop",shopId.toString())
                            .add("confirmation", confirmation.toJSONObject().toString())
                            .build()
                    // send the payment confirmation to the server...
                    userApi.post("https://service.example/user/buy", form, 113)

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                showToast("Cancel")
            }
        } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
            showToast("Invalid")
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shops)
        title = getString(R.string.vpn_shops)

        // Recharge button
        var recharge = findViewById<TextView>(R.id.recharge)
        recharge.setOnClickListener(View.OnClickListener {
            if (this.region == "india"){
                val intent = Intent()
                intent.setClass(this, RechargesActivity::class.java)
                startActivityForResult(intent, 120)
            } else {
                val intent = Intent()
                intent.setClass(this, WebViewActivity::class.java)
                intent.putExtra("URL", "https://service.example/user/code")
                startActivityForResult(intent, 111)
            }

        })
        // END

        // Setup for paypal setting
        if (this.region == "india") {
            findViewById<TextView>(R.id.coins).text = user.userInfo["money"].toString()
            // processConf must run before the configuration is built, because it supplies
            // clientId.
            processConf()
            config = PayPalConfiguration()
                    .environment(this.environment)
                    .clientId(this.clientId)

            // Start PayPal service
            val intent = Intent(this, PayPalService::class.java)
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config)
            // The service started here is stopped again in onDestroy.
            startService(intent)
        }
        // END

        userApi.get("https://service.example/app/shop", 108)
        // Show the up button in the action bar.
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        // END
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        stopService(Intent(this, PayPalService::class.java))
        super.onDestroy()
    }

    /**
     * Reports a network error and hides the progress bar, leaving the list empty.
     */
    fun onFailure(){
        // UI thread running...
        runOnUiThread {
            showToast("Network ERROR!!")
            findViewById<ProgressBar>(R.id.pb_waiting).visibility = View.GONE
        }
        // END
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Parses the pref_pay_conf JSON into pConfData. It takes the debug or release PayPal client id
     * by build type, then the Google Play merchant id and license key. A JSONException from any
     * getString stops there, so fields that were not yet assigned keep their earlier values.
     */
    fun processConf(){
        var conf = app.defaultDPreference.getPrefString("pref_pay_conf","")
        try {
            val config = Gson().fromJson(conf, pConfData::class.java)
            val paypal = config.paypal
            val gPlay  = config.googleplay
            if (BuildConfig.BUILD_TYPE == "debug") {
                this.clientId     = paypal.getString("debug")
            } else {
                this.clientId     = paypal.getString("release")
            }
            this.merchantId         = gPlay.getString("mID")
            this.licenseKey         = gPlay.getString("lkStr")
        } catch (e: JSONException) {
        }
    }

    /**
     * Records shopId so that a later PayPal confirmation can reference it. It then posts a buy
     * request for that shop with an empty coupon and with autorenew and disableothers both set to
     * 1, under code 113.
     */
    fun processPayment(amount: String?, shopName: String?, shopId:Int, gPlayCode: String?){
        this.shopId = shopId
        // Paypal Payment
        val form = FormBody.Builder()
                .add("coupon", "")
                .add("shop",this.shopId.toString())
                .add("autorenew", "1")
                .add("disableothers", "1")
                .build()
        userApi.post("https://service.example/user/buy", form, 113)
    }
    /**
     * Created on first use and bound to this activity.
     */
    private val userApi: User by lazy { User(this) }
    /**
     * Stores the data before posting the UI work. The lazy adapter captures mShopsData on its
     * first read, so a later call replaces the field while the adapter keeps the first ShopsData.
     */
    fun syncScreen(shopsData:ShopsData){
        this.mShopsData = shopsData
        // UI thread running...
        runOnUiThread {
            
            findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)

            findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this@ShopsActivity)
            findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
            findViewById<ProgressBar>(R.id.pb_waiting).visibility = View.GONE

        }
        // END
    }
    /**
     * Reading this before syncScreen has set mShopsData throws
     * UninitializedPropertyAccessException, because mShopsData is lateinit.
     */
    private val adapter: ShopsRecyclerAdapter by lazy { ShopsRecyclerAdapter(this, mShopsData) }
    lateinit var mShopsData: ShopsData
}
