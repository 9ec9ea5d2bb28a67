package belvarel.vitaly.zakonpolice.listeners

import belvarel.vitaly.zakonpolice.classes.NavigationClass

/**
 * Interface listener for clicking at navigation item.
 */
interface OnNavigationClickListener
{
    /**
     * Event for clicking at item.
     *
     * @param navigationClass Navigation business class.
     */
    fun onClick(navigationClass: NavigationClass)
}
