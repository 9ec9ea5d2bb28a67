package belvarel.vitaly.zakonpolice.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.LinkClass
import belvarel.vitaly.zakonpolice.listeners.OnLinkClickListener
import belvarel.vitaly.zakonpolice.services.getTextSizeSetting

/**
 * The adapter is declared over the base ViewHolder type, so onBindViewHolder casts. The cast holds
 * because onCreateViewHolder only ever returns LinkItemHolder.
 */
class LinksAdapter(private val linkClasses: MutableList<LinkClass>, private val clickListener: OnLinkClickListener,private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // функция onCreateViewHolder для создания экземпляров из разметки
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkItemHolder {
        val itemView : View = LayoutInflater.from(parent.context).inflate(R.layout.link_item, parent, false)
        return LinkItemHolder(itemView)
    }

    // функция, возвращающая количество элементов в листвью
    override fun getItemCount(): Int {
        return linkClasses.count()
    }


    // функция onBindViewHolder, подставляющая в каждый элемент данные
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // получение текущего item
        val lc: LinkClass = linkClasses[position]
        // The size is queried on every bind rather than once per adapter.
        val textSizeSetting = getTextSizeSetting(context)
        // приведение холдера к пользовательскому типу
        val linkHolder: LinkItemHolder = holder as LinkItemHolder

        // работа с методами Holdera
        linkHolder.bind(lc, clickListener)
        // The float setter treats the value as sp, so the size also scales with the system font
        // setting.
        linkHolder.name.textSize = textSizeSetting
        linkHolder.name.text = lc.name
    }
}
