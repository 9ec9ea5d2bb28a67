package belvarel.vitaly.zakonpolice.listeners

import belvarel.vitaly.zakonpolice.classes.HistoryClass

/**
 * Interface listener for clicking at history item.
 */
interface OnHistoryClickListener
{
    /**
     * Event for clicking at history item.
     *
     * @param historyClass History business class.
     */
    fun onClick(historyClass: HistoryClass)
}
