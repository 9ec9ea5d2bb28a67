/*
 * Drives SearchActivity under Robolectric by typing a query, firing it, waiting for the search to
 * finish and then reading the results list row by row. The tests cover ranking by match count,
 * highlighted snippets, opening an article with the query, easy-search mode with the font menu,
 * blank and unmatched queries, results kept across recreation, and voice input. All tests share
 * the helpers search, row and text. search must return before row is used, because the adapter is
 * only set once a search has produced hits.
 */
package belvarel.vitaly.zakonpolice.activities

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.idleUntil
import belvarel.vitaly.zakonpolice.launch
import belvarel.vitaly.zakonpolice.next
import belvarel.vitaly.zakonpolice.services.setSharedPrefBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {

    /**
     * GUID of the article listed as "Статья 2"; clicking the top result must pass it to
     * ArticleActivity.
     */
    private val a2 = "a0000000-0000-4000-8000-000000000002"

    /** Runs the search typed into [search] by the IME action and waits for the results or the nothing panel. */
    private fun search(search: SearchActivity, query: String, ime: Boolean = true) {
        val edit = search.findViewById<EditText>(R.id.editSearch)
        edit.setText(query)
        // With ime true the query goes through the field's editor-action listener; otherwise the
        // search button's click handler runs it, so both entry paths are tested.
        if (ime) edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        else search.findViewById<View>(R.id.searchViewBtn).performClick()
        // The progress bar going GONE marks the end of the search, whether it ended in rows or in
        // the nothing panel; without this wait the asserts would race the search.
        idleUntil { search.findViewById<View>(R.id.searchProgressBar).visibility == View.GONE }
    }

    /** The bound row at [pos] of the results list. */
    private fun row(search: SearchActivity, pos: Int): View {
        val recycler = search.findViewById<RecyclerView>(R.id.searchRecycler)
        val adapter = recycler.adapter!!
        // Creating and binding a holder by hand yields a fully bound row for any position, even
        // one that was never laid out. The click listener set during binding is also attached, so
        // performClick on it still opens the article.
        val holder = adapter.createViewHolder(recycler, adapter.getItemViewType(pos))
        adapter.bindViewHolder(holder, pos)
        return holder.itemView
    }

    /**
     * Returns the CharSequence rather than a String so that Spanned highlights can still be
     * inspected.
     */
    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text

    @Test
    fun searchFromHomeRanksByMatchesHighlightsAndOpensArticleWithQuery() {
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.searchBottom).performClick()
        val search = next<SearchActivity>(main)

        // Leading and trailing spaces and upper case check that matching trims the query and
        // ignores case.
        search(search, "  ПОЛИЦИЯ ")
        val recycler = search.findViewById<RecyclerView>(R.id.searchRecycler)
        assertEquals(View.VISIBLE, recycler.visibility)
        assertEquals(View.GONE, search.findViewById<View>(R.id.nothingSearch).visibility)
        // The subtitle keeps the query exactly as typed, spaces included, inside guillemets.
        assertEquals("«  ПОЛИЦИЯ »", search.supportActionBar!!.subtitle.toString())

        // Matches of "полиция" in the article bodies, any case: 2 and 5 have three, 1 two, 4 and 12 one.
        val rows = (0 until recycler.adapter!!.itemCount).map { row(search, it) }
        // Rows are sorted by match count, highest first; among equal counts (2 and 5, 4 and 12)
        // the article order is kept.
        assertEquals(listOf("Статья 2", "Статья 5", "Статья 1", "Статья 4", "Статья 12"),
            rows.map { text(it, R.id.typeSearchText).toString() })
        // The "Совпадений: " prefix is stripped so only the number is compared.
        assertEquals(listOf(3, 3, 2, 1, 1),
            rows.map { text(it, R.id.countSearchText).toString().removePrefix("Совпадений: ").toInt() })

        // The snippet is the plain text cut 20 characters before the first match, every match highlighted.
        val snippet = text(rows[0], R.id.searchDataText) as Spanned
        // A leading ellipsis shows the text was cut ahead of the first match.
        assertTrue(snippet.toString(), snippet.startsWith("…"))
        // No "<" means any markup was turned into spans rather than left as literal text.
        assertFalse(snippet.contains("<"))
        val marks = snippet.getSpans(0, snippet.length, ForegroundColorSpan::class.java)
            .map { snippet.subSequence(snippet.getSpanStart(it), snippet.getSpanEnd(it)).toString() }
        // Each ForegroundColorSpan covers exactly one match and keeps the article's own case,
        // hence the final "Полиция".
        assertEquals(listOf("полиция", "полиция", "Полиция"), marks)

        rows[0].performClick()
        val open = shadowOf(search).nextStartedActivity
        assertEquals(ArticleActivity::class.java.name, open.component!!.className)
        assertEquals(a2, open.getStringExtra("ARTICLE_GUID"))
        // The article receives the trimmed, lower-cased query rather than the raw text.
        assertEquals("полиция", open.getStringExtra("ARTICLE_EXTRA_SEARCH"))
    }

    @Test
    fun easySearchShowsArticleNamesAndFontMenuResizesRows() {
        val search = launch(SearchActivity::class.java)
        // The preference is set after launch but before searching, so it is read when the search
        // runs.
        setSharedPrefBoolean(search.getString(R.string.EASY_SEARCH_PREF), true, search)
        search(search, "Конституция", ime = false)
        val row = row(search, 0)
        assertEquals("Статья 3", text(row, R.id.typeSearchText).toString())
        assertEquals("Совпадений: 1", text(row, R.id.countSearchText).toString())
        // In easy search the data text is the article's title rather than a snippet around the
        // match.
        assertEquals("Статья 3. Правовая основа деятельности полиции", text(row, R.id.searchDataText).toString())

        // The font menu resizes the shown rows and stores the size.
        shadowOf(search).clickMenuItem(R.id.action_search_font)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        assertEquals(3, search.getSharedPreferences("SharedPref", 0).getInt(search.getString(R.string.FONT_SIZE_PREF), 0))
        val recycler = search.findViewById<RecyclerView>(R.id.searchRecycler)
        // Unlike row, this waits for the holder RecyclerView actually shows, because only that one
        // is resized.
        idleUntil { recycler.findViewHolderForAdapterPosition(0) != null }
        val shown = recycler.findViewHolderForAdapterPosition(0)!!.itemView
        // Setting 3 means 22 sp, so the pixel size is 22 times scaledDensity.
        assertEquals(22 * search.resources.displayMetrics.scaledDensity, shown.findViewById<TextView>(R.id.searchDataText).textSize, 0.01f)
    }

    @Test
    fun blankQueryDoesNothingAndNoMatchShowsNothingPanel() {
        val search = launch(SearchActivity::class.java)
        val recycler = search.findViewById<RecyclerView>(R.id.searchRecycler)
        val nothing = search.findViewById<View>(R.id.nothingSearch)

        // Spaces alone are ignored on both paths: no adapter is set, no subtitle appears, and the
        // nothing panel stays as it started.
        search(search, "   ", ime = false)
        search(search, "   ")
        assertNull(recycler.adapter)
        assertNull(search.supportActionBar!!.subtitle)
        assertEquals(View.VISIBLE, nothing.visibility)

        // A real hit first, so the later miss has to hide a visible list and drop its adapter
        // rather than merely starting empty.
        search(search, "полиция")
        assertEquals(View.VISIBLE, recycler.visibility)
        search(search, "абракадабра", ime = false)
        assertNull(recycler.adapter)
        assertEquals(View.GONE, recycler.visibility)
        assertEquals(View.VISIBLE, nothing.visibility)
        // A miss still shows the query in the subtitle.
        assertEquals("«абракадабра»", search.supportActionBar!!.subtitle.toString())
    }

    @Test
    fun queryAndResultsSurviveRecreation() {
        // A controller is used so that recreate goes through the activity's saved-state path.
        val controller = Robolectric.buildActivity(SearchActivity::class.java).setup()
        search(controller.get(), "Конституция")
        controller.recreate()
        val again = controller.get()
        // After recreation the results are rebuilt asynchronously, so the test waits for the
        // adapter before reading rows.
        idleUntil { again.findViewById<RecyclerView>(R.id.searchRecycler).adapter != null }
        assertEquals("Конституция", again.findViewById<EditText>(R.id.editSearch).text.toString())
        assertEquals("Статья 3", text(row(again, 0), R.id.typeSearchText).toString())
        assertEquals(1, again.findViewById<RecyclerView>(R.id.searchRecycler).adapter!!.itemCount)
    }

    @Test
    fun voiceInputSearchesTheRecognisedTextOrToastsWithoutRecogniser() {
        val search = launch(SearchActivity::class.java)
        search.findViewById<View>(R.id.voiceViewBtn).performClick()
        val ask = shadowOf(search).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.intent.action)
        // The result is matched by this request code when it comes back.
        assertEquals(SearchActivity.SPEECH_REQUEST_MODE, ask.requestCode)

        // Only the first recognition result ("Конституция") is used; the extra "x" is ignored.
        shadowOf(search).receiveResult(ask.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Конституция", "x")))
        idleUntil { search.findViewById<RecyclerView>(R.id.searchRecycler).adapter != null }
        assertEquals("Конституция", search.findViewById<EditText>(R.id.editSearch).text.toString())
        assertEquals("Статья 3", text(row(search, 0), R.id.typeSearchText).toString())

        // Without a speech recogniser the button only tells so.
        shadowOf(search.application).checkActivities(true)
        search.findViewById<View>(R.id.voiceViewBtn).performClick()
        assertEquals("Голосовой ввод недоступен на этом устройстве", ShadowToast.getTextOfLatestToast())
    }
}
