package belvarel.vitaly.zakonpolice.listeners

import belvarel.vitaly.zakonpolice.classes.SearchClass

/**
 * Interface listener for clicking at search item.
 */
interface OnSearchClickListener
{
    /**
     * Event for clicking at item.
     *
     * @param searchClass Search business class.
     * @param query Search query.
     */
    fun onClick(searchClass: SearchClass, query: String)
}
