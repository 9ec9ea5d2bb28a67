/*
 * Caches the title and subtitle views of a chapter header row from content_header_item.
 * ContentAdapter sets their text and size, and bind makes a tap anywhere on the row send that
 * chapter to the listener.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.ContentClass
import belvarel.vitaly.zakonpolice.listeners.OnContentClickListener

/**ViewHolder заголовка списка содержания.*/
class ContentHeaderViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val headerText: TextView = view.findViewById(R.id.headerContentText)
    val headerSmallText: TextView = view.findViewById(R.id.headerContentSmallText)
    
    /**Берём новый контент и делаем Bind.*/
    fun bind(item: ContentClass, listener: OnContentClickListener) {
        // Each bind replaces the previous handler, so a recycled header reports its current
        // chapter.
        itemView.setOnClickListener {listener.onClick(item)}
    }
}
