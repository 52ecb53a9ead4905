/*
 * Runs a Google Play Billing purchase of recharge products and reports each verified purchase to
 * the app server. onCreate reads the verification key, connects the BillingClient and, once setup
 * succeeds, re-handles owned purchases and requests the product list from the server. syncScreen
 * turns the returned product ids into SkuDetails for the list, and the buy button launches the
 * billing flow for the selected position. Purchase results go through handlePurchases, which
 * verifies the signature, stores pendingPurchase and posts it to the server. intent then consumes
 * that purchase and finishes with RESULT_OK when the reply has ret == 1.
 */
package com.belvetec.star.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.gson.Gson
import com.mikepenz.iconics.Iconics
import com.mikepenz.iconics.context.IconicsContextWrapper
import com.mikepenz.iconics.typeface.library.materialdesigndx.MaterialDesignDx
import com.belvetec.star.API.User
import com.belvetec.star.R
import com.belvetec.star.dto.MsgData
import com.belvetec.star.dto.RechargesData
import com.belvetec.star.dto.pConfData
import com.belvetec.star.util.AngConfigManager
import com.belvetec.star.util.Security
import okhttp3.FormBody
import org.json.JSONException
import java.io.IOException

/**
 * The suppression covers the SkuDetails-based calls and queryPurchases below, which the billing
 * library marks deprecated.
 */
@Suppress("DEPRECATION")
class RechargesActivity : BaseActivity(), PurchasesUpdatedListener {
    private val TAG: String = "RechargesActivity"
    private var billingClient: BillingClient? = null
    /**
     * Kept in a field so onBillingServiceDisconnected can restart the connection with this same
     * listener.
     */
    private var billingStateListener: BillingClientStateListener? = null
    /**
     * The purchase last posted to the server; intent consumes it, and it is null until
     * handlePurchases stores one.
     */
    private var pendingPurchase: Purchase? = null
    private val requestCode = 7777
    private val purchaseRequestCode = 32459
    /**
     * Set by processConf and passed to Security.verifyPurchase for every purchase; it stays null
     * if the config lookup fails.
     */
    private var publicKey: String? = null
    private var orderId: String? = null
    private var isBillingConnected: Boolean = false
    private val region = "india"
    private val app = AngConfigManager.app
    /**
     * Assigned only in the syncScreen query callback; reading it earlier, through getAdapter or
     * initiatePurchase, throws UninitializedPropertyAccessException.
     */
    lateinit var mRechargesData: List<SkuDetails>
    /**
     * An empty value means no product is chosen yet, and handlePurchases then adopts the first
     * purchase's sku.
     */
    private var selectedSku: String = ""
    /**
     * initiatePurchase reads this with the same index used for mRechargesData.
     */
    private var skuList: ArrayList<String> = ArrayList()

