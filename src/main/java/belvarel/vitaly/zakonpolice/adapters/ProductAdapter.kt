/*
 * Builds a fixed catalogue of ProductClass rows for one of three tabs and shows it in a
 * RecyclerView as headers and product cards. The constructor fills productClasses once from
 * tabIndex, and nothing in this adapter changes the list afterwards. getItemViewType reads each
 * row's isHead flag to choose a view type, and onCreateViewHolder turns that type into a header or
 * item holder. onBindViewHolder fills the holder with the row's texts, picks an icon from the
 * row's id, and passes the row and the stored listener to the item holder.
 */
package belvarel.vitaly.zakonpolice.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.zakonpolice.R
import belvarel.vitaly.zakonpolice.classes.ProductClass
import belvarel.vitaly.zakonpolice.listeners.OnProductClickListener

/**
 * The listener is kept for every item bind; the context is used only to reach resources when
 * loading icons, and tabIndex is read once in init.
 */
class ProductAdapter(listener: OnProductClickListener, private var context: Context, tabIndex: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These two view-type codes are shared by getItemViewType and onCreateViewHolder, so both must
     * use the same constants for a row to get the matching layout.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }
    /**
     * Assigned in init rather than in the constructor signature, and passed unchanged to each item
     * holder on bind.
     */
    private var productListener : OnProductClickListener
    /**
     * Rows appear in exactly the order they are added in init, so the order of add calls sets both
     * section order and position indexes.
     */
    private val productClasses = ArrayList<ProductClass>()
    /**
     * Any tabIndex other than 0, 1 or 2 matches no branch, leaving the list empty, so getItemCount
     * returns 0 and the list shows nothing.
     */
    init {
        this.productListener = listener
        // 0 - testing apps, 1 - laws and codes, 2 - traffic rules
        when (tabIndex) {
            0 -> {
                // Empties the list before the tab's rows are added, so the tab's content is
                // exactly the rows listed below.
                productClasses.clear()
                // Header rows use id 0, empty second and third strings and isHead = true; only
                // their name is shown, as section title text.
                productClasses.add(ProductClass(0,
                    "Приложения тестирования:",
                    "",
                    "",true))
                productClasses.add(ProductClass(101,
                    "Тестирование частной охраны",
                    "Приложение тестирования частных охранников 4-6 разряда",
                    "com.example.securitytestsmobile", false))
                productClasses.add(ProductClass(102,
                    "Ведомственная охрана тесты",
                    "Приложение тестирования работников ведомственной охраны",
                    "com.example.securitytestsmobilevohr", false))
                productClasses.add(ProductClass(103,
                    "Электробезопасность тесты",
                    "Приложение тестирования по актуальным категориям электробезопасности",
                    "com.example.electrotests", false))
                productClasses.add(ProductClass(104,
                    "Промышленная безопасность тесты",
                    "Приложение тестирования по актуальным категориям промышленной безопасности",
                    "com.example.promtests", false))
                productClasses.add(ProductClass(105,
                    "Гражданское оружие тесты",
                    "Приложение тестирования граждан на наличие навыков безопасного обращения с гражданским, охотничьим оружием",
                    "com.example.securitytestsmobilegrgun", false))

            }
            // This tab holds four sections, each opened by its own header row with id 0, so header
            // rows are not unique by id; for example position 4 is the second header and position
            // 9 the third.
            1 -> {
                productClasses.clear()
                productClasses.add(ProductClass(0,
                    "Кодексы РФ:",
                    "",
                    "",true))
                productClasses.add(ProductClass(201,
                    "Уголовный кодекс",
                    "Уголовный кодекс Российской Федерации в виде удобного справочника",
                    "com.example.zakonukrf", false))
                productClasses.add(ProductClass(203,
                    "КоАП РФ",
                    "Кодекс Российской Федерации об административных правонарушениях в виде удобного справочника",
                    "com.example.zakonkoap", false))
                productClasses.add(ProductClass(204,
                    "Уголовно-процессуальный кодекс",
                    "Уголовно-процессуальный кодекс Российской Федерации в виде удобного справочника",
                    "com.example.zakonupk", false))
                // Starts a new section; the rows after it up to the next header belong to it only
                // visually, as the list itself has no grouping.
                productClasses.add(ProductClass(0,
                    "Федеральные законы:",
                    "",
                    "",true))
                productClasses.add(ProductClass(206,
                    "ФЗ о национальной гвардии",
                    "Федеральный закон РФ «О войсках национальной гвардии Российской Федерации» в виде удобного справочника",
                    "com.example.zakongvardiya", false))
                productClasses.add(ProductClass(207,
                    "ФЗ об оружии",
                    "Федеральный закон РФ «Об оружии» в виде удобного справочника",
                    "com.example.zakonorujie", false))
                productClasses.add(ProductClass(208,
                    "ФЗ о ведомственной охране",
                    "Федеральный закон РФ «О ведомственной охране» в виде удобного справочника",
                    "com.example.zakonvohr", false))
                productClasses.add(ProductClass(209,
                    "ФЗ о полиции",
                    "Федеральный закон РФ «О полиции» в виде удобного справочника",
                    "com.example.zakonpolice", false))
                productClasses.add(ProductClass(0,
                    "Законы РФ:",
                    "",
                    "",true))
                productClasses.add(ProductClass(215,
                    "Закон о частной охране",
                    "Закон «О частной детективной и охранной деятельности в РФ» в виде удобного справочника",
                    "com.example.zakonohrana", false))
                productClasses.add(ProductClass(0,
                    "Приказы:",
                    "",
                    "",true))
                productClasses.add(ProductClass(217,
                    "Приказ 664",
                    "Приказ МВД России № 664 от 23.08.2017 в виде удобного справочника",
                    "org.example.prikaz", false))

            }
            // Two product rows follow a single header, so this tab yields three positions in
            // total.
            2 -> {
                productClasses.clear()
                productClasses.add(ProductClass(0,
                    "Правила дорожного движения:",
                    "",
                    "",true))
                productClasses.add(ProductClass(301,
                    "ПДД и штрафы РФ",
                    "Удобный и актуальный справочник по правилам дорожного движения РФ, знакам, штрафам",
                    "org.example.pdd", false))
                productClasses.add(ProductClass(302,
                    "Билеты и экзамен ПДД",
                    "Удобное и функциональное приложение тестирования по актуальным билетам ПДД",
                    "org.example.pddexam", false))
            }
        }
    }
    /**
     * The viewType comes from getItemViewType; TYPE_HEADER inflates the header layout, and every
     * other value, TYPE_ITEM included, falls through to the item layout. Inflating with
     * attachToRoot false leaves attaching the view to the RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_HEADER) {
            HeaderAppViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.product_header, parent, false))
        } else ItemAppViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.product_item, parent, false))
    }

    /**
     * A row with isHead = true maps to TYPE_HEADER (0) and any other row to TYPE_ITEM (1); for tab
     * 1, position 0 gives 0 and position 1 gives 1.
     */
    override fun getItemViewType(position: Int): Int {
        return if (!productClasses[position].isHead) TYPE_ITEM
        else TYPE_HEADER
    }

    /**
     * The count is the number of rows, headers included; for tab 0 it is 6, one header plus five
     * products.
     */
    override fun getItemCount(): Int {
        return productClasses.size
    }

    /**
     * Relies on onCreateViewHolder having produced a holder class that matches the row's view type
     * at this position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val pc = productClasses[position]
        // Headers get only their title; the icon, subtitle and listener are not applied to them.
        if (holder is HeaderAppViewHolder) {
            holder.headerText.text = pc.name
        } else {
            // The cast holds because any holder that is not a header holder was made as an item
            // holder in onCreateViewHolder; a different holder class here would throw
            // ClassCastException.
            val itemProductViewHolder = holder as ItemAppViewHolder
            // The item holder receives both the row and the listener on every bind, since recycled
            // holders may now show a different row.
            itemProductViewHolder.bind(pc, productListener)
            // Each field is set on every bind so a recycled card never keeps the previous row's
            // name, subtitle or image.
            itemProductViewHolder.apply {
                nameApp.text = pc.name
                smallNameApp.text = pc.smallName
                // The icon is chosen by the row's numeric id: ids in the 100s, 200s and 300s each
                // map to their own mipmap icon, for example 209 loads bk_police and 302 loads
                // bk_pddexam. Any id not listed here, header id 0 included, falls to the else
                // branch and shows the svg_play drawable. Passing null as the theme loads each
                // drawable without applying a theme.
                when (pc.id) {
                    101 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.ts_ohrana, null))
                    102 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.ts_vohr, null))
                    103 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.ts_electro, null))
                    104 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.ts_prombez, null))
                    105 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.ts_gun, null))
                    106 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.ts_inkass, null))
                    107 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.ts_gazprom, null))

                    201 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_ukrf, null))
                    202 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_tkrf, null))
                    203 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_koap, null))
                    204 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_upk, null))
                    205 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_const, null))
                    206 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_gvardiya, null))
                    207 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_orujie, null))
                    208 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_vohr, null))
                    209 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_police, null))
                    210 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_road, null))
                    211 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_gosohrana, null))
                    212 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_fsb, null))
                    215 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_ohrana, null))
                    216 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_consumer, null))
                    217 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_prikaz, null))


                    // The two ids added for tab 2 (301 and 302) each match a case here, so both of
                    // that tab's products get their own icon rather than the fallback.
                    301 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_pdd, null))
                    302 -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.mipmap.bk_pddexam, null))
                    else -> appImage
                        .setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.svg_play, null))
                }
            }
        }
    }
}
