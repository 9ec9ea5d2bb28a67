package belvarel.vitaly.zakonpolice.listeners

/**
 * Passes an empty event on to every registered listener.
 */
class CompositeEmptyListeners : OnEmptyListener
{
    private var list: MutableList<OnEmptyListener> = ArrayList()

    fun registerListener(listener: OnEmptyListener)
    {
        list.add(listener)
    }

    override fun onEmptyEvent()
    {
        // Listeners are called in registration order, and one registered twice is called twice.
        for (listener in list)
        {
            listener.onEmptyEvent()
        }
    }
}