    /**
     * Created once on first access, so the adapter keeps the list that mRechargesData held at that
     * moment.
     */
    private val lazyItemAdapter: RechargesRecyclerAdapter by lazy { RechargesRecyclerAdapter(this, mRechargesData) }
    private val mUser: User by lazy { User(this) }
    /**
     * -1 means no product is selected, and processRecharge refuses to buy.
     */
    var position: Int = -1

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)
        setTitle(resources.getString(R.string.vpn_code))
        findViewById<Button>(R.id.tvBuy).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                processRecharge()
            }
        })
        // Runs before the billing connection so publicKey is ready when owned purchases are
        // verified during setup.
        processConf()

        // enablePendingPurchases lets purchases in the PENDING state reach handlePurchases.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()

        // A newly built client is not ready, so this branch starts the first connection.
        if (!billingClient!!.isReady()) {
            billingStateListener = object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    if (app.mDebug) {
                        Log.d(TAG, "Billing client disconnected.")
                    }
                    if (billingStateListener != null) {
                        // Reconnecting repeats onBillingSetupFinished, which re-queries owned
                        // purchases and requests the product list again.
                        billingClient!!.startConnection(billingStateListener!!)
                    }
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    val responseCode: Int = billingResult.responseCode
                    val debugMessage: String = billingResult.debugMessage
                    if (app.mDebug) {
                        Log.d(TAG, "onBillingSetupFinished: $responseCode $debugMessage")
                    }
                    if (responseCode == BillingResponseCode.OK) {
                        // Owned in-app purchases stay listed until consumed, so any unconsumed one
                        // from an earlier session is re-sent to the server here.
                        val purchases: List<Purchase>? =
                            billingClient!!.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
                        if (purchases != null && purchases.size > 0) {
                            handlePurchases(purchases)
                        }
                        getUserApi().get("https://server.example/app/recharge", 120)
                    }
                }
            }
            billingClient!!.startConnection(billingStateListener!!)
        }

        val actionBar: ActionBar? = getSupportActionBar()
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    public override fun onDestroy() {
        super.onDestroy()
        // endConnection is called only on a client that is still ready.
        if (billingClient!!.isReady()) {
            billingClient?.endConnection()
        }
    }

    public override fun onResume() {
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    private fun getAdapter(): RechargesRecyclerAdapter {
        return lazyItemAdapter
    }

    fun processConf() {
        // Reads the stored payment config JSON; a JSONException from the key lookup is logged, and
        // publicKey stays null.
        val confString: String = app.defaultDPreference.getPrefString("pref_pay_conf", "")
        try {
            val pc = Gson().fromJson(confString, pConfData::class.java)
            publicKey = pc.googleplay.getString("lkStr")
        } catch (e: JSONException) {
            Log.d(TAG, "processConf Exception: " + e)
        }
    }

    fun processRecharge() {
        if (position == -1) {
            this.showToast(this.getString(R.string.recharge_select))
            return
        }

        initiatePurchase()
    }


    private fun initiatePurchase() {
        // position indexes mRechargesData, so the list must already be loaded.
        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(mRechargesData[position]).build()

        val responseCode = billingClient!!.launchBillingFlow(this@RechargesActivity, flowParams)
            .getResponseCode()
        // selectedSku is set only when the flow starts, so a failed launch leaves the previous
        // value for handlePurchases to filter on.
        if (responseCode == BillingResponseCode.OK) {
            selectedSku = skuList.get(position)
        }
    }

    fun syncScreen(rechargesData: RechargesData) {
        // When amounts is null, the product list is requested again, as at the end of this method.
        if (rechargesData.amounts != null) {

            skuList = rechargesData.amounts
            val params =
                SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build()

            // The callback may run off the main thread, so the view work below is posted with
            // runOnUiThread; showToast posts its own work.
            billingClient!!.querySkuDetailsAsync(params) { billingResult, skuDetailsList2 ->
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    if (skuDetailsList2 != null && skuDetailsList2.size > 0) {
                        if (app.mDebug) {
                            println(skuDetailsList2)
                        }
                        mRechargesData = skuDetailsList2
                        runOnUiThread {
                            findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)
                            findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(
                                LinearLayoutManager(
                                    this
                                )
                            )
                            // The first getAdapter call creates the lazy adapter from the
                            // mRechargesData just assigned.
                            findViewById<RecyclerView>(R.id.recycler_view).setAdapter(this@RechargesActivity.getAdapter())
                            findViewById<ProgressBar>(R.id.pb_waiting).visibility = View.GONE
                        }
                    } else {
                        showToast("Purchase Item not Found")
                    }
                } else {
                    showToast(" Error " + billingResult.debugMessage)
                }
            }
        } else {
            getUserApi().get("https://server.example/app/recharge", 120)
        }
    }

    /**
     * Handles the server reply to a posted purchase. A non-empty msg is shown, and only ret == 1
     * consumes pendingPurchase. Any other ret leaves the purchase unconsumed, so setup reports it
     * again on a later launch.
     */
    fun intent(d: MsgData) {
        runOnUiThread {
            if (d.msg != "") showToast(d.msg!!)
        }
        if (d.ret == 1) {
            val consumeParams: ConsumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(pendingPurchase!!.purchaseToken)
                .build()

            val listener = ConsumeResponseListener { billingResult: BillingResult?, s: String? ->
                if (billingResult!!.responseCode == BillingResponseCode.OK) {
                    val intent: Intent = Intent()
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
            billingClient!!.consumeAsync(consumeParams, listener)
        }
    }

    /**
     * Reports a network failure and hides the progress bar, which syncScreen otherwise hides after
     * the list loads.
     */
    fun onFailure() {
        runOnUiThread {
            showToast("Network ERROR!!")
            findViewById<ProgressBar>(R.id.pb_waiting).visibility = View.GONE
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases)
        } else if (billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            val alreadyPurchases: List<Purchase>? =
                billingClient!!.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
            if (alreadyPurchases != null) {
                handlePurchases(alreadyPurchases)
            }
        } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
            showToast("Purchase Canceled")
        } else {
            showToast("Error " + billingResult.debugMessage)
        }
    }

    fun handlePurchases(purchases: List<Purchase>) {
        // The buy button is disabled while purchases are processed; only the UNSPECIFIED_STATE
        // branch enables it again.
        findViewById<Button>(R.id.tvBuy).isClickable = false

        if (app.mDebug) {
            Log.d(TAG, "onProductPurchased: $purchases")
        }

        for (purchase: Purchase in purchases) {
            // Example: purchases found at setup arrive with selectedSku empty, so the first
            // purchase's sku is chosen and later purchases of other skus are skipped.
            if (selectedSku == "") selectedSku = purchase.sku
            if (selectedSku == purchase.sku && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // A signature mismatch stops the whole loop, so the remaining purchases are not
                // handled.
                if (!verifyValidSignature(purchase.originalJson, purchase.signature)) {
                    this.showToast("Error : Invalid Purchase")
                    return
                }
                // Each matching purchased item overwrites this, so intent consumes the one stored
                // last.
                pendingPurchase = purchase
                val signature: String = purchase.signature
                val originalJson: String = purchase.originalJson
                // The server receives the signature and the unaltered purchase JSON it signs, so
                // it can check them itself.
                val formBody = FormBody.Builder().add("signature", signature).add(
                    "productInfo",
                    originalJson
                ).build()

                if (app.mDebug) {
                    Log.d(TAG, "onProductPurchased: $selectedSku")
                }
                if (app.mDebug) {
                    Log.d(TAG, "onProductPurchased: $pendingPurchase")
                }
                if (app.mDebug) {
                    Log.d(TAG, "onProductPurchasedInfo: $originalJson")
                }
                if (app.mDebug) {
                    Log.d(TAG, "onProductPurchasedSignature: $signature")
                }

                getUserApi().post("https://server.example/app/gpPayment", formBody, 121)
            } else if (selectedSku == purchase.sku && purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                this.showToast("Purchase is Pending. Please complete Transaction")
            } else if (selectedSku == purchase.sku && purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                findViewById<Button>(R.id.tvBuy).isClickable = true
                this.showToast("Purchase Status Unknown")
            }

        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        try {
            return Security.verifyPurchase(publicKey, signedData, signature)
        } catch (e: IOException) {
            return false
        }
    }

    private fun getUserApi(): User {
        return mUser
    }

    override fun attachBaseContext(base: Context) {
        // Wraps the base context so Iconics can inflate icon views, then registers the
        // MaterialDesignDx font.
        super.attachBaseContext(IconicsContextWrapper.wrap(base))
        Iconics.init(getApplicationContext())
        Iconics.registerFont(MaterialDesignDx)
    }

    private fun showToast(d: String) {
        // Toasts are posted to the UI thread, so this can be called from billing and network
        // callbacks.
        runOnUiThread {
            val toast = Toast.makeText(this, d, Toast.LENGTH_LONG)
            toast.show()
        }
    }
}
