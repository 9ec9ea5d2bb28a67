package belvarel.vitaly.zakonpolice.listeners

import belvarel.vitaly.zakonpolice.classes.FilterClass

/**
 * Interface listener for clicking at filter's item.
 */
interface OnFilterClickListener
{
    // Event for clicking at a filter item, with its filter business class.
    fun onClick(filterClass:FilterClass)
}
