/*
 * Saves one general note and notes on articles 5 and 1, then filters NoteAdapter and reads back
 * the same list the adapter changes in place. Note rows are compared by their searchData, which
 * carries the highlight markup, and header rows by their data. The checks cover case-insensitive
 * matching, headers dropping out, counts with and without the trailing empty row, no stacked
 * marks, and full restore.
 */
package belvarel.vitaly.zakonpolice.adapters

import belvarel.vitaly.zakonpolice.classes.NoteClass
import belvarel.vitaly.zakonpolice.enums.NoteTypeEnum
import belvarel.vitaly.zakonpolice.listeners.OnNoteClickListener
import belvarel.vitaly.zakonpolice.services.getAllNotes
import belvarel.vitaly.zakonpolice.services.saveGlobalNote
import belvarel.vitaly.zakonpolice.services.saveNote
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class NoteAdapterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Opening tag the adapter puts around each match in searchData; every match is closed by
     * </font>.
     */
    private val mark = "<font color='#FFB300'>"

    @Test
    fun filterKeepsMatchesUnderTheirHeadersHighlightedAndEmptyQueryRestores() {
        saveGlobalNote(app, "Позвонить юристу", Date())
        saveNote(app, "Права человека: права и свободы", "a0000000-0000-4000-8000-000000000005")
        saveNote(app, "Прочитать ещё раз", "a0000000-0000-4000-8000-000000000001")
        // The adapter filters this list in place: it always holds the rows shown.
        val rows = getAllNotes(app)
        val adapter = NoteAdapter(object : OnNoteClickListener { override fun onClick(note: NoteClass) {} }, app, rows)
        val shown = { rows.map { if (it.type == NoteTypeEnum.NOTE) it.searchData else it.data } }
        // Expected order: the general-notes header and its note, article 1's header and note,
        // article 5's header and note, then one empty row. Article 1 comes before 5 even though 5
        // was saved first.
        val all = listOf("Общие заметки", "Позвонить юристу", "Статья 1. Назначение полиции", "Прочитать ещё раз",
            "Статья 5. Соблюдение и уважение прав и свобод человека и гражданина", "Права человека: права и свободы", "")
        assertEquals(all, shown())

        // Case-insensitive; headers without a match drop out; the empty row stays.
        adapter.filterData("ПРАВ")
        // "ПРАВ" matches twice in the article 5 note, each in its own case. Article 5's header
        // stays because its note matches, while the general and article 1 groups drop out.
        assertEquals(listOf(all[4], "${mark}Прав</font>а человека: ${mark}прав</font>а и свободы", ""), shown())
        assertEquals(3, adapter.itemCount)
        assertEquals(2, adapter.getItemCountNoEmpty())
        // The original count without the empty row is 6, against 2 now shown.
        assertEquals(6, adapter.getOriginalItemCountNoEmpty())

        // A new query does not stack marks; no match leaves only the empty row.
        adapter.filterData("свобод")
        // Marks from the previous query are removed before the new ones are added.
        assertEquals("Права человека: права и ${mark}свобод</font>ы", shown()[1])
        adapter.filterData("нет такого")
        assertEquals(listOf(""), shown())
        assertEquals(0, adapter.getItemCountNoEmpty())

        adapter.filterData("")
        assertEquals(all, shown())
        // After the restore, item ids run 0 to 6 in position order again.
        assertEquals((0..6).toList(), (0 until adapter.itemCount).map { adapter.getItemId(it).toInt() })
    }
}
