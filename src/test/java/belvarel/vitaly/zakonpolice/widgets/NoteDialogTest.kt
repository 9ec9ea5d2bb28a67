/*
 * Drives the note dialog on the article screen for A5. A blank note is refused with a toast, saves
 * nothing and leaves the dialog open. Then a text full of quotes is saved unchanged and the dialog
 * closes.
 */
package belvarel.vitaly.zakonpolice.widgets

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.activities.ArticleScreen.A5
import belvarel.vitaly.zakonpolice.activities.ArticleScreen.open
import belvarel.vitaly.zakonpolice.idleUntil
import belvarel.vitaly.zakonpolice.services.getNotesByArticleGuid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NoteDialogTest {

    @Test
    fun blankNoteIsRefusedAndQuotesAreStoredIntact() {
        val a = open(A5)
        a.findViewById<View>(R.id.addNoteButton).performClick()
        idleUntil { a.supportFragmentManager.findFragmentByTag("ADD_NOTE_DIALOG_TAG") != null }
        // The fragment found by its tag is cast to reach its AlertDialog's buttons and the
        // noteAddData field.
        val d = (a.supportFragmentManager.findFragmentByTag("ADD_NOTE_DIALOG_TAG") as NoteDialog).dialog as AlertDialog
        val field = d.findViewById<EditText>(R.id.noteAddData)!!

        // Spaces only, so a whitespace-only string, not just an empty one, counts as blank.
        field.setText("   ")
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idleUntil { true }
        assertEquals("Текст заметки пуст", ShadowToast.getTextOfLatestToast())
        assertTrue(getNotesByArticleGuid(a, A5).isEmpty())
        assertNotNull(a.supportFragmentManager.findFragmentByTag("ADD_NOTE_DIALOG_TAG"))

        // Single quotes, double quotes and an apostrophe inside a word must all reach storage and
        // come back exactly as typed.
        val quoted = "Статья 'пятая' и \"кавычки\" O'Brien"
        field.setText(quoted)
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idleUntil { a.supportFragmentManager.findFragmentByTag("ADD_NOTE_DIALOG_TAG") == null }
        // Exactly one note is stored, so the refused blank attempt added none.
        assertEquals(listOf(quoted), getNotesByArticleGuid(a, A5).map { it.data })
    }
}
