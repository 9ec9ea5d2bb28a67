/*
 * Holds the six views of a favorite_item row, each looked up once when the holder is created so
 * binding never searches the layout again.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.FavoriteClass
import belvarel.vitaly.zakonpolice.listeners.OnFavoriteClickListener

class FavoriteItemHolder(v: View) : RecyclerView.ViewHolder(v) {
    val name: TextView = v.findViewById(R.id.favoriteNameText)
    val data: TextView = v.findViewById(R.id.dateFavoriteText)
    val smallName: TextView = v.findViewById(R.id.dateSmallText)
    val starPic: ImageView = v.findViewById(R.id.favoritePic)
    val sharePic: ImageView = v.findViewById(R.id.shareFavoritePic)
    val notePic: ImageView = v.findViewById(R.id.noteFavoriteImage)

    fun bind(item: FavoriteClass, listener: OnFavoriteClickListener) {
        // Each bind replaces the previous handler, so a recycled row reports the item it was last
        // bound to.
        itemView.setOnClickListener { listener.onClick(item) }
    }

}
