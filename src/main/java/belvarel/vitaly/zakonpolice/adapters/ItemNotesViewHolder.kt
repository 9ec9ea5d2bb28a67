package belvarel.vitaly.zakonpolice.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.NoteClass
import belvarel.vitaly.zakonpolice.listeners.OnNoteClickListener

class ItemNotesViewHolder(view: View): RecyclerView.ViewHolder(view) {
    // Объявляем элементы
    val noteData: TextView
    val noteSmallText: TextView
    val deleteImage: ImageView
    val line: TextView

    // функция bind для элемента листвью целиком
    fun bind(item: NoteClass, listener: OnNoteClickListener?){
        // With a null listener no handler is set here, and any handler attached by an earlier bind
        // of this view is left as it was.
        if (listener!= null){
            // The lambda captures item, so the note reported is the one from this bind.
            itemView.setOnClickListener { listener.onClick(item) }
        }
    }
    // initBlock инициализация элементов по id
    init {
        // ссылка на главную строку заметки
        noteData = view.findViewById(R.id.noteDataText)
        // ссылка на дополнительную строку заметки
        noteSmallText = view.findViewById(R.id.smallUnderNoteText)
        // ссылка на изображение для удаления
        deleteImage = view.findViewById(R.id.deleteView)
        // ссылка на длинную линию
        line = view.findViewById(R.id.lineContentView)
    }
}
