/*
 * Sorts notebook rows by three keys in turn: the group, then the article number inside the article
 * group, then header before note. It never reads dates or text.
 */
package belvarel.vitaly.zakonpolice.classes

import belvarel.vitaly.zakonpolice.enums.NoteTypeEnum

/**
 * Orders the notebook: the global header, then the global notes; then each article's header
 * followed by its notes, articles by num; the EMPTY row last. Notes of one group compare equal,
 * so a stable sort keeps their newest-first order.
 */
class NoteComparator : Comparator<NoteClass> {
    override fun compare(first: NoteClass, second: NoteClass): Int {
        val group = groupOf(first).compareTo(groupOf(second))
        if (group != 0) return group
        // Global rows all have num 0, so num only separates the articles.
        if (groupOf(first) == ARTICLE_GROUP) {
            val num = first.num.compareTo(second.num)
            if (num != 0) return num
        }
        // Example: article 5's header compared with one of its notes gives 0 against 1, so the
        // header comes first; two notes give 0.
        return headOf(first).compareTo(headOf(second))
    }

    /**
     * EMPTY is tested first, so an EMPTY row sorts last even when isGlobal is set.
     */
    private fun groupOf(note: NoteClass): Int = when {
        note.type == NoteTypeEnum.EMPTY -> EMPTY_GROUP
        note.isGlobal -> GLOBAL_GROUP
        else -> ARTICLE_GROUP
    }

    /**
     * A header comes before the notes of its group.
     */
    private fun headOf(note: NoteClass): Int = if (note.type == NoteTypeEnum.HEAD) 0 else 1

    companion object {
        private const val GLOBAL_GROUP = 0
        private const val ARTICLE_GROUP = 1
        private const val EMPTY_GROUP = 2
    }
}
