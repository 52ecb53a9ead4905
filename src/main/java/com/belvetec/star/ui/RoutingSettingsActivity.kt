/*
 * Shows three routing rule pages in a tabbed ViewPager, one RoutingSettingsFragment per preference
 * key for agent, direct and blocked rules. Titles come from the routing_tag string array and go to
 * FragmentAdapter alongside the fragments, so the array's order must match the order the fragments
 * are added.
 */
package com.belvetec.star.ui

import android.graphics.Color
import android.os.Bundle

import androidx.viewpager.widget.ViewPager
import com.belvetec.star.R
import com.google.android.material.tabs.TabLayout

class RoutingSettingsActivity : BaseActivity() {


    private val titles by lazy { resources.getStringArray(R.array.routing_tag) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_routing_settings)
        title = getString(R.string.routing_settings_title)


        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val fragments: ArrayList<RoutingSettingsFragment> = arrayListOf()
        fragments.add(RoutingSettingsFragment().newInstance("pref_v2ray_routing_agent"))
        fragments.add(RoutingSettingsFragment().newInstance("pref_v2ray_routing_direct"))
        fragments.add(RoutingSettingsFragment().newInstance("pref_v2ray_routing_blocked"))
        val adapter = FragmentAdapter(supportFragmentManager, fragments, titles.toList())
        val viewpager = findViewById<ViewPager>(R.id.viewpager)
        val tablayout = findViewById<TabLayout>(R.id.tablayout)

        viewpager?.adapter = adapter
        // White for unselected tabs, red for the selected one.
        tablayout.setTabTextColors(Color.WHITE, Color.RED)
        // setupWithViewPager builds the tabs from the pager's adapter, so the adapter must be set
        // first.
        tablayout.setupWithViewPager(viewpager)
    }
}
