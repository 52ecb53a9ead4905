/*
 * Binds each entry of ShopsData.shops to a row inflated from item_recycler_shops. onBindViewHolder
 * fills the text fields and wires the buy button to ShopsActivity.processPayment. It also rebuilds
 * a strip of icon-and-label views from the entry's content_extra inside constraintLayout3.
 * getItemCount and every bind read the same shops list, so adapter positions are indices into it.
 */
package com.belvetec.star.ui

import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.iconics.IconicsColor
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.IconicsSize
import com.mikepenz.iconics.utils.color
import com.mikepenz.iconics.utils.icon
import com.mikepenz.iconics.utils.size
import com.belvetec.star.BuildConfig
import com.belvetec.star.R
import com.belvetec.star.dto.ShopsData

class ShopsRecyclerAdapter(val activity: ShopsActivity, private var shopsData: ShopsData) : RecyclerView.Adapter<ShopsRecyclerAdapter.BaseViewHolder>() {

    fun dpToPx(dp: Int): Int {
        // Display metrics are fetched again on every call rather than cached.
        val displayMetrics = activity.windowManager.defaultDisplay.run { DisplayMetrics().apply { getMetrics(this) } }
        // Uses the logical density against the 160-dpi baseline. For example, with density 2,
        // dpToPx(5) returns 10 px.
        val px = Math.round(dp * displayMetrics.density)
        return px
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (holder is ShopsViewHolder) {
            holder.shopName.text = shopsData.shops[position].name
            holder.shopName.isSelected = true
            holder.shopPrice.text = shopsData.shops[position].price
            // For example, bandwidth 100 and class_expire 30 give "100G / 30" followed by the
            // vpn_day string.
            holder.shopTat.text = "${shopsData.shops[position].bandwidth}G / ${shopsData.shops[position].class_expire}${activity.getString(R.string.vpn_day)}"
            holder.userClass.text = shopsData.shops[position].user_class.toString()
            // The india flavour hides the bandwidth and expiry line on every row.
            if (BuildConfig.FLAVOR == "india") {
                holder.shopTat.visibility = View.GONE
            }
            // A value of "0" skips setting the text, so the view keeps whatever it last showed.
            // For example, "3" becomes "3" plus the vpn_device string.
            if (shopsData.shops[position].connector != "0"){
                holder.shopConnector.text = "${shopsData.shops[position].connector}${activity.getString(R.string.vpn_device)}"
            }
            if (shopsData.shops[position].speedlimit != "0"){
                holder.shopSpeedlimit.text = "${shopsData.shops[position].speedlimit} Mbps"
            }
            // These values are copied into locals so the click listener uses this row's values
            // rather than looking them up by position later.
            val id = shopsData.shops[position].id
            val amount = shopsData.shops[position].price
            val title = shopsData.shops[position].name
            val gplay = shopsData.shops[position].gplay

            holder.buyShop.setOnClickListener {
                // Start Payment
                activity.processPayment(amount, title, id, gplay)
            }

            // Remove the views added by an earlier bind.
            holder.constraintLayout3.removeAllViews()
            // content_extra is a JSON array of arrays. In each inner array, element 0 is an icon
            // name that gets the "gmf_" prefix and element 1 is the label. An empty array adds no
            // views.
            val extra = shopsData.shops[position].content_extra
            val extraSize = extra.length()
            // Each created layout takes the next consecutive id, so the following layout can
            // anchor to id minus one. For example, item 0 gets the starting id and item 1 gets
            // that id plus one, with leftToRight set to the starting id.
            var nodeLayout = 123321123
            for (i in 0 until extraSize) {
                val extraKeyword = extra.getJSONArray(i)
                var linearLayout = LinearLayout(activity)
                // Each item wraps its width and fills the strip's height.
                val param = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                // The first item starts at the parent's left edge. Each later item sits right of
                // the item created just before it.
                if (i == 0) {
                    linearLayout.id = nodeLayout
                    param.leftToLeft = 0
                } else {
                    linearLayout.id = nodeLayout
                    param.leftToRight = nodeLayout - 1
                }
                nodeLayout++
                linearLayout.gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
                linearLayout.orientation = LinearLayout.HORIZONTAL
                linearLayout.layoutParams = param

                var image = ImageView(activity)
                image.setImageDrawable(
                        IconicsDrawable(activity).icon("gmf_" + extraKeyword[0]).color { IconicsColor.colorInt(Color.WHITE) }.size { IconicsSize.dp(12) }
                )

                linearLayout.addView(image)

                var txt = TextView(activity)

                val txtParam = TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT)
                // A 5 dp left margin separates the label from its icon.
                txtParam.setMargins(dpToPx(5), 0, 0, 0)
                txt.layoutParams = txtParam
                txt.setTextColor(Color.WHITE)
                txt.text = extraKeyword[1].toString()
                linearLayout.addView(txt)
                holder.constraintLayout3.addView(linearLayout)
            }


        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_recycler_shops, parent, false)
        // Every row uses ShopsViewHolder; viewType is not consulted.
        return ShopsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return shopsData.shops.size
    }

    /**
     * Bind work is done only when the holder is a ShopsViewHolder.
     */
    open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class ShopsViewHolder(view: View) : BaseViewHolder(view) {
        val shopName = view.findViewById<com.belvetec.star.widget.MarqueeTextView.MarqueeTextView>(R.id.shop_name)
        val shopPrice = view.findViewById<TextView>(R.id.shop_price)
        val shopTat = view.findViewById<TextView>(R.id.shop_tat)
        val userClass = view.findViewById<TextView>(R.id.user_class)
        val shopConnector = view.findViewById<TextView>(R.id.shop_connector) // Number of devices
        val shopSpeedlimit = view.findViewById<TextView>(R.id.shop_speedlimit) // speed limit
        val constraintLayout3 = view.findViewById<ConstraintLayout>(R.id.constraintLayout3)
        val buyShop = view.findViewById<Button>(R.id.buy_shop) // Button buy
    }
}
