/*
 * Saves two global notes and three notes on two articles in shuffled order, then checks the flat
 * list getAllNotes builds. The expected list is a header row for the global notes followed by
 * them, then a header row with each article's title followed by that article's notes. Within each
 * group notes run newest first, and a trailing EMPTY row closes the list. Parallel asserts check
 * data, type, global flag and guid, and that ids number the rows 0 to 8.
 */
package belvarel.vitaly.zakonpolice.services

import belvarel.vitaly.zakonpolice.enums.NoteTypeEnum
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class NotesOrderTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun notesAreGroupedGlobalFirstThenByArticleNewestFirst() {
        val art1 = "a0000000-0000-4000-8000-000000000001"
        val art12 = "a0000000-0000-4000-8000-000000000012"
        // The base time is about 28 hours back, so even t + 5000000 lies in the past.
        val t = Date().time - 100000000
        saveNote(app, "к 12, поздняя", art12, Date(t + 5000000))
        saveGlobalNote(app, "общая, ранняя", Date(t + 1000000))
        saveNote(app, "к 1", art1, Date(t + 3000000))
        saveNote(app, "к 12, ранняя", art12, Date(t))
        saveGlobalNote(app, "общая, поздняя", Date(t + 2000000))

        val notes = getAllNotes(app)
        assertEquals(listOf("Общие заметки", "общая, поздняя", "общая, ранняя",
            "Статья 1. Назначение полиции", "к 1",
            "Статья 12. Обязанности полиции", "к 12, поздняя", "к 12, ранняя", ""), notes.map { it.data })
        assertEquals(listOf(NoteTypeEnum.HEAD, NoteTypeEnum.NOTE, NoteTypeEnum.NOTE, NoteTypeEnum.HEAD, NoteTypeEnum.NOTE,
            NoteTypeEnum.HEAD, NoteTypeEnum.NOTE, NoteTypeEnum.NOTE, NoteTypeEnum.EMPTY), notes.map { it.type })
        assertEquals(listOf(true, true, true, false, false, false, false, false, false), notes.map { it.isGlobal })
        assertEquals(listOf("", "", "", art1, art1, art12, art12, art12, ""), notes.map { it.guid })
        assertEquals((0..8).toList(), notes.map { it.ids })
    }
}
