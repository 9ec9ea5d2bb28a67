/*
 * Holds one link row: init caches its name text view, and bind makes the whole row clickable and
 * passes its LinkClass item to the given listener.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.LinkClass
import belvarel.vitaly.zakonpolice.listeners.OnLinkClickListener

class LinkItemHolder(view: View) : RecyclerView.ViewHolder(view){
    // переменные необходимых элементов
    val name: TextView

    // функция bind для всего элемента
    fun bind(item: LinkClass, listener: OnLinkClickListener){
        // Calling bind again on a reused holder replaces the earlier click handler, so a tap
        // reports only the current item.
        itemView.setOnClickListener { listener.onClick(item) }
    }

    // блок инициализации объявленных переменных
    init {
        name = view.findViewById(R.id.linkNameText)
    }
}
