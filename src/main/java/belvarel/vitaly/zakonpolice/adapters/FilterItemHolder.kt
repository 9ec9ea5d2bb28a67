/*
 * Holds the name, secondary text and star views of a filter_dialog_item row, found once per
 * holder. bind makes a row click report the entry it was last bound to.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.FilterClass
import belvarel.vitaly.zakonpolice.listeners.OnFilterClickListener

class FilterItemHolder(v: View) : RecyclerView.ViewHolder(v) {
    val name: TextView = v.findViewById(R.id.filterNameText)
    val smallName: TextView = v.findViewById(R.id.filterSmallText)
    val starPic: ImageView = v.findViewById(R.id.favoriteFilterPic)

    fun bind(item: FilterClass, listener: OnFilterClickListener) {
        itemView.setOnClickListener { listener.onClick(item) }
    }

}
