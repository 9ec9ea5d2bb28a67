/*
 * Checks that choices made in SettingsActivity are written to the "SharedPref" preferences and
 * take effect on other screens. The font choice sizes text elsewhere, the history limit trims the
 * stored history to its newest entries, and the full-screen switch applies to every screen. choose
 * clicks an item in the latest AlertDialog list by index.
 */
package belvarel.vitaly.zakonpolice.activities

import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.adapters.laidOutRows
import belvarel.vitaly.zakonpolice.adapters.rowText
import belvarel.vitaly.zakonpolice.idleUntil
import belvarel.vitaly.zakonpolice.launch
import belvarel.vitaly.zakonpolice.next
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun choose(index: Int) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // getView builds a real row for the item, so a click handler that reads the view receives
        // one instead of null.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
    }

    @Test
    fun fontAndHistorySizeAreStoredAndUsed() {
        val main = launch(MainActivity::class.java)
        shadowOf(main).clickMenuItem(android.R.id.home)
        // Settings is reached the way a user would, through the "Настройки" row of the home
        // screen's navigation drawer.
        laidOutRows(main.findViewById<RecyclerView>(R.id.mainNavigationMenu)).first { rowText(it) == "Настройки" }.performClick()
        val settings = next<SettingsActivity>(main)

        settings.findViewById<View>(R.id.fontPanelSettings).performClick()
        choose(2)
        assertEquals("Крупный", settings.findViewById<TextView>(R.id.fontSettingsText).text.toString())
        // Index 2 ("Крупный") is read back by a freshly launched ContentActivity as 22f.
        assertEquals(22f, launch(ContentActivity::class.java).findViewById<TextView>(R.id.contentFilterText).textSize)

        // 250 viewed articles, one a second; choosing 200 keeps the 200 newest.
        val prefs = settings.getSharedPreferences("SharedPref", 0)
        // Entry it is viewed at minute it/60, second it%60, so g0 is at 00:00:00 and g249 at
        // 00:04:09; a higher guid number is always a newer view.
        val history = (0 until 250).joinToString(",", "[", "]") {
            "{\"guid\":\"g$it\",\"dateView\":\"01.01.2020 00:%02d:%02d.000\",\"head\":false}".format(it / 60, it % 60)
        }
        prefs.edit().putString("SAVE_HISTORY_MODERN", history).commit()
        // Without this pause, the panel click right after the dialog would fall inside the click
        // block and be ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the click block lifts
        settings.findViewById<View>(R.id.historySettingsPanel).performClick()
        // Index 1 is the 200-article limit.
        choose(1)
        assertEquals("200 статей", settings.findViewById<TextView>(R.id.historySettingsText).text.toString())
        val kept = Regex("\"guid\":\"g(\\d+)\"").findAll(prefs.getString("SAVE_HISTORY_MODERN", "")!!).map { it.groupValues[1].toInt() }.toList()
        // Sorted because only which entries remain is checked, not their stored order; the newest
        // 200 are g50 to g249.
        assertEquals((50 until 250).toList(), kept.sorted())
        // A new SettingsActivity shows the stored limit, proving it was saved and not only shown.
        assertEquals("200 статей", launch(SettingsActivity::class.java).findViewById<TextView>(R.id.historySettingsText).text.toString())

        // 350 viewed articles; choosing 300 keeps the 300 newest.
        prefs.edit().putString("SAVE_HISTORY_MODERN", (0 until 350).joinToString(",", "[", "]") {
            "{\"guid\":\"g$it\",\"dateView\":\"01.01.2020 00:%02d:%02d.000\",\"head\":false}".format(it / 60, it % 60)
        }).commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        settings.findViewById<View>(R.id.historySettingsPanel).performClick()
        choose(2)
        assertEquals("300 статей", settings.findViewById<TextView>(R.id.historySettingsText).text.toString())
        val kept300 = Regex("\"guid\":\"g(\\d+)\"").findAll(prefs.getString("SAVE_HISTORY_MODERN", "")!!).map { it.groupValues[1].toInt() }.toList()
        // Index 2 is 300, so of 350 entries g50 to g349 remain.
        assertEquals((50 until 350).toList(), kept300.sorted())
    }

    @Test
    fun fullScreenModeOpensEachScreenFullScreenUnderItsToolbar() {
        // The switch is turned on once; every screen launched afterwards must pick it up.
        launch(SettingsActivity::class.java).findViewById<View>(R.id.fullScreenSwitch).performClick()
        val links = launch(LinksActivity::class.java)
        // The links list fills asynchronously, so the test waits for a row before clicking it to
        // open a DocumentActivity.
        idleUntil { links.findViewById<RecyclerView>(R.id.linksRecycler).childCount > 0 }
        links.findViewById<RecyclerView>(R.id.linksRecycler).getChildAt(0).performClick()
        val screens = listOf(AboutActivity::class.java, ArticleActivity::class.java, ContentActivity::class.java,
            FavoriteActivity::class.java, HistoryActivity::class.java, NoteActivity::class.java,
            ProductActivity::class.java, SearchActivity::class.java).map { launch(it) } + links + next<DocumentActivity>(links)
        screens.forEach { screen: AppCompatActivity ->
            assertTrue(screen.javaClass.simpleName, screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
            assertNotNull(screen.javaClass.simpleName, screen.supportActionBar)
        }
    }
}
