/*
 * Caches the five child views of one history row, found once by id in the init block so binding
 * code can reach them without repeated lookups.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.zakonpolice.R

class HistoryItemHolder(view: View): RecyclerView.ViewHolder(view) {

   val head: TextView
   val data: TextView
   val dateView: TextView
   val headPanel: RelativeLayout
   val articlePanel: LinearLayout

    init {
        // инициализация заголовка
        head = view.findViewById(R.id.historyHeadText)
        // инициализация данных
        data = view.findViewById(R.id.articleHistoryText)
        dateView = view.findViewById(R.id.historyTimeText)

        // Each id must name a widget of the declared layout class, because findViewById casts to
        // the field's type.
        headPanel = view.findViewById(R.id.headHistoryPanel)
        articlePanel = view.findViewById(R.id.articleLayout)
    }

}
