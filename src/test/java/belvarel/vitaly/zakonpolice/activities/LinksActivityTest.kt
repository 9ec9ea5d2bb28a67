/*
 * A Robolectric test follows both lists that LinksActivity shows: useful documents, reached
 * through the navigation drawer, and recent changes, reached through the bottom button. Each list
 * is read by names() and must hold two rows in a set order. Tapping a row opens DocumentActivity
 * with that entry's text. For the document, the one clickable link in its text must start
 * ArticleActivity with the guid of article 12.
 */
package belvarel.vitaly.zakonpolice.activities

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.idleUntil
import belvarel.vitaly.zakonpolice.launch
import belvarel.vitaly.zakonpolice.next
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class LinksActivityTest {

    /**
     * Reads only the rows attached to the recycler, so every expected row must be laid out on
     * screen.
     */
    private fun names(links: LinksActivity): List<String> {
        val recycler = links.findViewById<RecyclerView>(R.id.linksRecycler)
        return (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(R.id.linkNameText).text.toString() }
    }

    @Test
    fun documentsAndChangesListNewestFirstAndOpenTheirTexts() {
        val main = launch(MainActivity::class.java)
        // The home item opens the drawer. Its menu fills later, so its rows are waited for before
        // the item with the documents caption is found and clicked.
        main.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        val drawer = main.findViewById<RecyclerView>(R.id.mainNavigationMenu)
        idleUntil { drawer.childCount > 0 }
        (0 until drawer.childCount).map { drawer.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.navigationItemText)?.text == "ПОЛЕЗНЫЕ ДОКУМЕНТЫ" }.performClick()

        val docs = next<LinksActivity>(main)
        idleUntil { docs.findViewById<RecyclerView>(R.id.linksRecycler).childCount == 2 }
        assertEquals("Полезные документы", docs.supportActionBar!!.title)
        assertEquals(listOf("Обращение в полицию", "Как пользоваться справочником"), names(docs))

        docs.findViewById<RecyclerView>(R.id.linksRecycler).getChildAt(0).performClick()
        val doc = next<DocumentActivity>(docs)
        // The subtitle is set after the activity starts, so it is waited for before it is
        // compared.
        idleUntil { doc.supportActionBar!!.subtitle != null }
        assertEquals("Обращение в полицию", doc.supportActionBar!!.subtitle)
        // The text is read as Spanned so its ClickableSpan can be clicked below. single() fails
        // unless there is exactly one such span.
        val text = doc.findViewById<TextView>(R.id.documentTextView).text as Spanned
        assertTrue(text.toString(), text.startsWith("Пример документа. Что полиция должна сделать"))
        // The in-text link to article 12 opens that article.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(doc.findViewById(R.id.documentTextView))
        val article = shadowOf(doc).nextStartedActivity
        assertEquals(ArticleActivity::class.java.name, article.component!!.className)
        assertEquals("a0000000-0000-4000-8000-000000000012", article.getStringExtra("ARTICLE_GUID"))

        main.findViewById<View>(R.id.updatesBottom).performClick()
        val changes = next<LinksActivity>(main)
        idleUntil { changes.findViewById<RecyclerView>(R.id.linksRecycler).childCount == 2 }
        assertEquals("Последние изменения", changes.supportActionBar!!.title)
        // The newest entry comes first: the example change is listed above the first edition, and
        // the second row opens the first edition's text.
        assertEquals(listOf("Пример изменений", "Первоначальная редакция"), names(changes))
        changes.findViewById<RecyclerView>(R.id.linksRecycler).getChildAt(1).performClick()
        val change = next<DocumentActivity>(changes)
        assertTrue(change.findViewById<TextView>(R.id.documentTextView).text.contains("Закон подписан 7 февраля 2011 года"))
    }
}
