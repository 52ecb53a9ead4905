/*
 * Exercises the plan shop and the recharge screen with an account whose info and payment settings
 * are fetched from the service and stored beforehand, as the main screen would. The plan tests buy
 * from the balance, once refused and once accepted. The recharge tests go through the billing
 * client, whose test hook sets the purchases it reports. rows waits for a list to fill and lays it
 * out, so that its row views can be inspected.
 */
package com.belvetec.star

import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.belvetec.star.API.ResponseToData
import com.belvetec.star.ui.RechargesActivity
import com.belvetec.star.ui.ShopsActivity
import com.belvetec.star.util.AngConfigManager
import com.google.gson.Gson
import com.mikepenz.iconics.IconicsDrawable
import com.paypal.android.sdk.payments.PayPalService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShopsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = Api.start()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** What the main screen stores before these screens open. */
    @Before
    fun account() {
        Api.login("shopper@example.com", "shop1234")
        val prefs = AngConfigManager.app.defaultDPreference
        // Each reply goes through ResponseToData, and only its user or payment part is stored,
        // serialized back to JSON by Gson.
        prefs.setPrefString("pref_user_info", Gson().toJson(ResponseToData(Api.post("/app/userinfo")).userData))
        prefs.setPrefString("pref_pay_conf", Gson().toJson(ResponseToData(Api.post("/app/payconf")).pConfData))
    }

    private fun rows(activity: android.app.Activity, count: Int): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        Api.waitFor { list.adapter?.itemCount == count }
        // A RecyclerView creates its row views only in a layout pass, so without this measure and
        // layout getChildAt would find nothing; the 1000 by 3000 bounds leave room for every row.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 3000)
        return list
    }

    @Test
    fun shopsListThePlansAndBuyFromTheBalance() {
        val shops = Robolectric.buildActivity(ShopsActivity::class.java).setup().get()
        assertEquals("10.00", shops.findViewById<TextView>(R.id.coins).text.toString())
        // Opening the shop is expected to start PayPalService before any purchase.
        assertEquals(PayPalService::class.java.name, shadowOf(shops).nextStartedService.component!!.className)
        val list = rows(shops, 2)
        assertEquals(View.GONE, shops.findViewById<View>(R.id.pb_waiting).visibility)
        val starter = list.getChildAt(0)
        assertEquals("Starter", starter.findViewById<TextView>(R.id.shop_name).text.toString())
        assertEquals("2 devices", starter.findViewById<TextView>(R.id.shop_connector).text.toString())
        // The extras container is expected to hold one row per plan feature, each an icon view
        // followed by a label.
        val extras = starter.findViewById<ViewGroup>(R.id.constraintLayout3)
        assertEquals(2, extras.childCount)
        val firstExtra = extras.getChildAt(0) as ViewGroup
        assertTrue((firstExtra.getChildAt(0) as ImageView).drawable is IconicsDrawable)
        assertEquals("All lines", (firstExtra.getChildAt(1) as TextView).text.toString())

        // The second plan costs more than the account holds, so a refusal is expected and the
        // screen stays open; the first plan then succeeds and closes it.
        list.getChildAt(1).findViewById<Button>(R.id.buy_shop).performClick()
        Api.waitFor { toast() == "Your balance is too low" }
        assertFalse(shops.isFinishing)
        starter.findViewById<Button>(R.id.buy_shop).performClick()
        Api.waitFor { shops.isFinishing }
        assertEquals("Purchased: Starter", toast())

        shops.findViewById<TextView>(R.id.recharge).performClick()
        assertEquals(RechargesActivity::class.java.name, shadowOf(shops).nextStartedActivity.component!!.className)
    }

    @Test
    fun shopsWithoutNetworkHideTheSpinner() {
        Api.offline {
            val shops = Robolectric.buildActivity(ShopsActivity::class.java).setup().get()
            Api.waitFor { toast() == "Network ERROR!!" }
            assertEquals(View.GONE, shops.findViewById<View>(R.id.pb_waiting).visibility)
        }
    }

    @Test
    fun rechargesListTheSkusAndEndUnpaid() {
        val recharges = Robolectric.buildActivity(RechargesActivity::class.java).setup().get()
        val list = rows(recharges, 3)
        assertEquals("coins_5", list.getChildAt(0).findViewById<TextView>(R.id.recharge_name).text.toString())
        recharges.findViewById<Button>(R.id.tvBuy).performClick()
        // Buying with no row selected is refused locally, so no wait is needed.
        assertEquals(recharges.getString(R.string.recharge_select), toast())
        list.getChildAt(1).findViewById<View>(R.id.info_container).performClick()
        // Tapping a row's info area sets position to that row's index.
        assertEquals(1, recharges.position)
        recharges.findViewById<Button>(R.id.tvBuy).performClick()
        // With no real billing service behind it, the purchase is expected to end as canceled.
        Api.waitFor { toast() == "Purchase Canceled" }
    }

    @Test
    fun aPurchaseWithABadSignatureIsRefused() {
        BillingClient.setPurchasesForTest(listOf(Purchase("""{"productId":"coins_5","purchaseToken":"t1","purchaseState":0}""", "c2lnbmVk")))
        try {
            val recharges = Robolectric.buildActivity(RechargesActivity::class.java).setup().get()
            // The purchase set through the hook carries a signature that is expected to fail the
            // check when the screen opens, which also disables the buy button.
            Api.waitFor { toast() == "Error : Invalid Purchase" }
            assertFalse(recharges.findViewById<Button>(R.id.tvBuy).isClickable)
        } finally {
            // The finally block resets the hook to an empty list even when an assertion fails, so
            // later tests do not see this purchase.
            BillingClient.setPurchasesForTest(emptyList())
        }
    }
}
