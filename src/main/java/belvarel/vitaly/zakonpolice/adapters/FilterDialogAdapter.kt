/*
 * Shows a list of entries in a RecyclerView and narrows it as a search query changes. The
 * constructor copies the starting entries into originalFilterClasses, the full set that filterData
 * searches, while filterClasses holds only the rows now shown. Both lists share the same objects,
 * so the searchName that filterData writes is what onBindViewHolder later renders. noType both
 * hides the secondary text and switches matching from substring to prefix.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.FilterClass
import belvarel.vitaly.zakonpolice.listeners.OnFilterClickListener
import belvarel.vitaly.zakonpolice.services.getTextSizeSetting
import belvarel.vitaly.zakonpolice.services.replaceSearchHTML
import belvarel.vitaly.zakonpolice.services.setTextViewHTML

class FilterDialogAdapter(private val filterClasses: MutableList<FilterClass>,
                          private val clickListener: OnFilterClickListener, private val context: Context,
                          private val noType: Boolean,
                          private val originalFilterClasses: MutableList<FilterClass> = ArrayList())
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // This copy is taken before any filtering; filterData clears filterClasses and rebuilds it
        // from here, so hidden entries can return.
        originalFilterClasses.addAll(filterClasses)
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterItemHolder {
        return FilterItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.filter_dialog_item, parent, false))
    }

    override fun getItemCount(): Int {
        return filterClasses.size
    }

    override fun getItemId(position: Int): Long {
        return filterClasses[position].ids.toLong()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val fc = filterClasses[position]
        val textSize = getTextSizeSetting(context)

        (holder as FilterItemHolder).bind(fc, clickListener)
        holder.name.textSize = textSize
        // An unchanged searchName means no highlight, so plain text is set and HTML rendering is
        // skipped.
        if (fc.searchName == fc.name) holder.name.text = fc.name
        else setTextViewHTML(holder.name, fc.searchName)
        if (fc.isFavorite) holder.starPic.visibility = View.VISIBLE
        else holder.starPic.visibility = View.GONE
        // Both branches set visibility, so a recycled holder never keeps the other mode's state.
        if (noType) holder.smallName.visibility = View.GONE
        else {
            holder.smallName.text = fc.smallName
            holder.smallName.visibility = View.VISIBLE
        }
    }

    fun filterData(queryInit: String) {
        // Both the query and the names are lowercased with Locale.ROOT, so "СТ" matches "статья"
        // whatever the device locale.
        val query = queryInit.lowercase(Locale.ROOT)
        filterClasses.clear()
        // An empty query brings back every original entry, in its original order, with highlights
        // cleared.
        if (query.isEmpty()) {
            originalFilterClasses.forEach{
                it.searchName = it.name
                filterClasses.add(it)
            }
        } else {
            originalFilterClasses.forEach{
                val text = it.name
                // Without a type the query matches name prefixes, otherwise any substring
                val result: Boolean = if (noType) text.lowercase(Locale.ROOT).startsWith(query)
                else text.lowercase(Locale.ROOT).contains(query)
                if (result) {
                    // The highlight is built from the lowercased query, not the text the user
                    // typed.
                    it.searchName = replaceSearchHTML(query, it.name)
                    filterClasses.add(it)
                } else {
                    // Resetting hidden entries keeps a highlight from an earlier query off them
                    // when a later query shows them again.
                    it.searchName = it.name
                }
            }
        }
        // A full redraw, since any number of rows may have appeared or disappeared.
        notifyDataSetChanged()
    }
}
