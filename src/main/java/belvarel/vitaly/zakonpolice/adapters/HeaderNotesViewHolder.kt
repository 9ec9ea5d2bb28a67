/*
 * Holds the title view of a notes header row and, when given a listener, makes the whole row
 * report its note on click.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.NoteClass
import belvarel.vitaly.zakonpolice.listeners.OnNoteClickListener

class HeaderNotesViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val headerText: TextView = v.findViewById(R.id.headerNotesText)

    fun bind(item: NoteClass, listener: OnNoteClickListener?) {
        // A null listener leaves any handler from an earlier bind of this view in place.
        if (listener != null) itemView.setOnClickListener { listener.onClick(item) }
    }

}
