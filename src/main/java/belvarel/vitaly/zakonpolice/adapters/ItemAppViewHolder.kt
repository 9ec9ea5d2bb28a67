package belvarel.vitaly.zakonpolice.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.ProductClass
import belvarel.vitaly.zakonpolice.listeners.OnProductClickListener

class ItemAppViewHolder(view: View): RecyclerView.ViewHolder(view) {
    // объявлем получаемые ссылки на элементы
    val nameApp: TextView
    val smallNameApp: TextView
    val appImage: ImageView
    // init блок инициализирует ссылки на поля по id
    init {
        nameApp = view.findViewById(R.id.productText)
        smallNameApp = view.findViewById(R.id.smallProductText)
        appImage = view.findViewById(R.id.viewProductPic)
    }

    // функция для полного элемента (точка нажатия)
    fun bind(item:ProductClass, listener: OnProductClickListener){
        // The lambda captures item, so each bind replaces the listener and a recycled row reports
        // its current product, not the one it showed before.
        itemView.setOnClickListener {listener.onClick(item)}
    }
}
