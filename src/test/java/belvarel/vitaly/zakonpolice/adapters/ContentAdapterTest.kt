/*
 * Runs ContentAdapter.filterData on the real contents list inside a RecyclerView, first by part,
 * then by global part with a text query, then with no filter. The list is built with the app theme
 * so rows inflate, and rows are read back through laidOutRows and shownRowTexts.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.text.Spanned
import android.view.ContextThemeWrapper
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.ContentClass
import belvarel.vitaly.zakonpolice.enums.ContentFilterEnum
import belvarel.vitaly.zakonpolice.listeners.OnContentClickListener
import belvarel.vitaly.zakonpolice.services.getContents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentAdapterTest {

    @Test
    fun filtersByPartAndGlobalPartKeepingHeadersAndClearsHighlight() {
        val app = RuntimeEnvironment.getApplication()
        val adapter = ContentAdapter(object : OnContentClickListener {
            override fun onClick(contentClass: ContentClass) {}
        }, app, getContents(app).toMutableList())
        val list = RecyclerView(ContextThemeWrapper(app, R.style.AppTheme)).apply { layoutManager = LinearLayoutManager(app); this.adapter = adapter }

        // Part 2 with no query leaves only chapter 3's header and article 12.
        adapter.filterData("", ContentFilterEnum.PART, 2)
        assertEquals(listOf("Глава 3. Обязанности и права полиции / Утратила силу", "Статья 12. Обязанности полиции"), shownRowTexts(list))

        // In global part 1 the query "ПОЛИЦ" drops articles without a match, but the chapter
        // headers stay, at positions 0 and 5 of 7 rows.
        adapter.filterData("ПОЛИЦ", ContentFilterEnum.GLOBAL_PART, 1)
        val rows = shownRowTexts(list)
        assertEquals(listOf(0, 5), rows.indices.filter { rows[it].startsWith("Глава") })
        assertEquals(7, rows.size)
        val a4 = laidOutRows(list)[4] as TextView
        val text = a4.text as Spanned
        val span = text.getSpans(0, text.length, Any::class.java).single()
        // The single span in the fifth row covers the match in the row's own case, "Полиц".
        assertEquals("Полиц", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())

        // A bare empty query clears both the filter and the highlight, bringing back all 9 rows.
        adapter.filterData("")
        assertEquals(9, adapter.itemCount)
        val plain = (laidOutRows(list)[4] as TextView).text
        assertFalse(plain is Spanned && plain.getSpans(0, plain.length, Any::class.java).isNotEmpty())
    }
}
