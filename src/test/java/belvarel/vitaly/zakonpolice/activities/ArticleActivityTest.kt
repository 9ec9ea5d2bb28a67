/*
 * Robolectric tests of the article reader. They cover opening an article from the contents,
 * chapter tabs and paging, favourites, notes on the page, back navigation, the history cap,
 * sharing, error mail and the ad request. ArticleScreen opens the reader through the ARTICLE_GUID
 * extra and waits for the tab bar. Tests seed and read the SharedPref preferences directly.
 */
package belvarel.vitaly.zakonpolice.activities

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager.widget.ViewPager
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.activities.ArticleScreen.A1
import belvarel.vitaly.zakonpolice.activities.ArticleScreen.A5
import belvarel.vitaly.zakonpolice.activities.ArticleScreen.open
import belvarel.vitaly.zakonpolice.activities.ArticleScreen.page
import belvarel.vitaly.zakonpolice.activities.ArticleScreen.prefs
import belvarel.vitaly.zakonpolice.activities.ArticleScreen.text
import belvarel.vitaly.zakonpolice.classes.HistoryClass
import belvarel.vitaly.zakonpolice.answer
import belvarel.vitaly.zakonpolice.saveNoteDialog
import belvarel.vitaly.zakonpolice.idleUntil
import belvarel.vitaly.zakonpolice.launch
import belvarel.vitaly.zakonpolice.next
import belvarel.vitaly.zakonpolice.services.getAllFavoriteArticleGuids
import belvarel.vitaly.zakonpolice.services.getNotesByArticleGuid
import belvarel.vitaly.zakonpolice.services.saveNote
import com.google.android.material.tabs.TabLayout
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Date

/** The article screen opened the way the other screens open it, and its parts the tests read. */
object ArticleScreen {
    /**
     * GUIDs the tests treat as articles 1 and 5; the pager shows page 0 for A1 and page 4 for A5.
     */
    const val A1 = "a0000000-0000-4000-8000-000000000001"
    const val A5 = "a0000000-0000-4000-8000-000000000005"

    /**
     * Without a search the extra is left out entirely, not set to null.
     */
    fun open(guid: String, search: String? = null): ArticleActivity {
        val app = InstrumentationRegistry.getInstrumentation().targetContext
        val intent = Intent(app, ArticleActivity::class.java).putExtra("ARTICLE_GUID", guid)
        if (search != null) intent.putExtra("ARTICLE_EXTRA_SEARCH", search)
        val a = launch(ArticleActivity::class.java, intent)
        // Waiting for the tab bar keeps tests from reading pages before the reader has filled
        // them.
        idleUntil { a.findViewById<TabLayout>(R.id.articleTab).visibility == View.VISIBLE }
        return a
    }

    /** The page on screen: the only resumed article fragment. */
    fun page(a: ArticleActivity): View = a.supportFragmentManager.fragments.single { it.isResumed }.requireView()

    /**
     * The article text of the page on screen; page throws unless exactly one page is resumed.
     */
    fun text(a: ArticleActivity): TextView = page(a).findViewById(R.id.articleTextView)

    /**
     * The preference file the reader reads, so settings such as BACK_VIEW_MODE take effect when
     * written here.
     */
    fun prefs(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("SharedPref", Activity.MODE_PRIVATE)
}

@RunWith(RobolectricTestRunner::class)
class ArticleActivityTest {

    private fun notes(a: ArticleActivity): RecyclerView = a.findViewById(R.id.noteRecycler)

    /**
     * Goes from the main screen through the contents to the article at contents position 6. It
     * then checks the tabs, the title, the text, toggling the favourite and the history record.
     */
    @Test
    fun readerOpensChosenArticleWithChapterTabsTextFavouriteAndHistory() {
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.articlesButton).performClick()
        val content = next<ContentActivity>(main)
        val list = content.findViewById<RecyclerView>(R.id.contentRecycler)
        // Chapter 1 header, articles 1-4, chapter 2 header, article 5.
        idleUntil { list.adapter != null }
        // Index 6 in that order is article 5, which must be scrolled into view before its holder
        // exists.
        list.scrollToPosition(6)
        idleUntil { list.findViewHolderForAdapterPosition(6) != null }
        list.findViewHolderForAdapterPosition(6)!!.itemView.performClick()
        val a = next<ArticleActivity>(content)

