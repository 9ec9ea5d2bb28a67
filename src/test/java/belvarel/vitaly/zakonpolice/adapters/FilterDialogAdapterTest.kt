/*
 * Checks FilterDialogAdapter.filterData in both of its modes. With noType true, article numbers
 * match by prefix and favourites show a star. With noType false, filter names match anywhere, the
 * match is highlighted, and an empty query restores the list. Each adapter is shown in a themed
 * RecyclerView and read through the shared row helpers.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.text.Spanned
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.FilterClass
import belvarel.vitaly.zakonpolice.enums.ContentFilterEnum
import belvarel.vitaly.zakonpolice.listeners.OnFilterClickListener
import belvarel.vitaly.zakonpolice.services.addFavorite
import belvarel.vitaly.zakonpolice.services.getContentFilter
import belvarel.vitaly.zakonpolice.services.getFastArticles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FilterDialogAdapterTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Ignores clicks; only filtering and drawing are under test.
     */
    private val none = object : OnFilterClickListener { override fun onClick(filterClass: FilterClass) {} }

    /**
     * This helper hides Kotlin's listOf inside the class, which is why the asserts spell out
     * kotlin.collections.listOf.
     */
    private fun listOf(adapter: FilterDialogAdapter) =
        RecyclerView(ContextThemeWrapper(app, R.style.AppTheme)).apply { layoutManager = LinearLayoutManager(app); this.adapter = adapter }

    @Test
    fun articleNumbersMatchByPrefixAndShowFavouriteStar() {
        // Article 12 is made a favourite before the list is built, so getFastArticles marks it.
        addFavorite(app, "a0000000-0000-4000-8000-000000000012")
        val adapter = FilterDialogAdapter(getFastArticles(app).toMutableList(), none, app, noType = true)
        val list = listOf(adapter)
        adapter.filterData("2")
        // "2" does not match "12", so numbers are matched from their start.
        assertEquals(kotlin.collections.listOf("2"), shownRowTexts(list))
        adapter.filterData("1")
        // Both "12" and "1" start with "1"; the favourite 12 comes first because favourites lead
        // the list.
        assertEquals(kotlin.collections.listOf("12", "1"), shownRowTexts(list))
        assertEquals(View.VISIBLE, laidOutRows(list)[0].findViewById<View>(R.id.favoriteFilterPic).visibility)
        assertEquals(View.GONE, laidOutRows(list)[1].findViewById<View>(R.id.favoriteFilterPic).visibility)
    }

    @Test
    fun filterNamesMatchAnywhereHighlightedAndEmptyQueryRestores() {
        val adapter = FilterDialogAdapter(getContentFilter(app, ContentFilterEnum.CHAPTER).toMutableList(), none, app, noType = false)
        val list = listOf(adapter)
        // The upper-case query still finds "права" in lower case, so matching ignores case.
        adapter.filterData("ПРАВА")
        assertEquals(kotlin.collections.listOf("Глава 3. Обязанности и права полиции / Утратила силу"), shownRowTexts(list))
        val name = laidOutRows(list)[0].findViewById<TextView>(R.id.filterNameText).text as Spanned
        val span = name.getSpans(0, name.length, Any::class.java).single()
        // The span covers the name's own lower-case text.
        assertEquals("права", name.subSequence(name.getSpanStart(span), name.getSpanEnd(span)).toString())

        adapter.filterData("")
        // An empty query brings back all four entries, including the leading "Все главы" row.
        assertEquals(4, shownRowTexts(list).size)
        val plain = laidOutRows(list)[3].findViewById<TextView>(R.id.filterNameText).text
        // The restored last row carries no span left over from the earlier highlight.
        assertFalse(plain is Spanned && plain.getSpans(0, plain.length, Any::class.java).isNotEmpty())
    }
}
