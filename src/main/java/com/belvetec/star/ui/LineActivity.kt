/*
 * Lists the stored servers in a vertical RecyclerView, with an up arrow leading back.
 */
package com.belvetec.star.ui

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.star.R

class LineActivity : BaseActivity() {
    private val adapter by lazy { LineRecyclerAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_line)
        title = getString(R.string.title_lines)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    /**
     * The list is reloaded on every resume, not only in onCreate, so servers added or removed
     * while this screen was hidden show when it returns.
     */
    override fun onResume() {
        super.onResume()
        adapter.updateConfigList()
    }
}
