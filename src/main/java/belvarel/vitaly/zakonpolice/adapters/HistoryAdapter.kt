/*
 * Binds browsing history to RecyclerView rows, one view type for the whole list. Headings show the
 * full date of dateView. Article rows show the name that getArticleName resolves from the guid,
 * plus the exact visit time. Where headings fall among visits comes only from the order of
 * historyClasses. The click listener may be set later, because each row's lambda reads the field
 * at click time.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.HistoryClass
import belvarel.vitaly.zakonpolice.listeners.OnHistoryClickListener
import belvarel.vitaly.zakonpolice.services.getArticleName
import belvarel.vitaly.zakonpolice.services.getTextSizeSetting

/**
 * Each entry is either a day heading (head) or an article visit. Both use the history_item
 * layout, with one of its panels hidden.
 */
class HistoryAdapter(private val historyClasses: MutableList<HistoryClass>, private val context: Context,
    private var clickListener: OnHistoryClickListener? = null) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun setOnHistoryClickListener(value: OnHistoryClickListener) {
        clickListener = value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryItemHolder {
        return HistoryItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.history_item, parent, false))
    }

    override fun getItemCount(): Int {
        return historyClasses.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val hc = historyClasses[position]
        val textSize = getTextSizeSetting(context)

        // Each branch sets both panels and dateView, because a recycled holder may last have shown
        // the other kind of row.
        if (hc.head) {
            val head = (holder as HistoryItemHolder)
            head.head.textSize = textSize
            head.articlePanel.visibility = View.GONE
            head.headPanel.visibility = View.VISIBLE
            // Full style in the default locale, which normally includes the weekday.
            head.head.text = DateFormat.getDateInstance(DateFormat.FULL).format(hc.dateView)
            head.dateView.visibility = View.GONE
        } else {
            val item = (holder as HistoryItemHolder)
            item.data.textSize = textSize
            item.headPanel.visibility = View.GONE
            item.articlePanel.visibility = View.VISIBLE
            item.data.text = getArticleName(context, hc.guid)
            // Day, month, four-digit year, then 24-hour time with seconds. A new formatter is
            // built on each bind.
            val format = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(hc.dateView)
            item.dateView.text = format
            item.dateView.visibility = View.VISIBLE
            // Only article rows get a handler. A heading that reuses this holder keeps it, but the
            // panel is hidden there.
            item.articlePanel.setOnClickListener {
                // Read at click time, so clicks do nothing until setOnHistoryClickListener has
                // been called.
                clickListener?.onClick(hc)
            }
        }
    }
}
