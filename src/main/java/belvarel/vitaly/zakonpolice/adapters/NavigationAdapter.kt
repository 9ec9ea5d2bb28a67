/*
 * Turns NavigationClass entries into navigation rows for a RecyclerView, using NavigationHolder
 * for the views. onBindViewHolder picks one of four looks for each row from its enum and number: a
 * separator line, a heading, a text-only entry (negative number), or an entry with an icon. The
 * icon is chosen from the number 1 to 7, and the adsItem text appears only for number -4.
 * getNavigationItems builds the fixed menu list that such an adapter can display.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.NavigationClass
import belvarel.vitaly.zakonpolice.enums.NavigationEnum
import belvarel.vitaly.zakonpolice.listeners.OnNavigationClickListener

/**
 * The list is read by index in every bind and counted by getItemCount, so any change to it needs a
 * matching RecyclerView notify call to keep the rows in step.
 */
class NavigationAdapter(private val navigationClasses: MutableList<NavigationClass>,
                        private val context: Context,
                        private val clickListener: OnNavigationClickListener):
RecyclerView.Adapter<NavigationHolder>() {

    // функция onCreateViewHolder для создания экземпляров View, связанных с листвью
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavigationHolder {
        val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.navigation_item, parent, false)
        return NavigationHolder(itemView)
    }

    // функция getItemCount для получения количества элементов в листвью
    override fun getItemCount(): Int {
        return navigationClasses.count()
    }

    override fun onBindViewHolder(holder: NavigationHolder, position: Int) {
        val nc = navigationClasses[position]
        // Only rows that are neither heading nor line get a click handler from bind.
        if (nc.navigationEnum != NavigationEnum.HEAD && nc.navigationEnum != NavigationEnum.LINE){
            holder.bind(nc, clickListener)
        }
        holder.itemText.text = nc.name
        // если будет линия
        if (nc.navigationEnum == NavigationEnum.LINE){
            holder.itemText.visibility = View.GONE
            holder.itemImage.visibility = View.GONE
            holder.line.visibility = View.VISIBLE
        }
        // если заголовки
        else if (nc.navigationEnum == NavigationEnum.HEAD){
            holder.itemText.visibility = View.VISIBLE
            holder.itemImage.visibility = View.GONE
            holder.line.visibility = View.GONE
            holder.itemText.typeface = ResourcesCompat.getFont(context, R.font.roboto_light)
        }
        // если пункты без изображения
        else if (nc.number < 0) {
            holder.itemText.visibility = View.VISIBLE
            holder.itemImage.visibility = View.GONE
            holder.line.visibility = View.GONE
            holder.itemText.typeface = ResourcesCompat.getFont(context, R.font.roboto)
        }
        // если обычные тексты
        else {
            holder.itemText.visibility = View.VISIBLE
            holder.itemImage.visibility = View.VISIBLE
            holder.line.visibility = View.GONE
            holder.itemText.typeface = ResourcesCompat.getFont(context, R.font.roboto)
        }
        // установка изображений
        if (nc.navigationEnum == NavigationEnum.REGULAR && nc.number != 0){
            when(nc.number){
                1 -> holder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_articles_navigation))
                2 -> holder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_favorite_navigation))
                3 -> holder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_history_navigation))
                4 -> holder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_search_navigation))
                5 -> holder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_docs_navigation))
                6 -> holder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_note_navigation))
                7 -> holder.itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.svg_changes_navigation))
            }
        }

        // Both branches set visibility, so a reused holder that showed number -4 hides the ads
        // text again.
        if(nc.number == -4){
            holder.adsItem.visibility = View.VISIBLE
        } else {
            holder.adsItem.visibility = View.GONE
        }
    }
}

/**
 * Menu order: heading, items 1–3, separator, second heading, items 4–7, separator, then entries -1
 * and -2. One lineItem instance is added twice and serves as both separators.
 */
fun getNavigationItems(): List<NavigationClass> {
    val list = mutableListOf<NavigationClass>()
    // инициализируем линию
    val lineItem: NavigationClass = NavigationClass(0, "", NavigationEnum.LINE)

    list.add(NavigationClass(0, "Основное",  NavigationEnum.HEAD))
    list.add(NavigationClass(1, "ОГЛАВЛЕНИЕ"))
    list.add(NavigationClass(2, "ИЗБРАННОЕ"))
    list.add(NavigationClass(3, "ИСТОРИЯ"))
    list.add(lineItem)
    list.add(NavigationClass(0, "Дополнительно", NavigationEnum.HEAD))
    list.add(NavigationClass(4, "ПОИСК"))
    list.add(NavigationClass(5, "ПОЛЕЗНЫЕ ДОКУМЕНТЫ"))
    list.add(NavigationClass(6, "МОИ ЗАМЕТКИ"))
    list.add(NavigationClass(7, "ПОСЛЕДНИЕ ИЗМЕНЕНИЯ"))
    list.add(lineItem)
    list.add(NavigationClass(-1, "Настройки"))
    list.add(NavigationClass(-2, "Оценить приложение"))

    return list
}
