/*
 * updateConfigList reads a fresh copy of the stored config and rebinds every row from it; each row
 * uses the platform's two-line list item.
 */
package com.belvetec.star.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.star.dto.VmessQRCode
import com.belvetec.star.util.AngConfigManager

/**
 * A row per stored server: its name and address.
 */
class LineRecyclerAdapter(val activity: LineActivity) : RecyclerView.Adapter<LineRecyclerAdapter.LineViewHolder>() {
    /**
     * Empty until updateConfigList runs, so no rows show before the first onResume.
     */
    private var servers: List<VmessQRCode> = emptyList()

    /**
     * configs parses the preferences on each read, so this list is a snapshot; later changes show
     * only after another call.
     */
    fun updateConfigList() {
        servers = AngConfigManager.configs.vmess
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = servers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineViewHolder =
            LineViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun onBindViewHolder(holder: LineViewHolder, position: Int) {
        holder.name.text = servers[position].ps
        // The second line joins add and port with a colon.
        holder.address.text = "${servers[position].add}:${servers[position].port}"
    }

    class LineViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(android.R.id.text1)
        val address: TextView = view.findViewById(android.R.id.text2)
    }
}