        val tabs = a.findViewById<TabLayout>(R.id.articleTab)
        idleUntil { tabs.visibility == View.VISIBLE }
        // Six tabs, one for each article of the chapters (1-5 and 12); article 5 is the fifth, so
        // index 4 is selected.
        assertEquals(6, tabs.tabCount)
        assertEquals("Статья 12", tabs.getTabAt(5)!!.text)
        assertEquals(4, tabs.selectedTabPosition)
        assertEquals(4, a.findViewById<ViewPager>(R.id.articlePager).currentItem)
        assertEquals("Глава 2", a.supportActionBar!!.title)
        assertEquals("Принципы деятельности полиции", a.supportActionBar!!.subtitle)
        assertTrue(a.findViewById<TextView>(R.id.articleSmallText).text.startsWith("Статья 5. Соблюдение"))
        assertTrue(text(a).text.contains("Полиция уважает права человека."))

        val star = a.findViewById<Toolbar>(R.id.articleToolbar).menu.findItem(R.id.action_favorite_article)
        // Toggling twice checks both directions: the menu title flips, and the favourite list
        // gains and then loses A5.
        a.onOptionsItemSelected(star)
        assertEquals("Убрать из избранного", star.title)
        assertEquals(listOf(A5), getAllFavoriteArticleGuids(a))
        a.onOptionsItemSelected(star)
        assertEquals("Добавить в избранное", star.title)
        assertTrue(getAllFavoriteArticleGuids(a).isEmpty())

