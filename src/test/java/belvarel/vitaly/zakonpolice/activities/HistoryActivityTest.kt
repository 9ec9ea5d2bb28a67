/*
 * Robolectric tests check the history screen against history written straight into shared
 * preferences. store() serializes HistoryClass entries with Gson under the SAVE_HISTORY_MODERN
 * key, and rows() reads the shown list back as day headers and article names, so each test
 * compares one flat list. The tests cover newest-first order under per-day headers, opening and
 * clearing, moving entries kept under the older SAVE_HISTORY key, and the empty screen. Dates are
 * built relative to now with at(), so the expected headers follow the day the tests run.
 */
package belvarel.vitaly.zakonpolice.activities

import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.HistoryClass
import belvarel.vitaly.zakonpolice.answer
import belvarel.vitaly.zakonpolice.idleUntil
import belvarel.vitaly.zakonpolice.javasupport.JavaHistoryClass
import belvarel.vitaly.zakonpolice.launch
import belvarel.vitaly.zakonpolice.next
import belvarel.vitaly.zakonpolice.services.getSharedPrefString
import belvarel.vitaly.zakonpolice.services.setSharedPrefString
import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val art1 = "a0000000-0000-4000-8000-000000000001"
    private val art2 = "a0000000-0000-4000-8000-000000000002"
    private val art3 = "a0000000-0000-4000-8000-000000000003"
    private val art5 = "a0000000-0000-4000-8000-000000000005"
    private val art12 = "a0000000-0000-4000-8000-000000000012"

    /**
     * Moves now back by daysAgo days and sets the hour and minute, leaving seconds and
     * milliseconds as they are. For example, at(1, 8) gives yesterday at 08:00 plus the current
     * seconds.
     */
    private fun at(daysAgo: Int, hour: Int): Date = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, -daysAgo); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0)
    }.time

    private fun store(vararg views: Pair<String, Date>) {
        // Each pair becomes a HistoryClass with its guid and dateView. dateView is written with
        // the standart_date_format pattern rather than the Gson default.
        val list = views.map { HistoryClass().apply { guid = it.first; dateView = it.second } }
        setSharedPrefString(app.getString(R.string.SAVE_HISTORY_MODERN),
            GsonBuilder().setDateFormat(app.getString(R.string.standart_date_format)).create().toJson(list), app)
    }

    /** What each row shows: the day header's text, or the article's name. */
    private fun rows(rv: RecyclerView): List<String> {
        // The count includes header items as well as articles, since headers come out as entries
        // of their own in the result.
        val n = rv.adapter!!.itemCount
        return (0 until n).map { i ->
            rv.scrollToPosition(i)
            // A view holder exists only for a laid-out position, so each position is scrolled to
            // and waited for before it is read.
            idleUntil { rv.findViewHolderForAdapterPosition(i) != null }
            val v = rv.findViewHolderForAdapterPosition(i)!!.itemView
            // A row with its headHistoryPanel visible is reported only as a header, "# " plus its
            // text, and its article text is not read.
            if (v.findViewById<View>(R.id.headHistoryPanel).visibility == View.VISIBLE)
                "# " + v.findViewById<TextView>(R.id.historyHeadText).text
            else v.findViewById<TextView>(R.id.articleHistoryText).text.toString()
        }
    }

    /**
     * Formats the day in the FULL date style with the "# " prefix that rows() gives headers. Only
     * the date part shows, so any hour of the same day gives the same text.
     */
    private fun day(d: Date) = "# " + DateFormat.getDateInstance(DateFormat.FULL).format(d)

    @Test
    fun historyShowsNewestFirstUnderDayHeaderOpensAndClears() {
        val main = launch(MainActivity::class.java)
        store(art1 to at(0, 9), art5 to at(0, 11))
        main.findViewById<View>(R.id.historyButton).performClick()
        val history = next<HistoryActivity>(main)
        val rv = history.findViewById<RecyclerView>(R.id.historyRecycler)

        // Both views are today, so a single header leads. art5 at 11:00 comes before art1 at
        // 09:00, newest first.
        assertEquals(listOf(day(at(0, 9)),
            "Статья 5. Соблюдение и уважение прав и свобод человека и гражданина",
            "Статья 1. Назначение полиции"), rows(rv))

        // Position 2 is art1, after the header at 0 and art5 at 1, so its articleLayout must start
        // an article with art1's guid.
        rv.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.articleLayout).performClick()
        assertEquals(art1, shadowOf(history).nextStartedActivity.getStringExtra("ARTICLE_GUID"))

        history.onOptionsItemSelected(RoboMenuItem(R.id.action_delete_history))
        answer()
        // After the confirm, the modern key reads back as null, so clearing removes the value
        // rather than storing an empty list.
        assertNull(getSharedPrefString(app.getString(R.string.SAVE_HISTORY_MODERN), app))
        val nothing = history.findViewById<ScrollView>(R.id.nothingHistory)
        assertEquals(View.VISIBLE, nothing.visibility)
        assertEquals(View.GONE, rv.visibility)
        assertEquals("Список пуст", (nothing.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun eachDayGetsItsOwnHeader() {
        // Traced: today holds art5 at 10:00 and art3 at 09:00, yesterday holds art2 at 12:00 and
        // art12 at 08:00, and two days ago holds art1. Each day gets one header, and days run
        // newest first, as do articles within a day.
        store(art1 to at(2, 10), art5 to at(0, 10), art2 to at(1, 12), art12 to at(1, 8), art3 to at(0, 9))
        val rv = launch(HistoryActivity::class.java).findViewById<RecyclerView>(R.id.historyRecycler)
        assertEquals(listOf(day(at(0, 0)), "Статья 5. Соблюдение и уважение прав и свобод человека и гражданина",
            "Статья 3. Правовая основа деятельности полиции",
            day(at(1, 0)), "Статья 2. Основные направления деятельности полиции", "Статья 12. Обязанности полиции",
            day(at(2, 0)), "Статья 1. Назначение полиции"), rows(rv))
    }

    @Test
    fun oldFormatHistoryIsMigratedOnOpening() {
        // The old format is a list of JavaHistoryClass written with plain Gson under the
        // SAVE_HISTORY key. art2 at 12:00 then shows above art12 at 10:00.
        val old = listOf(JavaHistoryClass().apply { guid = art12; dateView = at(0, 10) },
            JavaHistoryClass().apply { guid = art2; dateView = at(0, 12) })
        val oldKey = app.getString(R.string.SAVE_HISTORY)
        setSharedPrefString(oldKey, GsonBuilder().create().toJson(old), app)

        val rv = launch(HistoryActivity::class.java).findViewById<RecyclerView>(R.id.historyRecycler)
        assertEquals(listOf(day(at(0, 0)), "Статья 2. Основные направления деятельности полиции",
            "Статья 12. Обязанности полиции"), rows(rv))
        // Opening the screen both removes the old key and writes the entries under the modern key.
        assertNull(getSharedPrefString(oldKey, app))
        assertTrue(getSharedPrefString(app.getString(R.string.SAVE_HISTORY_MODERN), app)!!.contains(art12))

        // An unreadable old value is dropped and leaves the history empty.
        setSharedPrefString(app.getString(R.string.SAVE_HISTORY_MODERN), null, app)
        setSharedPrefString(oldKey, "not json", app)
        val empty = launch(HistoryActivity::class.java)
        // The unreadable old value is removed as well, and the screen shows its empty panel.
        assertNull(getSharedPrefString(oldKey, app))
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.nothingHistory).visibility)
    }

    @Test
    fun noHistoryShowsEmptyPanelAndClearSaysEmpty() {
        val history = launch(HistoryActivity::class.java)
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.nothingHistory).visibility)
        // With no history stored, the clear action gives the empty-list toast.
        history.onOptionsItemSelected(RoboMenuItem(R.id.action_delete_history))
        assertEquals("Список пуст", ShadowToast.getTextOfLatestToast())
    }
}
