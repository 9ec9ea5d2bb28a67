package belvarel.vitaly.zakonpolice.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.NavigationClass
import belvarel.vitaly.zakonpolice.listeners.OnNavigationClickListener

class NavigationHolder(view:View) : RecyclerView.ViewHolder(view){
    // переменные-ссылки на объекты
    val itemText: TextView
    val line: TextView
    val itemImage: ImageView
    /**
     * NavigationAdapter sets this label's visibility on every bind, and it is visible only for
     * number -4.
     */
    val adsItem: TextView

    // функция bind для всех элеметов (по нажатию)
    fun bind(item: NavigationClass, listener: OnNavigationClickListener){
        // NavigationAdapter calls this only for clickable kinds. The captured item replaces the
        // one from this view's previous binding.
        itemView.setOnClickListener { listener.onClick(item) }
    }

    // блок-инициализаци для установки ссылок
    init {
        // главный текст элемента
        itemText = view.findViewById(R.id.navigationItemText)
        // текст-линия
        line = view.findViewById(R.id.lineItem)
        // реклама
        adsItem = view.findViewById(R.id.adsItemText)
        // изображение элемента
        itemImage = view.findViewById(R.id.navigationItemImage)
    }
}
