/*
 * Holds the header text view of a row, with no binding or click logic of its own.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R

class HeaderAppViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val headerText: TextView = v.findViewById(R.id.headerProductTextView)
}
