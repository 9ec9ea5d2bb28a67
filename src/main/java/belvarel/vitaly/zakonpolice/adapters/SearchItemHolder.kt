/*
 * Holds one search result row: its three text views are looked up once when the holder is created,
 * and bind routes a tap on the row to the listener with that result and query.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.SearchClass
import belvarel.vitaly.zakonpolice.listeners.OnSearchClickListener

class SearchItemHolder(view: View): RecyclerView.ViewHolder(view) {
    val typeText: TextView = view.findViewById(R.id.typeSearchText)
    val dataText: TextView = view.findViewById(R.id.searchDataText)
    val countText: TextView = view.findViewById(R.id.countSearchText)

    fun bind(item: SearchClass, query: String, listener: OnSearchClickListener) {
        // Setting the listener again on each bind makes a recycled row report its current result
        // and not an earlier one.
        itemView.setOnClickListener {
            listener.onClick(item, query)
        }
    }

}
