package belvarel.vitaly.zakonpolice.listeners

/**
 * Interface listener for an event without arguments.
 */
interface OnEmptyListener
{
    /**
     * Event without arguments.
     */
    fun onEmptyEvent()
}
