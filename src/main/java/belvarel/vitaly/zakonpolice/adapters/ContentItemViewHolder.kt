/*
 * Caches the article title view from content_item, which ContentAdapter fills with plain or
 * highlighted text. bind sends taps on the whole row, with the item currently bound, to the
 * listener.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.ContentClass
import belvarel.vitaly.zakonpolice.listeners.OnContentClickListener

/**ViewHolder элемента списка содержания.*/
class ContentItemViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val nameArticle: TextView = view.findViewById(R.id.articleContentText)
    
    /**Берём новый контент и делаем Bind.*/
    fun bind(item: ContentClass, listener: OnContentClickListener) {
        // Each bind replaces the previous handler, so a recycled row reports its current item.
        itemView.setOnClickListener {listener.onClick(item)}
    }
}
