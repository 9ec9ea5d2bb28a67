/*
 * Lists the author's apps in three tabs, Тесты, Законы and ПДД, each backed by a ProductFragment
 * page in a ViewPager. Tabs and pager stay in sync both ways: the pager's page-change listener
 * moves the tab indicator, and the tab listener moves the pager. From onResume until onDestroy the
 * activity exposes itself through productActivityReference.
 */
package belvarel.vitaly.zakonpolice.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.fragments.ProductFragment
import belvarel.vitaly.zakonpolice.services.getSharedPrefBoolean
import belvarel.vitaly.zakonpolice.services.productActivityReference

class ProductActivity : AppCompatActivity()  {

    /**
     * Indexed by tab position, so its order must match the order in which tabs are added below.
     */
    private val tabIcons = intArrayOf(R.drawable.svg_apps, R.drawable.svg_law, R.drawable.svg_road_small)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product)

        if (getSharedPrefBoolean(getString(R.string.FULL_SCREEN_MODE), applicationContext)){
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.main_toolbar))
        findViewById<Toolbar>(R.id.main_toolbar).post {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = "Все приложения автора"
        }

        val productsTab = findViewById<TabLayout>(R.id.productsTab)
        val productsPager = findViewById<ViewPager>(R.id.productsPager)

        // Tab order equals the position passed to ProductFragment.newFragment, so position 0 is
        // Тесты, 1 is Законы and 2 is ПДД.
        productsTab.addTab(productsTab.newTab().setText("Тесты"))
        productsTab.addTab(productsTab.newTab().setText("Законы"))
        productsTab.addTab(productsTab.newTab().setText("ПДД"))
        productsTab.getTabAt(0)?.setIcon(tabIcons[0])
        productsTab.getTabAt(1)?.setIcon(tabIcons[1])
        productsTab.getTabAt(2)?.setIcon(tabIcons[2])

        // The page count of 3 must equal the number of tabs and icons; changing one requires
        // changing all three.
        productsPager.adapter = AppPagerAdapter(supportFragmentManager, 3)
        // Swiping the pager updates the selected tab, and the tab listener below covers the
        // opposite direction.
        productsPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(productsTab))
        productsTab.addOnTabSelectedListener(onTabSelectedListener(productsPager))

        productsPager.setCurrentItem(0)
    }

    /**
     * Only a new selection moves the pager. Reselecting or leaving a tab does nothing.
     */
    private fun onTabSelectedListener(pager : ViewPager) : TabLayout.OnTabSelectedListener {
        return object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                pager.setCurrentItem(tab.position)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Set again on each resume and cleared only in onDestroy, so it stays set while the
        // activity is paused or stopped.
        productActivityReference = this
    }

    override fun onDestroy() {
        super.onDestroy()
        productActivityReference = null
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment reaches the
     * resumed state. The state adapter can destroy off-screen fragments and keep their saved
     * state.
     */
    private inner class AppPagerAdapter(fm: FragmentManager, private val pageCount: Int) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Builds a new fragment for each position on every call; the pager decides when to call
         * it.
         */
        override fun getItem(position: Int): Fragment =  ProductFragment.newFragment(position)
        override fun getCount(): Int = pageCount
    }
}
