package belvarel.vitaly.zakonpolice.listeners

import belvarel.vitaly.zakonpolice.classes.LinkClass

/**
 * Interface listener for clicking at link item.
 */
interface OnLinkClickListener
{
    /**
     * Event for clicking at link.
     *
     * @param linkClass Link business class.
     */
    fun onClick(linkClass: LinkClass)
}
