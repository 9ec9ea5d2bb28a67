/*
 * Shows saved articles in a RecyclerView, one favorite_item row per entry, with stable ids taken
 * from each entry's ids field. Binding fills in the article number, the plain text of the stored
 * data, the date added and a note icon. It wires the row, star and share icons to three separate
 * listeners. The star and share listeners may be set after construction, because the click lambdas
 * read the adapter field at click time, not when the row was bound. swapFavorite removes entries
 * by guid from the same list object the adapter was given and then redraws every row.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.FavoriteClass
import belvarel.vitaly.zakonpolice.listeners.OnFavoriteClickListener
import belvarel.vitaly.zakonpolice.services.getTextSizeSetting
import belvarel.vitaly.zakonpolice.services.stripHTML

class FavoriteAdapter(private val favoriteClasses: MutableList<FavoriteClass>,
                      private val clickListener: OnFavoriteClickListener, private val context: Context,
                      private var starListener: OnFavoriteClickListener? = null,
                      private var shareListener: OnFavoriteClickListener? = null) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // Stable ids let RecyclerView match rows across notifyDataSetChanged, which assumes ids is
        // unique among the entries.
        setHasStableIds(true)
    }

    fun setOnStarClickListener(value: OnFavoriteClickListener) {
        starListener = value
    }

    fun setOnShareClickListener(value: OnFavoriteClickListener) {
        shareListener = value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteItemHolder {
        return FavoriteItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.favorite_item, parent, false))
    }

    override fun getItemCount(): Int {
        return favoriteClasses.size
    }

    override fun getItemId(position: Int): Long {
        return favoriteClasses[position].ids.toLong()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val fc = favoriteClasses[position]
        // The size is read on every bind, so a changed setting shows as rows are rebound.
        val textSize = getTextSizeSetting(context)

        (holder as FavoriteItemHolder).bind(fc, clickListener)
        holder.data.textSize = textSize
        holder.name.textSize = textSize
        holder.name.text = "Статья ${fc.textNum}"
        holder.data.text = stripHTML(fc.data)
        // Medium style in the device's default locale, so the wording and order of the date vary
        // by locale.
        holder.smallName.text = "Добавлено ${DateFormat.getDateInstance(DateFormat.MEDIUM).format(fc.dateCreate)}"
        // Both branches set visibility because a recycled holder may still show the icon from its
        // previous item.
        if (fc.isNoteExist) holder.notePic.visibility = View.VISIBLE
        else holder.notePic.visibility = View.GONE

        // starListener and shareListener are read when clicked, so a null listener makes the icon
        // do nothing.
        holder.starPic.setOnClickListener {
            starListener?.onClick(fc)
        }
        holder.sharePic.setOnClickListener {
            shareListener?.onClick(fc)
        }
    }

    fun swapFavorite(articleGuid: String) {
        val array: MutableList<FavoriteClass> = ArrayList()
        // The copy is needed because favoriteClasses is cleared next; filtering after the clear
        // would find nothing to keep.
        array.addAll(favoriteClasses)
        favoriteClasses.clear()
        // Every entry with that guid is dropped; if none match, the list keeps the same contents
        // but is still redrawn.
        favoriteClasses.addAll(array.filter { it.guid != articleGuid })
        notifyDataSetChanged()
    }
}
