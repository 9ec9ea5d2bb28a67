/*
 * Robolectric tests drive the notebook screen. It lists notes in groups: general notes under their
 * own header come first, then each article's notes under the article name, with an empty row at
 * the end. rows() flattens the list into strings, so whole lists can be compared after each step.
 * Notes are stored through the services functions or added through the dialogs the screen opens.
 * Search, deletion and recreation are checked against the same flattened form.
 */
package belvarel.vitaly.zakonpolice.activities

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.answer
import belvarel.vitaly.zakonpolice.row
import belvarel.vitaly.zakonpolice.saveNoteDialog
import belvarel.vitaly.zakonpolice.passClickBlock
import belvarel.vitaly.zakonpolice.idleUntil
import belvarel.vitaly.zakonpolice.launch
import belvarel.vitaly.zakonpolice.next
import belvarel.vitaly.zakonpolice.services.getAllNotes
import belvarel.vitaly.zakonpolice.services.saveGlobalNote
import belvarel.vitaly.zakonpolice.services.saveNote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class NoteActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val art5 = "a0000000-0000-4000-8000-000000000005"
    private val art5Name = "Статья 5. Соблюдение и уважение прав и свобод человека и гражданина"

    /** Header texts, "• note" texts, and "-" for the empty row at the end. */
    private fun rows(rv: RecyclerView): List<String> = (0 until rv.adapter!!.itemCount).map { i ->
        val v = row(rv, i)
        (v.findViewById<TextView>(R.id.headerNotesText) ?: v.findViewById<TextView>(R.id.noteDataText))
            ?.text?.toString() ?: "-"
    }


    @Test
    fun notebookAddsEditsSearchesAndDeletes() {
        val main = launch(MainActivity::class.java)
        saveNote(app, "Проверить документы", art5)
        main.findViewById<View>(R.id.editBottom).performClick()
        val note = next<NoteActivity>(main)
        val rv = note.findViewById<RecyclerView>(R.id.myNoteRecycler)
        // A single article note gives the article header, the note with its bullet, and the
        // closing empty row.
        assertEquals(listOf(art5Name, "• Проверить документы", "-"), rows(rv))

        note.findViewById<View>(R.id.addFloatButton).performClick()
        saveNoteDialog(note, "ADD_NOTE_DIALOG_TAG", "Купить блокнот")
        // The new general note gets the Общие заметки header, placed above the article group.
        assertEquals(listOf("Общие заметки", "• Купить блокнот", art5Name, "• Проверить документы", "-"), rows(rv))

        // Edit the global note.
        row(rv, 1).performClick()
        saveNoteDialog(note, "NOTE_DIALOG_TAG", "Купить два блокнота")
        assertEquals("• Купить два блокнота", rows(rv)[1])

        // An article's header opens the article.
        row(rv, 2).performClick()
        // After the general group, position 2 is the art5 header, so the started activity must
        // carry art5's guid. passClickBlock runs before the next tap.
        assertEquals(art5, shadowOf(note).nextStartedActivity.getStringExtra("ARTICLE_GUID"))
        passClickBlock()

        // Search: only the matching note under its header, the match highlighted.
        note.onOptionsItemSelected(RoboMenuItem(R.id.action_search_note))
        assertEquals(View.VISIBLE, note.findViewById<View>(R.id.searchLayout).visibility)
        // The query is in upper case yet matches "документы", so matching ignores case. The
        // general note has no match and is dropped together with its header.
        note.findViewById<EditText>(R.id.searchText).setText("ДОКУМ")
        idleUntil { true }
        assertEquals(listOf(art5Name, "• Проверить документы", "-"), rows(rv))
        val shown = row(rv, 1).findViewById<TextView>(R.id.noteDataText).text as Spanned
        val span = shown.getSpans(0, shown.length, ForegroundColorSpan::class.java).single()
        // The single coloured span covers the matched part in the note's own lower-case letters.
        assertEquals("докум", shown.substring(shown.getSpanStart(span), shown.getSpanEnd(span)))
        note.findViewById<EditText>(R.id.searchText).setText("")
        idleUntil { true }

        // Delete one, after confirming.
        row(rv, 3).findViewById<View>(R.id.deleteView).performClick()
        // Row 3 is the art5 note. Once it is deleted, its article has no notes left, so the art5
        // header goes too.
        answer()
        assertEquals(listOf("Общие заметки", "• Купить два блокнота", "-"), rows(rv))

        // Delete all.
        note.onOptionsItemSelected(RoboMenuItem(R.id.action_delete_note))
        answer()
        // After the confirm, storage is empty and the list is replaced by the myNothingNote text.
        assertTrue(getAllNotes(app).isEmpty())
        assertEquals(View.GONE, rv.visibility)
        val nothing = note.findViewById<TextView>(R.id.myNothingNote)
        assertEquals(View.VISIBLE, nothing.visibility)
        assertEquals("Заметок нет", nothing.text.toString())
    }

    @Test
    fun noNotesShowEmptyPanelUntilTheFirstIsAdded() {
        val note = launch(NoteActivity::class.java)
        assertEquals(View.VISIBLE, note.findViewById<View>(R.id.myNothingNote).visibility)
        note.onOptionsItemSelected(RoboMenuItem(R.id.action_delete_note))
        // With no notes stored, the delete-all action gives the no-notes toast.
        assertEquals("Заметок нет", ShadowToast.getTextOfLatestToast())

        // The first note builds the list from nothing.
        note.findViewById<View>(R.id.addFloatButton).performClick()
        saveNoteDialog(note, "ADD_NOTE_DIALOG_TAG", "Первая")
        assertEquals(View.GONE, note.findViewById<View>(R.id.myNothingNote).visibility)
        // The first note hides the empty panel and builds the header, the note and the closing
        // row.
        assertEquals(listOf("Общие заметки", "• Первая", "-"), rows(note.findViewById(R.id.myNoteRecycler)))
    }

    @Test
    fun searchIsKeptAcrossRecreation() {
        saveGlobalNote(app, "первая запись", Date())
        saveNote(app, "вторая запись", art5)
        val controller = Robolectric.buildActivity(NoteActivity::class.java).setup()
        controller.get().onOptionsItemSelected(RoboMenuItem(R.id.action_search_note))
        controller.get().findViewById<EditText>(R.id.searchText).setText("втор")
        idleUntil { true }

        // recreate() destroys and rebuilds the activity. The open search field, its query and the
        // filtered list must all survive.
        controller.recreate()
        idleUntil { true }
        val again = controller.get()
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.searchLayout).visibility)
        assertEquals("втор", again.findViewById<EditText>(R.id.searchText).text.toString())
        // Only the art5 note matches "втор", so the general note and its header are not shown.
        assertEquals(listOf(art5Name, "• вторая запись", "-"), rows(again.findViewById(R.id.myNoteRecycler)))
    }

    @Test
    fun addButtonHidesWhileListScrollsDownAndReturns() {
        // Thirty notes make the list long enough to scroll.
        repeat(30) { saveGlobalNote(app, "заметка $it", Date()) }
        val note = launch(NoteActivity::class.java)
        val rv = note.findViewById<RecyclerView>(R.id.myNoteRecycler)
        val fab = note.findViewById<View>(R.id.addFloatButton)
        // row(rv, 0) is read first, so the list has rows before it is scrolled.
        row(rv, 0)
        assertEquals(View.VISIBLE, fab.visibility)

        rv.nestedScrollBy(0, 200)
        passClickBlock()
        // Scrolling down hides the button as INVISIBLE, not GONE. Scrolling back up by a smaller
        // distance shows it again.
        assertEquals(View.INVISIBLE, fab.visibility)

        rv.nestedScrollBy(0, -100)
        passClickBlock()
        assertEquals(View.VISIBLE, fab.visibility)
    }
}
