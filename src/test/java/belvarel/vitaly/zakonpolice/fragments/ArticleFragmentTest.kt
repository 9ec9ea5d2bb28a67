/*
 * Opens article 5 through the shared ArticleScreen helpers and checks its text view. In-text
 * article links are live and jump to their article. Links are stripped when LINK_VIEW_PREF is off.
 * A search query is highlighted unless SEARCH_RESULT_PREF is off.
 */
package belvarel.vitaly.zakonpolice.fragments

import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.CustomMovementMethod
import belvarel.vitaly.zakonpolice.activities.ArticleScreen.A5
import belvarel.vitaly.zakonpolice.activities.ArticleScreen.open
import belvarel.vitaly.zakonpolice.activities.ArticleScreen.text
import belvarel.vitaly.zakonpolice.activities.ArticleScreen.prefs
import belvarel.vitaly.zakonpolice.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArticleFragmentTest {

    @Test
    fun inTextArticleLinkMovesToThatArticle() {
        val a = open(A5)
        val tv = text(a)
        assertTrue(tv.movementMethod is CustomMovementMethod)
        val shown = tv.text as Spanned
        // Article 5's text has exactly one link, on "статья 1".
        val link = shown.getSpans(0, shown.length, ClickableSpan::class.java).single()
        assertEquals("статья 1", shown.subSequence(shown.getSpanStart(link), shown.getSpanEnd(link)).toString())
        // Robolectric's legacy text layout maps every touch to offset 0, so the tap reaches the span
        // directly here; CustomMovementMethodTest covers the touch handling.
        link.onClick(tv)
        idleUntil { true }
        // After the link, the pager is at index 0, which holds article 1.
        assertEquals(0, a.findViewById<ViewPager>(R.id.articlePager).currentItem)
        assertTrue(a.findViewById<TextView>(R.id.articleSmallText).text.startsWith("Статья 1. Назначение"))
    }

    @Test
    fun linksAreStrippedWhenLinksSettingIsOff() {
        // Preferences are written before opening, since the text is built when the article opens.
        prefs().edit().putBoolean("LINK_VIEW_PREF", false).commit()
        val shown = text(open(A5)).text as Spanned
        // With links off, the words stay in the text as plain characters.
        assertTrue(shown.toString().contains("говорит статья 1."))
        assertEquals(0, shown.getSpans(0, shown.length, ClickableSpan::class.java).size)
    }

    @Test
    fun searchQueryIsHighlightedUnlessHighlightSettingIsOff() {
        val on = text(open(A5, "полиция")).text as Spanned
        val marks = on.getSpans(0, on.length, ForegroundColorSpan::class.java)
        // "полиция" occurs three times in article 5; the first mark keeps the text's capital
        // letter.
        assertEquals(3, marks.size)
        assertEquals("Полиция", on.subSequence(on.getSpanStart(marks[0]), on.getSpanEnd(marks[0])).toString())

        // With highlighting off, the same query yields no color spans at all.
        prefs().edit().putBoolean("SEARCH_RESULT_PREF", false).commit()
        val off = text(open(A5, "полиция")).text as Spanned
        assertEquals(0, off.getSpans(0, off.length, ForegroundColorSpan::class.java).size)
    }
}
