/*
 * Robolectric tests of the contents screen. They cover the nine-row list of chapter headers and
 * articles, search with highlighting, the part-filter and fast-article dialogs, and a chapter
 * filter kept across restart and recreation. The empty-result panel and the font menu are also
 * tested. Rows are read as texts through the adapter helpers, and dialogs are found by their
 * fragment tags once they show.
 */
package belvarel.vitaly.zakonpolice.activities

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.adapters.laidOutRows
import belvarel.vitaly.zakonpolice.adapters.rowText
import belvarel.vitaly.zakonpolice.adapters.shownRowTexts
import belvarel.vitaly.zakonpolice.idleUntil
import belvarel.vitaly.zakonpolice.launch
import belvarel.vitaly.zakonpolice.next
import belvarel.vitaly.zakonpolice.widgets.FilterDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ContentActivityTest {

    /**
     * Expected row texts; a chapter header row adds " / " and its article range to the name.
     */
    private val ch1 = "Глава 1. Общие положения"
    private val a1 = "Статья 1. Назначение полиции"
    private val a2 = "Статья 2. Основные направления деятельности полиции"
    private val a3 = "Статья 3. Правовая основа деятельности полиции"
    private val a5 = "Статья 5. Соблюдение и уважение прав и свобод человека и гражданина"
    private val a12 = "Статья 12. Обязанности полиции"

    private fun rows(a: ContentActivity) = shownRowTexts(a.findViewById(R.id.contentRecycler))

    /**
     * Waits until the FilterDialog under tag has its dialog on screen, since fragment transactions
     * run later.
     */
    private fun dialogList(a: ContentActivity, tag: String): FilterDialog {
        idleUntil { (a.supportFragmentManager.findFragmentByTag(tag) as FilterDialog?)?.dialog?.isShowing == true }
        return a.supportFragmentManager.findFragmentByTag(tag) as FilterDialog
    }

    /**
     * One flush lets a pending menu update apply before the search icon's visibility is read.
     */
    private fun searchIcon(a: ContentActivity): MenuItem {
        idleUntil { true }
        return a.findViewById<Toolbar>(R.id.search_toolbar).menu.findItem(R.id.action_search_content)
    }

    /**
     * Clicks the first laid-out row whose text matches; it throws if no such row is on screen.
     */
    private fun pick(list: RecyclerView, text: String) = laidOutRows(list).first { rowText(it) == text }.performClick()

    /**
     * Walks the contents from the main screen through search, a part filter chosen in FilterDialog
     * and the fast-article dialog.
     */
    @Test
    fun contentsSearchFilterAndFastArticle() {
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.articlesButton).performClick()
        val content = next<ContentActivity>(main)
        val all = rows(content)
        // Nine rows: headers of chapters 1-3 at 0, 5 and 7, with articles 1-4, 5 and 12 under
        // them.
        assertEquals(9, all.size)
        assertEquals("$ch1 / (Статьи 1-4)", all[0])
        assertEquals(a1, all[1])
        assertEquals("Глава 2. Принципы деятельности полиции / (Статья 5)", all[5])
        assertEquals("Глава 3. Обязанности и права полиции / Утратила силу", all[7])
        assertEquals(a12, all[8])

        // Search: the match is highlighted and its chapter header kept.
        shadowOf(content).clickMenuItem(R.id.action_search_content)
        assertEquals(View.VISIBLE, content.findViewById<View>(R.id.searchLayout).visibility)
        content.findViewById<EditText>(R.id.searchText).setText("ОБЯЗАН")
        // Search ignores case: the upper-case query finds article 12 together with its chapter 3
        // header.
        assertEquals(listOf("Глава 3. Обязанности и права полиции / Утратила силу", a12), rows(content))
        // Row 1 is the article, and its single span covers exactly the matched part in the row's
        // own case.
        val name = laidOutRows(content.findViewById(R.id.contentRecycler))[1] as TextView
        val spans = (name.text as Spanned).getSpans(0, name.text.length, ForegroundColorSpan::class.java)
        assertEquals("Обязан", name.text.subSequence((name.text as Spanned).getSpanStart(spans.single()),
            (name.text as Spanned).getSpanEnd(spans.single())).toString())

        // A part chosen through FilterDialog, found with the dialog's own search, narrows the search.
        content.findViewById<EditText>(R.id.searchText).setText("полиции")
        // Chapter 2's header also contains "полиции" but is left out because article 5 does not
        // match, so a header shows only above a matching article.
        assertEquals(listOf("$ch1 / (Статьи 1-4)", a1, a2, a3, "Глава 3. Обязанности и права полиции / Утратила силу", a12), rows(content))
        shadowOf(content).clickMenuItem(R.id.action_filter_parts)
        val parts = dialogList(content, "FILTER_TAG")
        val partList = parts.dialog!!.findViewById<RecyclerView>(R.id.filterList)
        assertEquals(listOf("Все разделы / (Очистить фильтр)", "Раздел 1. Общие положения и принципы / (Главы 1-2)",
            "Раздел 2. Обязанности и права / (Глава 3)"), shownRowTexts(partList))
        parts.dialog!!.findViewById<EditText>(R.id.editDialogSearch).setText("общие")
        pick(partList, "Раздел 1. Общие положения и принципы / (Главы 1-2)")
        // Part 1 holds chapters 1-2, but the search is still applied, so only chapter 1's matches
        // remain.
        assertEquals(listOf("$ch1 / (Статьи 1-4)", a1, a2, a3), rows(content))
        assertEquals(View.VISIBLE, content.findViewById<View>(R.id.contentFilterPanel).visibility)
        assertEquals("Раздел 1. Общие положения и принципы", content.findViewById<TextView>(R.id.contentFilterText).text.toString())

        // Fast article: the number typed in the dialog picks the article, which opens.
        shadowOf(content).clickMenuItem(R.id.action_fast_article)
        val fast = dialogList(content, "FAST_ARTICLE_TAG")
        val fastList = fast.dialog!!.findViewById<RecyclerView>(R.id.filterList)
        assertEquals(listOf("1", "2", "3", "4", "5", "12"), shownRowTexts(fastList))
        fast.dialog!!.findViewById<EditText>(R.id.editDialogSearch).setText("1")
        // Typing 1 leaves 1 and 12 of the six numbers.
        assertEquals(listOf("1", "12"), shownRowTexts(fastList))
        pick(fastList, "12")
        val article = next<ArticleActivity>(content)
        assertEquals(a12, article.findViewById<TextView>(R.id.articleSmallText).text.toString())
    }

    /**
     * A chapter chosen by tapping its header is kept across a fresh start and across recreation,
     * and the remove button clears it for both.
     */
    @Test
    fun chapterFilterSurvivesRecreationAndRestartAndIsRemoved() {
        val controller = Robolectric.buildActivity(ContentActivity::class.java).setup()
        val content = controller.get()
        // Row 5 is chapter 2's header; tapping it narrows the list to article 5.
        laidOutRows(content.findViewById(R.id.contentRecycler))[5].performClick() // "Глава 2" header
        assertEquals(listOf(a5), rows(content))
        assertEquals("Глава 2. Принципы деятельности полиции", content.findViewById<TextView>(R.id.contentFilterText).text.toString())

        // A new start reads the filter from the preferences.
        val restarted = launch(ContentActivity::class.java)
        assertEquals(listOf(a5), rows(restarted))
        assertEquals(View.VISIBLE, restarted.findViewById<View>(R.id.contentFilterPanel).visibility)

        // Recreation takes it, with the open search, from the instance state, even with the preferences cleared.
        shadowOf(content).clickMenuItem(R.id.action_search_content)
        content.findViewById<EditText>(R.id.searchText).setText("свобод")
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("SharedPref", 0).edit().putInt("ID_FILTER_PREF", -1).commit()
        val recreated = controller.recreate().get()
        assertEquals(listOf(a5), rows(recreated))
        assertEquals("свобод", recreated.findViewById<EditText>(R.id.searchText).text.toString())
        // The open search bar still hides the search icon after recreation.
        assertFalse(searchIcon(recreated).isVisible)
        assertEquals("Глава 2. Принципы деятельности полиции", recreated.findViewById<TextView>(R.id.contentFilterText).text.toString())

        recreated.findViewById<View>(R.id.removeFilterButton).performClick()
        assertEquals(View.GONE, recreated.findViewById<View>(R.id.contentFilterPanel).visibility)
        recreated.findViewById<EditText>(R.id.searchText).setText("")
        assertEquals(9, rows(recreated).size)
        // A fresh start shows no filter, so removing it also cleared the stored chapter.
        val fresh = launch(ContentActivity::class.java)
        assertEquals(View.GONE, fresh.findViewById<View>(R.id.contentFilterPanel).visibility)
        assertEquals(9, rows(fresh).size)
    }

    /**
     * A search with no match swaps the list for the nothing panel. The first press of the clear
     * button empties the text, and a second press closes the bar.
     */
    @Test
    fun emptyResultShowsNothingPanelAndClearButtonClearsThenCloses() {
        val content = launch(ContentActivity::class.java)
        shadowOf(content).clickMenuItem(R.id.action_search_content)
        assertFalse(searchIcon(content).isVisible)
        content.findViewById<EditText>(R.id.searchText).setText("нет такого")
        assertEquals(View.VISIBLE, content.findViewById<View>(R.id.nothingPanel).visibility)
        assertEquals(View.GONE, content.findViewById<View>(R.id.contentRecycler).visibility)

        content.findViewById<View>(R.id.clearButton).performClick()
        assertEquals("", content.findViewById<EditText>(R.id.searchText).text.toString())
        assertEquals(View.GONE, content.findViewById<View>(R.id.nothingPanel).visibility)
        assertEquals(View.VISIBLE, content.findViewById<View>(R.id.contentRecycler).visibility)
        assertEquals(View.VISIBLE, content.findViewById<View>(R.id.searchLayout).visibility)
        content.findViewById<View>(R.id.clearButton).performClick()
        assertEquals(View.GONE, content.findViewById<View>(R.id.searchLayout).visibility)
        assertTrue(searchIcon(content).isVisible)
    }

    @Test
    fun fontMenuResizesTheList() {
        val content = launch(ContentActivity::class.java)
        shadowOf(content).clickMenuItem(R.id.action_font_content)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // The first entry of the font dialog gives 14 px both to the filter text and to article
        // row 1.
        assertEquals(14f, content.findViewById<TextView>(R.id.contentFilterText).textSize)
        assertEquals(14f, (laidOutRows(content.findViewById(R.id.contentRecycler))[1] as TextView).textSize)
    }
}
