/*
 * Caches the text, date and delete views of one note row from note_item so the adapter can fill
 * them without new lookups. bind only wires a tap on the whole row, passing the row's current note
 * to the listener.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.NoteClass
import belvarel.vitaly.zakonpolice.listeners.OnNoteClickListener

/**ViewHolder заметки списка заметок в статье.*/
class ArticleNoteItemHolder(view: View): RecyclerView.ViewHolder(view) {
    val data: TextView = view.findViewById(R.id.noteDataText)
    val smallText: TextView = view.findViewById(R.id.smallUnderNoteText)
    val deletePic: ImageView = view.findViewById(R.id.deleteView)
    
    /**Берём заметку и биндим её.*/
    fun bind(item: NoteClass, listener: OnNoteClickListener) {
        // Each bind replaces the previous handler, so a recycled row reports the note it now
        // shows.
        itemView.setOnClickListener {listener.onClick(item)}
    }
}
