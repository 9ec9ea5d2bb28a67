package belvarel.vitaly.zakonpolice.listeners

import belvarel.vitaly.zakonpolice.classes.NoteClass

/**
 * Interface listener for clicking at note or important item.
 */
interface OnNoteClickListener
{
    /**
     * Event for clicking at note item.
     *
     * @param noteClass Note business class.
     */
    fun onClick(noteClass: NoteClass)
}
