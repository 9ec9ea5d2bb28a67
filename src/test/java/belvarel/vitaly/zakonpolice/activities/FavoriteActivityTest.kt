/*
 * Robolectric tests drive the favourites screen from the main screen and check it against the
 * stored favourites and notes. Favourites and a note are written through the services functions
 * before the screen opens, so the list is built from storage at start. The first test takes one
 * screen through several steps in turn: showing rows, opening an article, removing by the star,
 * reloading on a local broadcast and clearing after a confirm. Each step relies on the list the
 * step before left. The second test covers a fresh start with nothing stored.
 */
package belvarel.vitaly.zakonpolice.activities

import android.content.Intent
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.answer
import belvarel.vitaly.zakonpolice.row
import belvarel.vitaly.zakonpolice.idleUntil
import belvarel.vitaly.zakonpolice.launch
import belvarel.vitaly.zakonpolice.next
import belvarel.vitaly.zakonpolice.services.addFavorite
import belvarel.vitaly.zakonpolice.services.getAllFavoriteArticleGuids
import belvarel.vitaly.zakonpolice.services.saveNote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FavoriteActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val art1 = "a0000000-0000-4000-8000-000000000001"
    private val art5 = "a0000000-0000-4000-8000-000000000005"
    private val art12 = "a0000000-0000-4000-8000-000000000012"

    /**
     * Reads the text of the TextView with the given id inside one row, as a String so it can be
     * compared with assertEquals.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun favouritesShowRemoveReloadAndClear() {
        val main = launch(MainActivity::class.java)
        addFavorite(app, art5)
        addFavorite(app, art1)
        saveNote(app, "моя заметка", art5)
        main.findViewById<View>(R.id.favoriteButton).performClick()
        val fav = next<FavoriteActivity>(main)
        val rv = fav.findViewById<RecyclerView>(R.id.favoriteRecycler)

        // Rows follow article number, not the order of addFavorite: art5 was added before art1,
        // yet Статья 1 is at index 0 and Статья 5 at index 1.
        assertEquals(2, rv.adapter!!.itemCount)
        val first = row(rv, 0)
        val second = row(rv, 1)
        assertEquals("Статья 1", text(first, R.id.favoriteNameText))
        assertEquals("Статья 5", text(second, R.id.favoriteNameText))
        // A row's dateFavoriteText view holds the opening of the article text. Its dateSmallText
        // holds the date the favourite was added, in the default locale's medium format, which is
        // today here because the favourite was just added.
        assertTrue(text(second, R.id.dateFavoriteText).startsWith("Пример текста. Полиция уважает права человека."))
        assertEquals("Добавлено " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date()),
            text(second, R.id.dateSmallText))
        // The note icon shows only on the art5 row, the one that got a note through saveNote.
        assertEquals(View.GONE, first.findViewById<View>(R.id.noteFavoriteImage).visibility)
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.noteFavoriteImage).visibility)

        // A tap opens the article.
        second.performClick()
        assertEquals(art5, shadowOf(fav).nextStartedActivity.getStringExtra("ARTICLE_GUID"))

        // The star removes the favourite from the list and from storage.
        first.findViewById<View>(R.id.favoritePic).performClick()
        // The count is waited for with idleUntil rather than read at once. The stored guids are
        // then checked, so the star must change storage as well as the list.
        idleUntil { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf(art5), getAllFavoriteArticleGuids(app))
        assertEquals("Статья 5", text(row(rv, 0), R.id.favoriteNameText))

        // A favourite added elsewhere shows after the broadcast.
        addFavorite(app, art12)
        // The broadcast action is the update_favorite_receiver string. art12 is already in storage
        // and lands at index 1, after art5, again in article order rather than add order.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(app.getString(R.string.update_favorite_receiver)))
        idleUntil { rv.adapter!!.itemCount == 2 }
        assertEquals("Статья 12", text(row(rv, 1), R.id.favoriteNameText))

        // Clear all, after confirming.
        fav.onOptionsItemSelected(RoboMenuItem(R.id.action_delete_favorite))
        // The confirm is given through answer(). After it, storage must be empty, the list hidden
        // and the nothingFavorite panel shown with the empty-list text in its first child.
        answer()
        assertTrue(getAllFavoriteArticleGuids(app).isEmpty())
        assertEquals(View.GONE, rv.visibility)
        val nothing = fav.findViewById<ScrollView>(R.id.nothingFavorite)
        assertEquals(View.VISIBLE, nothing.visibility)
        assertEquals("Список пуст", (nothing.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun noFavouritesShowEmptyPanelAndClearSaysEmpty() {
        val fav = launch(FavoriteActivity::class.java)
        assertEquals(View.VISIBLE, fav.findViewById<View>(R.id.nothingFavorite).visibility)
        assertEquals(View.GONE, fav.findViewById<View>(R.id.favoriteRecycler).visibility)
        // With no favourites stored, the clear action gives the empty-list toast, and no answer()
        // call is made.
        fav.onOptionsItemSelected(RoboMenuItem(R.id.action_delete_favorite))
        assertEquals("Список пуст", ShadowToast.getTextOfLatestToast())
    }
}
