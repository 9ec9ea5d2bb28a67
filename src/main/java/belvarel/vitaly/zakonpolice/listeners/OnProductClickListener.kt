package belvarel.vitaly.zakonpolice.listeners

import belvarel.vitaly.zakonpolice.classes.ProductClass

/**
 * Interface listener for clicking at product item.
 */
interface OnProductClickListener
{
    /**
     * Event for clicking at product.
     *
     * @param productClass Product business class.
     */
    fun onClick(productClass: ProductClass)
}
