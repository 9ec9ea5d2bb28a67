package belvarel.vitaly.zakonpolice.listeners

import belvarel.vitaly.zakonpolice.classes.ContentClass

/**
 * Interface listener for clicking at content item.
 */
interface OnContentClickListener
{
    /**
     * Event for clicking at content.
     *
     * @param contentClass Content business class.
     */
    fun onClick(contentClass: ContentClass)
}
