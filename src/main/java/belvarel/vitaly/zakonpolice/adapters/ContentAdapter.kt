/*
 * Shows a table of contents that mixes chapter header rows with article rows, and narrows it by
 * search text and by chapter, part or global part. originalContentClasses keeps every row, and
 * contentClasses holds only the rows on screen. filterData rebuilds the shown list from the full
 * one and rewrites each item's searchName, and onBindViewHolder draws that value as HTML when it
 * differs from name. Row ids come from each item's ids field and are marked as stable.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import java.util.Locale
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.ContentClass
import belvarel.vitaly.zakonpolice.enums.ContentEnum
import belvarel.vitaly.zakonpolice.enums.ContentFilterEnum
import belvarel.vitaly.zakonpolice.listeners.OnContentClickListener
import belvarel.vitaly.zakonpolice.services.getTextSizeSetting
import belvarel.vitaly.zakonpolice.services.replaceSearchHTML
import belvarel.vitaly.zakonpolice.services.setTextViewHTML

/**Адаптер списка содержания.*/
class ContentAdapter(
    private var contentListener: OnContentClickListener,
    private var context: Context,
    private var contentClasses: MutableList<ContentClass> = ArrayList(),
    private var originalContentClasses: MutableList<ContentClass> = ArrayList()
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    init {
        // Keeps a copy of the starting rows, so filterData can restore them after it clears
        // contentClasses.
        originalContentClasses.addAll(contentClasses)
        // With stable ids, two rows shown at once must not share the same ids value.
        setHasStableIds(true)
    }
    
    /**Выдаём ViewHolder подходящий для viewType.*/
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType comes from getItemViewType, so only chapter rows get the header layout.
        return when (viewType) {
            TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.content_header_item, parent, false)
                ContentHeaderViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.content_item, parent, false)
                ContentItemViewHolder(view)
            }
        }
    }
    
    /**В зависимости от позиции объекта, выдаём тип заголовка или элемента списка.*/
    override fun getItemViewType(position: Int): Int {
        return when (contentClasses[position].type) {
            ContentEnum.CHAPTER -> TYPE_HEADER
            else -> TYPE_ITEM
        }
    }
    
    /**Получаем общий размер списка.*/
    override fun getItemCount(): Int = contentClasses.size
    
    /**Получаем id строки.*/
    override fun getItemId(position: Int): Long {
        // The Int ids value is widened to Long and used as the row's stable id.
        return contentClasses[position].ids.toLong()
    }
    
    /**Наполняем ViewHolder данными из элемента.*/
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cc = contentClasses[position]
        val textSizeSetting = getTextSizeSetting(context)
        
        if (holder is ContentHeaderViewHolder) {
            holder.bind(cc, contentListener)
            holder.headerText.textSize = textSizeSetting
            holder.headerText.text = cc.name
            holder.headerSmallText.text = cc.smallText
        } else {
            // Every type other than TYPE_HEADER creates ContentItemViewHolder, so this cast holds.
            holder as ContentItemViewHolder
            holder.bind(cc, contentListener)
            holder.nameArticle.textSize = textSizeSetting
            // searchName equals name when no search matched this item, so the text is plain;
            // otherwise the marked-up string goes through setTextViewHTML.
            if (cc.name == cc.searchName) holder.nameArticle.text = cc.name
            else setTextViewHTML(holder.nameArticle, cc.searchName)
        }
    }
    
    /**Фильтруем данные.*/
    fun filterData(queryInit: String, filter: ContentFilterEnum = ContentFilterEnum.NO_FILTER, filterId: Int = 0) {
        // Lowercasing the query and each name with Locale.ROOT makes the match ignore case the
        // same way on every device locale.
        val query = queryInit.lowercase(Locale.ROOT)
        var header: ContentClass? = null
        // Only the shown list is emptied; the full list stays untouched as the source.
        contentClasses.clear()
        // The CHAPTER filter drops chapter rows themselves, so its results never get headers. PART
        // and GLOBAL_PART keep them, and NO_FILTER uses the full list.
        var mirror = when (filter) {
            ContentFilterEnum.CHAPTER -> originalContentClasses.filter {it.chapterId == filterId && it.type != ContentEnum.CHAPTER}
            ContentFilterEnum.PART -> originalContentClasses.filter {it.partId == filterId}
            ContentFilterEnum.GLOBAL_PART -> originalContentClasses.filter {item -> item.globalPartId == filterId}
            else -> originalContentClasses
        }
        
        if (query.isNotEmpty()) {
            if (filter == ContentFilterEnum.NO_FILTER) mirror = originalContentClasses
            var headerAdded = false
            // Example: the rows are Ch1, "Arrest", "Search", Ch2, "Arrest warrant", and the query
            // is "arrest". The result is Ch1, "Arrest", Ch2, "Arrest warrant". A chapter with no
            // matches after it is left out.
            for (item in mirror) {
                // Chapter entries are never matched themselves. They only set the header for the
                // items after them, and resetting headerAdded lets that new header be added.
                if (item.type == ContentEnum.CHAPTER) {
                    header = item
                    headerAdded = false
                } else {
                    val currentString = item.name.lowercase(Locale.ROOT)
                    if (currentString.contains(query)) {
                        // searchName is reset to name first, then marked up around the lowercased
                        // query.
                        item.searchName = item.name
                        item.searchName = replaceSearchHTML(query, item.searchName)
                        // Заголовок главы добавляется один раз перед первым найденным элементом.
                        if (!headerAdded && header != null) {
                            contentClasses.add(header)
                            headerAdded = true
                        }
                        contentClasses.add(item)
                    } else item.searchName = item.name
                }
            }
        } else {
            // An empty query clears the highlights in the whole list, not just in the filtered
            // part.
            for (item in originalContentClasses) item.searchName = item.name
            // Filters by chapter or part still apply without a query.
            if (filter == ContentFilterEnum.NO_FILTER) contentClasses.addAll(originalContentClasses)
            else contentClasses.addAll(mirror)
        }
        // The shown list was rebuilt in full, so every row is redrawn.
        notifyDataSetChanged()
    }
    
    companion object {
        /**
         * These values only need to differ; getItemViewType returns them and onCreateViewHolder
         * reads them.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }
}
