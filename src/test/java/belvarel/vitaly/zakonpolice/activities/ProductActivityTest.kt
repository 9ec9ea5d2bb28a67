/*
 * Robolectric tests check the app catalogue screen: three tabs over a ViewPager, where each page
 * is a fragment holding a list of apps under headers. page() gets the fragment for a position and
 * waits for its rows. rows() reads those rows as headers or app names. tapYes() taps a row and
 * accepts the confirm dialog. An accepted tap must start a view intent for the app's market page,
 * or for its web page when only a browser opens the link.
 */
package belvarel.vitaly.zakonpolice.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.idleUntil
import belvarel.vitaly.zakonpolice.launch
import belvarel.vitaly.zakonpolice.next
import belvarel.vitaly.zakonpolice.onlyBrowserOpens
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProductActivityTest {

    /** The list of the tab page at [position], once its rows are laid out. */
    private fun page(products: ProductActivity, position: Int): RecyclerView {
        val pager = products.findViewById<ViewPager>(R.id.productsPager)
        // instantiateItem returns the fragment the adapter holds for that position. Its view must
        // already exist, since requireView throws otherwise.
        val fragment = (pager.adapter as FragmentStatePagerAdapter).instantiateItem(pager, position) as Fragment
        val recycler = fragment.requireView().findViewById<RecyclerView>(R.id.productRecyclerView)
        idleUntil { recycler.childCount > 0 }
        return recycler
    }

    /** The shown rows: header rows as "# name", app rows by name. */
    private fun rows(recycler: RecyclerView) = (0 until recycler.childCount).map { recycler.getChildAt(it) }.map {
        // A row with headerProductTextView is a header, shown as "# " plus its text. Any other row
        // is read by its productText.
        it.findViewById<TextView>(R.id.headerProductTextView)?.let { h -> "# " + h.text } ?: it.findViewById<TextView>(R.id.productText).text.toString()
    }

    private fun tapYes(row: View) {
        row.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Открыть страницу приложения в магазине Google Play?",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The main looper is idled so the intent started by the positive button is recorded before
        // the caller reads it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun threeTabsOfAppsUnderHeadersOpenTheMarketAfterAsking() {
        val main = launch(MainActivity::class.java)
        // The apps menu item on MainActivity opens ProductActivity.
        shadowOf(main).clickMenuItem(R.id.action_apps)
        val products = next<ProductActivity>(main)

        val tabs = products.findViewById<TabLayout>(R.id.productsTab)
        assertEquals(listOf("Тесты", "Законы", "ПДД"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val tests = page(products, 0)
        assertEquals(listOf("# Приложения тестирования:", "Тестирование частной охраны"), rows(tests).take(2))
        tapYes(tests.getChildAt(1))
        val market = shadowOf(products).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=com.example.securitytestsmobile", market.dataString)

        tabs.getTabAt(2)!!.select()
        // Selecting a tab moves the pager to the same index.
        assertEquals(2, products.findViewById<ViewPager>(R.id.productsPager).currentItem)
        assertEquals(listOf("# Правила дорожного движения:", "ПДД и штрафы РФ", "Билеты и экзамен ПДД"), rows(page(products, 2)))
        // Page 1 is read after page 2, so a page other than the current tab is still reachable
        // through page().
        assertEquals(listOf("# Кодексы РФ:", "Уголовный кодекс"), rows(page(products, 1)).take(2))
    }

    @Test
    fun marketLinkFallsBackToWebLinkWithoutMarketApp() {
        val products = launch(ProductActivity::class.java)
        val web = "http://play.google.com/store/apps/details?id=org.example.pdd"
        // After onlyBrowserOpens is called with the web address, accepting a row must start an
        // intent with that http address instead of the market one.
        onlyBrowserOpens(products, web)

        products.findViewById<TabLayout>(R.id.productsTab).getTabAt(2)!!.select()
        tapYes(page(products, 2).getChildAt(1))
        assertEquals(web, shadowOf(products).nextStartedActivity.dataString)
    }
}
