/*
 * Binds a list of billing SkuDetails into selectable rows, each showing the item's description as
 * a scrolling name and its price. The selected index is not kept in the adapter but in the hosting
 * activity's position field. Binding reads it to choose a border width, and a tap writes it and
 * rebinds every row.
 */
package com.belvetec.star.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.SkuDetails
import com.belvetec.star.R
import com.belvetec.star.widget.MarqueeTextView.MarqueeTextView

class RechargesRecyclerAdapter(
    val activity: RechargesActivity,
    private var rechargesData: List<SkuDetails>
) : RecyclerView.Adapter<RechargesRecyclerAdapter.BaseViewHolder>() {

    /**
     * Scales by the screen's horizontal physical density over the 160 dpi baseline, so with xdpi
     * 320 an input of 10 gives 20 px. It reads the metrics from the activity's default display on
     * every call.
     */
    fun dpToPx(dp: Int): Int {
        val displayMetrics: DisplayMetrics = DisplayMetrics()
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
        return Math.round(
            dp.toFloat() * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())
        )
    }


    override fun getItemCount(): Int = rechargesData.size

    @SuppressLint("WrongConstant")
    override fun onBindViewHolder(holder: BaseViewHolder, @SuppressLint("RecyclerView") position: Int) {
        if (holder is RechargesViewHolder) {
            holder.rechargeName.text = rechargesData[position].description
            holder.rechargePrice.text = rechargesData[position].price

            holder.rechargeName.setSelected(true) //用于跑马灯效果

            // A new drawable on every bind keeps rows from sharing one mutable background. Corner
            // radius and stroke width here are in pixels.
            val drawable = GradientDrawable().apply {
                cornerRadius = 16f
                gradientType = GradientDrawable.LINEAR_GRADIENT

                // the selected item gets a visible border
                var borderWeight = 5
                // Every row other than activity.position gets a zero-width stroke. With
                // activity.position 2, only row 2 draws the 5 px border.
                if(position != activity.position){
                    borderWeight = 0
                }
                setStroke(borderWeight, Color.parseColor("#C8A5FA"))
            }

            holder.infoContainer.setBackground(drawable)

            // The listener captures the position the row was bound with. notifyDataSetChanged then
            // rebinds all rows, so the previously selected row loses its border as well.
            holder.infoContainer.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    activity.position = position
                    notifyDataSetChanged()
                }
            })
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rechargesView = inflater.inflate(R.layout.item_recycler_recharges, parent, false)
        return RechargesViewHolder(rechargesView)
    }

    open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class RechargesViewHolder(itemView: View) : BaseViewHolder(itemView) {

        val rechargeName: MarqueeTextView = itemView.findViewById(R.id.recharge_name) //功能名称
        val rechargePrice: TextView = itemView.findViewById(R.id.recharge_price) //价格

        /**
         * The !! makes holder creation fail at once if the layout has no info_container.
         */
        val infoContainer: ConstraintLayout = itemView.findViewById<ConstraintLayout>(R.id.info_container)!!

    }
}
