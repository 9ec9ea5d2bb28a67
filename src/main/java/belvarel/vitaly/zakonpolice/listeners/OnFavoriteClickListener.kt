package belvarel.vitaly.zakonpolice.listeners

import belvarel.vitaly.zakonpolice.classes.FavoriteClass

/**
 * Interface listener for clicking at favorite item.
 */
interface OnFavoriteClickListener
{
    /**
     * Event for clicking at favorite item.
     *
     * @param favoriteClass Favorite business class.
     */
    fun onClick(favoriteClass: FavoriteClass)
}