        // The view is recorded in the background, so pausing (which saves) is repeated until it is in.
        idleUntil {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a)
            prefs().getString("SAVE_HISTORY_MODERN", null)?.contains(A5) == true
        }
    }

    /**
     * Adds, edits and deletes a note, then deletes all notes on article 5's page. It checks the
     * list, the empty panel and the page's note mark, and finally a fast page change.
     */
    @Test
    fun notesAreAddedEditedDeletedAndMarkedOnThePage() {
        // A note on article 1 exists from the start, so every check below also shows that article
        // 5's page ignores it.
        saveNote(RuntimeEnvironment.getApplication(), "К статье 1", A1)
        val a = open(A5)
        shadowOf(a).clickMenuItem(R.id.action_note_article)
        val mark = page(a).findViewById<View>(R.id.articleNoteExist)
        assertEquals(View.GONE, mark.visibility)

        a.findViewById<View>(R.id.addNoteButton).performClick()
        saveNoteDialog(a, "ADD_NOTE_DIALOG_TAG", "Первая заметка")
        // Saving runs in the background, so the new row has to be waited for.
        idleUntil { notes(a).findViewHolderForAdapterPosition(0) != null }
        val row = notes(a).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("• Первая заметка", row.findViewById<TextView>(R.id.noteDataText).text.toString())
        assertEquals(View.VISIBLE, mark.visibility)

        // Tapping a row opens the update dialog for that note.
        row.performClick()
        saveNoteDialog(a, "UPDATE_NOTE_DIALOG_TAG", "Исправленная заметка")
        idleUntil { true }
        assertEquals(listOf("Исправленная заметка"), getNotesByArticleGuid(a, A5).map { it.data })
        assertEquals("• Исправленная заметка",
            notes(a).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.noteDataText).text.toString())

        // The row's delete view asks for confirmation, and answer presses the positive button.
        notes(a).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.deleteView).performClick()
        answer()
        assertTrue(getNotesByArticleGuid(a, A5).isEmpty())
        assertEquals(0, notes(a).adapter!!.itemCount)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.nothingNote).visibility)
        assertEquals(View.GONE, mark.visibility)

        a.findViewById<View>(R.id.addNoteButton).performClick()
        saveNoteDialog(a, "ADD_NOTE_DIALOG_TAG", "Раз")
        a.findViewById<View>(R.id.addNoteButton).performClick()
        saveNoteDialog(a, "ADD_NOTE_DIALOG_TAG", "Два")
        assertEquals(2, notes(a).adapter!!.itemCount)
        a.findViewById<View>(R.id.deleteAllNote).performClick()
        answer()
        assertTrue(getNotesByArticleGuid(a, A5).isEmpty())
        assertEquals(0, notes(a).adapter!!.itemCount)
        assertEquals(View.GONE, mark.visibility)

        // Paging on before article 1's notes have loaded: they don't land on article 5's page.
        val pager = a.findViewById<ViewPager>(R.id.articlePager)
        pager.currentItem = 0
        pager.currentItem = 4
        // The real sleep gives article 1's background load time to finish while page 4 is shown,
        // so a late result would land before the check.
        Thread.sleep(300)
        idleUntil { true }
        assertEquals(0, notes(a).adapter!!.itemCount)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.nothingNote).visibility)
    }

    /**
     * With BACK_VIEW_MODE on, back first returns to the article viewed before and only then
     * closes; with it off, back closes at once.
     */
    @Test
    fun backReturnsToPreviousArticleOnlyWhenSettingOn() {
        // commit writes synchronously, so the setting is in place before the reader starts.
        prefs().edit().putBoolean("BACK_VIEW_MODE", true).commit()
        val a = open(A1)
        val pager = a.findViewById<ViewPager>(R.id.articlePager)
        a.findViewById<TabLayout>(R.id.articleTab).getTabAt(4)!!.select()
        assertEquals(4, pager.currentItem)
        // The first back takes the pager from page 4 to A1's page 0.
        a.onBackPressed()
        assertEquals(0, pager.currentItem)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)

        prefs().edit().putBoolean("BACK_VIEW_MODE", false).commit()
        val b = open(A1)
        b.findViewById<TabLayout>(R.id.articleTab).getTabAt(4)!!.select()
        b.onBackPressed()
        assertTrue(b.isFinishing)
    }

    /**
     * Seeds a full history with the cap at 100; recording A5 must push out the oldest entry.
     */
    @Test
    fun globalHistoryIsCappedByHistorySize() {
        // The date pattern must match the one used for the stored history, or neither side can
        // read the other's JSON.
        val gson = GsonBuilder().setDateFormat("dd.MM.yyyy HH:mm:ss.SSS").create()
        // A full history of 100 other entries, the oldest one named "oldest".
        val full = (0 until 100).map { i ->
            HistoryClass().apply { guid = if (i == 0) "oldest" else "g$i"; dateView = Date(1_000_000L + i * 1000L) }
        }
        // Example: entry i is viewed at 1 000 000 + 1000·i ms, so i = 0 ("oldest") is at 1 000 000
        // and i = 99 at 1 099 000; adding A5 must drop i = 0.
        prefs().edit().putInt("HISTORY_SIZE_PREF", 100).putString("SAVE_HISTORY_MODERN", gson.toJson(full)).commit()

        val a = open(A5)
        idleUntil {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a)
            prefs().getString("SAVE_HISTORY_MODERN", null)!!.contains(A5)
        }
        val saved: List<HistoryClass> = gson.fromJson(prefs().getString("SAVE_HISTORY_MODERN", null),
            object : TypeToken<List<HistoryClass>>() {}.type)
        // The size stays at the cap and the oldest GUID is gone, so entries are removed from the
        // old end.
        assertEquals(100, saved.size)
        assertFalse(saved.any { it.guid == "oldest" })
    }

    /**
     * Share sends the article as plain text headed by the app name. The error menu starts a mail
     * whose subject ends with the article number and GUID.
     */
    @Test
    fun shareAndErrorReportStartMailAndShareIntents() {
        val a = open(A5)
        shadowOf(a).clickMenuItem(R.id.action_share_article)
        // Both intents are wrapped in a chooser, and the inner intent is in EXTRA_INTENT.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Закон о полиции\n"))
        assertTrue(text.contains("Полиция уважает права человека.") && !text.contains("<p>"))

        shadowOf(a).clickMenuItem(R.id.action_error_article)
        val mail = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("message/rfc822", mail.type)
        assertEquals("developer@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.endsWith("статья - 5 [$A5]"))
    }

    /**
     * The ad request's load error in the log shows that the request was made; the home item then
     * finishes the reader.
     */
    @Test
    fun interstitialIsRequestedAndLeavingFinishes() {
        // Clearing the log first keeps earlier tests' entries out of the check.
        ShadowLog.clear()
        val a = open(A5)
        assertTrue(ShadowLog.getLogsForTag("YANDEX").any { it.msg.startsWith("Ошибка загрузки") })
        shadowOf(a).clickMenuItem(android.R.id.home)
        assertTrue(a.isFinishing)
    }
}
