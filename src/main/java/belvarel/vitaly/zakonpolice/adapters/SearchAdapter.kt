/*
 * Shows search results. Each row gets an article label built from textNum, a match count and a
 * body text. The query and the easy-search preference are read once, when the adapter is built, so
 * changing either needs a new adapter. The text size setting is read again on every bind.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.SearchClass
import belvarel.vitaly.zakonpolice.listeners.OnSearchClickListener
import belvarel.vitaly.zakonpolice.services.getSharedPrefBoolean
import belvarel.vitaly.zakonpolice.services.getTextSizeSetting
import belvarel.vitaly.zakonpolice.services.setSearchText
import belvarel.vitaly.zakonpolice.services.stripHTML

class SearchAdapter(private val searchClasses: List<SearchClass>,
                    queryText: String, private val context: Context,
                    private val clickListener: OnSearchClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var searchText = ""
    /**
     * When this is true, rows show only the short head. When false, they show the full data with
     * HTML removed and the query marked.
     */
    private var easySearch: Boolean
    init {
        searchText = queryText
        easySearch = getSharedPrefBoolean(context.getString(R.string.EASY_SEARCH_PREF), context)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.search_item,parent, false)
        return SearchItemHolder(view)
    }

    override fun getItemCount(): Int {
        return searchClasses.size
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates SearchItemHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val sc = searchClasses[position]
        val itemSearchHolder = holder as SearchItemHolder
        itemSearchHolder.bind(sc, searchText, clickListener)
        // The same size is applied to all three texts, so a change to the setting shows up as rows
        // are rebound.
        val textSize = getTextSizeSetting(context)
        itemSearchHolder.typeText.textSize = textSize
        itemSearchHolder.dataText.textSize = textSize
        itemSearchHolder.countText.textSize = textSize

        val typeSearchText = "Статья ${sc.textNum}"
        itemSearchHolder.typeText.text = typeSearchText
        val countSearchText = "Совпадений: ${sc.repeatCount}"
        itemSearchHolder.countText.text = countSearchText
        if (easySearch){
            itemSearchHolder.dataText.text = sc.head
        }
        else{
            // Markup is removed before the query is marked, so search works on visible text only.
            setSearchText(itemSearchHolder.dataText, stripHTML(sc.data), searchText)
        }
    }
}
