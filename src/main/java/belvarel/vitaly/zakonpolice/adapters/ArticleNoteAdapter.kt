/*
 * Shows the notes of an article as a RecyclerView list, one row per note with bulleted text, its
 * add time and a delete icon. Row taps go to clickListener through the holder's bind, and delete
 * taps go to deleteListener, which may be given in the constructor or set later. The list passed
 * in is the one shown, and swap and clear change it in place before redrawing every row.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.NoteClass
import belvarel.vitaly.zakonpolice.listeners.OnNoteClickListener
import belvarel.vitaly.zakonpolice.services.getTextSizeSetting

/**Адаштер для заметок статьи.*/
class ArticleNoteAdapter(
    private val noteClasses: MutableList<NoteClass>,
    private val clickListener: OnNoteClickListener,
    private val context: Context,
    private var deleteListener: OnNoteClickListener? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    /**Устанавливаем слушатель кнопки удалени заметки.*/
    fun setOnDeleteClickListener(value: OnNoteClickListener) {
        // Rows that are already bound see the new listener too, because their delete handler reads
        // this field only when tapped.
        deleteListener = value
    }
    
    /**Создаём ViewHolder с дизайном элемента списка на руках.*/
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleNoteItemHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.note_item, parent, false)
        return ArticleNoteItemHolder(view)
    }
    
    /**Получаем размер заметок статьи.*/
    override fun getItemCount():Int = noteClasses.size
    
    /**Наполняем ViewHolder данными заметки.*/
    override fun onBindViewHolder(holder:RecyclerView.ViewHolder, position:Int) {
        val nc = noteClasses[position]
        
        // The setting is read on every bind, so a changed text size shows up as rows are rebound.
        val textSizeSetting = getTextSizeSetting(context)
        // onCreateViewHolder creates only ArticleNoteItemHolder, so this cast holds.
        val viewHolder = holder as ArticleNoteItemHolder
        viewHolder.bind(nc, clickListener)
        viewHolder.data.text = "\u2022 ${nc.data}"
        viewHolder.data.textSize = textSizeSetting
        // The pattern gives a day-first date with 24-hour time down to seconds, formatted in the
        // device locale.
        viewHolder.smallText.text = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(nc.dateAdd)
        // While no delete listener is set, tapping the icon does nothing.
        viewHolder.deletePic.setOnClickListener { deleteListener?.onClick(nc) }
    }
    
    /**Обновляем данные адаптера.*/
    fun swap(data: List<NoteClass>) {
        // The list passed to the constructor is emptied and refilled, so the caller holding it
        // sees the same contents.
        noteClasses.clear()
        noteClasses.addAll(data)
        // Redraws every row without per-item animations.
        notifyDataSetChanged()
    }
    
    /**Очищаем данные адаптера.*/
    fun clear() {
        noteClasses.clear()
        notifyDataSetChanged()
    }
}
